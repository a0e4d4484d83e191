/*
 * Runs camera and DVR commands on the IntentService worker thread, one intent at a time. Each
 * intent carries a command code and a node id in its extras. onHandleIntent looks the node up in
 * the application's IPCamPool, then connects it, moves its PTZ or refreshes its snapshot.
 * Afterwards it posts a Message to the application's handler when one is registered. A node id the
 * pool does not know ends the command without posting anything.
 */
package com.sysavia.tracercam;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;

public class IPCamService extends IntentService {

	private final static String TAG = "IPCamService";
	
	/**
	 * These extra keys and the command codes below are what callers use to build intents for this
	 * service. A missing int extra reads as 0.
	 */
	public static final String KEY_COMMAND = "Command" ;
	public static final String KEY_IPCAM_ID = "IPCamId";
	public static final String KEY_DVR_ID = "DvrId";
	public static final String KEY_DVR_CHANNEL = "DvrChannel";

	public static final String KEY_IPCAM_PTZ_COMMAND = "IPCamPTZCommand";
	public static final String KEY_DVR_PTZ_COMMAND = "DvrPTZCommand";
	public static final String KEY_PTZ_SPEED = "PTZSpeed";
	
	public static final int COMMAND_LOAD_IPCAM_PARAMETER = 0x3001;
	public static final int COMMAND_LOAD_DVR_PARAMETER = 0x3004;
	public static final int COMMAND_IPCAM_PTZ = 0x3003;
	public static final int COMMAND_DVR_PTZ = 0x3009;
	public static final int COMMAND_IPCAM_LOAD_IMAGE = 0x3006;
	public static final int COMMAND_IPCAM_REFRESH = 0x3007;
	public static final int COMMAND_DVR_REFRESH = 0x3008;
	public static final int COMMAND_IPCAM_PTZ_LOAD_POINT = 0x3010;
	public static final int COMMAND_IPCAM_PTZ_SAVE_POINT = 0x3011;
	public static final int COMMAND_DVR_PTZ_LOAD_POINT = 0x3012;
	public static final int COMMAND_DVR_PTZ_SAVE_POINT = 0x3013;
		
	
	/**
	 * Re-read from the application context on every intent, so the pool used is the application's
	 * current one.
	 */
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	public IPCamService() {
		super("IPCamService");
	}
	
