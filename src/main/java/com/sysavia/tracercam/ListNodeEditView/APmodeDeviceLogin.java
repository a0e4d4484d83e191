/*
 * Collects an account and password for a device found in AP mode. It forwards them, together with
 * the device IP, port and MAC received from the launching intent, to APmodeSettingWifi, then
 * closes. The KEY_NODE_ constants name the extras both when reading the incoming intent and when
 * building the outgoing one. Submit does its work on a new thread and posts an alert to the UI
 * thread if launching the next screen throws. Cancel simply closes.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sysavia.tracercam.R;

public class APmodeDeviceLogin extends AppCompatActivity {
	
	@SuppressWarnings("unused")
    private static final String TAG = "APmodeDeviceLogin";
    
    /**
     * These keys are read in onCreate and passed through unchanged to APmodeSettingWifi. Account
     * and password instead use the literal keys "account" and "password".
     */
    public static final String KEY_NODE_IP = "ListNodeEditView.IP";
    public static final String KEY_NODE_PORT = "ListNodeEditView.Port";
    public static final String KEY_NODE_MAC = "ListNodeEditView.MACAdress";
    
    private String mIP;
    private String mPORT;
    private String mMACAdress;
    private EditText mTextAccount;
    private EditText mTextPassword;
    private Button mSubmitButton;
    private Button mCancelButton;
    
    /**
     * Stores the activity so the anonymous listener and runnables can reach it, since "this"
     * inside them refers to the inner class.
     */
    private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_setting_apmodelogin);
		
		mSubmitButton = (Button) findViewById(R.id.apmode_login_submit_button);
		mSubmitButton.setOnClickListener(APmodeSubmitButtonListener);
		mCancelButton = (Button) findViewById(R.id.apmode_login_cancel_button);
		mCancelButton.setOnClickListener(APmodeCancelButtonListener);
		mTextAccount = (EditText)findViewById(R.id.apmode_login_account_edit);
		mTextPassword = (EditText)findViewById(R.id.apmode_login_password_edit);
		
		// If an extra is absent, getStringExtra returns null, and that null is forwarded as is.
		Intent myIntent = getIntent();
		mIP = myIntent.getStringExtra(KEY_NODE_IP);
		mPORT = myIntent.getStringExtra(KEY_NODE_PORT);
		mMACAdress = myIntent.getStringExtra(KEY_NODE_MAC);
		
		mContext = this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the options menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Returning true reports every menu selection as handled.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A field initializer, so the listener exists before onCreate attaches it to the button.
	 */
	private View.OnClickListener APmodeSubmitButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog in the catch block is posted through runOnUiThread because this body runs
			// off the UI thread.
			new Thread(new Runnable() {
				private String errorMsg = null;
				public void run() {
					try {
						Intent i = new Intent(mContext, APmodeSettingWifi.class);
	                	// Field texts are read at click time, so an empty field is forwarded as an
	                	// empty string.
	                	i.putExtra("account", mTextAccount.getText().toString());
	                	i.putExtra("password", mTextPassword.getText().toString());
	                	i.putExtra(KEY_NODE_IP, mIP);
	                	i.putExtra(KEY_NODE_PORT, mPORT);
	                	i.putExtra(KEY_NODE_MAC, mMACAdress);
						startActivity(i);
						// Finishing removes this screen, so going back from the Wi-Fi screen does
						// not return here.
						finish();
					} catch (Exception e) {
						errorMsg = e.getMessage();
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								// The dialog shows a fixed message whatever the exception was.
								new AlertDialog.Builder(mContext)
									.setTitle("Oops!!!")
									.setMessage("Wrong Account/Password!")
									.setPositiveButton(android.R.string.yes, 
											new DialogInterface.OnClickListener() {
										// No extra action is needed; the dialog dismisses itself
										// when the button is pressed.
										public void onClick(DialogInterface dialog, int which) {
										}
									})
									.setIcon(android.R.drawable.ic_dialog_alert)
									.show();
							}
						});
					}// End of try-catch
				}// End of run()
			}).start();
		}// End of onClick
	};// End of APmodeSubmitButtonListener
	
	/**
	 * Closes the screen without forwarding anything.
	 */
	private View.OnClickListener APmodeCancelButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}// End of onClick
	};// End of APmodeCancelButtonListener

}
