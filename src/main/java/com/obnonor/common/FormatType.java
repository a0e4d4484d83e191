/*
 * Groups the video and audio codec enumerations, each ending with an UNKNOW fallback.
 */
package com.obnonor.common;

public class FormatType {
	public enum Video_Format {
		MPEG4, JPEG,H264, H265, UNKNOW 
	};
	
	public enum Audio_Format {
		G711, G726_16k, G726_24k, G726_32k, G726_40k, AAC, UNKNOW 
	};
}
