/*
 * Receives decoded images, PCM chunks and raw video data with their stream positions.
 */
package com.obnonor.ffmpeg;

public interface FfmpegDecoderListener {
    void onDecodeImage(Object bitmap, double postion);

    void onDecodePCM(byte[] pcmBytes, int size, double postion);

	void onVideoRawData(byte[] buffer, int length, double timestamp, int aac_type);
}
