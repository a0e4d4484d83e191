/*
 * Main menu. onCreate builds the layout, requests at run time any of five permissions not yet
 * granted (recording each missing one as false on the application object), and makes sure the
 * snapshot folder exists. onRequestPermissionsResult sets those flags back to true for each
 * permission the user grants. onResume checks whether the menu was opened from a push
 * notification, a flag set in onCreate or onNewIntent. If so, it routes by intent extras to live
 * view, a playback screen or a message dialog; otherwise it enables the two menu buttons. Each
 * button clears both listeners when tapped, so a second tap cannot start another screen, and they
 * come back on the next ordinary resume or when the message dialog's OK is pressed.
 */
package com.sysavia.tracercam;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.LogBrowser.DvrPlaybackView;
import com.sysavia.tracercam.PushVideo.PushListActivity;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.setting.TracerCamSettingView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class iProSecuMainMenu extends AppCompatActivity
{
	private IPCamApplication mIPCamApplication;
	private SharedPreferences prefs;

	private int pushID;
	private Boolean enterFromPush;
	private String pushMessage;
	JSONObject pushMessageInJSON;

	private static final String TAG = "iProSecuMainMenu";

	private LinearLayout mButtonDvrNvr;
	private LinearLayout mButtonSetting;

	/**
	 * CLEAR_TOP brings an existing menu instance forward and closes the activities above it. The
	 * "finish" broadcast then goes out from the application context to any receiver registered for
	 * that action.
	 */
	public static void goBack(Context context)
	{
		Intent i = new Intent(context, iProSecuMainMenu.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);

		context = IPCamApplication.getInstance().getApplicationContext();
		Intent intent = new Intent("finish");
		context.sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu);


		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		mButtonDvrNvr = (LinearLayout)findViewById(R.id.button_enter_dvrnvr);
		mButtonSetting = (LinearLayout)findViewById(R.id.button_enter_setting);

		((TextView) findViewById(R.id.main_version)).setText("V3.5.0");

		mIPCamApplication = (IPCamApplication) getApplication();
		// Runtime permission requests exist only from API 23; below that, the flags are left
		// untouched here.
		if (Build.VERSION.SDK_INT >= 23) {
			//request necessary permissions for this application.
			ArrayList<String> listPermission = new ArrayList<>();
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// The flag is set false before asking and turned true only in
				// onRequestPermissionsResult, when granted.
				mIPCamApplication.setCameraPermissoon(false);
				listPermission.add(Manifest.permission.CAMERA);
			}
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				mIPCamApplication.setMicroPermissoon(false);
				listPermission.add(Manifest.permission.RECORD_AUDIO);
			}
			if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				mIPCamApplication.setAccountPermissoon(false);
				listPermission.add(Manifest.permission.GET_ACCOUNTS);
			}
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				mIPCamApplication.setWriteStoragePermissoon(false);
				listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				mIPCamApplication.setLocationPermissoon(false);
				listPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}

			if (listPermission.size() > 0) {
				// Results arrive in onRequestPermissionsResult, which does not check the request
				// code 1.
				requestPermissions(listPermission.toArray(new String[listPermission.size()]), 1);
			}
		}

        /* Snapshot Default Path */
        File folder = new File(IPCamApplication.getSnapshotDefaultPath(this)); //File object of specified folder path
        if(!folder.exists()) {
			// mkdirs also creates missing parent folders; a failure is only logged.
			boolean success = folder.mkdirs(); 
        	LogUtil.d("Create folder for picture: " + success);
        }
        else
        	LogUtil.d("Folder for picture already exists!");

        // Consumed and reset in onResume; onNewIntent sets it again for later launches.
        enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
	}
	
    @Override
    protected void onResume() {

		// enter mode 0: main menu
		mIPCamApplication.setEnterMode(0);

		if(enterFromPush) {
			// Cleared first so a later resume, such as returning from the opened screen, does not
			// route the same push again.
			enterFromPush = false;

			Intent intent = null;
			// Missing extras come back null, and a null mode matches no branch below, so nothing
			// is opened.
			Parameters.PushModeType pushModeType = (Parameters.PushModeType)
					 getIntent().getSerializableExtra("PUSH_MODE_TYPE");
			Parameters.PushEventType pushEventType = (Parameters.PushEventType)
					getIntent().getSerializableExtra("PUSH_EVENT_TYPE");
			Parameters.DeviceType deviceType = (Parameters.DeviceType)
					getIntent().getSerializableExtra("EXTRA_TARGET_DEVICE");

			if(pushModeType == Parameters.PushModeType.LiveView) {
				intent = new Intent(this, SingleIPCamView.class);
				intent.putExtra(
						"PUSH_NODE_MAC",
						getIntent().getStringExtra("PUSH_NODE_MAC"));
				intent.putExtra("FROM_PUSH", true);
				// Any device type other than IPCam, including null, opens live view as an NVR.
				if(deviceType == Parameters.DeviceType.IPCam) {
					intent.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam);
				}
				else {
					intent.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.NVR);
				}
			}
			else if(pushModeType == Parameters.PushModeType.Playback) {
				// Playback opens the push list for IP cameras and DVR playback for NVRs; any other
				// device type leaves intent null.
				if(deviceType == Parameters.DeviceType.IPCam) {
					intent = new Intent(this, PushListActivity.class);
					intent.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam);
					intent.putExtra("FROM_PUSH", true);
				}
				else if(deviceType == Parameters.DeviceType.NVR) {
					intent = new Intent(this, DvrPlaybackView.class);
					intent.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.NVR);
					intent.putExtra("message", getIntent().getStringExtra("message"));
					intent.putExtra("PlayBackType", 1);
					intent.putExtra("FROM_PUSH", true);
				}
			}
			else if(pushModeType == Parameters.PushModeType.Message) {
				pushMessage = getIntent().getStringExtra("message");
				// Reset each time so a parse failure leaves it null, and the dialog then shows
				// only a title.
				pushMessageInJSON = null;
				try {
					if (pushMessage != null)
						pushMessageInJSON = new JSONObject(pushMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(pushEventType.toString());
				try {
					// getString throws if "name" or "time" is missing; the catch then leaves the
					// dialog with no message.
					if (pushMessageInJSON != null)
					alert.setMessage(pushEventType.toString() + " from "
							+ pushMessageInJSON.getString("name")
							+ "\nTrigger Time:"
							+ pushMessageInJSON.getString("time"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// On the push path, this is where the buttons are enabled again after the
						// message dialog.
						iProSecuMainMenu.this.activateButtons();
						dialog.dismiss();
					}
				});
				alert.show();
			}

			if (intent != null) {
				startActivity(intent);
			}
		}
		else {
			activateButtons();
		}

        super.onResume();
    }

	@Override
	protected void onDestroy() {
		// Only a real finish, not a configuration change, tears down the P2P object and ends the
		// process; every other destroy just calls super and returns.
		if (!isFinishing() || isChangingConfigurations()) { super.onDestroy(); return; }
		IPCamApplication.getInstance().mOrewebP2P.destroy();
		super.onDestroy();
		System.exit(0);
		Process.killProcess(Process.myPid());

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that onResume's getIntent() reads the new push extras
		// rather than the ones from the first launch.
		setIntent(intent);
		enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);

		super.onNewIntent(intent);
	}

	/**
	 * Shown when a needed permission is missing; it cannot be cancelled, and OK only closes it.
	 */
	private void createDialog(String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.permission_alert))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {

					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The DVR/NVR list needs the microphone flag; without it, the dialog is shown and the buttons
	 * stay active.
	 */
	private View.OnClickListener GoListDvr = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mIPCamApplication.getMicroPermissoon()){
				deactivateButtons();
				// enter mode 2: DVR/NVR list
				mIPCamApplication.setEnterMode(2);
				Intent intent = new Intent(iProSecuMainMenu.this, ListIPCamView.class);
				startActivity(intent);
			}else {
				createDialog(getResources().getString(R.string.without_record_audio_permission));
			}
		}};

	/**
	 * Settings has no permission check and always disables the buttons before opening.
	 */
	private View.OnClickListener GoSetting = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deactivateButtons();

			Intent intent = new Intent(iProSecuMainMenu.this, TracerCamSettingView.class);
			startActivity(intent);
		}};

	private void activateButtons() {
		mButtonDvrNvr.setOnClickListener(GoListDvr);
		mButtonSetting.setOnClickListener(GoSetting);
	}

	private void deactivateButtons() {
		mButtonDvrNvr.setOnClickListener(null);
		mButtonSetting.setOnClickListener(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("test0601", "onRequestPermissionsResult requestCode=" + requestCode + " ,permissions="+permissions.length + " ,grantResults="+grantResults.length);
		if(permissions.length > 0){
			for(int i = 0; i < permissions.length;i++){
				if(permissions[i].contentEquals(Manifest.permission.CAMERA)){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						mIPCamApplication.setCameraPermissoon(true);
					}
				}

				if(permissions[i].contentEquals(Manifest.permission.RECORD_AUDIO)){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						mIPCamApplication.setMicroPermissoon(true);
					}
				}

				if(permissions[i].contentEquals(Manifest.permission.GET_ACCOUNTS)){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						mIPCamApplication.setAccountPermissoon(true);
					}
				}

				if(permissions[i].contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						mIPCamApplication.setWriteStoragePermissoon(true);
					}
				}

				if(permissions[i].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						mIPCamApplication.setLocationPermissoon(true);
					}
				}
			}
		}
	}
}
