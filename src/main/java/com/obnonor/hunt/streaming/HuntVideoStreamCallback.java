/*
 * Declares callbacks for a channel status, a timestamped bitmap per channel and a message string.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

public interface HuntVideoStreamCallback {
	public void setChannel(int status);
	public void onHuntVideoImage(int channel, long imageTime, Bitmap image);
	public void showMessage(String stringId);
}
