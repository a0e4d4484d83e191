/*
 * Holds one record per process of a media file's frame size and its video and audio type, reached
 * through getInstance(). Setters turn outside type codes into this class's own constants, and
 * fields start at 0 and the UNKNOW values.
 */
package com.obnonor.sixffmpeg;

public class MediaFileInfo {
    private final static int VIDEO_UNKNOW   = 0;
    private final static int VIDEO_MPEG4    = 1;
    private final static int VIDEO_MJPEG    = 2;
    private final static int VIDEO_H264     = 3;
    private final static int VIDEO_H265     = 4;
    
    /**
     * Audio codes start at 10, so they never collide with the video codes 0 to 4.
     */
    private final static int AUDIO_UNKNOW       = 10;
    private final static int AUDIO_G711     	= 11;
    private final static int AUDIO_G726_16k     = 12;
    private final static int AUDIO_G726_24k     = 13;
    private final static int AUDIO_G726_32k     = 14;
    private final static int AUDIO_G726_40k     = 15;
    private final static int AUDIO_AAC      	= 16;
    
    private int m_Height = 0;
    private int m_Width = 0;
    private int m_VideoType = VIDEO_UNKNOW;
    private int m_AudioType = AUDIO_UNKNOW;
    
    private MediaFileInfo (){
    }
    
    public static MediaFileInfo getInstance() {
        return SmartLoader.instance;
    }
    
    /**
     * The JVM initializes this holder on the first getInstance() call, so the single instance is
     * made once without explicit locking.
     */
    private static class SmartLoader {
        private static final MediaFileInfo instance = new MediaFileInfo ();
    }
    
    public void setHeight(int var){
    	m_Height = var;
    }
    
    public void setWidth(int var){
    	m_Width = var;
    }

    /**
     * media picks the scheme: true maps 1-4 straight across; false maps 0 to MPEG4, 1 to H264, 3
     * to MJPEG and 4 to H265. A code outside the chosen scheme, such as 2 with false, keeps the
     * previous type.
     */
    public void setVideoType(int videoType, boolean media) {
    	if (media) {
    	    switch (videoType) {
    	        case 1:
    	            m_VideoType = VIDEO_MPEG4;
    	            break;
    	        case 2:
    	            m_VideoType = VIDEO_MJPEG;
    	            break;
    	        case 3:
    	            m_VideoType = VIDEO_H264;
    	            break;  
    	        case 4:
    	            m_VideoType = VIDEO_H265;
    	            break;  
    	    }
    	} else {
    	    switch (videoType) {
                case 0:
                    m_VideoType = VIDEO_MPEG4;
                    break;
                case 3:
                    m_VideoType = VIDEO_MJPEG;
                    break;
                case 1:
                    m_VideoType = VIDEO_H264;
                    break;  
                case 4:
                    m_VideoType = VIDEO_H265;
                    break;  
            }
    	}
    }
    
    /**
     * 2 gives G711, 6-9 give G726 at 16k to 40k (8 stores 14), and 11 gives AAC; any other code
     * keeps the current value.
     */
    public void setAudioType(int var){
        switch (var) {
            case 2:
                m_AudioType = AUDIO_G711;
                break;
            case 6:
                m_AudioType = AUDIO_G726_16k;
                break;  
            case 7:
                m_AudioType = AUDIO_G726_24k;
                break;  
            case 8:
                m_AudioType = AUDIO_G726_32k;
                break;  
            case 9:
                m_AudioType = AUDIO_G726_40k;
                break;  
            case 11:
                m_AudioType = AUDIO_AAC;
                break;  
        }
    }

    
    public int getHeight(){
    	return m_Height;
    }
    
    public int getWidth(){
    	return m_Width;
    }

    public int getVideoType(){
        return m_VideoType;
    }
    
    public int getAudioType(){
        return m_AudioType;
    }
}
