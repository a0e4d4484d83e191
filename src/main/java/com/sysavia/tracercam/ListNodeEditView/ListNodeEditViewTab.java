/*
 * Builds the add-or-edit form for one IP camera, video server or DVR node, prefilled from the
 * selected pool entry or from intent extras. The Test, Save and Save As New buttons set the
 * testConnect and saveAsNew flags and start a chain of tasks. getBase64 reads the form and
 * validates it, then CheckNodeStatusAsync connects through a NodeController kept in mController.
 * Its result and the application mode decide which warning to show or whether goSaveNode runs.
 * goSaveNode marks the node type and checks for a duplicate IP and port, then shows a test result
 * or runs saveNodeAsync, which adds or updates the pool entry and may finish the activity. The
 * tasks share mController, the flags, mNodeSerialNumber and the video-server counters, so each
 * step relies on fields set by the step before it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import java.util.ArrayList;

public class ListNodeEditViewTab extends PageView {
	public static final String TAG = "ListNodeEditView";
	/**
	 * The three KEY_NODE_* extras are read by initializeNodeData only when no node is selected, to
	 * prefill a new entry.
	 */
	public static final String KEY_NODE_NAME = "ListNodeEditView.Name";
	public static final String KEY_NODE_IP = "ListNodeEditView.IP";
	public static final String KEY_NODE_PORT = "ListNodeEditView.Port";

	/**
	 * Base name taken from the first video-server channel saved; later channels reuse it, so with
	 * base "Lobby" the names become "Lobby_CH 1", "Lobby_CH 2" and so on.
	 */
	private String VideoServerName = null;

	
	private Context mContext;
	private Activity mActivity;
	private EditText mEditName;
	private EditText mEditIP;
	private EditText mEditPort;
	private EditText mEditAccount;
	private EditText mEditPassword;
	private LinearLayout mStatuslayout;
	private TextView mStatus;
	private Button mTestButton;
	private Button mSaveButton;
	private Button mSaveAsNewButton;

	// PushVideo message
	private String errorMessage, strErrorMessage, isDVRdeviceError;
	private NodeController mController;
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private NodeSite mNodeSite;
	private IPCamController mIPCam;
	private DvrController mDvr;
	/**
	 * Pool index of the node being edited, or -1 for a new node; saveNodeAsync sets it to -1 for
	 * Save As New and to the DVR count when it adds a DVR.
	 */
	private int mNodeSerialNumber;
	public static final int MENU_ITEM_SAVE = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_DISCARD = 3;
	/**
	 * Channel count from the last status check, compared with VideoServerCount to tell when every
	 * channel of a video server has been added.
	 */
	private int VideoServerNum;
	/**
	 * Number of channels added in the current video-server batch; saveNodeAsync raises it per
	 * channel and resets it to 0 when the batch finishes.
	 */
	private int VideoServerCount = 0;
	/**
	 * Set to true in saveNodeAsync.onPostExecute after a new video-server batch is added, but not
	 * after an edit.
	 */
	public static boolean isVidoeServerBack = false;
	// PushVideo message
	private String PushVideoAlertTittle;
	private String PushVideoAlertMessage;
	private String PushVideoAlertMessage2;
	private String PushVideoAlertMessage3;
	private String PushVideoAlertMessage4;

	private boolean testConnect = false;
	private boolean saveAsNew = false;
	/**
	 * Set when saveNodeAsync updates an existing IP camera entry, so a video-server edit is not
	 * treated as a new channel batch.
	 */
	private boolean isEditForVideoServer = false;
	/**
	 * mIsFromEdit and mEditSelectPosition come from intent extras; the duplicate check in
	 * goSaveNode uses them so the entry being edited does not count as a duplicate of itself.
	 */
	private boolean mIsFromEdit = false;
	private int mEditSelectPosition = -1;


	/**
	 * The application mode decides whether the selected index refers to the IP camera list or the
	 * DVR list; mNodeSite is set only when an index is selected, and initializeNodeData reads it
	 * only under the same -1 test.
	 */
	public ListNodeEditViewTab(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View parent = inflater.inflate(R.layout.site_setting, null);
		// The cast needs the context to be an Activity; any other context throws
		// ClassCastException here.
		mActivity = (Activity) context;

		// from Edit Mode?
		mIsFromEdit = mActivity.getIntent().getBooleanExtra("IsFromEdit", false);
		mEditSelectPosition = mActivity.getIntent().getIntExtra("selectEditPosition", -1);

		mEditName = (EditText) parent.findViewById(R.id.site_setting_name_edit);
		mEditIP = (EditText) parent.findViewById(R.id.site_setting_ip_edit);
		mEditPort = (EditText) parent.findViewById(R.id.site_setting_port_edit);
		mEditAccount = (EditText) parent.findViewById(R.id.site_setting_account_edit);
		mEditPassword = (EditText) parent.findViewById(R.id.site_setting_password_edit);
		mStatuslayout = (LinearLayout) parent.findViewById(R.id.site_setting_status_layout);
		mStatus = (TextView) parent.findViewById(R.id.site_setting_status);
		mTestButton = (Button) parent.findViewById(R.id.site_setting_test_button);
		mTestButton.setOnClickListener(TestConnectListener);		
		mSaveButton = (Button) parent.findViewById(R.id.site_setting_Save_button);
		mSaveButton.setOnClickListener(SaveListener);
		mSaveAsNewButton = (Button) parent.findViewById(R.id.site_setting_save_as_new_button);
		mSaveAsNewButton.setOnClickListener(SaveAsNewListener);
		mIPCamApplication = (IPCamApplication) mActivity.getApplication();
		mContext = context;
		mIPCamPool = mIPCamApplication.getIPCamPool();
		if (mIPCamApplication.inIPCamMode()) {
			mNodeSerialNumber = mIPCamApplication.getIPCamSelected();
			if (mNodeSerialNumber != -1) {
				mIPCam = mIPCamPool.getIPCam(mNodeSerialNumber);
				mNodeSite = mIPCam.getSite();
			}
		} else {
			mNodeSerialNumber = mIPCamApplication.getDvrSelected();
			if (mNodeSerialNumber != -1) {
				mDvr = mIPCamPool.getDvr(mNodeSerialNumber);
				mNodeSite = mDvr.getSite();
			}
		}
		// Must run after the widgets, mode and selection are resolved, because it fills those
		// widgets from mNodeSite or from the intent.
		initializeNodeData();
		addView(parent);
	}

	@Override
	public void refresh() {

	}

	@Override
	public void stopRunningThread() {

	}

	private View.OnClickListener TestConnectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Test leaves saveAsNew unchanged, because in test mode goSaveNode shows a result and
			// never reaches the duplicate check or saveNodeAsync, which are the only places that
			// read it.
			testConnect = true;
			saveNode();
		}
	};

	private View.OnClickListener SaveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			testConnect = false;
			saveAsNew = false;
			saveNode();
		}
	};
	private View.OnClickListener SaveAsNewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			testConnect = false;
			saveAsNew = true;
			saveNode();
		}
	};

	/**
	 * Builds one character per video channel reported by mController's state: "1" when recording,
	 * else "0". For example, 4 channels with false gives "0000", and 0 channels gives an empty
	 * string. mController must already hold a checked state.
	 */
	private String initNVRchResoluation(boolean whetherRecord) {
		String resoluation = "";
		int track = mController.getState().getVideoNumber();
		for (int i = 0; i < track; i++) {
			resoluation = resoluation + (whetherRecord ? "1" : "0");
		}
		return resoluation;
	}

	/**
	 * First stage of every button press: reads the form off the UI thread, asks a temporary
	 * controller for the base64 value, then validates on the UI thread and hands the site to
	 * CheckNodeStatusAsync.
	 */
	private class getBase64 extends AsyncTask<Void, Integer, NodeSite> {
		private ProgressDialog progressDialogGetBase64;
		/**
		 * A one-element array lets doInBackground pass the base64 result to onPostExecute without
		 * changing the task's result type.
		 */
		private String strBase64[] = { "" };

		@Override
		protected void onPreExecute () {
			String loading = mContext.getString(R.string.ipcam_status_loading);
			progressDialogGetBase64 = new ProgressDialog(mContext);
			progressDialogGetBase64.setMessage(loading);
			progressDialogGetBase64.setCancelable(false);
			// horizontal progress bar
			progressDialogGetBase64.setProgressStyle(1);		
			progressDialogGetBase64.show();
			super.onPreExecute();
		}

		@Override
		protected NodeSite doInBackground (Void... params) {
			publishProgress(0);
			// A fresh site is built from the current form text on each press, so edits made after
			// an earlier press are always picked up.
			NodeSite TempSite = new NodeSite(mEditName.getText().toString(),
					mEditIP.getText().toString(), mEditPort.getText().toString(),
					mEditAccount.getText().toString(), mEditPassword.getText().toString(), false, false);
			NodeController TempmController = new NodeController(TempSite);
			strBase64[0] = TempmController.hasBase64Encode();
			publishProgress(50);	
			return TempSite;
		}

		@Override
		protected void onProgressUpdate (Integer... values) {
			progressDialogGetBase64.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute (NodeSite TempSite) {
			progressDialogGetBase64.dismiss();
			TempSite.setBase64String(strBase64[0]);
			// Validation runs after the base64 request, so incomplete input still causes that
			// network call but stops before the status check.
			String errorMessage = checkInput(TempSite);
			if (errorMessage.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.title_error));
				builder.setMessage(errorMessage);
				builder.setNegativeButton(mContext.getString(R.string.dialog_ok), nullListener);
				builder.create().show();
			} else {
				new CheckNodeStatusAsync().execute(new NodeSite[] { TempSite });
			}
		}
	}

	public void saveNode () {
		new getBase64().execute();
	}

	/**
	 * Returns an empty string when all five fields are non-empty and the incomplete-info message
	 * otherwise; callers test the length. Fields are not trimmed, so a field holding only spaces
	 * passes.
	 */
	private String checkInput (NodeSite site) {
		String message = "";
		if (site.getName().length() == 0
				|| site.getIp().length() == 0 || site.getPort().length() == 0
				|| site.getAccount().length() == 0
				|| site.getPassword().length() == 0) {
			message = mContext.getString(R.string.error_info_incomplete);
		}
		return message;
	}

	private class CheckNodeStatusAsync extends
			AsyncTask<NodeSite, Integer, NodeState> {
		private ProgressDialog progressDialogCheckStatus;
		private NodeSite mNode;

		@Override
		protected void onPreExecute() {
			String loading = mContext.getString(R.string.ipcam_status_loading);
			progressDialogCheckStatus = new ProgressDialog(mContext);
			progressDialogCheckStatus.setMessage(loading);
			progressDialogCheckStatus.setCancelable(false);
			// horizontal progress bar
			progressDialogCheckStatus
					.setProgressStyle(1);
			progressDialogCheckStatus.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialogCheckStatus.setProgress(values[0]);
		}

		@Override
		protected NodeState doInBackground(NodeSite... sites) {
			publishProgress(50);
			mNode = sites[0];
			mController = new NodeController(mNode);
			// PushVideo message
			errorMessage = mController.connect();
			strErrorMessage = mController.connectMac();
			// PushVideo message
			if (strErrorMessage == null) {
				strErrorMessage = mController.connectPushVideo();
				Log.d("PushVideo++", "errorMsg PushVideo = " + strErrorMessage);
			}
			isDVRdeviceError = mController.isDVRdevice();
			publishProgress(100);
			return mController.getState();
		}

		@Override
		protected void onPostExecute(NodeState result) {
			progressDialogCheckStatus.dismiss();
			if (result.isOnline()) {

				// An online plain device while in IP camera mode is offered only as an inverse
				// save, which stores it as the other type, plus Cancel.
				if (!result.isIPCam && mIPCamApplication.inIPCamMode()
						&& !result.isVideoServer) {
					String warning = mContext
							.getString(R.string.warning_not_ipcam);
					String msg1 = mContext
							.getString(R.string.dialog_save_ipcam);
					String msg2 = mContext
							.getString(R.string.dialog_save_dvr);
					TripleOptionAlert(warning, msg1, msg2);
				} else if (!mIPCamApplication.inIPCamMode()
						&& (result.isIPCam || result.isVideoServer)) {
					String warning = mContext
							.getString(R.string.warning_not_dvr);
					String msg1 = mContext
							.getString(R.string.dialog_save_dvr);
					String msg2 = mContext
							.getString(R.string.dialog_save_ipcam);
					// A video server found in DVR mode gets a Cancel-only warning, so it cannot be
					// saved from here.
					if (result.isVideoServer) {
						OneOptionAlert(warning);
					} else {
						TripleOptionAlert(warning, msg1, msg2);
					}
				} else if (strErrorMessage != null
						&& strErrorMessage.equals("device full")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.err_full_device);
					builder.setNegativeButton(
							mContext.getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// After the device-full notice, the node is still saved, but
									// not during a test.
									if (!testConnect) {
										goSaveNode(false);
									}
								}
							});
					builder.create().show();
					// PushVideo message
				} else if (strErrorMessage != null
						&& !result.isVideoServer) {
					String message = null;
					if (strErrorMessage.equals("PushNull")
							&& strErrorMessage.equals("MacAuthBad")) {
						message = getResources().getString(
								R.string.warning_mesg_FW_AUTH_unsupported);
					} else if (strErrorMessage.equals("PushNull")) {
						message = getResources().getString(
								R.string.warning_mesg_FW_unsupported);
					} else if (strErrorMessage.equals("MacAuthBad")) {
						message = getResources().getString(
								R.string.warning_mesg_AUTH_unsupported);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.title_warning);
					builder.setMessage(message);
					builder.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									goSaveNode(false);
								}
							});
					builder.create().show();
				} else if (!mIPCamApplication.inIPCamMode()
						&& isDVRdeviceError != null
						&& isDVRdeviceError.equals("isDVRdevice")) {
					String warning = mContext
							.getString(R.string.warning_is_DVR_Device);
					OneOptionAlert(warning);
				} else if (result.isVideoServer
						&& (result.getVideoNumber() == 1 || result
								.getVideoNumber() == 2)) {
					// video servers with one or two channels are not saved
				} else if (!mController.getState().isIPCam
						&& !mController.getState().isVideoServer) {
					goSaveNode(false);
				} else if (mController.getState().isIPCam
						&& !mController.getState().isVideoServer) {
					goSaveNode(false);
				} else if (!mController.getState().isIPCam
						&& mController.getState().isVideoServer) {
					// For a new video server or Save As New, one save task is started per channel;
					// for example, 4 channels starts 4 saveNodeAsync runs, and each names the next
					// channel through VideoServerCount. Edits and tests run goSaveNode once.
					VideoServerNum = mController.getState().getVideoNumber();
					if (testConnect == false) {
						if (mNodeSerialNumber == -1 || saveAsNew) {
							// one node per video server channel
							for (int i = 0; i < VideoServerNum; i++) {
								goSaveNode(false);
							}
						} else {
							goSaveNode(false);
						}
					} else {
						goSaveNode(false);
					}
				} else {
					goSaveNode(false);
				}

			} else if (result.isOffline()) {
				String warning = mContext.getString(R.string.warning_node_offline);
				OneOptionAlert(warning);
			} else if (result.isBadAccount()) {
				String warning = mContext.getString(R.string.warning_bad_account);
				// With a bad account, non-video-servers can still be saved through Continue, but
				// video servers are only warned.
				if (!mController.getState().isVideoServer) {
					DualOptionAlert(warning);
				} else {
					OneOptionAlert(warning);
				}
			} else {
				Log.e(TAG, "Unknow State");
			}
			super.onPostExecute(result);
		}

		/**
		 * Sets the node type from the app mode; inverse stores the opposite type. Not inverse: in
		 * IP camera mode ipcam is 1 and the video-server flag follows the checked state, and in
		 * DVR mode both are 0. Inverse swaps these, so a device saved from IP camera mode becomes
		 * a DVR entry with both flags 0.
		 */
		private void goSaveNode(boolean inverse) {
			if (inverse) {
				if (mIPCamApplication.inIPCamMode()) {
					mNode.setIpcam(0);
					mNode.setVideoServer(0);
				} else {
					mNode.setIpcam(1);
					if (!mController.getState().isVideoServer) {
						mNode.setVideoServer(0);
					} else {
						mNode.setVideoServer(1);
					}
				}
			} else {
				if (mIPCamApplication.inIPCamMode()) {
					mNode.setIpcam(1);
					if (!mController.getState().isVideoServer) {
						mNode.setVideoServer(0);
					} else {
						mNode.setVideoServer(1);
					}
				} else {
					mNode.setIpcam(0);
					mNode.setVideoServer(0);
				}
			}
			// Fetches the device name on a separate thread: keeps the text before the first "<br>"
			// and then the text after the first "=", so "name=Cam1<br>x" gives "Cam1". Without
			// "=", indexOf gives -1 and the whole piece is kept. The rest of goSaveNode goes on
			// without waiting for it.
			if (mNode.getName().length() == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String getNameString = UrlUtil.getString(mNode
								.getNameApi());
						if (getNameString != null) {
							String[] getNameStringSplit = getNameString
									.split("<br>");
							String getNameValue = getNameStringSplit[0];
							getNameValue = getNameValue.substring(getNameValue
									.indexOf("=") + 1);
							LogUtil.d("getNameString" + getNameValue);
							mNode.setName(getNameValue);
							// The name is posted to the EditText because views may only be changed
							// on the UI thread.
							mEditName.post(new Runnable() {

								@Override
								public void run() {
									mEditName.setText(mNode.getName());
								}
							});

						}
					}
				}).start();
			}
			if (testConnect) {
				// Only a plain IP camera gets the interactive TestConnectDialog; DVRs and video
				// servers get a success message.
				if (mNode.isIpcam() && !mNode.isVideoServer()) {
					IPCamController controller = new IPCamController(mNode);
					new TestConnectDialog(mContext, controller).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.msg_successful);
					builder.setNegativeButton(mContext.getString(R.string.dialog_ok),
							nullListener);
					builder.create().show();
				}
			} else {
				// Two entries are duplicates when both IP and port match as strings. When editing,
				// a match at index j counts only for Save As New or when j differs from the edited
				// position; for example, editing entry 2 and matching entry 2 is allowed.
				Boolean checkSameNode = false;
				if (!mIPCamApplication.inIPCamMode()) {
					// The pool list is copied into a new ArrayList before it is scanned.
					ArrayList<DvrController> dvrControllerLis = new ArrayList<DvrController>(
							mIPCamPool.getDvrList());
					for (int j = 0; j < dvrControllerLis.size(); j++) {
						if(dvrControllerLis.get(j).getSite().getIp().contentEquals(mNode.getIp())
								&& dvrControllerLis.get(j).getSite().getPort().contentEquals(mNode.getPort())) {
							if(mIsFromEdit) {
								checkSameNode = saveAsNew ? true : (mEditSelectPosition != j);
							} else {
								checkSameNode = true;
							}
							// Only the first pool entry with the same IP and port decides the
							// result.
							break;
						}
					}
				} else {
					ArrayList<IPCamController> ipcamControllerLis = new ArrayList<IPCamController>(
							mIPCamPool.getIPCamList());
					if(mIsFromEdit) {
						for (int j = 0; j < ipcamControllerLis.size(); j++) {
							if(ipcamControllerLis.get(j).getSite().getIp().contentEquals(mNode.getIp())
								&& ipcamControllerLis.get(j).getSite().getPort().contentEquals(mNode.getPort())) {
								checkSameNode = saveAsNew ? true : (mEditSelectPosition != j);
								break;
							}
						}
					}
					else if (!mController.getState().isVideoServer) {
						for (int j = 0; j < ipcamControllerLis.size(); j++) {
							if(ipcamControllerLis.get(j).getSite().getIp().contentEquals(mNode.getIp())
								&& ipcamControllerLis.get(j).getSite().getPort().contentEquals(mNode.getPort())) {
								checkSameNode = true;
								break;
							}
						}
					}
				}

				if (!checkSameNode) {
					new saveNodeAsync().execute(mNode);
				} else {
					String warning = mContext.getString(R.string.warning_has_same_node);
					OneOptionAlert(warning);
				}
			}

		}

		/**
		 * saveNodeListener keeps the type chosen by the app mode, and saveNodeInverseListener
		 * stores the opposite type.
		 */
		private DialogInterface.OnClickListener saveNodeListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				goSaveNode(false);
			}
		};
		private DialogInterface.OnClickListener saveNodeInverseListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				goSaveNode(true);
			}
		};

		/**
		 * Continue appears only outside test mode, so a test can only be cancelled here; Cancel
		 * just closes the dialog.
		 */
		private void DualOptionAlert(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.title_warning));
			builder.setMessage(message);
			if (testConnect == false) {
				builder.setPositiveButton(mContext.getString(R.string.dialog_continue),
					saveNodeListener);
			}
			builder.setNegativeButton(mContext.getString(R.string.dialog_cancel),
					nullListener);

			builder.create().show();
		}

		/**
		 * Outside test mode only btn2 is shown, and it triggers the inverse save; btn1 is not
		 * given a button.
		 */
		private void TripleOptionAlert(String message, String btn1, String btn2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.title_warning));
			builder.setMessage(message);
			if (testConnect == false) {
				builder.setNeutralButton(btn2, saveNodeInverseListener);
			}
			builder.setNegativeButton(mContext.getString(R.string.dialog_cancel),
					nullListener);

			builder.create().show();
		}

		/**
		 * A single button closes the dialog without saving.
		 */
		private void OneOptionAlert(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.title_warning));
			builder.setMessage(message);
			builder.setNegativeButton(mContext.getString(R.string.dialog_cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Reports a cancelled result to the caller and closes the activity.
	 */
	public void discardNode () {
		mActivity.setResult(Activity.RESULT_CANCELED);
		mActivity.finish();
	}

	/**
	 * Adds or updates one node in the pool on a background thread, then sets the activity result
	 * and decides whether to close the activity.
	 */
	private class saveNodeAsync extends AsyncTask<NodeSite, Void, Boolean> {
		private ProgressDialog progressDialogSave;

		int mNodeSerialNumber_LAN;

		@Override
		protected void onPreExecute() {
			progressDialogSave = ProgressDialog.show(mContext, "", "Connecting...", true, false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(NodeSite... sites) {
			NodeSite site = sites[0];
			Boolean addonbackground = false;
			// Save As New goes through the add path by clearing the outer serial number, which
			// later presses also see.
			if (saveAsNew) {
				mNodeSerialNumber = -1;
			}
			// mNodeSerialNumber_LAN is the index used for camera follow-up work; for new cameras
			// it is the camera count read before the add.
			mNodeSerialNumber_LAN = mNodeSerialNumber;
			if (mNodeSerialNumber == -1) {
				if (site.isIpcam() && !site.isVideoServer()) {
					mNodeSerialNumber_LAN = mIPCamPool.getIpcamSize();
					addonbackground = mIPCamPool.addIPCam(site);
				} else if (site.isVideoServer()) {
					mNodeSerialNumber_LAN = mIPCamPool.getIpcamSize();
					if (VideoServerName == null) {
						VideoServerName = site.getName();
					}
					// For example, base "Lobby" with VideoServerCount 0 gives the name "Lobby_CH
					// 1", sets channel index 0 and raises the count to 1.
					String Videoname = VideoServerName + "_CH " + (VideoServerCount+1);
					site.setName(Videoname);
					site.setVideoServerCH(VideoServerCount);
					VideoServerCount++;
					addonbackground = mIPCamPool.addIPCam(site);
				} else {
					// The DVR count read before the add is kept in mNodeSerialNumber and is used
					// below to connect the new DVR.
					mNodeSerialNumber = mIPCamPool.getDvrSize();
					String resoluation = initNVRchResoluation(false);
					site.setNVRchResoluation(resoluation);
					addonbackground = mIPCamPool.addDvr(site);
				}
			} else {
				if (site.isIpcam()) {
					isEditForVideoServer = true;
					addonbackground = mIPCamPool.updateIPCam(mNodeSerialNumber, site);
				} else {
					String resoluation = initNVRchResoluation(false);
					site.setNVRchResoluation(resoluation);
					site.setSplitMode(4);
					addonbackground = mIPCamPool.updateDvr(mNodeSerialNumber, site);
				}
			}

			// After a successful save, a plain camera gets the online_state drawable as its
			// snapshot and the service is asked to load its image by site id; a DVR connects;
			// video servers get neither.
			if (addonbackground) {
				if (site.isIpcam() && !site.isVideoServer()) {
					mIPCamPool.getIPCam(mNodeSerialNumber_LAN).setSnapshot(
							mContext.getResources().getDrawable(R.drawable.online_state));
					Intent serviceIntent = new Intent(mContext, IPCamService.class);
					serviceIntent.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
					serviceIntent.putExtra("IPCamId", mIPCamPool.getIPCam(mNodeSerialNumber_LAN).getSite().getId());
					mActivity.startService(serviceIntent);
				} else {
					if (!site.isVideoServer()) {
						mIPCamPool.getDvr(mNodeSerialNumber).connect();
					}
				}
			}

			// For a new video-server channel, setting the index to -1 makes onPostExecute wait
			// until the channel count is reached before finishing.
			if (mController.getState().isVideoServer) {
				if (!isEditForVideoServer) {
					mNodeSerialNumber_LAN = -1;
				}
			}

			return addonbackground;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result code is set on every run; the last save to finish decides what the caller
			// receives.
			if (result) {
				mActivity.setResult(Activity.RESULT_OK);
			} else {
				mActivity.setResult(Activity.RESULT_CANCELED);
			}
			progressDialogSave.dismiss();
			// A video server finishes when VideoServerCount equals VideoServerNum or on an edit.
			// For example, with 4 channels the first three runs leave counts 1 to 3 and keep the
			// form open, and the fourth reaches 4, resets the count and finishes. Plain cameras
			// and DVRs always finish.
			if ((VideoServerCount == VideoServerNum && mController.getState().isVideoServer)
					|| (mNodeSerialNumber_LAN != -1 && mController.getState().isVideoServer)) {
				VideoServerCount = 0;
				if (!isEditForVideoServer) {
					isVidoeServerBack = true;
				}
				mActivity.finish();
			} else if ((mController.getState().isIPCam && !mController.getState().isVideoServer)
					|| (!mController.getState().isIPCam && !mController.getState().isVideoServer)) {
				mActivity.finish();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Does nothing, so the button only closes its dialog.
	 */
	private DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	/**
	 * An existing node fills every field from its site and shows a status chosen in the order
	 * online, loading, bad account, bad position, else offline. A new node takes name, IP and port
	 * from intent extras when present, defaults the account and password to "admin", and hides the
	 * status row.
	 */
	public void initializeNodeData() {
		if (mNodeSerialNumber != -1) {
			mEditName.setText(mNodeSite.getName());
			mEditIP.setText(mNodeSite.getIp());
			mEditPort.setText(mNodeSite.getPort());
			mEditAccount.setText(mNodeSite.getAccount());
			mEditPassword.setText(mNodeSite.getPassword());
			if (mIPCamApplication.inIPCamMode()) {
				if (mIPCam.getState().isOnline()) {
					mStatus.setText(R.string.ipcam_status_online);
				} else if (mIPCam.getState().isLoading()) {
					mStatus.setText(R.string.ipcam_status_loading);
				} else if (mIPCam.getState().isBadAccount()) {
					mStatus.setText(R.string.ipcam_status_bad_account);
				} else if (mIPCam.getState().isBadPosition()) {
					mStatus.setText(R.string.ipcam_status_bad_position);
				} else {
					mStatus.setText(R.string.ipcam_status_offline);
				}
			} else {
				if (mDvr.getState().isOnline()) {
					mStatus.setText(R.string.ipcam_status_online);
				} else if (mDvr.getState().isLoading()) {
					mStatus.setText(R.string.ipcam_status_loading);
				} else if (mDvr.getState().isBadAccount()) {
					mStatus.setText(R.string.ipcam_status_bad_account);
				} else if (mDvr.getState().isBadPosition()) {
					mStatus.setText(R.string.ipcam_status_bad_position);
				} else {
					mStatus.setText(R.string.ipcam_status_offline);
				}
			}
			mStatuslayout.setVisibility(View.VISIBLE);
		} else {
			String name = mActivity.getIntent().getStringExtra(KEY_NODE_NAME);
			if (name != null) {
				mEditName.setText(name);
			}
			String ip = mActivity.getIntent().getStringExtra(KEY_NODE_IP);
			if (ip != null) {
				mEditIP.setText(ip);
			}
			String port = mActivity.getIntent().getStringExtra(KEY_NODE_PORT);
			if (port != null) {
				mEditPort.setText(port);
			}
			mEditAccount.setText("admin");
			mEditPassword.setText("admin");
			mStatuslayout.setVisibility(View.GONE);
		}
	}
}
