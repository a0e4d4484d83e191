/*
 * Decodes a 28-byte image layout. Data length is the int at 12, channel is the low nibble of byte
 * 24, the frame type is bits 0-1 of byte 25 and the key-frame flag is bit 2 of byte 25. Audio type
 * is fixed at 2 and the dimension fields at 0.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV1 extends HuntImageHeader {

	public HuntImageHeaderV1(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntImageHeaderV1(byte[] data) {
		super(data);
	}

	@Override
	public int getDataLength() {
		if (mByteBuffer != null) {
			return mByteBuffer.getInt(12);
		}
		
		return -1;
	}
	
	@Override
	public int getChannel() {
		if (mByteBuffer != null) {
			return ((int)mByteBuffer.getShort(24) & 0x000000FF) & 0x0F;
		}
		return -1;
	}

	@Override
	protected int getFrameType()
	{
		if (mByteBuffer != null) {
			// The 0x03 mask keeps codes in 0-3, so isH265 is never true here.
			return ((int)mByteBuffer.getShort(25) & 0x000000FF) & 0x03;
		}
		return -1;
	}

	@Override
	protected int getKeyFrameByte()
	{
		if (mByteBuffer != null) {
			return (((int)mByteBuffer.getShort(25) & 0x000000FF) & 0x04) >> 2;
		}
		return -1;
	}

	@Override
	public long getDataTime() {
		if (mByteBuffer != null) {
			// The int at 4 is multiplied by 1000 and the int at 8 is divided by 1000; for example,
			// 5 and 250000 give 5250.
			return mByteBuffer.getInt(4) * (long)1000 + mByteBuffer.getInt(8)  / 1000;
		}
		return  -1;
	}

	@Override
	protected int getAudioType() {
		return 2;
	}

	@Override
	protected int getHeight() {
		return 0;
	}

	@Override
	protected int getLength() {
		return 28;
	}

	@Override
	protected int getWidth() {
		return 0;
	}

	@Override
	protected int getucCompress() {
		return 0;
	}

	@Override
	protected int getucPlayback() {
		return 0;
	}
}
