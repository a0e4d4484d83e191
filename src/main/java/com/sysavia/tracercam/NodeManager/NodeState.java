/*
 * Holds what the app knows about one remote node: a connection status, a video mode, the device
 * kind, the channel count and per-channel PTZ and two-way audio flags, all filled from a
 * string-to-string settings table. The static model tests parse a decimal model string, and
 * setIPCamOrDvr combines their answers into the device kind. setVideoNum reads isVideoServer, so
 * setIPCamOrDvr must run first for its channel-count override to apply. Most setters treat a
 * missing key as a default, but numeric values go through Integer.parseInt, which throws
 * NumberFormatException on non-decimal text.
 */
package com.sysavia.tracercam.NodeManager;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.Parameters;

import java.util.Hashtable;

public class NodeState {

    // Node State
    private static final int STATUS_INIT = 0;
	private static final int STATUS_ONLINE = 1;	
	private static final int STATUS_OFFLINE = 2;
	private static final int STATUS_LOADING = 3;
	private static final int STATUS_BAD_ACCOUNT = 5;
	private static final int STATUS_BAD_POSITION = 6;
	
	private static final int MODE_INIT = 0;
	private static final int MODE_H264 = 1;
	private static final int MODE_MJPEG = 2;
	private static final int MODE_JPEG = 3;
	
	private static final String SETTING_VIDEO_SERVER_VIDEO_NUMBER = "IO_InputNum";
	public static final String SETTING_DEVICE_TYPE = "Device";
	public static final String SETTING_NODE_TYPE = "CameraType";
	public static final String SETTING_NODE_NVR_TYPE = "NvrType";
	
	private static final String SETTING_IS_PTZ = "PTZModel";
	private static final String SETTING_VIDEO_MODE = "Mode";
	private static final String SETTING_VIDEO_MODE_H264 = "h264";
	private static final String SETTING_VIDEO_NUMBER = "VideoNum";
	private static final String SETTING_AUDIO_NUMBER = "AudioNum";
	private static final String SETTING_SDCARD_NUMBER = "Backup";
	private static final String SETTING_CHANNEL_IS_PTZ="PTZ";
	private static final String SETTING_CHANNEL_IS_2WAY="2Way";
	
	public static final String CAMERA_MODE_BRAND = "Brand";
	public static final String CAMERA_MODE_CAMERA_MODE = "CameraMode";
		
	/**
	 * mStatus stays STATUS_INIT until a setter runs, so every status query returns false for a
	 * fresh node.
	 */
	private int mStatus = STATUS_INIT;
	/**
	 * Until setMultimedia or a mode setter runs, isH264, isMJPEG and isJPEG all return false.
	 */
	private int mMode = MODE_INIT;

	/**
	 * -1 marks the count as not yet known; setVideoNum derives it from the model only while it is
	 * still negative and no VideoNum key exists.
	 */
	private int numberVideoChannel = -1;
	/**
	 * Set only for video servers from the Device header: 0 or 1 for the two known vendor scopes,
	 * -1 otherwise.
	 */
	private int s32VideoServerStartChannel = -1;
	
	/**
	 * Stays NVR unless setIPCamOrDvr matches one of its model tests.
	 */
	private Parameters.DeviceType m_DeviceType = Parameters.DeviceType.NVR;
	
	public boolean isIPCam = false;
	public boolean isVideoServer = false;
	public boolean isPTZ = false;
	public boolean isAudio = false;
	public boolean is2way = false;
	public boolean hasPlayBack = false;
	/**
	 * Indexed by channel number from 0 to 48; a larger index throws
	 * ArrayIndexOutOfBoundsException. A true entry means the channel's PTZ setting was exactly
	 * "0".
	 */
	public boolean isPTZchannel[] = new boolean[49];	// decision of PTZ source control per channel. 
	private boolean is2wayChannel[] = new boolean[49];	// decision of 2way audio per channel.	
	private boolean isAlarm = false;
	private boolean isSDCard = false;
	/** default to 640x480 **/
	private String   minRes   = "640x480";
	
