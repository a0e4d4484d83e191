/*
 * Base for the fixed-length little-endian headers of this stream. Each subclass reports its size
 * through getLength and decodes fields from mByteBuffer at fixed offsets. Constructors fill the
 * buffer from a stream, a byte array or zeros. The plain stream constructor leaves mByteBuffer
 * null when its read fails, and the array constructor does so when given null; isValid reports
 * that.
 */
package com.obnonor.hunt.streaming;

import com.obnonor.android.util.StreamAccess;
import com.obnonor.lib.utils.ByteArrayUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract public class HuntHeader {
	abstract protected int getLength();
	abstract protected int getDataLength();
	abstract protected int getHeight();
	abstract protected int getWidth();
	abstract protected int getucCompress();
	abstract protected int getucPlayback();
	
	protected ByteBuffer mByteBuffer;

	public HuntHeader(InputStream in, byte[] frameHeader) throws IOException {
		// getLength runs before any subclass field is initialised, so overrides must return a
		// value that needs no instance state.
		int readLength = getLength();
		byte[] buffer = new byte[readLength];

		int offset = 0;
		long skipedBytes = 0;
		int bytesToMove;

		// Keep reading and shifting until the frame header sits at the start of the buffer
		while (StreamAccess.readStream(in, buffer, offset, buffer.length - offset) ) {
			int pos = ByteArrayUtil.search(buffer, frameHeader);

			if (pos == 0) {
				break;
			} else if (pos < 0) {
				// On no match, the last frameHeader.length - 1 bytes are kept because a header may
				// start there, and only the rest is refilled.
				offset = frameHeader.length - 1;
				bytesToMove = buffer.length - offset;
				skipedBytes += bytesToMove;
				System.arraycopy(buffer, bytesToMove, buffer, 0, offset);
			} else {
				// On a match at pos, the match slides to the front and the freed tail is refilled.
				// With length 20 and pos 6, 14 bytes are kept and 6 are counted as skipped.
				offset = buffer.length - pos;
				bytesToMove = buffer.length - offset;
				skipedBytes += bytesToMove;
				System.arraycopy(buffer, bytesToMove, buffer, 0, offset);
			}
		}

		if( skipedBytes > 0 ){
			LogUtil.w( "dataLength++ Bytes Skipped: " + skipedBytes );
		}

		// The buffer is wrapped even if the loop ended because the stream read returned false.
		mByteBuffer = ByteBuffer.wrap(buffer);
		mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public HuntHeader(InputStream in) throws IOException {
		byte[] buffer = new byte[getLength()];
		
		if (StreamAccess.readStream(in, buffer, buffer.length)) {
			mByteBuffer = ByteBuffer.wrap(buffer);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}
	
	public HuntHeader(byte[] data) {
		if (data != null) {
			mByteBuffer = ByteBuffer.wrap(data);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			mByteBuffer = null;
		}
	}
	
	public HuntHeader() {
		mByteBuffer = ByteBuffer.wrap(new byte[getLength()]);
		mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public boolean isValid() {
		return mByteBuffer != null;
	}
	
	/**
	 * Returns the wrapped array itself, so puts through mByteBuffer show in it. The buffer must be
	 * non-null.
	 */
	public byte[] getBytes() {
		return mByteBuffer.array();
	}
}
