package com.obnonor.ffmpeg;

/**
 * Supplies the bitmap a decoded image of the given size is written into.
 */
public interface FfmpegDecoderBuffer {
    Object allocateBitmap(int width, int height);
}
