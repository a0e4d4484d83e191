/*
 * Parses a 20-byte stream header. Bytes 0-3 carry a magic, either ASCII "3297" or the raw bytes
 * 3,2,9,7, and byte 5 carries a type code. Bytes 6-15 hold bit-packed time and length fields. The
 * type code marks frame kinds and also recorder models, and the use methods map a model to the
 * sub-header and image header classes to use. Most accessors read mByteBuffer without a null
 * check, so call isValid first.
 */
package com.obnonor.hunt.streaming;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class HuntStreamHeader extends HuntHeader {
	private static final int HUNT_HEADER_TYPE_SYSTEM_FRAME = 0;
	private static final int HUNT_HEADER_TYPE_I_FRAME = 1;
	private static final int HUNT_HEADER_TYPE_P_FRAME = 2;
	private static final int HUNT_HEADER_TYPE_B_FRAME = 3;
	private static final int HUNT_HEADER_TYPE_JPEG_FRAME = 4;
	
	protected static final byte HUNT_HEADER_TYPE_AUDIO = 5;
	protected static final byte HUNT_HEADER_TYPE_CHAT = 11;
	
	private static final int HUNT_HEADER_TYPE_DVR_STREAM 	= 14;
	private static final int HUNT_HEADER_TYPE_HYBRID_STREAM = 19;
	private static final int HUNT_HEADER_TYPE_NVR_STREAM 	= 21;
	private static final int HUNT_HEADER_TYPE_NVR_36_STREAM = 24;

	public HuntStreamHeader(InputStream in, byte[] frameHeader) throws IOException {
		super(in, frameHeader);
	}
	
	public HuntStreamHeader(InputStream in) throws IOException {
		super(in);
	}
	
	public HuntStreamHeader(byte[] data) {
		super(data);
	}
	
	public HuntStreamHeader() {
		super();
	}
	
	@Override
	public boolean isValid() {
		// Valid only when a buffer exists and its first four bytes match either magic form.
		if (mByteBuffer != null) {
			return isHunt();
		}
		
		return false;
	}
	
	public boolean isHunt() {
		return isHunt(true) || isHunt(false);
	}

	public boolean isHunt(boolean ipcam) {
		boolean result = false;
		byte a = mByteBuffer.get(0);
		byte b = mByteBuffer.get(1);
		byte c = mByteBuffer.get(2);
		byte d = mByteBuffer.get(3);
		
		if (ipcam) {
			result = (a == '3') && (b == '2') && (c == '9') && (d == '7');
		} else {
			result = (a == (byte)0x03) && (b == (byte)0x02) && (c == (byte)0x09) && (d == (byte)0x07);
		}

		return result;
	}
	
	public boolean isHuntIpcam() {
		return isHunt(true);
	}
	
	public boolean isHuntDvr() {
		return isHunt(false);
	}
	
	public boolean isModelDvr() {
		return checkUcType(HUNT_HEADER_TYPE_DVR_STREAM);
	}
	
	public boolean isModelHybrid() {
		return checkUcType(HUNT_HEADER_TYPE_HYBRID_STREAM);
	}
	
	public boolean isModelNvr() {
		return checkUcType( HUNT_HEADER_TYPE_NVR_STREAM );
	}
	
	public boolean isModelNvr_36() {
		return checkUcType( HUNT_HEADER_TYPE_NVR_36_STREAM );
	}
	
	/**
	 * DVR (14) uses SubHeaderV1 and ImageHeaderV1, hybrid (19) uses SubHeaderV2 and ImageHeaderV1,
	 * NVR (21) uses SubHeaderV2 and ImageHeaderV2, and NVR_36 (24) uses SubHeaderV2 and
	 * ImageHeaderV3.
	 */
	public boolean useSubHeaderV1() {
		return isModelDvr();
	}
	
	public boolean useSubHeaderV2() {
		return isModelHybrid() || isModelNvr() || isModelNvr_36();
	}
	
	public boolean useImageHeaderV1() {
		return isModelDvr() || isModelHybrid();
	}
	
	public boolean useImageHeaderV2() {
		return isModelNvr();
	}
	
	public boolean useImageHeaderV3() {
		return isModelNvr_36();
	}

	public boolean isHuntIpcamIframe() {
		return checkUcType(new int[]{HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_JPEG_FRAME});
	}
	
	public boolean isHuntIpcamPorBframe() {
		return checkUcType(new int[]{HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME});
	}
	
	public boolean isHuntIpcamPframe() {
		return checkUcType(HUNT_HEADER_TYPE_P_FRAME);
	}
	
	public boolean isHuntIpcamBframe() {
		return checkUcType(HUNT_HEADER_TYPE_B_FRAME);
	}
	
	public boolean isHuntIpcamJpegframe() {
		return checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME);
	}
	
	public boolean isHuntIpcamSystemframe() {
		return checkUcType(HUNT_HEADER_TYPE_SYSTEM_FRAME);
	}
	
	public byte getDataHeader_Length(){
		return mByteBuffer.get( 4 );
	}
	
	private boolean checkUcType(int value) {
		return checkUcType(new int[]{value});
	}
	
	private boolean checkUcType(int[] values) {
		// Byte 5 is read as a signed byte. Every code compared here is below 128, so the
		// comparison needs no mask.
		byte theValue = mByteBuffer.get(5);
		
		for (int i = 0; i < values.length; ++ i) {
			if (theValue == values[i]) {
				return true;
			}
		}
		
		return false;
	}
	
	public byte getUcType(){
		return mByteBuffer.get(5);
	}
	
	public boolean isAudio(boolean ipcam) {
		if ( ipcam )
		{
			return checkUcType(HUNT_HEADER_TYPE_AUDIO);
		}
		else
		{
			// For non-ipcam streams, any of the four model codes counts as audio.
			return isHuntDvrStream(); 
		}

	}
	
	public boolean isHuntIpcamAudio() {
		return isAudio(true);
	}

	public boolean isHuntDvrStream() {
		return checkUcType(new int[]{HUNT_HEADER_TYPE_DVR_STREAM, HUNT_HEADER_TYPE_HYBRID_STREAM, HUNT_HEADER_TYPE_NVR_STREAM, HUNT_HEADER_TYPE_NVR_36_STREAM});
	}

	@Override
	public int getDataLength() {
		// Reassembles a 24-bit length. Bits 1-7 of byte 12 become bits 0-6, byte 13 becomes bits
		// 7-14, byte 14 becomes bits 15-22 and bit 0 of byte 15 becomes bit 23. Bytes 0x04, 0x01,
		// 0, 0 give 2 + 128 = 130.
		return (((int)mByteBuffer.get(15)&0x01) << 23) | 
			   (((int)mByteBuffer.get(14)&0xFF) << 15) | 
			   (((int)mByteBuffer.get(13)&0xFF) << 7) | 
			   (((int)mByteBuffer.get(12)&0xFE) >> 1);
	}

	/**
	 * Writes the inverse of getDataLength, keeping bit 0 of byte 12 and bits 1-7 of byte 15. For
	 * 130, bits 1-7 of byte 12 hold 2, byte 13 holds 1 and byte 14 holds 0.
	 */
	protected void setDataLength(int length){
		byte head = mByteBuffer.get(15);
		byte tail = mByteBuffer.get(12);

		mByteBuffer.put(15, (byte)((head & 0xFE) | ((length & 0x7F800000) >> 23)));
		mByteBuffer.put(14, (byte)((length & 0x007F8000) >> 15));
		mByteBuffer.put(13, (byte)((length & 0x00007F80) >> 7));
		mByteBuffer.put(12, (byte)(((length & 0x0000007F) << 1) | (tail & 0x01)));
	}

	public AudioTrack createAudioTrack() {
		// Sample rate, channel configuration and encoding come from the fixed getSampleRate,
		// getChannel and getSampleBits values, not from header bytes.
		int minBufferSize = AudioTrack.getMinBufferSize(getSampleRate(), getChannel(), getSampleBits());

		return new AudioTrack(AudioManager.STREAM_MUSIC,
							  getSampleRate(),
							  getChannel(),
							  getSampleBits(),
							  minBufferSize,
							  AudioTrack.MODE_STREAM);
	}
	
	public boolean isIpcamH264()
	{
		if( isHuntIpcam() )
		{
			return checkUcType(new int[]{HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME});
		}
		return false;
	}
	
	public boolean isIpcamJpeg()
	{
		if( isHuntIpcam() )
		{
			return checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME);
		}
		return false;
	}

	public int getVideoType()
	{
		if (mByteBuffer != null) {
		return ((int)mByteBuffer.get(6)&0x0F);
		}
		else
			return -1;
	}

	public long getFrameTime()
	{
		if (mByteBuffer != null) {
		// The high half takes bit 7 of byte 7 (the 0xF0 mask followed by >> 7 keeps only that
		// bit), all of byte 8 and bits 0-6 of byte 9. Bytes 10 and 11 form the low half.
		int dwTimeHigh = (((int)mByteBuffer.get(7) & 0xF0) >> 7) |
					 (((int)mByteBuffer.get(8) & 0xFF) << 1) |
					 (((int)mByteBuffer.get(9) & 0x7F) << 9);
		int dwTimeLow = (((int)mByteBuffer.get(10) & 0xFF)) |
					 (((int)mByteBuffer.get(11) & 0xFF) << 8);
			// Bits 1-7 of byte 6 and bits 0-2 of byte 7 form a 10-bit count; byte 6 = 0x0A with
			// byte 7 = 0 gives 5.
			int dwMicroSec = (((int) mByteBuffer.get(6) & 0xFE) >> 1) |
					(((int) mByteBuffer.get(7) & 0x07) << 7);
		// With a zero high half, a low half of 10 and a count of 5 give 10005.
		return ((dwTimeHigh << 16) | dwTimeLow) * 1000L + dwMicroSec;
		}
		else
			return -1;
	}

	public int getFrameMicroSec()
	{
		int Microsec = (((int) mByteBuffer.get(6) & 0xFE ) >> 1 ) |
					   (((int) mByteBuffer.get(7) & 0x07 ) << 7);
		return Microsec;
	}
	
	/**
	 * Passed to AudioTrack as the channel configuration; it ignores the buffer.
	 */
	public int getChannel() {
		return 4;
	}

	@Override
	protected int getHeight() {
		return 0;
	}

	@Override
	protected int getLength() {
		return 20;
	}
	
	public int getSampleBits() {
		return 2;
	}
	
	public int getSampleRate() {
		return 8000;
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
