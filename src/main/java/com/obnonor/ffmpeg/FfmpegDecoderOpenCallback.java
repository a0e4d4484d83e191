package com.obnonor.ffmpeg;

/**
 * Result of FfmpegDecoder.open, called on the opening thread.
 */
public interface FfmpegDecoderOpenCallback {
    void onFfmpegDecoderOpened(FfmpegDecoder decoder);

    void onFfmpegDecoderOpenFailed(FfmpegDecoder decoder);
}