	/** Node State access **/
	public boolean  isOnline() { return mStatus == STATUS_ONLINE; }
	public boolean isOffline() { return mStatus == STATUS_OFFLINE; }
	public boolean isLoading() { return mStatus == STATUS_LOADING; }
	public boolean isBadAccount() { return mStatus == STATUS_BAD_ACCOUNT; }
	public boolean isBadPosition() { return mStatus == STATUS_BAD_POSITION; }
	public boolean isAlarm() { return isAlarm; }
	public boolean isSDCard() { return isSDCard; }
	
	public void  setOnline() { mStatus = STATUS_ONLINE; }
	public int getState() { return mStatus; }
	public void setOffline() { mStatus = STATUS_OFFLINE; }
	public void setLoading() { mStatus = STATUS_LOADING; }
	public void setBadAccount() { mStatus = STATUS_BAD_ACCOUNT; }
	public void setBadPosition() { mStatus = STATUS_BAD_POSITION; }
	
	public boolean isH264() { return mMode == MODE_H264; }
	public boolean isMJPEG() { return mMode == MODE_MJPEG; }
	public boolean isJPEG() { return mMode == MODE_JPEG; }
	
	public void   setH264() { mMode = MODE_H264; }
	public void setMJPEG() { mMode = MODE_MJPEG; }
	public void   setJPEG() { mMode = MODE_JPEG; }
	
	public int getVideoNumber() { return numberVideoChannel; }
	public int getVideoServerStartChannel() {return s32VideoServerStartChannel;}
	
	/** Node Build **/
	public static boolean modelIsIPCam(String model) {
		// The model is decimal text and only its low 8 bits count; for example "426" is 0x1AA,
		// masked to 0xAA, which falls in the IP camera range.
		int modelNumber = Integer.parseInt(model) & 0xff;
		return modelNumber >= 0xAA && modelNumber <= 0xB9;
	}
	
	public static boolean modelIsVideoServer(String model) {
		int modelNumber = Integer.parseInt(model) & 0xff;
		// Same low-byte test as modelIsIPCam with a different range; the two ranges do not
		// overlap.
		if ((modelNumber >= 0xBA && modelNumber <= 0xBE) || modelNumber == 0x39 || modelNumber == 0xBA)
			return true;
		
		return false;
		
	}
	
	public static boolean modelIsSwitch(String model) {
		int modelNumber = Integer.parseInt(model) & 0xff;
		return modelNumber == 0x5C;
	}
	
	
	
	public static boolean modelIsQT(String model, String nvrType) {
		// Unlike the low-byte tests, QT and CMS compare the whole parsed value; QT also needs
		// NvrType to match exactly, and a null NvrType gives false.
		int modelNumber = Integer.parseInt(model);
		return (modelNumber == 0x240171) && (nvrType != null && nvrType.equals("0x74AB0001"));
	}
	public static boolean modelIsCMS(String model) {
		int modelNumber = Integer.parseInt(model);
		return modelNumber == 0x440168;
	}
	
