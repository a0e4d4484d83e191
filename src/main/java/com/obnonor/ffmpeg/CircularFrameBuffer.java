/*
 * Fixed-size ring of object slots where put overwrites the oldest entry once the ring is full,
 * while get, peek and dropOldest act on the oldest entry. The read position is derived from the
 * write offset minus the count, and every change happens under one lock. A separate I-frame
 * counter is kept by callers through setIframeCount and is cleared only by bufferFlush.
 */
package com.obnonor.ffmpeg;

import java.util.ArrayList;

public class CircularFrameBuffer<T> {
	private static final String TAG = "CircularFrameBuffer";
    private String mBufferName = null;	
	private ArrayList<T> mBuffer;
	private volatile int mWriteOffset = 0;
	private volatile int mAvailable = 0;
	private volatile int mBufferSize;
	private volatile int mIframeCount = 0;
	
	public CircularFrameBuffer(int size)
	{
		this(size, null);
	}
	
	public CircularFrameBuffer(int size, String bufferName)
	{
		mBufferName = bufferName;
		mBufferSize = size;
		mBuffer = new ArrayList<T>(mBufferSize);
		// Pre-filling with nulls lets set() address every slot; size must be positive, or put
		// divides by zero.
		for (int i = 0; i < mBufferSize; i++) {
			mBuffer.add(null);
		}
	}
	
	public int available() {
		return mAvailable;
	}
	
    private Object mOffsetLock = new Object();
	public void put(T data) {
		synchronized (mOffsetLock) {
			mBuffer.set(mWriteOffset, data);
			mWriteOffset = (mWriteOffset + 1) % mBufferSize;
			// When the ring is full the count stays at capacity, so the overwritten oldest entry
			// is lost and the next oldest becomes the read point.
			if (mAvailable < mBufferSize) {
				mAvailable++;			
			}
		}
	}

	public T get() {
		int readOffset;
		T result = null;

		synchronized (mOffsetLock) {

			if (mAvailable > 0) {
				// e.g. size 4, write offset 1, available 3: mod(-2, 4) = 2.
				readOffset = mod(mWriteOffset - mAvailable, mBufferSize);
				// The slot keeps its reference until it is overwritten or flushed.
				result = mBuffer.get(readOffset);					
				if( mAvailable > 0 )	{							
					mAvailable--;
		        }

			}
		}
		return result;
	}
	
	/**
	 * Returns the oldest entry without consuming it. dropOldest() then drops it.
	 */
	public T peek() {
		int readOffset;
		T result = null;

		synchronized (mOffsetLock) {
			if (mAvailable > 0) {
				readOffset = mod(mWriteOffset - mAvailable, mBufferSize);
				result = mBuffer.get(readOffset);
			}
		}
		return result;
	}
	
	public void dropOldest() {

		synchronized (mOffsetLock) {

			if( mAvailable > 0 )	{							
				mAvailable--;
	        }
		}
	}
	
	private int mod(int dividend, int divisor) {
		// Java's % keeps the dividend's sign, so adding the divisor turns -2 % 4 = -2 into 2.
		return (dividend % divisor + divisor) % divisor;
	}
	
	public int getIframeCount()
	{		
		return mIframeCount;
	}
	
	public int getBufferSize()
	{
		return mBufferSize;
	}
	
	public void setIframeCount(boolean FrameAction)
	{
		synchronized (mOffsetLock) {
			if (FrameAction)
				mIframeCount++;
			else
				mIframeCount--;
		}
	}

	public boolean bufferFlush()
	{
		synchronized (mOffsetLock)
		{
			for (int i = 0; i < mBufferSize; i++)
				mBuffer.set(i, null);
			mIframeCount = 0;
			mAvailable = 0;
			mWriteOffset = 0;
		}
		// Always returns false.
		return false;
	}
}
