/*
 * Plays a Motion JPEG stream by splitting it into JPEG parts on a background thread and delivering
 * each decoded bitmap through a Handler, either into an ImageView or, for a player built with a
 * callback, to that callback. setUri and start read from a URL and startData from a given stream.
 * Each of them creates the decode thread only when none exists, so stop or restart has to run
 * before a new source takes effect. The thread sets the status to PLAYING and notifies listeners
 * on the first good frame, and gives up with an error after too many decoder failures in a row.
 * Unsupported controls report ERROR_UNSUPPORT_OPERATION to listeners, which also sets the status
 * to ERROR.
 */
package com.sysavia.tracercam.MotionJpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.hunt.streaming.HuntStreamParserCallback;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class MotionJpegVideoPlayer implements SixMediaPlayerInterface {
    /**
     * Handed to MJStreamController as the part boundary prefix when each decode thread starts.
     */
    protected String MJ_BOUNDARY_PREFIX = "--";
    /**
     * The count must exceed this, so the 16th consecutive DecoderException ends decoding; each
     * decoded bitmap resets the count.
     */
    private static final int MAX_SUCCESSIVE_ERROR = 15;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so frames are shown on
     * that thread.
     */
    private Handler mHandler = new Handler();

    private MotionJpegDecodeThread mDecodeThread;
    /**
     * A concurrent queue lets the decode thread iterate listeners while other threads add or
     * remove them.
     */
    ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();

    private String mUrl;
    private SixMediaPlayerStatus mStatus;
    private ImageView mImageView;

    public MotionJpegVideoPlayer(ImageView view) {
        mImageView = view;
        mStatus = SixMediaPlayerStatus.INIT;
    }

    private HuntStreamParserCallback mCallback;

    /**
     * mImageView stays null here, which routes every frame to the callback instead.
     */
    public MotionJpegVideoPlayer(HuntStreamParserCallback callback) {
        mCallback = callback;
        mStatus = SixMediaPlayerStatus.INIT;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void setItem(JSONObject event, boolean bAdd) {
        notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "setItem() not Supported");
    }

    @Override
    public void setUri(String uri) {
        // If a decode thread already exists, the new URL is stored but not used until a restart.
        mUrl = uri;
        start();
    }

    public void startData(InputStream in) {
        if (mDecodeThread == null ) {
            mDecodeThread = new MotionJpegDecodeThread(in);
            mDecodeThread.start();
        }
    }

    public void start() {
        if (mDecodeThread == null ) {
            mDecodeThread = new MotionJpegDecodeThread(mUrl);
            mDecodeThread.start();
        }
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public void resume() {
        notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "resume() not Supported");
    }

    @Override
    public void pause() {
        notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
    }

    @Override
    public void stop() {
        // The status is reset after the thread is told to stop, so isPlaying is false as soon as
        // stop returns.
        if (mDecodeThread != null && mDecodeThread.isRunning()){
            mDecodeThread.stopThread();
            // The stream is also closed at the end of run, so it may be closed twice.
            closeStream(mDecodeThread.is);
            mDecodeThread = null;
        }
        mStatus = SixMediaPlayerStatus.INIT;
    }

    private void closeStream(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int i) {
        notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
    }

    @Override
    public void getProgress() {

    }

    @Override
    public JSONObject getItem() {
        notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "getItem() not Supported");
        return null;
    }

    @Override
    public SixMediaPlayerStatus getStatus() {
        return null;
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return mStatus == SixMediaPlayerStatus.PLAYING;
    }

    @Override
    public boolean isPreparing() {
        return false;
    }

    @Override
    public void setLooping(boolean looping) {

    }

    @Override
    public void setVolume(int volume) {

    }


    /**
     * Owns the stream for one playback; mController is created only when a stream is available,
     * otherwise the loop never runs.
     */
    private class MotionJpegDecodeThread extends StopableThread {
        private MJStreamController mController;
        private String mUri;
        private volatile InputStream is;
        private int mSuccessiveErrors;

        public MotionJpegDecodeThread(String uri) {
            mUri = uri;
            mSuccessiveErrors = 0;
        }

        public MotionJpegDecodeThread(InputStream in) {
            is = in;
        }

        @Override
        public void run() {
            // A stream given to the constructor takes precedence; the URL is opened only when none
            // was given.
            if (is == null )
                is = UrlUtil.getInputStream(mUri);
            if ( is != null) {
                mController = new MJStreamController(is, MJ_BOUNDARY_PREFIX);
            }
            while (threadRunning && mController != null) {
                try {
                    byte[] imageBuffer = mController.getMJSequence();
                    // A null sequence is skipped without counting toward the error limit.
                    if (imageBuffer != null) {
                        final Bitmap image = BitmapFactory.decodeByteArray(imageBuffer, 0,
                                imageBuffer.length);
                        if (image != null) {
                            mSuccessiveErrors = 0;
                            // threadRunning is checked again inside the post because stop may run
                            // between decoding and the handler executing it.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (threadRunning && mImageView != null) {
                                        mImageView.setImageBitmap(image);
                                    }
                                    else if (mImageView == null) {
                                        mCallback.onHuntVideoImage(1, 0, image);
                                    }
                                }
                            });
                            // Only the first good frame after a start changes the status; if the
                            // thread is stopped between setting PLAYING and notifying, the status
                            // reverts to INIT.
                            if (threadRunning && !isPlaying()) {
                                mStatus = SixMediaPlayerStatus.PLAYING;
                                if (threadRunning)
                                    notifyPlayerUpdate();
                                else
                                    mStatus = SixMediaPlayerStatus.INIT;
                            }
                        }
                    }
                } catch (DecoderException e) {
                    e.printStackTrace();
                    mSuccessiveErrors++;
                    // Example: 15 failures in a row keep decoding; the 16th notifies an error and
                    // leaves the loop.
                    if (mSuccessiveErrors > MAX_SUCCESSIVE_ERROR) {
                        notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
                        break;
                    }
                }
            }
            // Closing here releases the stream however the loop ended, before StopableThread's own
            // run completes.
            closeStream(is);
            super.run();
        }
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
     * Listeners are called on the caller's thread, which for frame updates and decode errors is
     * the decode thread, not the Handler's.
     */
    protected void notifyPlayerUpdate() {
        if (mListeners != null)
            for (SixMediaPlayerListener listener : mListeners)
                listener.onPlayerUpdate();
    }

    protected void notifyComplete() {
        mStatus = SixMediaPlayerStatus.COMPLETED;
        if (mListeners != null)
            for (SixMediaPlayerListener listener : mListeners)
                listener.onPlayerComplete();
    }

    protected void notifyError(SixMediaPlayerError error, String message) {
        mStatus = SixMediaPlayerStatus.ERROR;
        if (mListeners != null)
            for (SixMediaPlayerListener listener : mListeners)
                listener.onError(error, message);
    }
}
