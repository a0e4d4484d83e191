/*
 * Feeds hand-built Annex-B buffers to the H.264 and H.265 parser methods of FfmpegBasePlayer
 * through reflection, then reads the player's private header fields and input frame queue to see
 * what became of each NAL unit. The helpers put each unit behind a four-byte start code, join the
 * units into one buffer and pass the whole buffer to the parser in a single call, so a unit's end
 * is found only at the next start code or at the end of the buffer.
 */
package com.obnonor.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Queue;

/** The Annex-B splitting that feeds the MediaCodec decoders of the event video player. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegBasePlayerTest {
    /**
     * One player serves every step, so its header fields and frame queue carry over from the H.264
     * buffers to the H.265 buffer.
     */
    private final FfmpegImageViewPlayer player = new FfmpegImageViewPlayer();

    private static byte[] nal(int... b) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{0, 0, 0, 1});
        for (int x : b) o.write(x);
        return o.toByteArray();
    }

    private void split(String parser, byte[]... nals) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] n : nals) o.write(n);
        Method m = FfmpegBasePlayer.class.getDeclaredMethod(parser, byte[].class, int.class, double.class);
        m.setAccessible(true);
        // Passes the joined buffer with its full length, so one call sees every unit given; the
        // 1.0 is passed through unchanged.
        m.invoke(player, o.toByteArray(), o.size(), 1.0);
    }

    private Object field(String name) throws Exception {
        Field f = FfmpegBasePlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(player);
    }

    @SuppressWarnings("unchecked")
    private byte[] nextFrame() throws Exception {
        // poll returns null on an empty queue, so a missing frame fails here with a
        // NullPointerException instead of an assertion.
        return ((Queue<FfmpegBasePlayer.RawInputFrame>) field("inputFrameQueue")).poll().frameData;
    }

    /** Every NAL unit comes out whole with its start code, the last one of a buffer included; others are dropped. */
    @Test
    public void annexBBuffersSplitIntoWholeNalUnits() throws Exception {
        byte[] sps = nal(0x67, 0x42, 0x00, 0x1E, 0x95), pps = nal(0x68, 0xCE, 0x3C, 0x80);
        byte[] idr = nal(0x65, 0x88, 0x84, 0x21, 0x7F), sei = nal(0x06, 0x05, 0x01), p = nal(0x41, 0x9A, 0x02, 0x11);
        split("parserH264Frame", sps, pps);
        // The SEI between the IDR and the P slice must not reach the queue, so the next two polls
        // must give the IDR and then the P slice, the last unit of the buffer.
        split("parserH264Frame", idr, sei, p);
        assertArrayEquals(sps, (byte[]) field("header_sps"));
        assertArrayEquals(pps, (byte[]) field("header_pps"));
        assertArrayEquals(idr, nextFrame());
        assertArrayEquals(p, nextFrame());

        byte[] vps = nal(0x40, 0x01, 0x0C), hsps = nal(0x42, 0x01, 0x01), hpps = nal(0x44, 0x01, 0xC1), slice = nal(0x26, 0x01, 0xAF, 0x09);
        split("parserH265Frame", vps, hsps, hpps, slice);
        assertArrayEquals(vps, (byte[]) field("header_vps"));
        // header_sps is shared by both codecs, so the H.265 SPS replaces the H.264 one stored
        // earlier.
        assertArrayEquals(hsps, (byte[]) field("header_sps"));
        assertArrayEquals(hpps, (byte[]) field("header_pps"));
        assertArrayEquals(slice, nextFrame());
        // An empty queue here shows that the three parameter sets went only to the header fields.
        assertTrue(((Queue<?>) field("inputFrameQueue")).isEmpty());
    }
}
