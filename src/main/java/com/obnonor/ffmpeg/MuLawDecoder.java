package com.obnonor.ffmpeg;

import com.obnonor.sixffmpeg.HuntAudioStreamCallback;

/**
 * G.711 mu-law to 16-bit PCM, handed to the callback; the table is ConnectionManager.MuLawDecoder's.
 */
public class MuLawDecoder extends HuntAudioDecoder {
    private HuntAudioStreamCallback mCallback;

    public MuLawDecoder(HuntAudioStreamCallback callback) {
        mCallback = callback;
    }

    @Override
    public void decode_audio(byte[] buffer, int offset, int length) {
        mCallback.onPcmAudioPlay2(com.sysavia.tracercam.ConnectionManager.MuLawDecoder.decode(buffer, offset, length), length);
    }

    @Override
    public void destoryHuntAudioDecoder() {
        mCallback = null;
    }
}
