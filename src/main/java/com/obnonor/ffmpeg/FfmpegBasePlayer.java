/*
 * Plays a URI by combining a shared FfmpegDecoder with a separate video decoder thread and an
 * AudioTrack. PlayAsync opens the decoder off the calling thread. Its callbacks deliver PCM
 * through onDecodePCM and compressed video through onVideoRawData, which splits streams into units
 * on inputFrameQueue and lazily starts a matching mediaCodecDecoderBase thread that fills
 * outputFrameQueue. A RetrieveDecodeData thread then paces audio writes and posts decoded bitmaps
 * to the abstract onImage on the handler, updating mProgress and mStatus and notifying listeners.
 * The queues, status and progress fields are shared across these threads, and setUri stops current
 * playback before play starts again.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.mediacodec.mediaCodecDecoderBase;
import com.obnonor.mediacodec.mediaCodecH264Decoder;
import com.obnonor.mediacodec.mediaCodecH265Decoder;
import com.obnonor.mediacodec.mediaCodecMJPEGDecoder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FfmpegBasePlayer implements SixMediaPlayerInterface, FfmpegDecoderListener, FfmpegDecoderBuffer {
    /**
     * Decoded pictures use this width and height: initVideo passes them to the decoder, and
     * allocateBitmap creates bitmaps of this size whatever size it is asked for.
     */
    protected static final int targetImageWidth = 640;
    protected static final int targetImageHeight = 480;
    // Video
    private long mVideoInterval = 120;
    /**
     * Passed with the target to the decoder's seekTo and set only through setMaxTime.
     */
    private int mS32MaxTime;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread;
     * RetrieveDecodeData uses it to run onImage there.
     */
    Handler handler = null;
    long curTime;
    /**
     * Cap on queued decoded pictures: allocateBitmap waits until outputFrameQueue holds fewer than
     * this many.
     */
    int MAX_BITMAP_COUNT = 10;

    // Audio
    private boolean m_bPlayAudio = false;
    private int mSampleRate;
    private int mChannels;
    /**
     * Result of AudioTrack.getMinBufferSize, used as the buffer size when the AudioTrack is built.
     */
    private int mAudioBufferMinLength;
    /**
     * Position in the decoder's timestamp units: the timestamp of the last displayed frame, or the
     * target during a seek. getProgress rounds it to an int.
     */
    private double mProgress;
    private int mChannelFormat;
    private int mDataFormat;
    /**
     * False while a seek thread is running the decoder seek; seekTo refuses to start another seek
     * during that time.
     */
    private boolean mSeekFinish = true;
    private CircularByteBuffer pcmBuffer;


    /**
     * Shared decoder obtained in initDecoder. It is null before play and after stopDecoder, which
     * is why several callers check it.
     */
    private FfmpegDecoder mDecoder;
    /**
     * Video decoder thread created on the first raw video callback. Its class follows the first
     * stream type seen, and it is only replaced after stopDecoderAndRetrieveThread clears it.
     */
    private mediaCodecDecoderBase mPlayer;

    /**
     * PCM chunks from onDecodePCM waiting for RetrieveDecodeData to write them.
     */
    private Queue<AudioFrame> listAudioFrames;

    /**
     * Built lazily on the first PCM callback with the format chosen by initAudio, started by
     * RetrieveDecodeData, and released by stopAudio or at the end of that thread.
     */
    private AudioTrack mAudioTrack;

    protected SurfaceView mSurfaceViewPushVideo = null;

    private Handler mHandler = new Handler();
    private JSONObject mItem;
    /**
     * A concurrent queue, so listeners can be added or removed while a background thread iterates
     * it to notify them.
     */
    ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners;
    private SixMediaPlayerStatus mStatus;
    /**
     * Compressed frames or units awaiting the video decoder thread, which receives this queue
     * through setBuffer.
     */
    private Queue<RawInputFrame> inputFrameQueue;
    /**
     * Decoded pictures produced by the video decoder thread. It is also the lock that
     * allocateBitmap and flushBuffer synchronize on.
     */
    private Queue<mediaCodecDecoderBase.DecodedOutFrame> outputFrameQueue = new ConcurrentLinkedQueue<>();
    private RetrieveDecodeData mRetrieveDecodeDataThread = null;
    /**
     * Latest parameter-set units found by the parsers, start codes included. They reach the video
     * decoder thread only at the moment it is created.
     */
    private byte[] header_sps;
    private byte[] header_pps;
    private byte[] header_vps;

    /**
     * bPlayAudio decides whether decoded audio is played; playback itself waits for a URI from
     * setUri.
     */
    public FfmpegBasePlayer(boolean bPlayAudio) {

        mStatus = SixMediaPlayerStatus.INIT;
        mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
        pcmBuffer = new CircularByteBuffer(1048576); // 1M
        m_bPlayAudio = bPlayAudio;

        inputFrameQueue = new ConcurrentLinkedQueue<>();
        listAudioFrames = new ConcurrentLinkedQueue<>();

        // new Handler() binds to the current thread's looper, so the player must be constructed on
        // a thread that has one and that should draw frames.
        handler = new Handler();

    }

    /**
     * Reads the uri from mItem and opens it on a new PlayAsync thread, so this returns before the
     * decoder is ready. A missing uri key is only printed. mItem has to be set by setUri first.
     */
    public void play() {
        try {
            String tUri = mItem.getString("uri");
            new PlayAsync(tUri).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        stopAudio();
        stopDecoder();
        stopVideo();
        mStatus = SixMediaPlayerStatus.LOADED;
        notifyPlayerUpdate();
    }

    @Override
    public void pause() {
        // Only a PLAYING player can pause. The flags stop the video decoder and pacing threads
        // from consuming frames; the FFmpeg decoder is not paused here.
        if (isPlaying()) {
            pauseVideo();
            mStatus = SixMediaPlayerStatus.PAUSED;
        } else {
            LogUtil.e("Error!! Pause when Player not Playing");
        }
    }

    @Override
    public void resume() {
        // Clears both pause flags without touching mStatus; RetrieveDecodeData sets PLAYING again
        // at the next displayed frame once the decoder thread is not paused.
        if (null != mPlayer && null != mRetrieveDecodeDataThread) {
            mPlayer.setPausePlay(false);
            mRetrieveDecodeDataThread.setPausePlay(false);
        }
    }

    public boolean isSeekFinish() {
        return mSeekFinish;
    }

    public void setMaxTime(int s32MaxTime) {
        mS32MaxTime = s32MaxTime;
    }

    @Override
    public void seekTo(final int target) {
        // Runs on its own thread so the caller is not blocked. The decoder is paused, audio and
        // both video threads are stopped and every queue is flushed, so frames from before the
        // seek are dropped. onVideoRawData creates new threads when data arrives after
        // resumeDecoder. A failed decoder seek leaves the decoder paused.
        if (mSeekFinish && isPrepared()) {
            new Thread() {
                public void run() {
                    pauseDecoder();
                    stopAudio();
                    stopDecoderAndRetrieveThread();
                    flushBuffer();
                    // Progress jumps to the target at once, so getProgress reports it before new
                    // frames arrive.
                    mProgress = target;
                    mSeekFinish = false;
                    if (mDecoder.seekTo(target, mS32MaxTime)) {
                        resumeDecoder();
                    }
                    // Reset whether or not the decoder seek succeeded, so a later seek is allowed.
                    mSeekFinish = true;
                    super.run();
                }
            }.start();
        } else {
            LogUtil.e("Error!! Seek when Player not Prepared");
        }
    }


    @Override
    public void setUri(String str) {
        // Stops any current playback before replacing the item, then plays the new uri at once.
        stop();
        JSONObject oItem = new JSONObject();
        try {
            oItem.put("uri", str);
            mItem = oItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        play();
    }

    /*********************************************************************************************************************
     * Player Status
     * isPreparing	: When the status is {@code SixMediaPlayerStatus.PREPARING}<br>
     * isPlaying		: When the status is {@code SixMediaPlayerStatus.PLAYING}<br>
     * isPaused		: When the status is {@code SixMediaPlayerStatus.PAUSED}<br>
     * isStopped	: When the status is {@code SixMediaPlayerStatus.INIT}<br>
     * isCompleted	: When the status is {@code SixMediaPlayerStatus.COMPLETED}<br>
     * isPrepared	: When the status is {@code SixMediaPlayerStatus.PREPARED} | {@code SixMediaPlayerStatus.PLAYING} | {@code SixMediaPlayerStatus.PAUSED} | {@code SixMediaPlayerStatus.COMPLETED}<br>
     ********************************************************************************************************************/

    @Override
    public boolean isPreparing() {
        return (mStatus == SixMediaPlayerStatus.PREPARING);
    }

    @Override
    public boolean isPlaying() {
        return (mStatus == SixMediaPlayerStatus.PLAYING);
    }

    @Override
    public boolean isPaused() {
        return (mStatus == SixMediaPlayerStatus.PAUSED);
    }

    public boolean isStopped() {
        return (mStatus == SixMediaPlayerStatus.INIT);
    }

    @Override
    public boolean isCompleted() {
        return (mStatus == SixMediaPlayerStatus.COMPLETED);
    }

    public boolean isPrepared() {
        return (mStatus == SixMediaPlayerStatus.PREPARED || mStatus == SixMediaPlayerStatus.PLAYING || mStatus == SixMediaPlayerStatus.PAUSED || mStatus == SixMediaPlayerStatus.COMPLETED);
    }

    public String getCodec() {
        // getCodec, getBitRate, getSampleRate and getChannels read from mDecoder, so they need an
        // opened decoder; it is null before play and after stop.
        return mDecoder.getCodec();
    }

    public int getBitRate() {
        return mDecoder.getBitRate();
    }

    public int getSampleRate() {
        return mDecoder.getSampleRate();
    }

    public int getChannels() {
        return mDecoder.getChannels();
    }

    public void setAudioOn(boolean bPlayAudio) {
        m_bPlayAudio = bPlayAudio;
    }

    public boolean getAudioState() {
        return m_bPlayAudio;
    }

    /**
     * Volume and looping are not supported: the getters return fixed values and the setters do
     * nothing.
     */
    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public void setLooping(boolean looping) {
    }

    boolean released = false;

    @Override
    public void release() {
        stopAudio();
        stopDecoder();
        stopVideo();
        released = true;
        mStatus = SixMediaPlayerStatus.INIT;
    }

    @Override
    public void restart() {
        // Restarts by seeking to position 0, so it also needs no other seek to be running.
        if (isPrepared()) {
            seekTo(0);
        } else {
            LogUtil.e("Restart when not prepared");
        }
    }

    @Override
    public void setItem(JSONObject oItem, boolean isPath) {
    }

    @Override
    public JSONObject getItem() {
        return mItem;
    }

    @Override
    public void getProgress() {

        // Reports through listeners, not a return value. A new thread reads the duration and
        // position, each rounded to an int, and passes the position both as progress and as
        // position.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The decoder can be stopped between starting this thread and running it.
                if (mDecoder == null) {
                    return;
                }
                int duration = (int) Math.round(mDecoder.getDuration());
                int currentPosition = (int) Math.round(mProgress);
                notifyProgress(currentPosition, currentPosition, duration);

            }
        }).start();
    }

    /**
     * Returns 0 when no decoder is open and -1 if reading the duration throws. For example, a
     * duration of 12.6 rounds to 13.
     */
    public int getDuration() {
        try {
            if (mDecoder == null) {
                return 0;
            }
            return (int) Math.round(mDecoder.getDuration());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void onDecodePCM(byte[] pcmBuffer, int len, double timestamp) {
        // The AudioTrack is built on first use with the format from initAudio. The array reference
        // is queued as it is, not copied here. With audio off the queue is emptied, so stale audio
        // does not play when audio is turned back on.
        if (m_bPlayAudio) {
            if (mAudioTrack == null) {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelFormat, mDataFormat, mAudioBufferMinLength, AudioTrack.MODE_STREAM);
            }
            AudioFrame item = new AudioFrame();
            item.audioData = pcmBuffer;
            item.audioLength = len;
            listAudioFrames.add(item);

        } else {
            listAudioFrames.clear();
        }
    }

    @Override
    public void onDecodeImage(Object image, double timestamp) {

    }

    @Override
    public void onVideoRawData(byte[] rgbBuffer, int len, double timestamp, int type) {
        // Queues the data by stream type first, so the first units are waiting, and for 0x1B and
        // 0xAD the parser has already captured the parameter sets, when the decoder thread is
        // created below. For any other type nothing is queued and no decoder thread is created.
        switch (type) {
            case 0x1B:
                parserH264Frame(rgbBuffer, len, timestamp);
                break;
            case 0x07:
                // Type 0x07 data is queued whole as one frame, copied into a new array of exactly
                // len bytes.
                RawInputFrame pacevent = new RawInputFrame();
                pacevent.frameData = new byte[len];
                pacevent.timestamp = timestamp;
                Arrays.fill(pacevent.frameData, (byte) 0x00);
                System.arraycopy(rgbBuffer, 0, pacevent.frameData, 0, len);
                inputFrameQueue.add(pacevent);
                break;
            case 0xAD:
                parserH265Frame(rgbBuffer, len, timestamp);
                break;
        }

        // The decoder thread's class is fixed by the first stream type seen after a start or seek;
        // later calls only feed the queue.
        if (mPlayer == null) {
            switch (type) {
                case 0x07:
                    mVideoInterval = 150;
                    mPlayer = new mediaCodecMJPEGDecoder(null);
                    mPlayer.setBuffer(inputFrameQueue, outputFrameQueue);
                    mPlayer.setName("MJPEG_Decoder");
                    mPlayer.start();
                    break;
                case 0x1B:
                    mVideoInterval = 120;
                    mPlayer = new mediaCodecH264Decoder(null);
                    // Headers are read only at this point, so only parameter sets parsed up to now
                    // reach the decoder.
                    mPlayer.seth264Header(header_sps, header_pps);
                    mPlayer.setBuffer(inputFrameQueue, outputFrameQueue);
                    mPlayer.setName("H264Decoder");
                    mPlayer.start();
                    break;
                case 0xAD:
                    mVideoInterval = 150;
                    mPlayer = new mediaCodecH265Decoder(null);
                    mPlayer.seth265Header(header_vps, header_sps, header_pps);
                    mPlayer.setBuffer(inputFrameQueue, outputFrameQueue);
                    mPlayer.setName("H265Decoder");
                    mPlayer.start();
                    break;
            }

        }

        // The pacing thread starts once per playback and is recreated after
        // stopDecoderAndRetrieveThread sets it to null.
        if (null == mRetrieveDecodeDataThread) {
            mRetrieveDecodeDataThread = new RetrieveDecodeData();
            mRetrieveDecodeDataThread.setName("RetrieveDecodeData");
            mRetrieveDecodeDataThread.start();
        }

    }

    // Splits an Annex-B buffer into SPS/PPS headers and slice NAL units
    private void parserH264Frame(byte[] data, int length, double timestamp) {
        if (data == null) {
            return;
        }
        // Clamps length to the array so the scan never indexes past its end.
        length = Math.min(length, data.length);
        int index = 0;
        int start_code1 = 0, start_code2 = 0, start_code3 = 0,
                start_code4 = 1;
        int l = 0;
        // Scans for the 4-byte start code 00 00 00 01, and the byte after it picks the case: 103
        // is kept as the SPS, 104 as the PPS, and 101, 65 or 97 is queued as a frame. Any other
        // position advances one byte.
        while (index + 4 < length) {
            if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && data[index + 4] == 103) {
                l = index + 4;
                // Finds the next start code or the buffer end. The copied unit runs from its own
                // start code up to there, so it keeps its leading 00 00 00 01; start codes at 0
                // and 14 give a 14-byte unit.
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }
                header_sps = new byte[l - index];
                Arrays.fill(header_sps, (byte) 0x00);
                System.arraycopy(data, index, header_sps, 0, l - index);
                // Continues from the next start code so later units in the same buffer are found;
                // a later SPS replaces this one.
                index = l;

            } else if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && data[index + 4] == 104) {
                l = index + 4;
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }
                header_pps = new byte[l - index];
                Arrays.fill(header_pps, (byte) 0x00);
                System.arraycopy(data, index, header_pps, 0, l - index);
                index = l;

            } else if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && (data[index + 4] == 101 || data[index + 4] == 65 || data[index + 4] == 97)) {
                l = index + 4;
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }
                RawInputFrame pacevent = new RawInputFrame();
                pacevent.frameData = new byte[l - index];
                pacevent.timestamp = timestamp;
                Arrays.fill(pacevent.frameData, (byte) 0x00);
                System.arraycopy(data, index, pacevent.frameData, 0, l - index);
                inputFrameQueue.add(pacevent);
                // Stops once the unit reached the buffer end; the loop condition would also end
                // the scan there.
                if (l == length) {
                    Log.e("000", "99999999");
                    break;
                }
                index = l;
            } else {
                index++;
            }

        }
    }

    // Splits an Annex-B buffer into VPS/SPS/PPS headers and slice NAL units
    private void parserH265Frame(byte[] data, int length, double timestamp) {
        if (data == null) {
            return;
        }
        length = Math.min(length, data.length);
        int index = 0;
        int start_code1 = 0, start_code2 = 0, start_code3 = 0,
                start_code4 = 1;
        int l = 0;
        // Same scan as the H.264 parser, with 64 kept as VPS, 66 as SPS and 68 as PPS, and 38 or 2
        // queued as frames. The SPS and PPS fields are shared with the H.264 path.
        while (index + 4 < length) {
            if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && data[index + 4] == 64) {
                l = index + 4;
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }
                header_vps = new byte[l - index];
                Arrays.fill(header_vps, (byte) 0x00);
                System.arraycopy(data, index, header_vps, 0, l - index);
                index = l;
            } else if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && data[index + 4] == 66) {
                l = index + 4;
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }
                header_sps = new byte[l - index];
                Arrays.fill(header_sps, (byte) 0x00);
                System.arraycopy(data, index, header_sps, 0, l - index);
                index = l;

            } else if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && data[index + 4] == 68) {
                l = index + 4;
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }
                header_pps = new byte[l - index];
                Arrays.fill(header_pps, (byte) 0x00);
                System.arraycopy(data, index, header_pps, 0, l - index);
                index = l;

            } else if (data[index] == start_code1 && data[index + 1] == start_code2 && data[index + 2] == start_code3 && data[index + 3] == start_code4 && (data[index + 4] == 38 || data[index + 4] == 2)) {
                l = index + 4;
                while (l < length) {
                    if (l + 3 < length && data[l] == start_code1 && data[l + 1] == start_code2 && data[l + 2] == start_code3 && data[l + 3] == start_code4) {
                        break;
                    } else {
                        l++;
                    }
                }

                RawInputFrame pacevent = new RawInputFrame();
                pacevent.frameData = new byte[l - index];
                pacevent.timestamp = timestamp;
                Arrays.fill(pacevent.frameData, (byte) 0x00);
                System.arraycopy(data, index, pacevent.frameData, 0, l - index);
                inputFrameQueue.add(pacevent);
                if (l == length) {
                    break;
                }
                index = l;
            } else {
                index++;
            }
        }
    }

    /**
     * After the start-up wait this thread writes at most one audio chunk every 120 ms and shows at
     * most one picture every mVideoInterval ms, polling every 10 ms. It ends when stopped, when
     * mPlayer is null, or when the decoder has stopped decoding with no pictures left; COMPLETED
     * is reported only if isThreadRunning is still true.
     */
    private class RetrieveDecodeData extends Thread {

        /**
         * volatile because stopThread and setPausePlay are called from other threads.
         */
        volatile boolean isThreadRunning = true;
        volatile boolean isPause = false;

        public void stopThread() {
            isThreadRunning = false;
        }

        public void setPausePlay(boolean b) {
            isPause = b;
        }

        @Override
        public void run() {

            try {

                long preATime = 0;
                long preVTime = 0;

                // Playback starts only once at least one decoded picture and, for a file with
                // audio, one audio frame are queued. stopThread also ends this wait.
                while (isThreadRunning) {
                    sleep(10);
                    if (outputFrameQueue.size() > 0 && (listAudioFrames.size() > 0 || !mDecoder.haveAudio())) {
                        break;
                    }
                }

                // With audio on and a file that has audio, the wait above means onDecodePCM has
                // already built the track.
                if (null != mAudioTrack) {
                    mAudioTrack.play();
                }
                while (isThreadRunning) {
                    if (isPause) {
                        sleep(10);
                        continue;
                    }
                    // Ends when the decoder thread was removed, or when it has finished and every
                    // decoded picture has been shown.
                    if (null == mPlayer || (!mPlayer.isDecoding() && outputFrameQueue.size() == 0)) {
                        break;
                    }
                    if (listAudioFrames.size() > 0) {
                        long aNowTime = System.currentTimeMillis();
                        // Audio uses a fixed 120 ms per chunk whatever the chunk's length. A chunk
                        // is still dequeued when audio is off, so the queue keeps draining.
                        if ((aNowTime - preATime) >= 120) {
                            AudioFrame poll = listAudioFrames.poll();
                            if (m_bPlayAudio && mAudioTrack != null) {

                                mAudioTrack.write(poll.audioData, 0, poll.audioLength);
                            }
                            preATime = aNowTime;
                        }
                    }
                    if (outputFrameQueue.size() > 0) {
                        long vNowTime = System.currentTimeMillis();
                        // With mVideoInterval 150 and the last picture at 1000 ms, the next one
                        // leaves the queue no earlier than 1150 ms.
                        if ((vNowTime - preVTime) >= mVideoInterval) {
                            final mediaCodecDecoderBase.DecodedOutFrame vedioData = outputFrameQueue.poll();
                            // The picture leaves the queue here and onImage later runs on the
                            // handler's thread, so a posted picture no longer counts toward
                            // MAX_BITMAP_COUNT.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onImage(vedioData.bitmap, vedioData.timestamp);
                                }
                            });
                            mProgress = vedioData.timestamp;
                            getProgress();
                            // Status returns to PLAYING at each shown frame unless the decoder
                            // thread is paused; this is how resume restores it.
                            if (mPlayer != null && !mPlayer.isPausePlay()) {
                                mStatus = SixMediaPlayerStatus.PLAYING;
                                notifyPlayerUpdate();
                            }
                            preVTime = vNowTime;
                        }


                    }
                    sleep(10);
                }

                // The track is released here as well, so a finished file does not leave it open.
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }

                if (isThreadRunning) {
                    mStatus = SixMediaPlayerStatus.COMPLETED;
                    notifyPlayerComplete();
                }


            } catch (Exception e) {
                Log.e("Exception", "RetrieveDecodeData thread.........Exception=" + e.getMessage());
            }
        }

    }

    @Override
    public Object allocateBitmap(int width, int heigth) {
        while (true) {
            synchronized (outputFrameQueue) {
                if (outputFrameQueue.size() < MAX_BITMAP_COUNT) {
                    return Bitmap.createBitmap(targetImageWidth, targetImageHeight, Bitmap.Config.RGB_565);
                }
            }
        }
    }

    /**
     * Polled by initVideo, which blocks until it returns true.
     */
    protected abstract boolean isViewReady();

    /**
     * Receives each displayed picture and its timestamp on the handler's thread.
     */
    protected abstract void onImage(Bitmap bmp, double ptsTime);


    /**
     * Takes rate and channel count from the opened decoder. Only one or two channels are accepted;
     * any other count makes the open callback report an error. Samples are played as 16-bit PCM.
     */
    private boolean initAudio() {
        mSampleRate = getSampleRate();
        mChannels = getChannels();

        mChannelFormat = -1;
        if (mChannels == 1) {
            mChannelFormat = AudioFormat.CHANNEL_OUT_MONO;
        } else if (mChannels == 2) {
            mChannelFormat = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            LogUtil.e("Not MONO or STERIO");
            return false;
        }

        mDataFormat = AudioFormat.ENCODING_PCM_16BIT;
        mAudioBufferMinLength = AudioTrack.getMinBufferSize(mSampleRate, mChannelFormat, mDataFormat);

        return true;
    }

    private void pauseAudio() {
        if (mAudioTrack != null) {
            try {
                mAudioTrack.pause();
            } catch (Exception e) {
                Log.e("test0812", "write...." + mAudioTrack.getState() + ",e=" + e.getMessage());
            }
        }

    }

    /**
     * Pauses, then stops, and releases the track even if stop throws, leaving mAudioTrack null so
     * the next PCM callback builds a new one.
     */
    private void stopAudio() {
        pauseAudio();
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                Log.e("test0823", "stopAudio....getState=" + mAudioTrack.getState() + ",e=" + e.getMessage());
            } finally {
                mAudioTrack.release();
                mAudioTrack = null;
            }

        }
    }

    /**
     * Flushes the queues, then blocks the open callback in 100 ms steps until the subclass reports
     * its view ready, and sets the decoder's output size. It never returns false.
     */
    private boolean initVideo() {
        flushBuffer();

        while (isViewReady() == false) {
            try {
                LogUtil.w("initVideo sleep ");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mDecoder.setFrameSize(targetImageWidth, targetImageHeight);

        return true;
    }


    private void pauseVideo() {
        if (null != mPlayer && null != mRetrieveDecodeDataThread) {
            mPlayer.setPausePlay(true);
            mRetrieveDecodeDataThread.setPausePlay(true);
        }
    }

    /**
     * Ends both video threads, then clears all three queues, audio included.
     */
    private void stopVideo() {
        stopDecoderAndRetrieveThread();
        flushBuffer();
    }




    /**
     * The decoder comes from getInstance and is reset before use. Registering this player as
     * listener and buffer routes its PCM, video and bitmap requests to the callbacks in this
     * class.
     */
    private void initDecoder() {
        mDecoder = FfmpegDecoder.getInstance();
        mDecoder.reset();
        mDecoder.addListener(this);
        mDecoder.setBuffer(this);
    }

    private void startDecoder() {
        if (mDecoder != null) {
            mDecoder.start();
        }
    }

    private void resumeDecoder() {
        if (mDecoder != null) {
            mDecoder.resume();
        }
    }

    private void pauseDecoder() {
        if (mDecoder != null) {
            mDecoder.pause();
        }
    }

    /**
     * Removes this player as listener and buffer before closing the decoder, then drops the
     * reference.
     */
    private void stopDecoder() {
        if (mDecoder != null) {
            mDecoder.removeListener(this);
            mDecoder.setBuffer(null);
            mDecoder.close();
            mDecoder = null;
        }
    }

    /**
     * Interrupts the decoder thread and flags the pacing thread without waiting for either to end.
     * Clearing both fields lets onVideoRawData create new ones.
     */
    private void stopDecoderAndRetrieveThread() {
        if (null != mPlayer) {
            mPlayer.interrupt();
            mPlayer = null;
        }
        if (mRetrieveDecodeDataThread != null) {
            mRetrieveDecodeDataThread.stopThread();
            mRetrieveDecodeDataThread = null;
        }
    }

    /**
     * Holds the same lock allocateBitmap checks under while it empties the input, audio and output
     * queues, then requests a garbage collection.
     */
    private void flushBuffer() {
        synchronized (outputFrameQueue) {
            inputFrameQueue.clear();
            listAudioFrames.clear();
            outputFrameQueue.clear();
            System.gc();
        }
    }

    /**
     * Tears everything down, sets ERROR and passes the message to listeners; the open and setup
     * failures in PlayAsync use it.
     */
    private void notifyMediaPlayerError(String errorMessage) {
        stopAudio();
        stopVideo();
        stopDecoder();
        mStatus = SixMediaPlayerStatus.ERROR;
        notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, errorMessage);
    }

    private boolean isDecoding() {
        return (mDecoder != null && mDecoder.isDecoding());
    }

    @Override
    public SixMediaPlayerStatus getStatus() {
        return mStatus;
    }

    @Override
    public Queue<SixMediaPlayerListener> getListener() {
        return mListeners;
    }

    @Override
    public void addListener(SixMediaPlayerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(SixMediaPlayerListener listener) {
        mListeners.remove(listener);
    }


    /**
     * Listeners run on whichever thread changed the state, often a background thread.
     */
    private void notifyPlayerUpdate() {
        Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onPlayerUpdate();
        }
    }

    private void notifyPlayerComplete() {
        Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onPlayerComplete();
        }
    }

    private void notifyProgress(int progress, int position, int duration) {
        Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onProgress(progress, position, duration);
        }
    }

    private void notifyError(SixMediaPlayerError error, String message) {
        Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onError(error, message);
        }
    }

    /**
     * Sets PREPARING and sets up the decoder, then opens the uri with a callback that prepares
     * audio and video for the streams present and starts decoding, or reports an error.
     */
    private class PlayAsync extends Thread {

        private String tUri;

        public PlayAsync(String tUri) {
            this.tUri = tUri;
        }

        @Override
        public void run() {
            mStatus = SixMediaPlayerStatus.PREPARING;
            notifyPlayerUpdate();

            initDecoder();
            mDecoder.open(tUri, new FfmpegDecoderOpenCallback() {
                @Override
                public void onFfmpegDecoderOpened(FfmpegDecoder decoder) {
                    // The decoder may have been stopped while opening; then nothing is started.
                    if (mDecoder != null) {
                        if (mDecoder.haveAudio() && !initAudio()) {
                            notifyMediaPlayerError("Unable to Initiate Audio");
                            return;
                        }

                        if (mDecoder.haveVideo() && !initVideo()) {
                            notifyMediaPlayerError("Unable to Initiate Video");
                            return;
                        }

                        // A source with neither stream is treated as an error, not as empty
                        // playback.
                        if (!mDecoder.haveVideo() && !mDecoder.haveAudio()) {
                            notifyMediaPlayerError("Audio/Video not Found");
                            return;
                        }
                        startDecoder();
                    }

                }

                @Override
                public void onFfmpegDecoderOpenFailed(FfmpegDecoder decoder) {
                    notifyMediaPlayerError("Unable to Open Decoder");
                }
            });
            super.run();
        }
    }

    /**
     * One compressed unit or frame for the video decoder thread, with the timestamp from the
     * FFmpeg callback.
     */
    public class RawInputFrame {
        public byte[] frameData;
        public double timestamp;
    }

    /**
     * One PCM chunk; only the first audioLength bytes of audioData are written.
     */
    private class AudioFrame {
        public byte[] audioData;
        public int audioLength;
        public double timestamp;
    }
}
