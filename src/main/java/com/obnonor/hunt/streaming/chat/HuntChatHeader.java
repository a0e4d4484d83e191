package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntStreamHeader;

/**
 * Stream header of type chat that opens an IP camera talk session; the chat format follows it.
 */
public class HuntChatHeader extends HuntStreamHeader {

    public HuntChatHeader() {
        super();
        mByteBuffer.put((byte) '3');
        mByteBuffer.put((byte) '2');
        mByteBuffer.put((byte) '9');
        mByteBuffer.put((byte) '7');
        mByteBuffer.put((byte) getLength());
        mByteBuffer.put(HUNT_HEADER_TYPE_CHAT);
        setDataLength(new HuntChatFormat().getBytes().length);
    }
}
