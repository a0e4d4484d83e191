package com.obnonor.sixffmpeg;

public class MultimediaFileCreator {
    public static final int ENCODE_AVI = 0;
    public static final int ENCODE_MP4 = 1;
    public static final int ENCODE_MKV = 2;

    static {
        // Loaded in dependency order, from avutil up to the JNI library "ffmpeg", so each
        // library's symbols exist before a library that links them is loaded.
        System.loadLibrary("avutil-56");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("swresample-3");
        System.loadLibrary("swscale-5");
        System.loadLibrary("ffmpeg");

    }

    private boolean isParamSet = false;

    /**
     * this Method check if param is already set, if so then won't set again
     */
    public void SetParam(MediaFileInfo info, int encodeFormat) {
        // Codec parameters are applied once per file; later calls are ignored, even with other
        // info or format, until finish() clears the flag.
        if (!isParamSet) {
            SetCodecParam(info, encodeFormat);
            isParamSet = true;
        }
    }

    private native void SetCodecParam(MediaFileInfo fileInfo, int format);

    /**
     * close the file.
     */
    public native int close();

    /**
     * shut down the media file creator.
     */
    public void finish() {
        close();
        // Cleared whatever close() returns, so the next SetParam configures again.
        isParamSet = false;
    }

    /**
     * Write one frame to your multimedia file.
     * @param data data of your frame
     * @param isKey is the frame a key frame?
     */
    public native int WriteFrame(Object data, boolean isKey);

    public static MultimediaFileCreator getInstance() {
        return MultimediaFileCreator.SmartLoader.instance;
    }

    public native String GetFileName();

    public native void SetFileName(String file_name);

    private static class SmartLoader {
        /**
         * Created on first getInstance(); class initialisation makes this the single shared
         * instance.
         */
        private static final MultimediaFileCreator instance = new MultimediaFileCreator();
    }
}
