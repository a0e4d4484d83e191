/*
 * Decodes the 28-byte image layout that HuntStreamHeader.useImageHeaderV3 selects. Time comes from
 * offsets 4 and 8, data length from 12 and channel from the short at 24. Frame type, key-frame
 * flag and audio type all come from the short at 26.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV3 extends HuntImageHeader {

	public HuntImageHeaderV3(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntImageHeaderV3(byte[] data) {
		super(data);
	}
	
	@Override
	public long getDataTime() {
		if (mByteBuffer != null) {
			return mByteBuffer.getInt(4) * (long)1000 + mByteBuffer.getInt(8)  / 1000;
		}
		return  -1;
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
			return mByteBuffer.getShort(24);
		}
		return -1;
	}

	@Override
	protected int getFrameType() {

		if (mByteBuffer != null) {

			// When the top nibble of the short at 26 (the high nibble of byte 27) is 1, code 4 is
			// reported before the two-bit type in bits 4-5 of byte 26 is consulted.
			if((( mByteBuffer.getShort(26) & 0xf000 ) >> 12 ) == 0x01)
			{
				// H.265 frame type
				return 4;
			}
			else
				return ((int)mByteBuffer.getShort(26) & 0x000000FF & 0x30) >> 4;
		}
		return -1;
	}

	@Override
	protected int getKeyFrameByte() {

		if (mByteBuffer != null) {

			return (((int)mByteBuffer.getShort(26) & 0x000000FF) & 0x40) >> 6;
		}
		return -1;
	}

	@Override
	protected int getAudioType()
	{
		int audioType = 0;
		if ( mByteBuffer != null )
		{
			audioType = mByteBuffer.getShort(26) & 0xf;
		}
		// Unlike V2, code 11 is not kept and maps to 2.
		if( ((audioType >= 7 ) && ( audioType <= 9)) )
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
