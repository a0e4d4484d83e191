/*
 * Takes a camera's IP, port, MAC and credentials from the launching intent and lets the user pick
 * a scanned Wi-Fi SSID and enter its password. On submit, a worker thread sends that network to
 * the device, switches the phone to the same network and searches for the device by auto
 * discovery. The worker starts a ReceiveResponse thread for each attempt and polls the shared
 * flags isAutoDiscoveryFound and isDeviceRespond, which the helper threads write. A confirmation
 * thread checks the MAC through the device's MAC API before the camera is added to the pool.
 * Progress text reaches the dialog through mHandler, and the outcome is shown in an alert on the
 * UI thread.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.UIComponent.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class APmodeSettingWifi extends AppCompatActivity {
	private static final String TAG = "APmodeSettingWifi";
    /**
     * Intent extra keys under which onCreate reads the node's MAC, IP and port; account and
     * password arrive under the plain keys "account" and "password".
     */
    public final static String KEY_NODE_MAC = "ListNodeEditView.MACAdress";
    public final static String KEY_NODE_IP = "ListNodeEditView.IP";
    public final static String KEY_NODE_PORT  = "ListNodeEditView.Port";
	private String mAccount;
	private String mPassword;
    private String mIP;
    private String mPORT;
    private String mMACAdress;
    private NodeConnection mConnection;
	private NodeSite msite;
	private IPCamPool mIPCamPool;
	private IPCamApplication mIPCamApplication;
	private Context mContext;
	private Button mSubmitButton;
	private Button mCancelButton;
    private Spinner mSpinSSID;
    private EditText mTextPassword;
	private ProgressDialog progressDialog;

    WifiManager mWifi;
    /**
     * WifiList is the adapter's backing list, so appending to it and calling notifyDataSetChanged
     * updates the SSID spinner.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    String[] Wifi;
    List<String> WifiList;

    //set find ipcam by auto discovery false
	private boolean isAutoDiscoveryFound = false;
	//-1 while waiting for the device to answer
	//1 when the device answered with the expected mac address
	//0 when it did not
	private int isDeviceRespond = -1;
	/**
	 * Replaced by a new thread on every discovery attempt of the submit worker.
	 */
	private ReceiveResponse mReceiveResponse;

	//receive IP and mac address with this class
    private class ReceiveResponse extends Thread
    {
    	private boolean running = true;
        /**
         * Filled by recvResponse; bytes 10 to 13 hold the IPv4 address and bytes 14 to 19 the MAC,
         * as parsed below.
         */
        private byte[] IpcamInfo = new byte[256];


        public void run()
    	{
            super.run();
    		// Cleared when the thread starts, so the caller sees only this attempt's result.
    		isAutoDiscoveryFound = false;
            int tryNumber = 0;
    		// tryNumber runs from 0 to 512, so there are at most 513 passes of about 100 ms each,
    		// roughly 51 seconds.
    		while (running && tryNumber<=512)
    		{
    			// True at 0, 128, 256, 384 and 512, so at most five discovery requests are sent
    			// per thread.
    			if((tryNumber++ % 128) == 0)
    			{
    				Log.w("testDiscory","tryNumber % 64");
    				//span time 12 sec
    				HuntAutoDiscovery.sendRequest();
    			}
    			if (HuntAutoDiscovery.recvResponse(IpcamInfo))
    			{
    				// Each byte is widened to 0..255 before printing, so a stored byte of -64
    				// prints as 192.
    				strIpcamIp = Integer.toString(UnsignedByte(IpcamInfo[10])) + "." +
    			             Integer.toString(UnsignedByte(IpcamInfo[11])) + "." +
    			             Integer.toString(UnsignedByte(IpcamInfo[12])) + "." +
    			             Integer.toString(UnsignedByte(IpcamInfo[13]));

                    // Lowercase, colon-separated hex, for example 0A becomes "0a".
                    strIpcamMACAddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                            UnsignedByte(IpcamInfo[14]),UnsignedByte(IpcamInfo[15]),
                            UnsignedByte(IpcamInfo[16]),UnsignedByte(IpcamInfo[17]),
                            UnsignedByte(IpcamInfo[18]),UnsignedByte(IpcamInfo[19]));

    				// Drops the first three characters of the expected MAC, so "aa:bb:cc:dd:ee:ff"
    				// is matched as "bb:cc:dd:ee:ff"; contains is case-sensitive and the parsed
    				// MAC is lowercase, so the intent MAC must use lowercase hex to match.
    				if(strIpcamMACAddress.contains(mMACAdress.substring(3)))
    				{
    					Log.w("testDiscory","Found+++++++++++++++++++"+strIpcamIp + "; strIpcamMACAddress" + strIpcamMACAddress);

    					// Returning ends the thread and leaves the flag true for the polling loop
    					// in the submit worker.
    					isAutoDiscoveryFound = true;
						return;
    				}
    			}
    			try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
    		}
    	}
        /**
         * Adds 256 to negative values, so -1 becomes 255; non-negative values are returned
         * unchanged.
         */
        private int UnsignedByte(byte value)
        {
        	int temp = value;
        	if( value < 0) temp += 256;
        	return temp;
        }
    }
    /**
     * Written by the discovery thread and read by the submit worker and the confirmation thread
     * once isAutoDiscoveryFound is true.
     */
    private String strIpcamIp;
	private String strIpcamMACAddress;

	private final BroadcastReceiver mWifiScanReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// Every scan broadcast appends every SSID it reports, so repeated broadcasts,
					// or several access points sharing a name, give duplicate spinner entries.
					if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
						List<ScanResult> results = mWifi.getScanResults();
						for (int i = 0; i < results.size(); i++) {
							String wifiName = results.get(i).SSID;
							WifiList.add(results.get(i).SSID);
						}
						spinnerArrayAdapter.notifyDataSetChanged();
					}
				}
			};
	/**
	 * Created while the activity is constructed, so it runs on the main thread; msg.obj must be a
	 * String.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String str = (String)msg.obj;
			progressDialog.setMessage(str);
		}
	};
    private View.OnClickListener APmodeSubmitButtonListener = new View.OnClickListener() {
    	public void onClick(View v) {
  	  	// The dialog is created on the UI thread before the worker starts, and the worker
  	  	// dismisses it on both paths.
  	  	progressDialog = ProgressDialog.show(APmodeSettingWifi.this, "Loading", "loading...");
    		new Thread(new Runnable() {
    			String strWifiMeg;
    			int countDown = 100;
    			String errorMsg = null;
    			Hashtable<String, String> setting = null;
    			public void run() {
    				try {
                        Message m = mHandler.obtainMessage(1, "Setting device...");
                        mHandler.sendMessage(m);
		    	      	// Sends the chosen SSID and password to the device at mIP and mPORT; any
		    	      	// exception here skips straight to the "Wrong Account/Password" dialog.
		    	      	setting = mConnection.openXmlUrl(msite.getSetKbroWirelessApi(mIP, mPORT, mAccount,
                                mPassword, mSpinSSID.getSelectedItem().toString(),mTextPassword.getText().toString()));
                        // Must follow the device update, because the phone then leaves the
                        // device's current network.
                        SwitchWifi(mSpinSSID.getSelectedItem().toString(),mTextPassword.getText().toString());
                        m = mHandler.obtainMessage(1, "Switch Wifi...");
                        mHandler.sendMessage(m);
                        // Gives the phone and device 10 seconds to join the new network before
                        // discovery starts.
                        Thread.sleep(10000);


                        m = mHandler.obtainMessage(1, "Discovery device...");
                        mHandler.sendMessage(m);
                        // Up to three attempts; each waits up to 100 polls of one second for its
                        // discovery thread.
                        for(int i=0;i<3;i++) {
							countDown = 100;
							// Reset before each attempt, so the wait below blocks only on this
							// attempt's confirmation.
							isDeviceRespond = -1;
							mReceiveResponse = new ReceiveResponse();
							mReceiveResponse.start();

							while (countDown-- > 0) {
								if (isAutoDiscoveryFound) {
									break;
								}
								Thread.sleep(1000);
							}
							if (isAutoDiscoveryFound) {
								m = mHandler.obtainMessage(1, "IP Found, check IP ...." + strIpcamIp);
								mHandler.sendMessage(m);
								Thread.sleep(1000);

								//confirm the found IP by asking the device for its mac address
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											String MacAPI = msite.getMacApi(strIpcamIp, mPORT, mAccount, mPassword);
											// The confirmation compares the MAC suffix in
											// uppercase, for example "BB:CC:DD:EE:FF", against the
											// API's text response.
											if (mConnection.getTextFromURL(MacAPI).contains(mMACAdress.substring(3).toUpperCase())) {
												isDeviceRespond = 1;
											} else {
												isDeviceRespond = 0;
											}
										} catch (Exception d) {
											// Setting 0 on failure as well ends the wait loop
											// below, so it never blocks on a thrown exception.
											isDeviceRespond = 0;

											Message m = mHandler.obtainMessage(1, "Discovery device again... getMessage" + d.getMessage());
											mHandler.sendMessage(m);
										}
									}
								}).start();

								// Busy-waits until the confirmation thread sets 0 or 1.
								while (isDeviceRespond < 0) {
									Thread.sleep(100);
								}

								// Only a confirmed MAC ends the attempts early; a failed discovery
								// or mismatch moves on to the next attempt.
								if (isDeviceRespond > 0) {
									break;
								}
							}
                        }
                        // Stays "fail" unless a discovery was confirmed, for example after three
                        // attempts without a match.
                        strWifiMeg = "fail";
                        if(isAutoDiscoveryFound && isDeviceRespond==1){
                            m = mHandler.obtainMessage(1, "ADD "+strIpcamIp+" to device...");
                            mHandler.sendMessage(m);
                            //add ipcam to device if ipcam device connect successfully
                            NodeSite ipcam = new NodeSite("APModeIPCam", strIpcamIp, mPORT, mAccount, mPassword, false, false);
                            ipcam.setIpcam(1);
                            ipcam.setMac(strIpcamMACAddress);
                            boolean modifyResult = mIPCamPool.addIPCam(ipcam);
                            Log.w("testDiscory","modifyResult="+modifyResult);
                            strWifiMeg = "success";
						}

	    	      		((Activity) mContext).runOnUiThread(new Runnable() {
		                    public void run() {
		                      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				              builder.setTitle("Message")
				             		.setMessage("Wifi setting "+strWifiMeg)
				             		.setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent i = new Intent(getApplicationContext(), ListIPCamView.class);
                                            // CLEAR_TOP returns to an existing ListIPCamView in
                                            // the task and removes the activities above it.
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();	   
		                    }
		            	});
				        progressDialog.dismiss();	
				        return;
				    } catch (Exception e) {
				    	// Any exception in the sequence, including an interrupted sleep, is
				    	// reported with the same wrong account/password message.
				    	errorMsg = e.getMessage();

	    	      		((Activity) mContext).runOnUiThread(new Runnable() {
		                    public void run() {
		                      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				              builder.setTitle("Oops!!!")
				             		.setMessage("Wrong Account/Password! errorMsg="+errorMsg)
				             		.setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int whichButton) {
								            }
								        }).setIcon(android.R.drawable.ic_dialog_alert).show();	   
		                    }
		            	});
				        progressDialog.dismiss();	
				    }
				}
			}).start();
			
	    }
	};
	
	private View.OnClickListener APmodeCancelButtonListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	finish();
	    }
	};
    /**
     * Joins a WPA-PSK network; string SSID and key values must be wrapped in double quotes for
     * WifiConfiguration.
     */
    private void SwitchWifi(String SSID, String WifiPassword) {
        //create a SSID profile and upload to the connection list
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + SSID + "\"";
        wifiConfig.preSharedKey = "\"" + WifiPassword + "\"";
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
        int netId = wifiManager.addNetwork(wifiConfig);
        //disconnect current wifi
        wifiManager.disconnect();
        // Passing true asks the system to connect to this network; reconnect then restarts the
        // association after the disconnect above.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIPCamApplication = (IPCamApplication) getApplication();
		// Cameras confirmed on submit are added to this application-wide pool.
		mIPCamPool = mIPCamApplication.getIPCamPool();
		mConnection = new NodeConnection();
		msite = new NodeSite();

		Intent i = getIntent();
		mAccount = i.getStringExtra("account");
		mPassword = i.getStringExtra("password");
        mIP =  i.getStringExtra(KEY_NODE_IP);
        mPORT =  i.getStringExtra(KEY_NODE_PORT);
		mMACAdress = i.getStringExtra(KEY_NODE_MAC);
        mContext = this;
		setContentView(R.layout.site_setting_apmodewifi);

		mSubmitButton = (Button) findViewById(R.id.apmode_wifi_submit_button);
		mSubmitButton.setOnClickListener(APmodeSubmitButtonListener);
		mCancelButton = (Button) findViewById(R.id.apmode_wifi_cancel_button);
		mCancelButton.setOnClickListener(APmodeCancelButtonListener);

        mSpinSSID = findViewById(R.id.apmode_wifi_ssid_spinner);
        mTextPassword = findViewById(R.id.apmode_wifi_password_edit);
        mContext = this;
        // The spinner starts empty and fills as scan results arrive.
        Wifi = new String[0];
        WifiList = new ArrayList<>(Arrays.asList(Wifi));
        spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, WifiList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinSSID.setAdapter(spinnerArrayAdapter);
        mWifi = (WifiManager)getSystemService(WIFI_SERVICE);
        // Registered before startScan so the results broadcast of this scan is received.
        registerReceiver(mWifiScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifi.startScan();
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
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking it handled.
        super.onOptionsItemSelected(item);
        return (true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
