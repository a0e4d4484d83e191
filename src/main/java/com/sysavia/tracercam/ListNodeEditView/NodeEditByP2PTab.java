/*
 * Provides the page for adding or editing a camera or recorder that is reached by a peer-to-peer
 * UID. The constructor loads the selected node from the shared pool and fills in the form. Saving
 * runs three async tasks in a chain. The first rejects a UID already held by a DVR, starts the P2P
 * tunnel and polls for a local port. The second connects through the tunnel and reads the device
 * state. The third adds or updates the node in the pool and finishes the activity. The tasks share
 * mProgressDialog, mController, testConnect, saveAsNew and the video-server counters, so a dialog
 * one task opens is often dismissed by the next.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.IPCamService;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.NodeManager.NodeState;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;
import com.zenvivio.OrewebP2PClient;

import java.util.ArrayList;

public class NodeEditByP2PTab extends PageView{
	
	private static final String TAG = "NodeEditByP2p";
	private TextView mStatus;
	private EditText edt_name;
	private TextView edt_uid;
	private EditText edt_account;
	private EditText edt_password;
	private ImageButton m_btn_QRcode;
	private Button m_btn_Save;
	private LinearLayout mStatuslayout;
	
	private NodeController mController;
	
	private Context mContext;
	private Activity mActivity;
	private ProgressDialog mProgressDialog = null;
	
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	
	/**
	 * Set from the first video-server node that is saved, then reused as the prefix of every
	 * channel name, such as "Gate_CH 1".
	 */
	private String VideoServerName = null;
	/**
	 * saveNode gives every node this loopback address, because the device is reached through the
	 * local end of the P2P tunnel.
	 */
	private String mLocalIP = "127.0.0.1";
	/**
	 * Stays -1 until setServicePort is called; while it is -1 during an edit, saveNode keeps the
	 * existing node's sid.
	 */
	private int mServicePort = -1;
	private boolean testConnect = false;//testConnect是測試連線
	private boolean saveAsNew = false;//saveAsNew是另存新檔
	private IPCamController mIPCam;
	private DvrController mDvr;
	/**
	 * Index of the edited node in the pool's IPCam or DVR list, or -1 when adding; saveNodeAsync
	 * clears it on save-as-new and sets it to the new DVR's index.
	 */
	private int mNodeSerialNumber;
	/**
	 * Holds the result of connect(); strErrorMessage holds connectMac() or connectPushVideo().
	 * CheckNodeStatusAsync compares both against fixed strings to pick an alert.
	 */
	private String errorMessage;
	private String strErrorMessage;
	
	private String PushVideoAlertTittle;
	private String PushVideoAlertMessage;
	private String PushVideoAlertMessage2;
	private String PushVideoAlertMessage3;
	private String PushVideoAlertMessage4;
	/**
	 * Channel count read from the device state; saveNodeAsync finishes the activity once
	 * VideoServerCount reaches it.
	 */
	private int VideoServerNum;
	
	private NodeSite mNodeSite;
	/**
	 * Set when an existing IPCam-type node is updated; it stops the finish path from clearing the
	 * channel index or flagging the list tab.
	 */
	private boolean isEditForVideoServer = false;
	private int VideoServerCount = 0;
	/**
	 * These two come from the launching intent; the position is compared with list indices so that
	 * an edited node does not count as a duplicate of itself.
	 */
	private boolean mIsFromEdit = false;
	private int mEditSelectPosition = -1;

	/**
	 * Needs an Activity as context because of the cast below. IPCam mode loads the selected IPCam
	 * and any other mode loads the selected DVR; a selection of -1 leaves mNodeSite null and means
	 * adding.
	 */
	public NodeEditByP2PTab(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.site_setting_p2p, null);
		mActivity = (Activity)context;
		findView(view);
		setListenner();
		this.mIPCamApplication = ((IPCamApplication) mActivity.getApplication());
		this.mContext = context;
		mIPCamPool = mIPCamApplication.getIPCamPool();
		mIsFromEdit = mActivity.getIntent().getBooleanExtra("IsFromEdit", false);
		mEditSelectPosition = mActivity.getIntent().getIntExtra("selectEditPosition", -1);
		if(this.mIPCamApplication.inIPCamMode()) {
			mNodeSerialNumber = mIPCamApplication.getIPCamSelected();
			if (mNodeSerialNumber != -1) {
				mIPCam = mIPCamPool.getIPCam(mNodeSerialNumber);
				mNodeSite = mIPCam.getSite();
			}
		}
		else {
			mNodeSerialNumber = mIPCamApplication.getDvrSelected();
			if (mNodeSerialNumber != -1) {
				mDvr = mIPCamPool.getDvr(mNodeSerialNumber);
				mNodeSite = mDvr.getSite();
			}
		}

		// Must run after findView and after mNodeSite is loaded, since it reads both.
		initializeNodeData();
		
		addView(view);
	}
	@Override
	public void refresh() {
		
	}
	
	/**
	 * Copies the stored node into the form and maps its state to one status string, checked in
	 * this order: online, loading, bad account, bad position, then offline. For example, a state
	 * that is both loading and bad account shows loading. The status row is hidden when adding.
	 */
	public void initializeNodeData() {
		if (mNodeSerialNumber != -1) {
			
			edt_name.setText(mNodeSite.getName());
			edt_uid.setText(mNodeSite.getUid());
			edt_account.setText(mNodeSite.getAccount());
			edt_password.setText(mNodeSite.getPassword());
			
			
			if (mIPCamApplication.inIPCamMode()) {
				if (mIPCam.getState().isOnline())
					mStatus.setText(R.string.ipcam_status_online);
				else if (mIPCam.getState().isLoading())
					mStatus.setText(R.string.ipcam_status_loading);
				else if (mIPCam.getState().isBadAccount())
					mStatus.setText(R.string.ipcam_status_bad_account);
				else if (mIPCam.getState().isBadPosition())
					mStatus.setText(R.string.ipcam_status_bad_position);
				else
					mStatus.setText(R.string.ipcam_status_offline);
			}else {
				if (mDvr.getState().isOnline())
					mStatus.setText(R.string.ipcam_status_online);
				else if (mDvr.getState().isLoading())
					mStatus.setText(R.string.ipcam_status_loading);
				else if (mDvr.getState().isBadAccount())
					mStatus.setText(R.string.ipcam_status_bad_account);
				else if (mDvr.getState().isBadPosition())
					mStatus.setText(R.string.ipcam_status_bad_position);
				else
					mStatus.setText(R.string.ipcam_status_offline);
			}
			
			mStatuslayout.setVisibility(View.VISIBLE);
		} else
			mStatuslayout.setVisibility(View.GONE);
	}
	/**
	 * Must run before setListenner, which dereferences the buttons found here.
	 */
	private void findView(View view) {
		mStatus = (TextView) view.findViewById(R.id.site_setting_p2p_status);
		edt_name = (EditText) view.findViewById(R.id.site_setting_p2p_name_edit);
		edt_uid = (TextView) view.findViewById(R.id.site_setting_p2p_uid_edit);
		edt_account = (EditText) view.findViewById(R.id.site_setting_p2p_account_edit);
		edt_password = (EditText) view.findViewById(R.id.site_setting_p2p_password_edit);
		m_btn_QRcode = (ImageButton) view.findViewById(R.id.site_setting_p2p_scan_qrcode_button);
		m_btn_Save = (Button) view.findViewById(R.id.site_setting_p2p_Save_button);
		mStatuslayout = (LinearLayout) view.findViewById(R.id.site_setting_p2p_status_layout);
	}
	/**
	 * Both bound buttons share one listener that dispatches on the view id.
	 */
	private void setListenner() {
		m_btn_QRcode.setOnClickListener(p2pBtnListener);
		m_btn_Save.setOnClickListener(p2pBtnListener);
	}
	@Override
	public void stopRunningThread() {
		
	}

	private View.OnClickListener p2pBtnListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			// The save branch clears both flags. The test branch sets testConnect but leaves
			// saveAsNew unchanged. The save-as-new branch sets saveAsNew.
			int id = v.getId();
			if (id == R.id.site_setting_p2p_scan_qrcode_button) {
				//QRcode------------------------------------------------------------------
				IntentIntegrator integrator = new IntentIntegrator(mActivity);
				// ZXing delivers the scan result to the activity's onActivityResult, not to this
				// listener.
				integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
			} else if (id == R.id.site_setting_p2p_Save_button) {
				testConnect = false;
				saveAsNew = false;
				saveNode();
			} else if (id == R.id.site_setting_test_button) {
				testConnect = true;
				saveNode();
			} else if (id == R.id.site_setting_save_as_new_button) {
				testConnect = false;
				saveAsNew = true;
				saveNode();
			}
		}
		
	};
	/**
	 * Returns an empty string when the input is valid, otherwise the localized incomplete-info
	 * message. The IP check always passes here because saveNode supplies mLocalIP, and the UID is
	 * not checked, so an empty UID gets through.
	 */
	private String checkInput(NodeSite node) {
		if (node.getName().length() == 0 || node.getIp().length() == 0 || node.getAccount().length() == 0 || node.getPassword().length() == 0)
			return mActivity.getString(R.string.error_info_incomplete);
		
		return "";
	}
	
	/**
	 * No-op handler for buttons that only dismiss their dialog.
	 */
	private DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
	};
	
	
	public void saveNode() {
		NodeSite node = new NodeSite(edt_name.getText().toString(), mLocalIP, "-1", edt_account.getText().toString(),
				edt_password.getText().toString(), false, false, edt_uid.getText().toString());
		// Example: editing with no setServicePort call keeps the old sid; after
		// setServicePort(8000) the sid is 8000 whether adding or editing; adding with no port
		// gives sid -1.
		if (mNodeSerialNumber != -1 && mServicePort == -1){
			node.setSid(mNodeSite.getSid());
		}else{
			node.setSid(mServicePort);
		}
		String errString = checkInput(node);

		if (errString.length() > 0){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
			alertDialog.setTitle(mActivity.getString(R.string.title_error));
			alertDialog.setMessage(errString);
			alertDialog.setNegativeButton(mActivity.getString(R.string.dialog_ok), nullListener);
			alertDialog.create().show();
		}else{
			// A non-null dialog means a check chain is already running, so a repeated tap is
			// ignored.
			if (mProgressDialog == null){
				
				// The edited node's existing tunnel is stopped before a tunnel is started for the
				// possibly changed UID.
				if (mNodeSerialNumber != -1 ){
					IPCamApplication.getInstance().mOrewebP2P.stopService(mNodeSite);
				}
				new CheckP2pServiceActiveAsync().execute(node);	
				
			}
				
		}
	}
	
	
	/**
	 * Yields 0 when the tunnel is ready, 9999 for a UID already used by a DVR, or the P2P client's
	 * error code; onPostExecute either chains CheckNodeStatusAsync or shows the error.
	 */
	private class CheckP2pServiceActiveAsync extends AsyncTask<NodeSite, Void, Integer>{

		private NodeSite newNode;
		
	   
	    protected void onPreExecute() {
	       String loadingText = "";
	       loadingText = getResources().getString(R.string.ipcam_status_p2p_tunnel_agent_loading);
	       mProgressDialog = ProgressDialog.show(mContext, "", loadingText ,true, false);
	  
	       super.onPreExecute();
	    }

		@Override
		protected Integer doInBackground(NodeSite... params) {
			
			newNode= params[0];
			
			boolean isDub = false;
			
			// Iterates a copy of the DVR list; the index i is compared with mEditSelectPosition.
			// For example, editing position 2 whose UID matches entry 2 is not a duplicate, but a
			// match at entry 0 is.
			ArrayList<DvrController> dvrList = new ArrayList<DvrController>(mIPCamPool.getDvrList());
			for(int i = 0; i < dvrList.size(); i++){
				if(dvrList.get(i).getSite().getUid()!=null && 
					dvrList.get(i).getSite().getUid().contentEquals(newNode.getUid())){
					if(mIsFromEdit && mEditSelectPosition==i){
						isDub = false;
						break;
					}
					isDub = true;
					break;
				}
			}
			
			
			// Returned before startService, which is why onPostExecute skips stopService for this
			// code.
			if(isDub){
				return 9999;
			}
			
			IPCamApplication.getInstance().mOrewebP2P.startService(newNode);
			Integer waitCount = 0;
			
			// Polls once a second while the status is still 0, at most 5 times; the port loop
			// below allows 10 more, so the wait is at most about 15 seconds.
			while(IPCamApplication.getInstance().mOrewebP2P.getNodeConnectionStatus(newNode)==0 && waitCount <5){
				waitCount++;
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			waitCount = 0;
			while(IPCamApplication.getInstance().mOrewebP2P.getNodeLocalPort(newNode).equals("-1") && waitCount < 10){
				waitCount++;
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Zero means the tunnel is usable and the device check runs next. Any other code is
			// shown in the error dialog; a tunnel still not up counts as a client timeout.
			int errorCode = IPCamApplication.getInstance().mOrewebP2P.getNodeConnectionErrorCode(newNode);
			// The client may report no error even though the tunnel never came up; that case is
			// turned into the client-timeout code so it is not mistaken for success.
			if (errorCode == 0 && (IPCamApplication.getInstance().mOrewebP2P.getNodeConnectionStatus(newNode) <= 0
					|| IPCamApplication.getInstance().mOrewebP2P.getNodeLocalPort(newNode).equals("-1")))
				return OrewebP2PClient.Oreweb_P2P_Connection_Client_Timeout;
			return errorCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			mProgressDialog.dismiss();
			mProgressDialog = null;
			
			// On success the next task opens its own dialog, which is why this one was cleared
			// first.
			if(result==0){
				new CheckNodeStatusAsync().execute(newNode);
			}else{
				String errMsg = "";
				switch (result) {

				case 9999:
					errMsg = getResources().getString(R.string.warning_has_same_node);
					break;
				// 1003 maps to the UUID error text; every other nonzero code gets the generic P2P
				// message.
				case 1003:
					errMsg = getResources().getString(R.string.err_p2p_UUID);
					break;
				default:
					errMsg = getResources().getString(R.string.err_p2p_msg);
					break;
				}
				
				// The tunnel is torn down after a failure, except for the duplicate case, where it
				// was never started.
				if(result.intValue()!=9999)
					IPCamApplication.getInstance().mOrewebP2P.stopService(newNode);
				
				showErrDialog(errMsg, result);
			}
			
			
			super.onPostExecute(result);
		}
		
		
		/**
		 * The numeric code is appended to the message, e.g. "... (Error Code:1003)".
		 */
		void showErrDialog(String msg, int errorCode){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
			alertDialog.setTitle(mActivity.getString(R.string.title_error));
			alertDialog.setMessage(msg + " (Error Code:"+errorCode+")");
			alertDialog.setNegativeButton(mActivity.getString(R.string.dialog_ok), nullListener);
			alertDialog.create().show();
		}
	}
	
	/**
	 * Connects to the node through the tunnel and chooses among alerts, a test result or a save
	 * based on the returned state.
	 */
	private class CheckNodeStatusAsync extends AsyncTask<NodeSite, Void, NodeState> {
		private NodeSite mNode;

		protected void onPreExecute() {
			String loadingText = mContext.getString(R.string.ipcam_status_loading);
			mProgressDialog = ProgressDialog.show(mContext, "", loadingText, true, false);
			super.onPreExecute();
		}

		@Override
		protected NodeState doInBackground(NodeSite... node) {
			mNode = node[0];
			// Kept in the outer field because goSaveNode and saveNodeAsync read its state later,
			// so it must not be replaced while a save is running.
			mController = new NodeController(mNode);
			errorMessage = mController.connect();
			// The push-video check runs only when the MAC check returned null.
			strErrorMessage = mController.connectMac();
			if(strErrorMessage == null)
			{
				strErrorMessage = mController.connectPushVideo();
				Log.d("PushVideo++", "errorMsg PushVideo = "+strErrorMessage);
			}
			return mController.getState();
		}

		@Override
		protected void onPostExecute(NodeState state) {
			// Any state other than online or bad account is warned as offline. Branches that call
			// goSaveNode leave the progress dialog open for saveNodeAsync to reuse or dismiss.
			if (state.isOnline()) {
				// The mode checks come first. TripleOptionAlert puts its third argument on the
				// neutral button, which is labelled with the other node type and saves through
				// goSaveNode(true).
				if (!state.isIPCam && mIPCamApplication.inIPCamMode() && !state.isVideoServer){
					String warningText = mContext.getString(R.string.warning_not_ipcam);
		        	String positiveText = mContext.getString(R.string.dialog_save_dvr);
		    		String negativeText = mContext.getString(R.string.dialog_save_ipcam);
		    		
		    		TripleOptionAlert(warningText, negativeText, positiveText);
		    		mProgressDialog.dismiss();
		    		mProgressDialog = null;
					
				}else if(!mIPCamApplication.inIPCamMode() && (state.isIPCam || state.isVideoServer)){
					String warningText = mContext.getString(R.string.warning_not_dvr);
					String positiveText = mContext.getString(R.string.dialog_save_dvr);
		    		String negativeText = mContext.getString(R.string.dialog_save_ipcam);
		    		
		    		TripleOptionAlert(warningText, positiveText, negativeText);
		    		mProgressDialog.dismiss();
		    		mProgressDialog = null;
					
				}else if(strErrorMessage!=null && strErrorMessage.equals("device full")){
		    		
		    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
					alertDialog.setMessage(R.string.err_full_device);
					
					alertDialog.setNegativeButton(mContext.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
			 
							if (!testConnect) {
								goSaveNode(false);
							}
						}
					});
					alertDialog.create().show();
				}else if(strErrorMessage != null && errorMessage !=null && errorMessage.equals("PushNull")&& strErrorMessage.equals("MacAuthBad") && !state.isVideoServer){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
					alertDialog.setTitle(R.string.title_warning);
					alertDialog.setMessage(R.string.warning_mesg_FW_AUTH_unsupported);
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							goSaveNode(false);
							
						}
					});
					
					
					alertDialog.create().show();
				}else if(strErrorMessage != null && strErrorMessage.equals("PushNull")&&!state.isVideoServer){
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
					alertDialog.setTitle(R.string.title_warning);
					alertDialog.setMessage(R.string.warning_mesg_FW_unsupported);
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							goSaveNode(false);
							
						}
					});
					
					
					alertDialog.create().show();
					
				}
				else if(strErrorMessage != null && strErrorMessage.equals("MacAuthBad") && !state.isVideoServer)
				{
					goSaveNode(false);
				}
				else{
					if(mController.getState().isIPCam && mController.getState().isVideoServer == false)
					{
						
						goSaveNode(false);
						
					}
					else if(mController.getState().isIPCam == false && mController.getState().isVideoServer == true)
					{
						VideoServerNum = mController.getState().getVideoNumber();
						
						// a new video server is saved once per channel
						if(!testConnect && (mNodeSerialNumber == -1 || saveAsNew == true)) 
						{
							// Example: with 4 channels, goSaveNode runs 4 times on the same node
							// and each run starts a saveNodeAsync. Plain AsyncTask.execute runs
							// these one after another, and each names its channel from
							// VideoServerCount.
							for(int i = 0; i < VideoServerNum; i++)
							{
								
								goSaveNode(false);
								
							}
						}
						else
						{
							goSaveNode(false);
						}
					}
					else
					{
						goSaveNode(false);
						
					}
					
				}
			} else if (!state.isBadAccount()) {
				String warningText = mContext.getString(R.string.warning_node_offline);
	            DualOptionAlert(warningText);
	            mProgressDialog.dismiss();
	            mProgressDialog = null;
			} else if (state.isBadAccount()) {
				String warningText = mContext.getString(R.string.warning_bad_account);
	            DualOptionAlert(warningText);
	            mProgressDialog.dismiss();
	            mProgressDialog = null;
			}

			super.onPostExecute(state);
		}

		private DialogInterface.OnClickListener saveNodeListener =  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goSaveNode(false);
			}
		};
		
		private DialogInterface.OnClickListener saveNodeInverseListener =  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goSaveNode(true);
			}
		};

		/**
		 * Sets the type flags and then either shows a test result or saves. Non-inverse: IPCam
		 * mode sets ipcam to 1 and copies the video-server flag from the state, and DVR mode
		 * clears both. Inverse: IPCam mode clears both, and DVR mode sets both.
		 */
		private void goSaveNode(boolean isAlertInverse) {
			if (isAlertInverse) {
				if(mIPCamApplication.inIPCamMode()){
					if(mController.getState().isVideoServer == true){
						mNode.setIpcam(0);
						mNode.setVideoServer(0);
					}else{
						mNode.setIpcam(0);
						mNode.setVideoServer(0);
					}
				}else{
					mNode.setIpcam(1);
					mNode.setVideoServer(1);
				}
			}
			else {
				if(mIPCamApplication.inIPCamMode()){
					if(mController.getState().isVideoServer == true){
						mNode.setIpcam(1);
						mNode.setVideoServer(1);
					}else{
						mNode.setIpcam(1);
						mNode.setVideoServer(0);
					}
				}else{
					mNode.setIpcam(0);
					mNode.setVideoServer(0);
				}	
			}
			// The name is fetched on a separate thread so the network read stays off the UI
			// thread. The text before the first "<br>" and after the first "=" is kept, e.g.
			// "name=Door<br>x" gives "Door". The field is updated through post, on the UI thread.
			if(mNode.getName().length()==0){
				
				// fetch the device name from the node when none was entered
				Thread t1=new Thread(new Runnable(){
					public void run(){
						String getNameString = UrlUtil.getString(mNode.getNameApi());
						if(getNameString!=null){
							getNameString = getNameString.split("<br>")[0];
							getNameString = getNameString.substring(getNameString.indexOf("=")+1);
							LogUtil.d("getNameString"+getNameString);
							mNode.setName(getNameString);
							edt_name.post(new Runnable(){
								@Override
								public void run() {
									edt_name.setText(mNode.getName());
								}
								
							});
							
						}
					}
				});
				t1.start();
			}
			
			// In test mode nothing is saved. A plain IPCam opens the interactive test dialog, and
			// any other type just reports success.
			if (testConnect) {
				mProgressDialog.dismiss();
	        	mProgressDialog = null;
	        
	        	
				if(mNode.isIpcam()&&!mNode.isVideoServer())
				{
					IPCamController ac = new IPCamController(mNode);
					
					TestConnectDialog testDialog = new TestConnectDialog(mContext, ac);
					
					testDialog.show();
					
					
				}
				else
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
					alertDialog.setTitle(R.string.msg_successful);
					alertDialog.setNegativeButton(mContext.getString(R.string.dialog_ok), nullListener);
					alertDialog.create().show();
				}
			} else {
				// Duplicates are checked by MAC only in IPCam mode. When editing, a match at the
				// edited position is allowed. When adding, video servers skip the check so each
				// channel of the same device can be added.
				Boolean isDuplicated = false;
				
				if (mIPCamApplication.inIPCamMode()) {
					ArrayList<IPCamController> ipcamList = new ArrayList<IPCamController>(mIPCamPool.getIPCamList());
					if(mIsFromEdit)
					{
						for (int i = 0; i < ipcamList.size(); i++) {

							if (ipcamList.get(i).getSite().getMac().equals(mNode.getMac())) {
								
								isDuplicated = (mEditSelectPosition == i) ? false : true;
								break;
							}
						}
						
					}
					else
					{
						if(!mController.getState().isVideoServer)
						{
							for (int i = 0; i < ipcamList.size(); i++) {
								
								if (ipcamList.get(i).getSite().getMac().equals(mNode.getMac())) {
						      		
									isDuplicated = true;
									break;
								}
							}
						}
					}
				}
				
				if (!isDuplicated){
					new saveNodeAsync().execute(mNode);
				}
				else {
					mProgressDialog.dismiss();
		        	mProgressDialog = null;
		            OneOptionAlert(mContext.getString(R.string.warning_has_same_node));
				}
			}
		    
		}

		private void OneOptionAlert(String alert) {
        	String title = mContext.getString(R.string.title_warning);
        	String positiveText = mContext.getString(R.string.dialog_cancel);
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            
            dialog.setTitle(title);
            dialog.setMessage(alert);
            
            dialog.setNegativeButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}	
			});
            dialog.create().show();
        }
		
        private void DualOptionAlert(String alert) {
        	String title = mContext.getString(R.string.title_warning);
        	String positiveText = mContext.getString(R.string.dialog_continue);
            String negativeText = mContext.getString(R.string.dialog_cancel);
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            
            dialog.setTitle(title);
            dialog.setMessage(alert);
            
            if (!testConnect)
            	dialog.setPositiveButton(positiveText, saveNodeListener);
            dialog.setNegativeButton(negativeText, nullListener);

            dialog.create().show();
        }
		
        private void TripleOptionAlert(String alert, String negativeText, String neutralText) {
        	String title = mContext.getString(R.string.title_warning);
            
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            
            dialog.setTitle(title);
            dialog.setMessage(alert);
            
            if (!testConnect)
            	dialog.setNeutralButton(neutralText, saveNodeInverseListener);
            dialog.setNegativeButton(mContext.getString(R.string.dialog_cancel), nullListener);

            dialog.create().show();
        }
	}
	
	
	
	/**
	 * Adds or updates the node in the pool, connects it and finishes the activity once the last
	 * expected save is done. mNodeSerialNumber_LAN is the IPCam index to load, or -1 while more
	 * video-server channels are pending.
	 */
	private class saveNodeAsync extends AsyncTask<NodeSite, Void, Boolean> {
	int mNodeSerialNumber_LAN;
        
        protected void onPreExecute() {
            // Reuses the dialog left open by CheckNodeStatusAsync and opens its own only when none
            // is showing.
            if (mProgressDialog == null)
            	mProgressDialog = ProgressDialog.show(mContext, "", "Connecting...", true, false);
            super.onPreExecute();
        }

		@Override
		protected Boolean doInBackground(NodeSite... node) {
		
			NodeSite newNode = node[0];
			Boolean isDone = false;
			
			// Save-as-new turns the edit into an add by clearing the outer index, and the index
			// stays cleared afterwards.
			if (saveAsNew) mNodeSerialNumber=-1;
			mNodeSerialNumber_LAN=mNodeSerialNumber;
			if (mNodeSerialNumber == -1) {
				if (newNode.isIpcam() &&!newNode.isVideoServer()) {
	            	// The new IPCam's index is taken as the list size before adding, and that
	            	// index is read back below.
	            	mNodeSerialNumber_LAN = mIPCamPool.getIpcamSize();
	            	
			            isDone = mIPCamPool.addIPCam(newNode);

				}
				else if(newNode.isVideoServer())
				{
					mNodeSerialNumber_LAN = mIPCamPool.getIpcamSize();
					if(VideoServerName==null){
						VideoServerName = newNode.getName();
					}
					// Example: name "Gate" with VideoServerCount 0 becomes "Gate_CH 1" on channel
					// 0, and the count moves to 1.
					newNode.setName(VideoServerName+"_CH "+(VideoServerCount+1));
					newNode.setVideoServerCH(VideoServerCount);
			        VideoServerCount++;
					isDone = mIPCamPool.addIPCam(newNode);

				}else {
		        	// The DVR index is stored in mNodeSerialNumber itself, because getDvr below
		        	// reads that field.
		        	mNodeSerialNumber = mIPCamPool.getDvrSize();
		            isDone = mIPCamPool.addDvr(newNode);
				}
			} else {
				if (newNode.isIpcam()) {
					isEditForVideoServer = true;
					isDone = mIPCamPool.updateIPCam(mNodeSerialNumber, newNode);
				}
				else
					isDone = mIPCamPool.updateDvr(mNodeSerialNumber, newNode);
			}
		       
		    // After a successful save, a plain IPCam gets a placeholder snapshot, is connected and
		    // has its image loaded by IPCamService; a DVR is connected. Video-server channels are
		    // not connected here.
		    if (isDone) {
		    	if (newNode.isIpcam() && !newNode.isVideoServer()) {

			    	IPCamController ipCam = mIPCamPool.getIPCam(mNodeSerialNumber_LAN);
			    	ipCam.setSnapshot(mContext.getResources().getDrawable(R.drawable.online_state));
					ipCam.connect();
					
					Intent intent = new Intent(mContext, IPCamService.class);
					intent.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
					intent.putExtra("IPCamId", mIPCamPool.getIPCam(Integer.valueOf(mNodeSerialNumber_LAN)).getSite().getId());
					mActivity.startService(intent);
		        }
		        else if(!newNode.isVideoServer())
		        {
			        DvrController dvr = mIPCamPool.getDvr(mNodeSerialNumber);
			        dvr.connect();
				}
		    }
		    // For newly added video-server channels this forces onPostExecute to wait until
		    // VideoServerCount reaches VideoServerNum.
		    if(mController.getState().isVideoServer&&!isEditForVideoServer)
		    	mNodeSerialNumber_LAN=-1;
		    return isDone;
		}
		
		@Override  
		protected void onPostExecute(Boolean result) {
			if (result) {//儲存完成   
				// With several channel saves, each task sets the result again, so the last one
				// decides it.
				mActivity.setResult(Activity.RESULT_OK);
			}else
			{
				mActivity.setResult(Activity.RESULT_CANCELED);
				
			}	
			// Example: with 4 channels, the fourth save makes VideoServerCount 4, which equals
			// VideoServerNum, so the count resets and the activity finishes; an edit keeps its
			// index and finishes at once.
			if((VideoServerCount==VideoServerNum&&mController.getState().isVideoServer)||(mNodeSerialNumber_LAN!=-1&&mController.getState().isVideoServer)){
				mProgressDialog.dismiss();
				mProgressDialog = null;
				VideoServerCount = 0;
				if(!isEditForVideoServer){
				ListNodeEditViewTab.isVidoeServerBack = true;
				}
				mActivity.finish();
			}else if((!mController.getState().isIPCam&&!mController.getState().isVideoServer)||(mController.getState().isIPCam&&!mController.getState().isVideoServer)){
				mProgressDialog.dismiss();
				mProgressDialog = null;
				mActivity.finish();
			}
			super.onPostExecute(result);
		}
		   
	}
	
	/**
	 * Read by saveNode, where any value other than -1 overrides the stored sid.
	 */
	public void setServicePort(int port){
		
		mServicePort = port;
		
	}

}
