/*
 * Declares host methods for querying the channel number, opening video and audio decoders by
 * format, setting the video type, reconnecting, setting the time zone, receiving a timestamped
 * bitmap per channel, and configuring playback against a TextView.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.obnonor.common.FormatType;
import com.sysavia.tracercam.Parameters;

public interface HuntStreamParserCallback {
	public int GetChannelNumber();
	public void OpenVideoDecoder(FormatType.Video_Format vf, long streamSource, boolean showDialog);
	public void OpenAudioDecoder(FormatType.Audio_Format af, int dataLength);
	public void SetVideoType(int display,int VideoType);
	/**
	 * This overload omits the stream source and dialog flag.
	 */
	void OpenVideoDecoder(FormatType.Video_Format vf);
	void CallStreamReconnect();
	void setTimeZone(int timeZone);
	public void onHuntVideoImage(int channel, long imageTime, Bitmap image);
	public String configPlayback(Parameters.PlaybackStatus tracerCamInfo, TextView statusTextView);
}
