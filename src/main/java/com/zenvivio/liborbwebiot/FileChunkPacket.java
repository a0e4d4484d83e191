package com.zenvivio.liborbwebiot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One chunk of a file, framed like every request: little-endian int 1, the payload length, then
 * the first realBytes bytes of the chunk.
 */
public class FileChunkPacket {

    private final ByteBuffer buffer;

    public FileChunkPacket(byte[] bytes, int realBytes) {
        buffer = ByteBuffer.allocate(realBytes + 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(1);
        buffer.putInt(realBytes);
        buffer.put(bytes, 0, realBytes);
    }

    public byte[] toPacket() {
        return buffer.array();
    }
}
