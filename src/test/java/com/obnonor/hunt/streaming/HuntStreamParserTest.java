/*
 * Builds little-endian DVR frames for four device types and pipes them, after some leading noise,
 * into a live HuntStreamParser. The parser is set to channel 2 with audio on, and the test checks
 * what reaches its video and audio ring buffers and its callback. Frames on channel 1 must be
 * dropped. The channel 2 video frame must keep its data, its millisecond time and its key-frame
 * mark, and the channel 2 audio frame must keep its bytes. The callback records video type, audio
 * decoder and image calls in order, so the expected list also proves that no image callback fires.
 */
package com.obnonor.hunt.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.sysavia.tracercam.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** The DVR stream's headers per device type, read by the single-channel live parser. */
@RunWith(RobolectricTestRunner.class)
public class HuntStreamParserTest {

    /** One frame: stream header of ucType, sub header V1 (14) or V2, image header V1 (14, 19), V2 (21) or V3 (24). */
    static byte[] frame(int ucType, int ch, int kind, boolean h265, long ms, byte[] data) {
        // Type 14 has a 9-byte sub header and the others a 15-byte one; type 21 has a 24-byte
        // image header and the others a 28-byte one. The image header starts at h, after the
        // 20-byte stream header and the sub header, so h = 29 for type 14.
        int sub = ucType == 14 ? 9 : 15, img = ucType == 21 ? 24 : 28, h = 20 + sub;
        ByteBuffer b = ByteBuffer.allocate(h + img + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{3, 2, 9, 7, 20, (byte) ucType});
        // Stores the payload length, image header plus data, at offset 22 for type 14 and at
        // offset 27 for the others.
        b.putInt(ucType == 14 ? 22 : 27, img + data.length);
        // Splits the time into seconds and microseconds: 1700000123456 ms gives 1700000123 s and
        // 456 * 1000 = 456000 µs. The data length follows.
        b.putInt(h + 4, (int) (ms / 1000)).putInt(h + 8, (int) (ms % 1000 * 1000)).putInt(h + 12, data.length);
        // The channel and kind sit at different offsets in each image header. The H.265 flag is
        // written only in the last branch, so only type 24 frames can carry it.
        if (ucType == 14 || ucType == 19) b.put(h + 24, (byte) ch).put(h + 25, (byte) (kind | 4));
        else if (ucType == 21) b.putShort(h + 20, (short) ch).put(h + 22, (byte) (kind << 4 | 0x40));
        else b.putShort(h + 24, (short) ch).put(h + 26, (byte) (kind << 4 | 0x40)).put(h + 27, (byte) (h265 ? 0x10 : 0));
        // The data starts right after the image header.
        b.position(h + img);
        return b.put(data).array();
    }

    @Test
    public void eachDeviceTypeDeliversOnlyTheSelectedChannel() throws Exception {
        for (int ucType : new int[]{14, 19, 21, 24}) {
            PipedOutputStream s = new PipedOutputStream();  // left open until read: the parser flushes its buffers at the end
            // All frames are written on this thread before the parser starts reading, so together
            // they must fit in the 4096-byte pipe or the writes would block.
            PipedInputStream in = new PipedInputStream(s, 4096);
            s.write(new byte[]{1, 2, 3});  // noise before the first header is skipped
            // Channel 1 frames must never reach the buffers, since the parser is set to channel 2
            // below.
            s.write(frame(ucType, 1, 1, false, 5000, new byte[]{9, 9}));
            // Only this frame is marked H.265, and only for type 24, which changes the expected
            // second video type to 4.
            s.write(frame(ucType, 2, 1, ucType == 24, 1700000123456L, new byte[]{0, 0, 0, 1, 0x65, 7}));
            s.write(frame(ucType, 1, 2, false, 5000, new byte[]{9}));
            s.write(frame(ucType, 2, 2, false, 5000, new byte[]{(byte) 0xFF, 0x7F, 0x10}));
            CircularFrameBuffer<VideoFrame> video = new CircularFrameBuffer<>(10);
            CircularFrameBuffer<AudioFrame> audio = new CircularFrameBuffer<>(10);
            List<String> calls = new ArrayList<>();
            HuntStreamParser parser = new HuntStreamParser(in, false, video,
                    Parameters.StreamStatus.Live, -1, audio);
            parser.setCallback(new HuntStreamParserCallback() {
                public int GetChannelNumber() { return -1; }
                public void OpenVideoDecoder(FormatType.Video_Format vf, long src, boolean dialog) { }
                public void OpenAudioDecoder(FormatType.Audio_Format af, int len) { calls.add("audio " + af); }
                public void SetVideoType(int display, int type) { calls.add("video " + type); }
                public void OpenVideoDecoder(FormatType.Video_Format vf) { }
                public void CallStreamReconnect() { }
                public void setTimeZone(int timeZone) { }
                public void onHuntVideoImage(int channel, long time, Bitmap image) { calls.add("image " + channel); }
                public String configPlayback(Parameters.PlaybackStatus status, TextView text) { return null; }
            });
            parser.setChannel(2);
            parser.setAudioOn(true);
            parser.start();
            // Polls up to 100 times at 20 ms, about 2 s in all, until the audio frame, written
            // last, arrives.
            for (int i = 0; i < 100 && audio.available() == 0; i++) Thread.sleep(20);

            VideoFrame v = video.get();
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 7}, v.videoBuffer);
            assertEquals(1700000123456L, v.timeStamp);
            // The channel 2 video frame must come out marked as a key frame.
            assertTrue(v.keyFrame);
            assertNull(video.get());
            assertArrayEquals(new byte[]{(byte) 0xFF, 0x7F, 0x10}, audio.get().data);
            assertNull(audio.get());
            String videoType = ucType == 24 ? "video 4" : "video 3";
            // The expected order is a type-3 video call, then 4 for the H.265 frame of type 24 or
            // 3 for the others, then the G711 audio decoder; any image call would break the
            // equality.
            assertEquals("type " + ucType, List.of("video 3", videoType, "audio G711"), calls);
            // Closing the pipe ends the parser's input before the next device type starts.
            s.close();
        }
    }
}
