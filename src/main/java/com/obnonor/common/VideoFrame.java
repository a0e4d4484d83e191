/*
 * Carries one encoded video payload for a channel, with its byte count, key-frame flag and a
 * timestamp. The timestamp's decimal digits are split into seconds and a remainder, the same way
 * as in the audio frame.
 */
package com.obnonor.common;

public class VideoFrame extends Frame								
{
	
	public int channel;
	public long timeStamp;
	public byte[] videoBuffer;
	public int dataLength;
	public boolean keyFrame;	//Used to see if Frame is I or P.

	@Override
	public boolean isVideo()
	{
		return true;
	}

	public byte[] getFrameData()
	{
		return videoBuffer;
	}
	
	public	int	getDataLength()
	{
		return dataLength;
	}
	@Override
	public int getTimeStampSec()
	{
		// The first ten digits are the seconds; fewer than ten digits makes substring throw.
		String sec_timeStamp = String.valueOf(timeStamp);
		sec_timeStamp = sec_timeStamp.substring(0,10);
		
		return Integer.parseInt(sec_timeStamp);
	}
	
	public int getTimeStampMSec()
	{
		// Everything after the tenth digit is parsed, e.g. 1234567890123 gives 123; a ten-digit
		// value leaves an empty string for parseInt.
		String msec_timeStamp = String.valueOf(timeStamp);
		msec_timeStamp = msec_timeStamp.substring(10);
		
		return Integer.parseInt(msec_timeStamp);
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}
}
