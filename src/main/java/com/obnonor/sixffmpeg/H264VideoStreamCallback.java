/*
 * Receives decoded frames per channel with timestamps, plus a stop request.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

public interface H264VideoStreamCallback {
	public void onH264VideoImage(int ch, long timeStamp, Bitmap image);
	public void onHuntVideoImage(int ch, long TimeStamp,Bitmap image);
	public void stop();
}
