/*
 * Reads a 21-byte system header from a stream. Width and height are shorts at 10 and 12, video
 * type is the low nibble of byte 6, time zone is the signed short at 7 and audio type is the low
 * nibble of byte 18. Without a buffer, the dimension getters give -1 and the others give 0.
 */
package com.obnonor.hunt.streaming;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class HuntSystemHeader extends HuntHeader {

	public HuntSystemHeader(InputStream in) throws IOException {
		super(in);
	}
	
	@Override
	protected int getHeight() {
		if (mByteBuffer != null) {
			return mByteBuffer.getShort(12);
		}
		
		return -1;
	}
	@Override
	protected int getWidth() {
		if (mByteBuffer != null) {
			return mByteBuffer.getShort(10);
		}
		
		return -1;
	}

	protected int getVideoType(){
		if (mByteBuffer != null) {
			return (int)mByteBuffer.getChar(6)&0x0F;
		}

		return 0;
	}

	protected int getTimeZone(){
		if (mByteBuffer != null) {
			return (int)mByteBuffer.getShort(7);
		}

		return 0;
	}

	protected int getAudioType(){
		if (mByteBuffer != null) {
			int ucAudioType=(int)mByteBuffer.getChar(18)&0x0F;

			// Logs at error level on every call.
			Log.e("ucAudioType","ucAudioType="+ucAudioType);
			return ucAudioType;
		}

		return 0;
	}

	@Override
	protected int getDataLength() {
		return 0;
	}
	@Override
	protected int getLength() {
		return 21;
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
