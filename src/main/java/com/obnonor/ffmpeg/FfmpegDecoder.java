/*
 * Drives a native FFmpeg session as one shared instance with a small state machine. open closes
 * any previous session, waits for it to finish, then opens the URL on a background thread and
 * reports through the open callback. start and resume launch a DecodeThread that decodes frame by
 * frame while the native side calls back into this object. Those callbacks pass images, PCM and
 * raw video on to registered listeners and hand bitmap allocation to the buffer. pause, stop,
 * close and reset move the status back toward OPENED or CLOSED.
 */
package com.obnonor.ffmpeg;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FfmpegDecoder implements FfmpegDecoderListener, FfmpegDecoderBuffer {
    private String mUrl;
    private boolean mPlayAudio = true;
    private ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();
    private Lock mDecodeLock = new ReentrantLock();
    private FfmpegDecoderBuffer mBuffer;
    private DecodeThread mDecodeThread;
    /**
     * Volatile because the opener thread, the decode thread and callers all read and set it.
     */
    private volatile FfmpegDecoderStatus mStatus = FfmpegDecoderStatus.CLOSED;
    private FfmpegDecoderOpenCallback mOpenCallback;

    static {
        System.loadLibrary("avutil-56");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("swresample-3");
        System.loadLibrary("swscale-5");

        System.loadLibrary("ffmpeg");
    }

    private native static boolean nativeOpen(String url);

    private static native boolean nativeClose();

    private static native boolean nativeHaveVideo();

    private static native boolean nativeHaveAudio();

    private static native void nativeSetImageOutput(int width, int height);

    private static native boolean nativeDecodeOneFrame();

    private static native boolean nativeSeekTo(int seconds, int flags);

    private static native double nativeGetDuration();

    private static native int nativeGetSampleRate();

    private static native int nativeGetChannels();

    private static native int nativeGetBitRate();

    private static native String nativeGetCodec();

    private static native void nativeCancel();

    private native void nativeSetListener(Object listener);


    private static FfmpegDecoder sInstance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static FfmpegDecoder getInstance() {
        if (sInstance == null) {
            sInstance = new FfmpegDecoder();
        }
        return sInstance;
    }


    public void open(final String url, final FfmpegDecoderOpenCallback callback) {
        close();
        // isClosed also counts OPENING, so a session still opening passes at once after
        // nativeCancel. A decoding session passes once its thread has closed it. An interrupt is
        // logged and the wait goes on.
        while (!isClosed()) {
            LogUtil.e("Waiting for previous decoder to close");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mUrl = url;
        mOpenCallback = callback;
        // Set before the thread starts, so a close in the meantime sees OPENING and cancels the
        // native open.
        mStatus = FfmpegDecoderStatus.OPENING;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (nativeOpen(url)) {
                    mStatus = FfmpegDecoderStatus.OPENED;
                    if (callback != null) {
                        callback.onFfmpegDecoderOpened(FfmpegDecoder.this);
                    }
                } else {
                    // On failure the native session is closed and the status returns to CLOSED
                    // before the callback runs.
                    closeDecoder();
                    if (callback != null) {
                        callback.onFfmpegDecoderOpenFailed(FfmpegDecoder.this);
                    }
                }
            }

        });

        thread.start();
    }

    public void start() {
        resume();
    }

    public void resume() {
        // No-op unless opened; from COMPLETED a fresh DecodeThread starts, because the finished
        // thread cleared mDecodeThread.
        if (!isOpened()) {
            return;
        }
        startDecode();
    }

    public void pause() {
        if (!isOpened()) {
            LogUtil.e("Pause with decoder closed");
            return;
        }
        // The decode thread itself sets the status back to OPENED once it sees it was stopped.
        stopDecodeThread();
    }

    public synchronized void stop() {
        // CLOSED and CLOSING are left untouched; from DECODING the close is finished by the decode
        // thread, not here.
        switch (mStatus) {
            case OPENING:
                nativeCancel();
                break;
            case OPENED:
            case COMPLETED:
                closeDecoder();
                break;
            case DECODING:
                mStatus = FfmpegDecoderStatus.CLOSING;
                stopDecodeThread();
                break;
        }

    }

    public void close() {
        stop();
    }

    private class DecodeThread extends StopableThread {
        @Override
        public void run() {
            // The lock keeps a new decode loop out of native decoding until the previous thread
            // has released it, e.g. after a quick pause and resume.
            mDecodeLock.lock();
            // Native callbacks are routed here only while this loop owns the session; the listener
            // is cleared again before unlocking.
            nativeSetListener(new WeakReference<FfmpegDecoder>(FfmpegDecoder.this));
            mStatus = FfmpegDecoderStatus.DECODING;
            LogUtil.v("threadRunning=" + threadRunning);
            while (threadRunning) {
                if (!nativeDecodeOneFrame()) {
                    LogUtil.v("nativeDecodeOneFrame return false");
                    break;
                }
                LogUtil.v("nativeDecodeOneFrame Done");
            }
            // Taking the same monitor as stop() keeps these status changes from interleaving with
            // it.
            synchronized (FfmpegDecoder.this) {
                // If threadRunning is still true, nativeDecodeOneFrame returned false, so the
                // stream is COMPLETED. Otherwise the thread was stopped, and it either finishes a
                // pending close or returns a paused session to OPENED.
                if (threadRunning) {
                    mStatus = FfmpegDecoderStatus.COMPLETED;
                    mDecodeThread = null;
                } else if (isClosing()) {
                    closeDecoder();
                } else {
                    mStatus = FfmpegDecoderStatus.OPENED;
                }
            }
            nativeSetListener(null);
            mDecodeLock.unlock();
            super.run();
        }
    }

    public boolean seekTo(int msec, int direction) {
        // msec is passed unchanged as the native seconds argument.
        return nativeSeekTo(msec, direction);
    }

    public void setFrameSize(int width, int height) {
        nativeSetImageOutput(width, height);
    }

    public boolean haveVideo() {
        return nativeHaveVideo();
    }

    public boolean haveAudio() {
        if (!mPlayAudio) {
            return false;
        }
        return nativeHaveAudio();
    }

    public boolean isDecoding() {
        return mDecodeThread != null && mDecodeThread.isAlive();
    }

    private void resetListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    public void addListener(FfmpegDecoderListener lis) {
        synchronized (mListeners) {
            if (!mListeners.contains(lis)) {
                mListeners.add(lis);
            }
        }
    }

    public void removeListener(FfmpegDecoderListener lis) {
        synchronized (mListeners) {
            mListeners.remove(lis);
        }
    }

    public void setBuffer(FfmpegDecoderBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public Object allocateBitmap(int width, int height) {
        // Native code requests output bitmaps here; without a buffer it gets null.
        if (mBuffer != null) {
            return mBuffer.allocateBitmap(width, height);
        }
        return null;
    }


    @Override
    public void onDecodeImage(final Object bitmap, double position) {
        // Frames that arrive after the decode thread has been stopped or cleared are dropped.
        if (mDecodeThread == null || !mDecodeThread.isAlive()) {
            return;
        }

        // Listeners run under the list lock on the calling thread, so a callback that adds or
        // removes a listener changes the list while it is being iterated.
        synchronized (mListeners) {
            for (FfmpegDecoderListener lis : mListeners) {
                lis.onDecodeImage(bitmap, position);
            }
        }
    }


    @Override
    public void onDecodePCM(byte[] pcmBytes, int size, double position) {
        // PCM is gated only by mPlayAudio, not by the decode thread's state.
        if (!mPlayAudio) {
            return;
        }
        synchronized (mListeners) {
            for (FfmpegDecoderListener lis : mListeners) {
                lis.onDecodePCM(pcmBytes, size, position);
            }
        }
    }

    @Override
    public void onVideoRawData(byte[] videoBuffer, int size, double position, int aacType) {
        if (mDecodeThread == null || !mDecodeThread.isAlive()) {
            return;
        }
        synchronized (mListeners) {
            for (FfmpegDecoderListener lis : mListeners) {
                lis.onVideoRawData(videoBuffer, size, position,aacType);
            }
        }

    }

    public int getSampleRate() {
        return nativeGetSampleRate();
    }

    public int getChannels() {
        return nativeGetChannels();
    }

    public int getBitRate() {
        return nativeGetBitRate();
    }


    public String getCodec() {
        return nativeGetCodec();
    }

    public double getDuration() {
        return nativeGetDuration();
    }

    private boolean isOpened() {
        return mStatus == FfmpegDecoderStatus.OPENED || mStatus == FfmpegDecoderStatus.DECODING
                || mStatus == FfmpegDecoderStatus.COMPLETED;
    }

    private boolean isClosing() {
        return mStatus == FfmpegDecoderStatus.CLOSING;
    }

    private boolean isClosed() {
        // OPENING counts as closed so that open()'s wait loop does not block on a native open that
        // is still running.
        return mStatus == FfmpegDecoderStatus.CLOSED || mStatus == FfmpegDecoderStatus.OPENING;
    }

    private void startDecode() {
        if (mDecodeThread == null) {
            mDecodeThread = new DecodeThread();
            mDecodeThread.start();
        }
    }

    private void stopDecodeThread() {
        if (mDecodeThread != null) {
            // Clearing the field right away lets startDecode create a new thread before the old
            // one has exited; mDecodeLock then makes them run one after the other.
            mDecodeThread.stopThread();
            mDecodeThread = null;
        }

    }

    private void closeDecoder() {
        nativeClose();
        mStatus = FfmpegDecoderStatus.CLOSED;
    }

    private enum FfmpegDecoderStatus {
        CLOSED,
        OPENING,
        OPENED,
        DECODING,
        COMPLETED,
        CLOSING,
    }

    public void reset() {
        // The buffer given to setBuffer is kept.
        mPlayAudio = true;
        resetListeners();
        stop();
    }

}
