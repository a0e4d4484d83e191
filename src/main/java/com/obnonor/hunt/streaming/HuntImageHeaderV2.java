/*
 * Decodes the 24-byte image layout that HuntStreamHeader.useImageHeaderV2 selects. Data length is
 * the int at 12, time comes from offsets 4 and 8, and channel is the short at 20. Byte 22 packs
 * the frame type in bits 4-5, the key-frame flag in bit 6 and the audio type in bits 0-3.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV2 extends HuntImageHeader {

	public HuntImageHeaderV2(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntImageHeaderV2(byte[] data) {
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
			return mByteBuffer.getShort(20);
		}
		return -1;
	}

	@Override
	protected int getFrameType()
	{
		if (mByteBuffer != null) {
			// This is a two-bit field, so codes stay within 0-3 and isH265 never holds.
			return (((int)mByteBuffer.getShort(22) & 0x000000FF) & 0x30) >> 4;
		}
		return -1;
	}

	@Override
	protected int getKeyFrameByte()
	{
		if (mByteBuffer != null) {
			return (((int)mByteBuffer.getShort(22) & 0x000000FF) & 0x40) >> 6;
		}
		return -1;
	}

	@Override
	public long getDataTime() {
		if (mByteBuffer != null) {
			return mByteBuffer.getInt(4) * (long)1000 + mByteBuffer.getInt(8)  / 1000;
		}
		return  -1;
	}

	@Override
	protected int getAudioType()
	{
		int audioType = 0;

		if ( mByteBuffer != null )
		{
			audioType = mByteBuffer.getShort(22) & 0xf;
		}
		// Audio codes outside 7-9 and 11 fall back to 2; this includes the 0 left when the buffer
		// is null.
		if( ((audioType >= 7 ) && ( audioType <= 9)) || (audioType == 11) )
		{
			return audioType;
		}
		else
		{
			return 2;
		}
	}

	@Override
	protected int getHeight() {
		return 0;
	}

	@Override
	protected int getLength() {
		return 24;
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