	public IPCamService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int command;
		Integer id;
		Message message = new Message();
		Message sendMessage = null;
		// The cast requires the application object to be an IPCamApplication; anything else throws
		// ClassCastException.
		mIPCamApplication = (IPCamApplication)getApplicationContext();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		
		// getExtras() must not be null, so every intent needs at least one extra. Without
		// KEY_COMMAND the code is 0 and falls to the default branch.
		command = intent.getExtras().getInt(KEY_COMMAND);
		switch(command){		
			case COMMAND_LOAD_IPCAM_PARAMETER:
				
				IPCamController ipcam;
				
				id = intent.getExtras().getInt(KEY_IPCAM_ID);
				if( (ipcam = mIPCamPool.getIPCamById(id)) == null) {
					break;
				}				
				// Sets the online_state drawable as the snapshot before connecting. The posted
				// message carries the id in arg1 so the handler can find the camera.
				ipcam.setSnapshot(getResources().getDrawable(R.drawable.online_state));				
				ipcam.connect();
				message.what = IPCamHandler.MSG_ICPAM_DATA_REFRESH;
				message.arg1 = id;
				sendMessage = message;	
				break;
				
				
			case COMMAND_IPCAM_REFRESH:
				
				IPCamController ipcamController;	
				
				id = intent.getExtras().getInt(KEY_IPCAM_ID);
				if((ipcamController = mIPCamPool.getIPCamById(id)) == null){
					break;			
				}
				// The list has restarted the tunnel of a UID node; its local port is awaited here.
				if (ipcamController.getSite().getUid() != null)
					mIPCamApplication.startP2P(ipcamController.getSite(), false);
				// The snapshot is fetched only when connect() leaves the camera online, so no
				// snapshot is requested from a camera that did not come online.
				ipcamController.connect();
				if (ipcamController.getState().isOnline()) {					
					ipcamController.updateSnapshot();
				}				
				message.what = IPCamHandler.MSG_ICPAM_DATA_REFRESH;
				message.arg1 = id;
				sendMessage = message;	
				break;
				
			// Loading and refreshing a DVR take the same path. The second startP2P argument is
			// true here and false for cameras.
			case COMMAND_LOAD_DVR_PARAMETER:
			case COMMAND_DVR_REFRESH:
				DvrController dvrController;
				
				id = intent.getExtras().getInt(KEY_DVR_ID);
				if( (dvrController = mIPCamPool.getDvrById(id)) == null) {
					break;
				}								
				if (dvrController.getSite().getUid() != null)
					mIPCamApplication.startP2P(dvrController.getSite(), true);
				dvrController.connect();
				message.what = 40961;
				message.arg1 = id;
				sendMessage = message;	
				break;
				
			case COMMAND_IPCAM_PTZ:
				
				id = intent.getExtras().getInt(KEY_IPCAM_ID);
				if((ipcam = mIPCamPool.getIPCamById(id)) == null){
					break;
				}
				int IPCamPTZcmd = intent.getExtras().getInt(KEY_IPCAM_PTZ_COMMAND);
								
				int speed = intent.getExtras().getInt(KEY_PTZ_SPEED);
				// Send the command once; a rejection is logged
				if(!ipcam.setPTZ(IPCamPTZcmd, speed)){
					LogUtil.e("setPTZ: " + IPCamPTZcmd + " failed");
				}
				// message keeps its default what of 0 and no arg1, so the handler receives a bare
				// notification.
				sendMessage = message;
				break;
				
			case COMMAND_DVR_PTZ:
			
				id = intent.getExtras().getInt(KEY_DVR_ID);
				Integer channel = intent.getExtras().getInt(KEY_DVR_CHANNEL);
				if((dvrController = mIPCamPool.getDvrById(id)) == null){
					break;					
				}
				int DvrPTZcmd = intent.getExtras().getInt(KEY_DVR_PTZ_COMMAND);
				
				int PTZSpeed = intent.getExtras().getInt(KEY_PTZ_SPEED);
				if(dvrController.setPTZ(DvrPTZcmd, channel, PTZSpeed)){
					LogUtil.e("setPTZ: " + DvrPTZcmd + " Success");
				}else{
					LogUtil.e("setPTZ: " + DvrPTZcmd + " failed");
				}
				sendMessage = message;
				break;
				
			case COMMAND_IPCAM_LOAD_IMAGE:				
					
					
				id = intent.getExtras().getInt(KEY_IPCAM_ID);
				if((ipcamController = mIPCamPool.getIPCamById(id)) == null){
					break;
				}
				// The counter rises before each 100 ms sleep, and the loop stops once the counter
				// passes 30. The wait therefore ends after at most 31 sleeps, about 3.1 seconds,
				// or sooner when loading finishes.
				int waitLoadingTime = 0;
				// Wait up to about 3 seconds for loading to finish
				while(ipcamController.getState().isLoading()){
					waitLoadingTime++;
					try {
					    Thread.sleep(100);
					    if(waitLoadingTime > 30){
					    	break;
					    }					    
				    } catch (InterruptedException e) {
					    // An interrupt cuts the sleep short and skips the limit check for that
					    // round. The counter has already risen, though, so the loop still ends.
					    e.printStackTrace();
				    }
				    
				}				
				// After the wait the camera may still be loading, so the snapshot is refreshed
				// only if the camera reached online.
				if (ipcamController.getState().isOnline()) {					
					ipcamController.updateSnapshot();			
				}										
				message.what = IPCamHandler.MSG_IPCAM_IMAGE_REFRESH;
				message.arg1 = id;
				sendMessage = message;	
				break;
				
				
			case COMMAND_IPCAM_PTZ_LOAD_POINT:
				
				id = intent.getExtras().getInt(KEY_IPCAM_ID);
				if((ipcam = mIPCamPool.getIPCamById(id)) == null){
					break;
				}
				IPCamPTZcmd = intent.getExtras().getInt(KEY_IPCAM_PTZ_COMMAND);			
								
				if(!ipcam.setPTZLoadPoint(IPCamPTZcmd)){
					LogUtil.e("setPTZ: point" + IPCamPTZcmd + " failed");
				}
				sendMessage = message;
				break;
				
			case COMMAND_IPCAM_PTZ_SAVE_POINT:
				id = intent.getExtras().getInt(KEY_IPCAM_ID);
				if((ipcam = mIPCamPool.getIPCamById(id)) == null){
					break;
				}
				IPCamPTZcmd = intent.getExtras().getInt(KEY_IPCAM_PTZ_COMMAND);			
				if(!ipcam.setPTZSavePoint(IPCamPTZcmd)){
					LogUtil.e("setPTZ: savePoint" + IPCamPTZcmd + " failed");
				}
				sendMessage = message;
				break;
				
			case COMMAND_DVR_PTZ_LOAD_POINT:
				
				id = intent.getExtras().getInt(KEY_DVR_ID);
				channel = intent.getExtras().getInt(KEY_DVR_CHANNEL);
				if((dvrController = mIPCamPool.getDvrById(id)) == null){
					break;					
				}
				DvrPTZcmd = intent.getExtras().getInt(KEY_DVR_PTZ_COMMAND);
				
				if(dvrController.setPTZLoadPoint(DvrPTZcmd, channel)){
					LogUtil.e("setPTZ: point" + DvrPTZcmd + " Success");
				}else{
					LogUtil.e("setPTZ: point" + DvrPTZcmd + " failed");
				}
				sendMessage = message;
				break;
				
			case COMMAND_DVR_PTZ_SAVE_POINT:
				
				id = intent.getExtras().getInt(KEY_DVR_ID);
				channel = intent.getExtras().getInt(KEY_DVR_CHANNEL);
				if((dvrController = mIPCamPool.getDvrById(id)) == null){
					break;					
				}
				DvrPTZcmd = intent.getExtras().getInt(KEY_DVR_PTZ_COMMAND);
				
				if(dvrController.setPTZSavePoint(DvrPTZcmd, channel)){
					LogUtil.e("setPTZ: savePoint" + DvrPTZcmd + " Success");
				}else{
					LogUtil.e("setPTZ: savePoint" + DvrPTZcmd + " failed");
				}
				sendMessage = message;
				break;
			
			// Unknown codes are logged but still post the empty message, like every command that
			// did not stop on a missing node.
			default:
				Log.e(TAG, "Error Command: " + Integer.toString(command));
				sendMessage = message;
				break;
		}
		// Nothing is posted when the application has no handler, so that command's result is
		// dropped.
		IPCamHandler mHandler = mIPCamApplication.getHandler();
		if (mHandler != null) {			
			if(sendMessage != null){				
				mHandler.sendMessage(sendMessage);
			}
		} 
	}
}
