package com.obnonor.ffmpeg;

public abstract class HuntAudioDecoder {
    public abstract void decode_audio(byte[] buffer, int offset, int length);

    public abstract void destoryHuntAudioDecoder();
}
