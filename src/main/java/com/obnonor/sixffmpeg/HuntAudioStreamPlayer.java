/*
 * Plays a stream of encoded audio frames on an AudioTrack from its own thread. The constructor
 * builds a mono 16-bit streaming track, at sample_Hz for AAC and at 8000 Hz for every other
 * format. run starts the track, picks MuLawDecoder for G711 or FfmpegAudioDecoder for the G726
 * rates and AAC, and feeds it each frame from the buffer. The decoders receive m_audio_callback,
 * whose methods write PCM to the track. stopThread clears the running flag and releases the track
 * under the callback's lock; run then flushes the buffer and destroys the decoder.
 */
package com.obnonor.sixffmpeg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.ffmpeg.FfmpegAudioDecoder;
import com.obnonor.ffmpeg.HuntAudioDecoder;
import com.obnonor.ffmpeg.MuLawDecoder;
import com.obnonor.lib.utils.LogUtil;

public class HuntAudioStreamPlayer extends Thread {

    private String TAG = "Hunt Aduio Stream Player";
    private volatile boolean threadrunning = true;
    /**
     * Set false only inside a decode loop, so for a format neither branch handles it stays true
     * throughout.
     */
    private boolean isThreadFinished = true;
    private HuntAudioDecoder m_AudioDecoder = null;
    private CircularFrameBuffer<AudioFrame> audio_frames = null;
    private FormatType.Audio_Format m_audio_type;
    private AudioTrack audio_track;
    private int mSampleHZ;
    private static final int Buffer_size = 1024;

    /**
     * Both methods lock this callback object, the same lock release_audio_track takes, so a write
     * never overlaps the release; once the track is null, writes are skipped.
     */
    private HuntAudioStreamCallback m_audio_callback = new HuntAudioStreamCallback() {
        @Override
        public synchronized void onPcmAudioPlay1(byte[] data, int len) {

            if (audio_track == null)
                return;

            // Here len counts bytes; in onPcmAudioPlay2 it counts 16-bit samples.
            audio_track.write(data, 0, len);
            audio_track.flush();

        }

        @Override
        public synchronized void onPcmAudioPlay2(short[] data, int len) {
            if (audio_track == null)
                return;

            audio_track.write(data, 0, len);
        }
    };

    public HuntAudioStreamPlayer(CircularFrameBuffer<AudioFrame> audio_frames, FormatType.Audio_Format audio_type, int sample_Hz) {
        this.audio_frames = audio_frames;
        this.m_audio_type = audio_type;
        mSampleHZ=sample_Hz;

        if(audio_type == FormatType.Audio_Format.AAC) {
            // This is the smallest buffer the platform allows for this configuration; an
            // unsupported rate yields a negative error code, which the AudioTrack constructor
            // rejects with an exception.
            int bufferSize = AudioTrack.getMinBufferSize(mSampleHZ,  //44100 8000
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audio_track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mSampleHZ,	//44100 8000
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);
        }
        else {
            int bufferSize = AudioTrack.getMinBufferSize(8000,  //44100 8000
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audio_track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000,	//44100 8000
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);
        }

    }

    /**
     * The track is released right away from the calling thread, so any write the loop makes
     * afterwards finds it null and is skipped.
     */
    public void stopThread() {
        threadrunning = false;
        release_audio_track();
    }

    @Override
    public void run() {


        try {
            // If stopThread already ran, audio_track is null here; the exception is caught below
            // and run goes straight to cleanup.
            audio_track.play();

            if (m_audio_type == FormatType.Audio_Format.G711) {
                LogUtil.e( "setAudioType Audio_Format.G711++++++");
                m_AudioDecoder = new MuLawDecoder(m_audio_callback);

                while (threadrunning) {
                    isThreadFinished = false;

                    if(!threadrunning) {
                        break;
                    }
                    // On null the loop waits 200 ms before polling again, so a stop can take up to
                    // that long to be noticed.
                    AudioFrame frame = audio_frames.get();

                    if (frame != null)
                        m_AudioDecoder.decode_audio(frame.data, 0, frame.dataLength);
                    else
                        Thread.sleep(200);
                }

                // Reached only when the loop ends normally; an exception skips this flush.
                audio_frames.bufferFlush();
            }
            else if ( m_audio_type ==FormatType.Audio_Format.G726_16k ||
                    m_audio_type ==FormatType.Audio_Format.G726_24k ||
                    m_audio_type ==FormatType.Audio_Format.G726_32k ||
                    m_audio_type ==FormatType.Audio_Format.G726_40k ||
                    m_audio_type ==FormatType.Audio_Format.AAC) {

                LogUtil.e( "setAudioType Audio_Format.G726++++++");
                // The G726 rates pass 2 to 5 with 8000 Hz; AAC passes 0 with the constructor's
                // rate, the same rate the track was built with.
                if (m_audio_type == FormatType.Audio_Format.G726_16k)
                    m_AudioDecoder = new FfmpegAudioDecoder(m_audio_callback, 2,8000);
                else if (m_audio_type == FormatType.Audio_Format.G726_24k)
                    m_AudioDecoder = new FfmpegAudioDecoder(m_audio_callback, 3,8000);
                else if (m_audio_type == FormatType.Audio_Format.G726_32k)
                    m_AudioDecoder = new FfmpegAudioDecoder(m_audio_callback, 4,8000);
                else if (m_audio_type == FormatType.Audio_Format.G726_40k)
                    m_AudioDecoder = new FfmpegAudioDecoder(m_audio_callback, 5,8000);
                else  if (m_audio_type == FormatType.Audio_Format.AAC)
                    m_AudioDecoder = new FfmpegAudioDecoder(m_audio_callback, 0,mSampleHZ);

                while (threadrunning) {
                    isThreadFinished = false;

                    if(!threadrunning) {
                        break;
                    }

                    AudioFrame frame = audio_frames.get();

                    if (frame != null)
                        m_AudioDecoder.decode_audio(frame.data, 0, frame.dataLength);
                    else
                        Thread.sleep(200);
                }

                audio_frames.bufferFlush();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(m_AudioDecoder != null) {
            m_AudioDecoder.destoryHuntAudioDecoder();
            m_AudioDecoder = null;
        }

        isThreadFinished = true;
        super.run();
    }

    /**
     * Pause or stop may throw, so release runs in finally; nulling the field makes a second call
     * do nothing and tells the callbacks to skip writes.
     */
    private void release_audio_track(){
        synchronized (m_audio_callback) {
            if(audio_track != null){
                try {
                    audio_track.pause();
                    audio_track.stop();
                } finally {
                    audio_track.release();
                    audio_track = null;
                }
            }
        }
    }

    public boolean getThreadFinished(){
        return isThreadFinished;
    }
    public boolean getThreadrunning(){
        return threadrunning;
    }

}
