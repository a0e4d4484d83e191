/*
 * Writes three fixed bytes into the inherited byte buffer as the chat format block, and reports
 * zero for data length, width, height, playback and compression.
 */
package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntHeader;

public class HuntChatFormat extends HuntHeader {

    public HuntChatFormat() {
        super();
        mByteBuffer.put((byte)0x02);
        mByteBuffer.put((byte)0x50);
        mByteBuffer.put((byte)0x00);
    }

    @Override
    protected int getLength() {
        // This matches the three bytes the constructor writes, so it must change whenever bytes
        // are added there.
        return 3;
    }

    @Override
    protected int getDataLength() {
        return 0;
    }

    @Override
    protected int getWidth() {
        return 0;
    }

    @Override
    protected int getHeight() {
        return 0;
    }

    @Override
    protected int getucPlayback() {
        return 0;
    }

    @Override
    protected int getucCompress() {
        return 0;
    }
}
