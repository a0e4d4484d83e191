package com.zenvivio.libcmdservice;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds command-channel frames: an 8-byte little-endian header (int revision 1, int payload
 * length) followed by a JSON payload.
 */
public class CMDService {

    public static boolean LOG_OUT = false;

    /**
     * Frames the first len bytes of audio as {"CMD_ID":"AUDIO_DATA","SIZE":len,"DATA":"<base64>"}.
     */
    public REQPacket setAudioReq(byte[] audio, int len) {
        String json = "{\"CMD_ID\":\"AUDIO_DATA\",\"SIZE\":" + len + ",\"DATA\":\""
                + Base64.encodeToString(audio, 0, len, Base64.NO_WRAP) + "\"}";
        byte[] payload = json.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 8);
        frame.order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(1);
        frame.putInt(payload.length);
        frame.put(payload);
        return new REQPacket(frame.array());
    }
}
