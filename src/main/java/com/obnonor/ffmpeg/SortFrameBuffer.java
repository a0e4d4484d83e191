/*
 * Holds frames in a fixed-size ring: put writes at mWriteOffset and, once the ring is full,
 * overwrites the oldest slot, while get returns the oldest unread frame, found mWriteOffset minus
 * mAvailable slots back. Every method except available runs under mOffsetLock.
 */
package com.obnonor.ffmpeg;

import com.obnonor.common.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortFrameBuffer {

	private volatile int mWriteOffset = 0;
	private volatile int mAvailable = 0;
	private volatile int mBufferSize;
	
	private Object mOffsetLock = new Object();
	
	private ArrayList<Frame> mBuffer;
	public SortFrameBuffer(int bufferSize) {
		mBufferSize = bufferSize;
		mBuffer = new ArrayList<Frame>(mBufferSize);
		for (int i = 0; i < mBufferSize; ++ i){
			mBuffer.add(null);
		}
	}
	
	public int available() {
		return mAvailable;
	}
	
	public void put(Frame frame) {
		synchronized (mOffsetLock) {
			mBuffer.set(mWriteOffset, frame);
			mWriteOffset = (mWriteOffset + 1) % mBufferSize;
			if (mAvailable < mBufferSize) {
				++mAvailable;
			}			
		}
	}
	
	public Frame get() {
		synchronized (mOffsetLock) {
			Frame frame = null;
			
			if (mAvailable > 0){ 
				// With size 5, mWriteOffset 1 and mAvailable 3 give mod(-2, 5) = 3. The slot is
				// read but not cleared.
				int readOffset = mod(mWriteOffset - mAvailable, mBufferSize);
				
				frame = mBuffer.get(readOffset);
				
				if (mAvailable > 0) {
					--mAvailable;
				}
			}
			
			return frame;
		}
	}
	
	private int mod(int a, int b) {
		return (a % b + b) % b;
	}
	
	/**
	 * Sorts all slots in place, ascending by getTimeStampSec, with null slots last. mWriteOffset
	 * and mAvailable keep their values.
	 */
	public void bufferSort() {
		synchronized (mOffsetLock) {
			Collections.sort(mBuffer, new Comparator<Frame>() {
				@Override
				public int compare(Frame lhs, Frame rhs) {
					if(lhs != null && rhs != null){
						return lhs.getTimeStampSec()-rhs.getTimeStampSec();
					}else{
						return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
					}
				}
			});
		}
	}

	/**
	 * Nulls every slot and resets both counters, then always returns false.
	 */
	public boolean bufferFlush() {
		synchronized (mOffsetLock) {
			for (int i=0;i<mBufferSize;i++){
				mBuffer.set(i, null);
			}
			mAvailable=0;
			mWriteOffset=0;
			return false;
		}		
	}
	
	
}