	/**
	 * Reads Device as a decimal code: bits 8 to 15 pick the start channel and the full code picks
	 * the channel count. Example: "47618" is 0xBA02, so the scope is 0xBA00, giving start channel
	 * 1 and a count of 4. Unknown codes log an error and leave the start at -1 or the count at 0.
	 * A missing Device key makes parseInt throw.
	 */
	private void getChannelCountForVideoServer(Hashtable<String, String> settings){
		String VendorHeader = settings.get(SETTING_DEVICE_TYPE);
		int nAccessCode = Integer.parseInt(VendorHeader);
		int nVenderScope = 0xFF00 & nAccessCode;		
		switch( nVenderScope ){
			case 0xBB00:
				s32VideoServerStartChannel = 0;
				break;
			case 0xBA00:
				s32VideoServerStartChannel = 1;
				break;
			default:
				s32VideoServerStartChannel = -1;
				LogUtil.e("Unknown vedeo server header " + VendorHeader );
				break;
		}
		
		switch( nAccessCode ){
		case 0xBA01:
			numberVideoChannel = 8;
			break;
		case 0xBA02:		
			numberVideoChannel = 4;
			break;			
		case 0xBA03:
			numberVideoChannel = 2;
			break;
		case 0xBA04:
			numberVideoChannel = 1;
			break;			
		case 0xBB03:		
			numberVideoChannel = 4;
			break;
		case 0xBB04:
			numberVideoChannel = 8;
			break;		
		default:
			numberVideoChannel = 0;
			LogUtil.e("Unknown Video devide " + VendorHeader );
			break;
	}				
	}
		

	
	/**
	 * Each matching test sets its flag and later tests overwrite m_DeviceType, so CMS wins over
	 * QT, QT over video server and video server over IP camera. Flags are only set, never cleared,
	 * so a repeat call with other settings can leave both isIPCam and isVideoServer true. A null
	 * CameraType changes nothing.
	 */
	public void setIPCamOrDvr(Hashtable<String, String> settings) {
		String phoneType = settings.get(NodeState.SETTING_NODE_TYPE);				
		String nvrType=settings.get(NodeState.SETTING_NODE_NVR_TYPE);		
		
		if (phoneType != null) {
			if (modelIsIPCam(phoneType)) {
				isIPCam = true;
				m_DeviceType = Parameters.DeviceType.IPCam;
			}			
			if (modelIsVideoServer(phoneType)) {
				isVideoServer = true;
				m_DeviceType = Parameters.DeviceType.VideoServer;
			}
			if( modelIsQT(phoneType, nvrType)){
				m_DeviceType = Parameters.DeviceType.QT;
			}
			if( modelIsCMS(phoneType)){
				m_DeviceType = Parameters.DeviceType.CMS;
			}
		}
	}
	
	public Parameters.DeviceType getDeviceType(){
		return m_DeviceType;
	}

	public void setVideoNum(Hashtable<String, String> settings) {
		String phoneType = settings.get(NodeState.SETTING_NODE_TYPE);		
	    // Video servers take their count from the Device code; other nodes use VideoNum first,
	    // then the model's channel nibble.
	    if (phoneType != null && modelIsVideoServer(phoneType)){
	    	getChannelCountForVideoServer(settings);
	    }else{
			String vidNum = settings.get(SETTING_VIDEO_NUMBER);
			String ioInputNum = settings.get(SETTING_VIDEO_SERVER_VIDEO_NUMBER);
			
			if (vidNum != null) {
				numberVideoChannel = Integer.parseInt(vidNum);
				// isVideoServer comes from an earlier setIPCamOrDvr call; when it is set,
				// IO_InputNum replaces VideoNum and a value of 2 counts as one channel.
				if (isVideoServer && ioInputNum != null){
					numberVideoChannel = Integer.parseInt(ioInputNum);
					if( numberVideoChannel == 2 ){
						numberVideoChannel = 1;
					}
				}
					
			} else if (numberVideoChannel < 0) {
				// Without VideoNum, a count already set by an earlier call is kept; otherwise the
				// model decides, and with no model the count becomes 0.
				if (phoneType != null) {
					// Bits 16 to 19 of the parsed model select the count; for example "196608" is
					// 0x30000, giving nibble 3 and 8 channels. Values above 5 log an error and
					// give 0.
					int nVideoByte = (Integer.parseInt(phoneType) >> 16) & 0xF;
					switch (nVideoByte) {
					case 0:
						numberVideoChannel = 1;
						break;		
					case 1:
						numberVideoChannel = 2;
						break;		
					case 2:
						numberVideoChannel = 4;
						break;					
					case 3:
						numberVideoChannel = 8;
						break;		
					case 4:
						numberVideoChannel = 16;
						break;	
					case 5:
						numberVideoChannel = 9;
						break;								
					default:
						numberVideoChannel = 0;
						LogUtil.e("Unknown Video Number: Video Byte " + Integer.toString(nVideoByte));
						break;
					}
				} else {					
					numberVideoChannel = 0;
				}
			} 
	    }
		LogUtil.d("Set numberVideoChannel " + Integer.toString(numberVideoChannel));
	}
	
	public void setAudio(Hashtable<String, String> settings) {
		String audNum = settings.get(SETTING_AUDIO_NUMBER);
		// A missing AudioNum means no audio; any value other than "0" enables it.
		isAudio = audNum != null 
				&& !audNum.equals("0");
	}
	
