/*
 * Reads the 15-byte sub-header chosen by useSubHeaderV2. Height and width are shorts at 1 and 3,
 * data length is the int at 7, and compression and playback nibbles come from bytes 5 and 12. Each
 * getter returns -1 without a buffer.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV2 extends HuntHeader {

	public HuntSubHeaderV2(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntSubHeaderV2(byte[] data) {
		super(data);
	}

	@Override
	public int getHeight() {
		if (mByteBuffer != null) {
			return mByteBuffer.getShort(1);
		}
		
		return -1;
	}

	@Override
	public int getWidth() {
		if (mByteBuffer != null) {
			return mByteBuffer.getShort(3);
		}
		
		return -1;
	}
	
	@Override
	public int getDataLength() {
		if (mByteBuffer != null) {
			return mByteBuffer.getInt(7);
		}
		
		return -1;
	}

	@Override
	public int getucCompress() {
		if (mByteBuffer != null) {
			return mByteBuffer.getChar(5) & 0x0F;
		}
		
		return -1;
	}
	
	@Override
	public int getucPlayback() {
		if (mByteBuffer != null) {
			// The high nibble stays in place, so values are multiples of 16 from 0 to 240.
			return mByteBuffer.getChar(12) & 0xF0;
		}
		
		return -1;
	}
	@Override
	protected int getLength() {
		return 15;
	}
}
