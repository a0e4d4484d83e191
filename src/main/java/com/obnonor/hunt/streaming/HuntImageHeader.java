/*
 * Adds frame-format predicates on top of HuntHeader. Each subclass decodes a frame type code and a
 * key-frame flag from its own layout, and these methods compare them with codes 0 to 4. V1, V2 and
 * V3 return -1 when the buffer is null, so every predicate is then false.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

abstract public class HuntImageHeader extends HuntHeader {
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_MPEG4 = 0;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_H264 = 1;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_AUDIO = 2;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_JPEG = 3;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_H265 = 4;
	
	abstract public int getChannel();
	abstract public long getDataTime();
	abstract public int getDataLength();
	abstract protected int getFrameType();
	abstract protected int getKeyFrameByte();
	abstract protected int getAudioType();
	
	public HuntImageHeader(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntImageHeader(byte[] data) {
		super(data);
	}
	
	public boolean isMPEG4() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_MPEG4;
	}
	
	public boolean isH264() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_H264 ;
	}
	
	public boolean isAudio() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_AUDIO ;
	}
	
	public boolean isJPEG() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_JPEG ;
	}

	public boolean isH265() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_H265 ;
	}
	
	/**
	 * The subclasses extract the flag from a single bit as 0 or 1, so this is true only when that
	 * bit is set.
	 */
	public boolean isKeyFrame() {
		return getKeyFrameByte() > 0 ;
	}
}
