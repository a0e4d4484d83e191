/*
 * Holds one audio payload with its type, byte count and a timestamp whose first ten decimal digits
 * are read as seconds and whose remaining digits are read as the sub-second part.
 */
package com.obnonor.common;

public class AudioFrame extends Frame {
	
	public int audio_type;
	public long timeStamp;
	public byte[] data;
	public int dataLength;
	
	@Override
	public boolean isVideo()
	{
		return false;
	}

	public byte[] getFrameData()
	{
		return data;
	}

	public	int	getDataLength()
	{
		return dataLength;
	}
	@Override
	public int getTimeStampSec()
	{
		// The value needs at least ten digits or substring throws; e.g. 1234567890123 gives
		// 1234567890.
		String sec_timeStamp = String.valueOf(timeStamp);
		sec_timeStamp = sec_timeStamp.substring(0,10);
		
		return Integer.parseInt(sec_timeStamp);
	}

	public int getTimeStampMSec()
	{
		// For 1234567890123 this gives 123; a value of exactly ten digits leaves an empty string,
		// and parseInt then throws.
		String msec_timeStamp = String.valueOf(timeStamp);
		msec_timeStamp = msec_timeStamp.substring(10);
		
		return Integer.parseInt(msec_timeStamp);
	}

}