	public void setAlarm(Hashtable<String, String> settings) {
		String alarmNum = settings.get(SETTING_VIDEO_SERVER_VIDEO_NUMBER);
		
		// Reads the same IO_InputNum key that video servers use for their channel count; a missing
		// key counts as alarm support and only "0" turns it off.
		isAlarm = alarmNum == null || !alarmNum.equals("0");
	}
	
	public void setSDCard(Hashtable<String, String> settings) {
		String sdcardNum = settings.get(SETTING_SDCARD_NUMBER);			
		// Only the exact text "no" turns SD card support off.
		isSDCard = sdcardNum == null || !sdcardNum.equals("no");	// default sdcard exists.
	}
	
	public void setPtz(Hashtable<String, String> settings) {
			String ptzModule = settings.get(SETTING_IS_PTZ);
			// PTZ support needs PTZModel to be present and not "0".
			isPTZ = ptzModule != null && !ptzModule.equals("0");
	}

	public void setNotPtz(Hashtable<String, String> settings, int channelNumber) {		
			String ptzModule = settings.get(SETTING_CHANNEL_IS_PTZ);
			// Reads the unindexed PTZ key, unlike setIPCamSupport; a stored true means PTZ is off
			// for that channel, and isPTZChannel reports the opposite.
			isPTZchannel[channelNumber] =  ptzModule != null && ptzModule.equals("0");
	}
	
	// the last entry of the resolution list is the minimum one
	public void setMinRes(Hashtable<String, String> settings){
		// Keeps the default when Resolution1 is missing or empty; "1280x720,640x480,320x240"
		// yields "320x240".
		String resolutions = settings.get("Resolution1");	
		if(resolutions != null && !resolutions.equals("")){
			String tokens[] = resolutions.split(",");
			minRes = tokens[tokens.length-1];
		}
	}
	public String getMinRes(){
		return minRes;
	}
	
	
	public boolean isPTZChannel(int channelNumber){
		// Inverts the stored flag, so a channel counts as PTZ when its setting was missing or
		// anything but "0", and every channel is PTZ until a setter runs.
		return !isPTZchannel[channelNumber];
	}
	
	public void set2wayAudio(String doYouHaveAudio){
		// Only a reply starting with "No support audio" disables two-way audio; any other text,
		// including an empty one, enables it.
		if(doYouHaveAudio.startsWith("No support audio"))
			is2way = false;
		else
			is2way = true;
	}
	
	public void set2wayAudio(Hashtable<String, String> settings, int channelNumber){
		String atTwoWay = settings.get(SETTING_CHANNEL_IS_2WAY);
		// Only the exact value "1" enables two-way audio; a missing key counts as off.
		is2wayChannel[channelNumber] = atTwoWay != null && atTwoWay.equals("1");
	}
	
	public boolean is2wayChannel(int channelNumber){
		return is2wayChannel[channelNumber];
	}
	
	public void setMultimedia(Hashtable<String, String> settings) {
		// decide if playing h.264 video.
		String strVideoModeType = settings.get(SETTING_VIDEO_MODE);
		// Mode must be present; any value other than h264, compared ignoring case, selects MJPEG,
		// so this method never chooses JPEG.
		if (strVideoModeType.equalsIgnoreCase(SETTING_VIDEO_MODE_H264)) {
			setH264();
		} else {
			setMJPEG();
		}
	}

	// decision of PTZ and 2way audio per channel by ipcam session.		
	public void setIPCamSupport(Hashtable<String, String> settings, int channelCount) {		
		int i; 
		// Keys carry the channel index, such as PTZ3 and 2Way3; a channelCount above 49 overruns
		// both arrays. Channels at or past channelCount keep their earlier values.
		for (i = 0; i < channelCount; i++) {
			String ptzModule = settings.get(SETTING_CHANNEL_IS_PTZ+i);
			isPTZchannel[i] =  ptzModule != null && ptzModule.equals("0");
			String atTwoWay = settings.get(SETTING_CHANNEL_IS_2WAY+i);
			is2wayChannel[i] = atTwoWay != null && atTwoWay.equals("1");
		}
	}
}
