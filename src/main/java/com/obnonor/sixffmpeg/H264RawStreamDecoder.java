/*
 * Wraps a native video decoder addressed by channel number. The two-argument constructor retries
 * openDecoderch until it succeeds, decodeImage feeds one buffer to decodeNalch, and close releases
 * a channel. Pictures reach Java through onDecodeVideo, which stores them in returnImage for
 * decodeImage to return.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import com.obnonor.ffmpeg.FfmpegDecoderBuffer;
import com.obnonor.lib.utils.LogUtil;

import java.nio.ByteBuffer;

public class H264RawStreamDecoder implements FfmpegDecoderBuffer {
    private boolean isOpen = false;

    private int m_s32Arg0 = 0;
    private int m_s32Arg1 = 0;
    private int m_s32Channel = 0;

    Bitmap returnImage = null;


    static {
        // Runs once at class initialization, so every library is loaded before any native method
        // below can be called; a missing one fails here with UnsatisfiedLinkError.
        System.loadLibrary("avutil-56");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("swresample-3");
        System.loadLibrary("swscale-5");
        System.loadLibrary("ffmpeg");


    }

    public H264RawStreamDecoder(int ucVideoType) {
    }

    /**
     * Blocks the caller with no limit, retrying every 100 ms; an interrupt is only printed and the
     * retries go on.
     */
    public H264RawStreamDecoder(int ucVideoType, int ch) {
        // Retry until the native decoder for this channel opens
        while (!isOpen) {
            if (openDecoderch(ucVideoType, ch)) {
                isOpen = true;
                m_s32Channel = ch;
                LogUtil.e("Open Decoder Success ch = " + ch);
            } else {
                LogUtil.e("Unable to Open Decoder ch = " + ch + " ucVideoType = " + ucVideoType);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On success this returns whatever onDecodeVideo last stored, which may come from an earlier
     * call, or null if nothing was ever stored.
     */
    public Bitmap decodeImage(byte[] image, int len, int ch, int videoType) {
        if (decodeNalch(image, len, ch, videoType)) {
            return returnImage;
        } else {
            return null;
        }
    }

    public void flush() {
        flushDecoder();
    }

    /**
     * Closes the channel passed in, which need not be the one opened, then marks the object
     * closed.
     */
    public void close(int ch) {

        closeDecoderch(ch);

        isOpen = false;
        m_s32Arg0 = 0;
        m_s32Arg1 = 0;
    }

    public void switchPageInit() {
        m_s32Arg0 = 0;
        m_s32Arg1 = 0;
    }

    @Override
    public Object allocateBitmap(int width, int height) {

        return Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);

    }

    /**
     * RGB_565 takes 2 bytes per pixel, so data must hold at least width*height*2 bytes (614400 for
     * 640x480) or copyPixelsFromBuffer throws.
     */
    public void onDecodeVideo(byte[] data, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        returnImage = bitmap;
    }

    private native boolean openDecoderch(int ucVideoType, int ch);

    private native void closeDecoderch(int ch);

    private native boolean decodeNalch(byte[] image, int len, int ch, int videoType);

    private native void flushDecoder();

}
