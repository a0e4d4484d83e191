package com.obnonor.ffmpeg;

/**
 * Receives 16-bit PCM decoded by the native audio decoder.
 */
public interface FfmpegAudioCallback {
    void onHuntAudioDecodePcm(byte[] pcm, int size);
}
