/*
 * Builds the header sent before each chat audio payload: fixed bytes in the inherited buffer, the
 * header's own length as one byte, then the payload length through setDataLength.
 */
package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntStreamHeader;

public class HuntChatPayloadHeader extends HuntStreamHeader {

    public HuntChatPayloadHeader(int dataLength) {
        super();
        // fixed header bytes of a chat payload packet
        mByteBuffer.put((byte) 0x33);
        mByteBuffer.put((byte) 0x32);
        mByteBuffer.put((byte) 0x39);
        mByteBuffer.put((byte) 0x37);
        // The cast writes only the low eight bits of getLength.
        mByteBuffer.put((byte) getLength());
        mByteBuffer.put((byte) 0x05);
        mByteBuffer.put((byte) 0x80);
        mByteBuffer.put((byte) 0x1e);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x01);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x80);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x7f);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x01);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x01);
        // dataLength is the payload byte count. The record loop's packets make it 1280.
        setDataLength(dataLength);
    }
}
