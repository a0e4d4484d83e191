package com.obnonor.android.encoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit little-endian PCM from the wrapped stream and gives one G.711 mu-law byte per sample.
 */
public class UlawEncoderInputStream extends InputStream {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private InputStream mIn;
    private int mMax;

    /**
     * max is the peak level the samples are scaled to full range from; 0 leaves them unscaled.
     */
    public UlawEncoderInputStream(InputStream in, int max) {
        mIn = in;
        mMax = max;
    }

    public static byte encode(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > CLIP) pcm = CLIP;
        pcm += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int n = 0;
        while (n < length) {
            int lo = mIn.read();
            int hi = lo < 0 ? -1 : mIn.read();
            if (hi < 0) break;
            int pcm = (short) (lo | (hi << 8));
            if (mMax > 0) pcm = Math.max(-32768, Math.min(32767, pcm * 32767 / mMax));
            buf[offset + n++] = encode(pcm);
        }
        return n == 0 && length > 0 ? -1 : n;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
