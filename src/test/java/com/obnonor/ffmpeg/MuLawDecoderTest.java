/*
 * Checks the µ-law decoder against fixed G.711 values and against the encoder used for talk.
 * Decoded samples come back through the 16-bit callback, which copies them out for the assertions.
 */
package com.obnonor.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.android.encoder.UlawEncoderInputStream;
import com.obnonor.sixffmpeg.HuntAudioStreamCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G.711 µ-law: what listen plays (MuLawDecoder) and what talk sends (UlawEncoderInputStream). */
@RunWith(RobolectricTestRunner.class)
public class MuLawDecoderTest {

    @Test
    public void decodesTheG711TableAndReversesTheTalkEncoder() throws Exception {
        short[][] out = new short[1][];
        MuLawDecoder decoder = new MuLawDecoder(new HuntAudioStreamCallback() {
            public void onPcmAudioPlay1(byte[] pcm, int len) { }
            public void onPcmAudioPlay2(short[] pcm, int len) { out[0] = java.util.Arrays.copyOf(pcm, len); }
        });
        // Offset 1 skips the leading 5, so six bytes give six samples. 0xFF and 0x7F both give 0,
        // 0x00 and 0x80 give -32124 and 32124, and 0xF0 and 0x70 give 120 and -120.
        decoder.decode_audio(new byte[]{5, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80, (byte) 0xF0, 0x70}, 1, 6);
        assertArrayEquals(new short[]{0, 0, -32124, 32124, 120, -120}, out[0]);

        byte[] pcm = new byte[2 * 2001];
        // Builds a ramp of 2001 16-bit samples, low byte first, from -32000 up to 32000 in steps
        // of 32.
        for (int i = 0, v = -32000; i < 2001; i++, v += 32) {
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        byte[] ulaw = new byte[2001];
        assertEquals(2001, new UlawEncoderInputStream(new java.io.ByteArrayInputStream(pcm), 0).read(ulaw));
        decoder.decode_audio(ulaw, 0, ulaw.length);
        for (int i = 0, v = -32000; i < 2001; i++, v += 32)
            assertTrue(v + " -> " + out[0][i], Math.abs(out[0][i] - v) <= Math.abs(v) / 16 + 8);
    }
}
