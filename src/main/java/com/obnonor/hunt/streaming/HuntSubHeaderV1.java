/*
 * Reads the 9-byte sub-header chosen by useSubHeaderV1. Its only decoded field is the
 * little-endian int data length at offset 2, which is -1 without a buffer; the remaining getters
 * return 0.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV1 extends HuntHeader {

	public HuntSubHeaderV1(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntSubHeaderV1(byte[] data) {
		super(data);
	}

	@Override
	protected int getDataLength() {
		if (mByteBuffer != null) {
			return mByteBuffer.getInt(2);
		}
		
		return -1;
	}
	@Override
	protected int getHeight() {
		return 0;
	}
	@Override
	protected int getLength() {
		return 9;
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
