/*
 * Drives a networked DVR or video server over HTTP, building each request URL from mSite and
 * sending it through mConnection. After the base connect reports the node online, it loads the
 * MAC, device and channel names, per-channel feature support and record time onto the site and
 * state objects. Live MJPEG streams are kept per channel in mController, and their latest frames
 * are kept in mSnapshot, so playMJ must come before updateMJ or stopMJ on the same channel. A
 * single playback stream follows the same start, update and stop order. Live record, alarm output
 * and NVR camera requests run on new threads and report back through callbacks.
 */
package com.sysavia.tracercam.NodeManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.LogBrowser.DvrEventLog;
import com.sysavia.tracercam.LogBrowser.DvrRecordTime;
import com.sysavia.tracercam.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrController extends NodeController{
	/**
	 * Size limit passed to openImageUrlWithConstraint for both live snapshots and playback images.
	 */
	private static final int IMAGE_CONSTRAINT_LOG = 200;
	private static final String TAG = "DvrCamController";
	
	/**
	 * Static, so it is shared by every controller. getEvent sets it to false and getEvent_N1 sets
	 * it to true, each before its request is sent.
	 */
	public static Boolean Event_N1_CGI = true;
	
	/**
	 * Length of the per-channel arrays, so valid channel indices are 0 to 48; a larger index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_DVR_CHANNEL = 49;
	/**
	 * One stream reader per channel, null until playMJ opens that channel.
	 */
	private MJStreamController[] mController = new MJStreamController[MAX_DVR_CHANNEL];
	private MJStreamController mPlayBackController;
	/**
	 * Latest image per channel, written by updateSnapshot and updateMJ and read by getSnapshot.
	 */
	private Bitmap[] mSnapshot = new Bitmap[MAX_DVR_CHANNEL];
	// DVR's record time
	private DvrRecordTime mRecord;
	/**
	 * Field initializers run after the NodeController constructor, so this reads the site's split
	 * mode once; afterwards it changes only through setDvrSplitMode.
	 */
	private int mDvrSplitMode = mSite.getSplitMode();
	
	public DvrController(NodeSite site) {
		super(site);
	}
	
	/**
	 * The DVR queries run only when the state is online, and an IPCam is flagged with a bad
	 * position and returned at once. The result is the base connect string, except "MacAuthBad"
	 * when the MAC request fails with the bad-auth message. Any other failure is logged and
	 * skipped, so connect still finishes.
	 */
	@Override
	public String connect() {
		String ret = super.connect();
		
		if(mState.isOnline()){
			// Check if it is a IPCam
			if (mState.isIPCam) {
				mState.setBadPosition();
				return ret;
			}
			String mac;
			String json = null;
			
			
			try {
				String api = mSite.getMacApi();
				json = mConnection.getTextFromURL(api);
			}catch(Exception e){
				if(e.getMessage() == "ExceptionConnectionBadAuth"){
					ret = "MacAuthBad";
				}
			}
			if(json != null){
				try {
					// The reply must be a JSON object with a "mac" key; a missing key throws
					// JSONException, which is logged and leaves the site's MAC unchanged.
					JSONObject jo = new JSONObject(json);
					mac = jo.getString("mac");
					if(mac != null){
						mSite.setMac(mac);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Refreshes the site name and the channel names before the feature queries.
			getDvrCameraName();
			Hashtable<String, String> value = null;
			try {
				// If the support URL is missing, the catch falls back to per-channel audio
				// queries, and value ends up holding the last channel's table or stays null.
				value = mConnection.openXmlUrl(mSite.getIPCamSupportApi());
				mState.setIPCamSupport(value, mState.getVideoNumber());
			} catch (Exception e) {
				if (e.getMessage() == "ExceptionConnectionNotFound"){
					for(int i=0; i<mState.getVideoNumber(); i++){
						try {
							value = mConnection.openXmlUrl(mSite.get2wayAudioApi(i));
							mState.setNotPtz(value, i);
							mState.set2wayAudio(value, i);
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				} 
			}
			
			// No 2-way audio keys in the support info: query each channel's audio info
			if(value!= null &&
					value.get("2Way") == null &&
					value.get("2Way0")== null){
				for(int i=0; i<mState.getVideoNumber(); i++){
					try {
						value = mConnection.openXmlUrl(mSite.get2wayAudioApi(i));
						mState.setNotPtz(value, i);
						mState.set2wayAudio(value, i);
					} catch (Exception e) {
								
						e.printStackTrace();
					}
				}
				
			}
	        
			// mRecord is replaced only when the fetch succeeds, so a failed request keeps the
			// earlier record time.
			DvrRecordTime recordTime;
			if((recordTime = getRecordTime()) != null){
				mRecord = recordTime;
			}
        }
		
		return ret;
	}
	
	/**
	 * Returns the cached image without any network call; it is null if nothing has been fetched
	 * for that channel.
	 */
	public Bitmap getSnapshot(int ch){
		return mSnapshot[ch];
	}
	
	/**
	 * Picks the snapshot URL by device type. A video server with 1 or 2 channels uses ch as given,
	 * while larger ones use ch+1; for example, ch 0 on a 4-channel server requests index 1. Any
	 * exception returns false and keeps the previous bitmap.
	 */
	public boolean updateSnapshot(int ch) {
        try {
        	String url;
        	
        	if (mState.isVideoServer) {
        		if((mState.getVideoNumber() == 1)||(mState.getVideoNumber() == 2))
        			
        			url = mSite.getVideoServerSnapshotApi(ch);
        		else
        			url = mSite.getVideoServerSnapshotApi(ch+1);
        	}
        	else {
        		url = mSite.getDvrSnapshotApi(ch);
        	}
        	
        	mSnapshot[ch] = mConnection.openImageUrlWithConstraint(url, IMAGE_CONSTRAINT_LOG);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        
        return true;
	}
	
	public Bitmap updateAndGetSnapshot(int ch) {
		if(updateSnapshot(ch))
			return mSnapshot[ch];
		return null;
	}

	/**
	 * Opens the MJPEG stream at the size from getMjSize ("cif") and stores a reader for the
	 * channel. Network errors propagate to the caller.
	 */
	public boolean playMJ(int ch) throws Exception {
		LogUtil.v("playMJ "+Integer.toString(ch));
		InputStream in = mConnection.getInputStreamFromUrl(mSite.getMotionJpegApi(getMjSize(), ch));
		mController[ch] = new MJStreamController(in, MJ_BOUNDARY_PREFIX);
		LogUtil.v("MJStreamController created "+Integer.toString(ch));
		return true;
	}
	
	// getMJSequence might return null...
	public boolean updateMJ(int ch) throws DecoderException {
		byte[] rawImage;
		boolean ret = false;
		rawImage = mController[ch].getMJSequence();
		if(rawImage != null){
			// BitmapFactory.decodeByteArray returns null for bytes it cannot decode.
			Bitmap frame = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			if(frame == null){
				LogUtil.v("Undecodable Raw Image "+Integer.toString(ch));
				return false;
			}
			mSnapshot[ch] = frame;
			ret = true;
			LogUtil.e("RawImage length "+rawImage.length);
			LogUtil.e("RawImage "+mSnapshot[ch].getWidth()+" X "+mSnapshot[ch].getHeight());
			LogUtil.e("Have Raw Image "+Integer.toString(ch));
		}else{
			LogUtil.v("No Raw Image "+Integer.toString(ch));
		}
		return ret;
		
	}
	
	/**
	 * Closes the stream, but the reader stays in mController.
	 */
	public void stopMJ(int ch){
		mController[ch].closeMJStream();
	}
	
	/**
	 * Builds 1-based labels from the video count (4 channels gives "Channel 1" to "Channel 4"),
	 * not the names fetched by getDvrCameraName.
	 */
	public String[] getAllChannelName(){
		int nameLength = mState.getVideoNumber();
		String[] name = new String[nameLength];
		for(int ch=0; ch<nameLength; ch++){
			name[ch] = "Channel "+Integer.toString(ch+1);
		}
		return name;
	}
	
	// ====[[[ DVR related functions ]]]====
	
	public ArrayList<String> getPlayBack(String time) {
		// Splits the reply on "<br>", so "a<br>b" gives [a, b]. Returns null when the device
		// answers with its format-error text or when the request fails.
		ArrayList<String> playBackList = new ArrayList<String>();
		try {
			String response = mConnection.getTextFromURL(mSite.getPlayBackApi(time));
			if(response.equals("Format Error,Ex:List=20071212_221012m<br>")){
			}else{
				String[] playBackString = response.split("<br>");
				for (int i=0 ; i<playBackString.length ; i++){
					playBackList.add(playBackString[i]);
				}
				return playBackList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	public ArrayList<String> getPlayBackMotionImage(String date, String time) {
		// Same splitting as getPlayBack; returns null for a "no sd card" reply or a failed
		// request.
		ArrayList<String> playBackMotionImageList = new ArrayList<String>();
		try {
			String response = mConnection.getTextFromURL(mSite.getPlayBackMotionImageApi(date, time));
			if(response.equals("no sd card")){
			}else{
				String[] playBackMotionImageString = response.split("<br>");
				for (int i=0 ; i<playBackMotionImageString.length ; i++){
					playBackMotionImageList.add(playBackMotionImageString[i]);
				}
				return playBackMotionImageList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	public Bitmap getPlayBackImage(String image) {
		try {
			String api = mSite.getPlayBackImageApi(image);
			return mConnection.openImageUrlWithConstraint(api, IMAGE_CONSTRAINT_LOG);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null on any failure, including one thrown while DvrRecordTime reads the config
	 * table.
	 */
	private DvrRecordTime getRecordTime(){
		try{
			String api = mSite.getRecordTimeApi();
			Hashtable<String, String> config = mConnection.openXmlUrl(api);
			return new DvrRecordTime(config);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The flag is set before the request, so it changes even when the request fails and null is
	 * returned.
	 */
	public ArrayList<DvrEventLog> getEvent(Integer eventTypeSelected, Integer channelSelected) {
		
		String api;
		
		try {	
			
			Event_N1_CGI = false;
			api = mSite.getEventApi(eventTypeSelected, channelSelected);
			return mConnection.getDvrLogFromURL(api);
		
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}
	
	public ArrayList<DvrEventLog> getEvent_N1(Integer eventTypeSelected, Integer channelSelected) {
		
		String api;
		
		try {
			
			Event_N1_CGI = true;
			api = mSite.getEventApi_N1(eventTypeSelected, channelSelected);
			return mConnection.getDvrLogFromURL(api);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	// ====[[[ For playBack ]]]====
	public boolean startPlayBack(Integer time, Integer index) throws Exception {
		// Only one playback stream exists, and starting another replaces mPlayBackController.
		// updatePlayBack and stopPlayBack must follow a successful start.
		LogUtil.v("startPlayBack "+time.toString()+" "+index.toString());
		InputStream in = mConnection.getInputStreamFromUrl(mSite.getPlayBackApi(time, index));
		mPlayBackController = new MJStreamController(in, MJ_BOUNDARY_PREFIX);
		LogUtil.v("MJStreamController created "+Integer.toString(time));
		return true;
	}
	
	/**
	 * Returns null when no frame is ready or the bytes do not decode; DecoderException reaches the
	 * caller.
	 */
	public Bitmap updatePlayBack() throws DecoderException {
		byte[] rawImage;
		rawImage = mPlayBackController.getMJSequence();
		if(rawImage != null){
			return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
		}
		return null;
	}
	
	public void stopPlayBack(){
		mPlayBackController.closeMJStream();
	}
	
	
	// ====[[[ For PTZ ]]]====
	public boolean setPTZ(int ch,int action,int param) {
		// Video servers receive only the channel and action, and param is dropped. Each URL is
		// logged before it is sent.
		try {
			if(mState.isVideoServer){
				LogUtil.e(mSite.getVideoServerPtzCommandApi(ch, action));
				mConnection.openUrl(mSite.getVideoServerPtzCommandApi(ch, action));
			} else{
				LogUtil.e(mSite.getPtzCommandApi(ch,action,param));
				mConnection.openUrl(mSite.getPtzCommandApi(ch,action,param));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Recalls preset pot on a channel; returns false if the request throws.
	 */
	public boolean setPTZLoadPoint(int ch, int pot){
		try {
			mConnection.openUrl(mSite.getPtzPointApi(ch, pot));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the current position as preset pot; returns false if the request throws.
	 */
	public boolean setPTZSavePoint(int ch, int pot){
		try {
			mConnection.openUrl(mSite.setPtzPointApi(ch, pot));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The callback runs on the new worker thread. "record_status=1" reports success and
	 * "record_status=0" reports failure. A null reply or text not starting with "record_status"
	 * reports unsupported.
	 */
	public void setLiveRecord(final int ch, final HuntNetworkCallback request){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					result = mConnection.getTextFromURL(mSite.getLiveRecordApi(ch));
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.d("setLiveRecord"+result);
				// A reply such as "record_status=2" matches neither inner branch, so no callback
				// is made.
				if(result != null && result.startsWith("record_status")){
					if(result.startsWith("record_status=1")){
						request.onGetResponse(R.string.live_record_success);
					}else if (result.startsWith("record_status=0")){
						request.onGetResponse(R.string.live_record_fail);
					}
				}else{
					request.onGetResponse(R.string.live_record_unsupport);
				}
			}
		}).start();
	}
	
	/**
	 * Reads the current alarm output, then requests the opposite state. An exception after the
	 * first request is only logged, so the callback may never be called.
	 */
	public void setAlarmOut(final int ch, final HuntNetworkCallback request, final Context context){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				
				try {
					result = mConnection.getTextFromURL(mSite.getAlarmApi(ch));
					
					LogUtil.d("setAlarmOut: "+result);
					if(result != null && result.startsWith("Output")){
						// Toggle: switch on unless the output is currently on
						boolean shouldAlarmOn = !result.startsWith("Output1=1");
						// For a reply of "Output1=1" shouldAlarmOn is false and 0 is sent; any
						// other "Output..." reply sends 1.
						String setResult = mConnection.getTextFromURL(mSite.setAlarmApi(ch, shouldAlarmOn ? 1 : 0));
						LogUtil.d("setAlarmOut: "+setResult);
						if(setResult != null && setResult.startsWith("output")){
							// "output=1" reports the state that was requested (on or off), and
							// "output=0" reports failure.
							if(setResult.startsWith("output=1")){
								request.onGetResponse( shouldAlarmOn ? R.string.alarm_on : R.string.alarm_off);
							}else if(setResult.startsWith("output=0")){
								request.onGetResponse(R.string.alarm_fail);
							}
						}else{
							request.onGetResponse(R.string.alarm_unsupport);
						}
					} else
						request.onGetResponse(R.string.alarm_unsupport);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				
			}
		}).start();
	}
	
	/**
	 * Sends the camera settings on a new NodeConnection; the reply is ignored and failures are
	 * only logged.
	 */
	public void setNVR_Camera_setting(final int ch, final String camera_ip, final String camera_port, final String camera_user, final String camera_password, final int enable, final NVR_CameraSettingCallback response){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String api;
				
				// its own connection: the title request runs at the same time on the shared one
				NodeConnection mConnection = new NodeConnection();
				
				api = mSite.setNVR_Camera_Info(ch, camera_ip, camera_port, camera_user, camera_password, enable);
				
				try {
					mConnection.getTextFromURL(api);

				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	/**
	 * Takes the text between the first "=" and the first "<"; for example, "enable=1<br>" gives
	 * "1", reported after a true result. A null reply reports false. Exceptions are logged and no
	 * callback is made.
	 */
	public void getNVR_Camera_setting(final int ch, final String camera_ip, final String camera_port, final String camera_user, final String camera_password, final int enable, final NVR_CameraSettingCallback response){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String api;
				
				NodeConnection mConnection = new NodeConnection();
				
				api = mSite.getNVR_Camera_Info(ch, camera_ip, camera_port, camera_user, camera_password, enable);
				
				try {
					result = mConnection.getTextFromURL(api);

				
					if((result != null)){
						int equalsIndex = result.indexOf("=");
						int end = result.indexOf("<");
						String getResult = result.substring(equalsIndex+1, end);
						
						response.CameraSettingResult(true);
						response.CameraSettingState(getResult);
					}else{
						
						response.CameraSettingResult(false);
					}
				
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	/**
	 * Encodes spaces as %20, so "Front Door" becomes "Front%20Door". It then refreshes the names
	 * through getDvrCameraName, which uses the shared mConnection.
	 */
	public void setNVR_Camera_Title(final int ch, final String title){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String api;
				
				NodeConnection mConnection = new NodeConnection();
				String New_title = title;
				
				if (title.contains(" ")){
					New_title = title.replace(" ", "%20");
				}	
				
				api = mSite.setNVR_Camera_Title(ch, New_title);
				
				try {
					
					mConnection.getTextFromURL(api);
					getDvrCameraName();
				
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	// ====[[[ DVR specific function ]]]====
	public void setDvrSplitMode(int value) {
		mDvrSplitMode = value;
	}
	
	public int getDvrSplitMode() {
		return mDvrSplitMode;
	}
	
	/**
	 * Splits the reply on "<br>": the first segment is the device name, and each later segment is
	 * a channel name taken after its first "=". For example, "name=DVR<br>c1=Gate<br>c2=Yard"
	 * gives channel length 2 with names Gate and Yard. A failed request leaves everything
	 * unchanged.
	 */
	public void getDvrCameraName(){
		String api;
		String result = null;
		String[] channelName = null;
		api = mSite.getNameApi();
		
		try {
			result = mConnection.getTextFromURL(api);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(result != null){			
			channelName = result.split("<br>");
			
			// The device name is applied only when the site has none, and the pool entry is then
			// updated under the serial found by site id.
			if(mSite.getName().equals("")){
				String name = channelName[0].substring(channelName[0].indexOf("=")+1);
				mSite.setName(name);
				
				int sn = IPCamApplication.getInstance().getIPCamPool().getDvrSnById(mSite.getId());
				IPCamApplication.getInstance().getIPCamPool().updateDvr(sn, mSite);
			}
			// The first segment is the device name, so the channel count is one less than the
			// number of segments.
			mSite.setChannelLength(channelName.length-1);
			
			for(int i=1;i<channelName.length;i++){
				channelName[i] = channelName[i].substring(channelName[i].indexOf("=")+1);
				mSite.setChannelName(i-1, channelName[i]);
			}
		}
		
	}

	
	
	/**
	 * Stream size requested by playMJ.
	 */
	@Override
	public String getMjSize() {
		return "cif";
	}
	
}
