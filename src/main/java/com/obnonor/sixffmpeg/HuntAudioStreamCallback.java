package com.obnonor.sixffmpeg;

/**
 * Receives decoded 16-bit PCM, as little-endian bytes or as samples.
 */
public interface HuntAudioStreamCallback {
    void onPcmAudioPlay1(byte[] data, int len);

    void onPcmAudioPlay2(short[] data, int len);
}
