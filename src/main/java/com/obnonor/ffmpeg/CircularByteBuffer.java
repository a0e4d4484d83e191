/*
 * Byte FIFO backed by an array twice the limit. Writes append after the unread bytes and reads
 * advance the head. Once the head passes the limit, the unread bytes are copied back to index
 * zero, so the data stays contiguous and never wraps.
 */
package com.obnonor.ffmpeg;

import com.obnonor.lib.utils.LogUtil;

public class CircularByteBuffer<T> {
	
	private byte[] mBuffer;

	private int mHead;
	private int mSize;
	private int mLimit;
	public CircularByteBuffer(int limit) {
		
		mLimit = limit;
		mHead = 0;
		mSize = 0;
		// Doubling keeps mHead+mSize+addSize inside the array: mHead is below mLimit after every
		// read, and a write admits at most mLimit unread bytes.
		mBuffer = new byte[mLimit*2];
	}
	
	public int size() {
		return mSize;
	}

	public int read(byte[] data, int offset, int readSize) {
		synchronized(this) {
			// A short read returns only the bytes present, possibly zero.
			if(mSize < readSize) {
				LogUtil.w("No Enough Data");
				readSize = mSize;
			}
			
			System.arraycopy(mBuffer, mHead, data, offset, readSize);
			mHead += readSize;
			mSize -= readSize;
			// e.g. with limit 4, head 5 and 1 byte left, that byte moves to index 0.
			if(mHead >= mLimit) {
				System.arraycopy(mBuffer, mHead, mBuffer, 0, mSize);
				mHead = 0;
			}
			return readSize;
		}
	}
	
	public int write(byte[] data, int offset, int addSize) {
		// A write that does not fit is rejected whole and returns 0.
		if(mLimit - mSize >= addSize){
			synchronized(this) {
				System.arraycopy(data, offset, mBuffer, mHead+mSize , addSize);
				mSize += addSize;
				return addSize;
			}
		}
		LogUtil.e("No Space Remain");
		return 0;
	}

	public void flush() {
		synchronized(this) {
			mHead = 0;
			mSize = 0;
		}
	}
}
