/*
 * Keeps one M2MDeviceManager host per node uid, and tracks each node's last connection status and
 * error code. mDeviceList and mHostList are parallel, so index i of one matches index i of the
 * other, while two maps keyed by uid hold status and error code. The constructor starts the SDK
 * and registers two receivers: one forwards every network mode change to all hosts, the other
 * writes status broadcasts into the maps. startService adds a node unless its uid is already
 * present, stopService(site) releases and removes it, and destroy unregisters the receivers,
 * clears both lists and shuts the SDK down.
 */
package com.zenvivio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.libm2m.manager.DeviceApi;
import com.zenvivio.libm2m.manager.M2MDeviceManager;
import com.zenvivio.utils.network.NetUtils;
import com.zenvivio.utils.network.NetworkStatusReceiver;
import com.sysavia.tracercam.NodeManager.NodeSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrewebP2PClient {
    private String TAG = OrewebP2PClient.class.getSimpleName();

    /**
     * Added to and removed from together with mHostList, keeping the shared indexes in line.
     */
    private List<CameraInfo> mDeviceList;
    private List<DeviceApi>  mHostList;
    private Context mContext;
    private NetworkStatusReceiver mNetworkStatusReceiver;

    /**
     * A node starts with status Oreweb_Connect_Ok and error code Oreweb_Connect_Initial until a
     * status broadcast for its uid arrives.
     */
    private HashMap<String, Integer> mNodeConnectStatus;
    private HashMap<String, Integer> mNodeConnectErrorCode;

    /**
     * -1 means no network report has arrived yet; only the network receiver sets it.
     */
    private int NetworkMode;

    private static final int Oreweb_Connect_Initial          = -1;
    public  static final int Oreweb_Connect_Ok               = 0;
    public  static final int Oreweb_SID_Not_Valid            = 1003;
    public  static final int Oreweb_P2P_Host_Offline         = 1005;
    public  static final int Oreweb_Client_Https_Timeout     = 3000;
	public  static final int Oreweb_P2P_Connection_Client_Timeout  = 3001;
	public  static final int Oreweb_P2P_Connection_Host_Timeout  = 3002;

    public OrewebP2PClient(Context context) {
        mDeviceList = new ArrayList<>();
        mHostList   = new ArrayList<>();
        mNodeConnectStatus  = new HashMap<>();
        mNodeConnectErrorCode = new HashMap<>();
        mContext = context;
        NetworkMode = -1;
        // The SDK is started before any M2MDeviceManager is built; stopService() shuts it down
        // again.
        M2MDeviceManager.initializeSDK();
		RegisterReceiver();
		Log.e(TAG, "_________New OrewebP2PClient_________");		
    }

    private void RegisterReceiver() {
        // Each network change is passed to every current host. A host added later is told the
        // current mode in startService.
        mNetworkStatusReceiver = new NetworkStatusReceiver(new NetworkStatusReceiver.OnNetworkChangeListener() {
            @Override
            public void onNetworkChange(int networkMode) {
                Log.w(TAG, "onNetworkChange " + NetworkMode + " -> " + networkMode);
                synchronized (OrewebP2PClient.this) {
                    NetworkMode = networkMode;
                    for (DeviceApi host: mHostList) {
                        host.onNetworkChange(NetworkMode);
                    }
                }
            }
        });
        NetUtils.registerNetworkStatusReceiver(mContext, mNetworkStatusReceiver);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("BROADCAST_P2P_STATUS_CHANGE_ACTION");
        // On Android 13 and newer a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(broadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(broadcastReceiver, mIntentFilter);
        }
    }

    private void UnregisterReceiver() {
        NetUtils.unRegisterNetworkStatusReceiver(mContext, mNetworkStatusReceiver);
        mContext.unregisterReceiver(broadcastReceiver);
    }

    /**
     * An already present uid returns early, so a second call keeps the first host and its maps
     * untouched.
     */
    public synchronized void startService(NodeSite site) {
        for (int i = 0; i < mDeviceList.size(); i++) {
            if (site.getUid().equals(mDeviceList.get(i).sid)) {
                return;
            }
        }
		Log.e(TAG, "_________Single startService() SID:" + site.getUid() + "_________");        
        // The receivers stay registered (registering again would report the network to every
        // host, and each would drop its tunnels and connect anew); they take this object's lock
        // before they read the lists and maps.
		List<Integer> port_list = new ArrayList<>();
		// The site's sid serves as both the HTTP port and the only port in the list;
		// getNodeLocalPort later asks the host for the local port of that same number.
		port_list.add(site.getSid());
        CameraInfo mCameraInfo = new CameraInfo()
                .setSID(site.getUid())
                .setName(site.getName())
                .setHttpPort(site.getSid())
                .setPort(port_list);
		
        mDeviceList.add(mCameraInfo);
		DeviceApi mHost = new M2MDeviceManager(mContext, mCameraInfo);
		mHostList.add(mHost);
		
        mNodeConnectStatus.put(site.getUid(), Oreweb_Connect_Ok);
        mNodeConnectErrorCode.put(site.getUid(), Oreweb_Connect_Initial);
        // A host connects only when told the network mode: once reported, it is told here.
        if (NetworkMode != -1)
            mHost.onNetworkChange(NetworkMode);
    }
	
    /**
     * Clears both lists and shuts the SDK down; the status maps keep their entries.
     */
    private void stopService() {
		Log.e(TAG, "_________All stopService()_________");  
        mDeviceList.clear();
		mHostList.clear();      
        M2MDeviceManager.uninitializeSDK();
    }

    public synchronized void stopService(NodeSite site) {
        // startService keeps uids unique, so at most one index matches.
        int host_index = -1;
        for (int i = 0; i < mDeviceList.size(); i++) {
            if (mDeviceList.get(i).sid.equals(site.getUid()))
                host_index = i;
        }
        if (host_index != -1) {
			Log.e(TAG, "_________Single stopService() SID:" + site.getUid() + "_________");           
            // The host is found by the device index, which works only while the two lists stay in
            // line.
            DeviceApi mHost = mHostList.get(host_index);
            mHost.release();
			mHostList.remove(host_index);
            mDeviceList.remove(host_index);
            mNodeConnectStatus.remove(site.getUid());
            mNodeConnectErrorCode.remove(site.getUid());
        }
    }

    /**
     * Returns an empty string when no node with this uid is started.
     */
    public String getNodeLocalPort(NodeSite site) {
        for (int i = 0; i < mDeviceList.size(); i++) {
            if (mDeviceList.get(i).sid.equals(site.getUid())) {
                DeviceApi mHost = mHostList.get(i);
				Log.e(TAG, "_________" + site.getUid() + " getNodeLocalPort(" + site.getSid() + ") Port:" + mHost.getLocalPort(site.getSid()) + "_________");                
                return String.valueOf(mHost.getLocalPort(site.getSid()));				
            }
        }
            return "";	
    }

    public int getNodeConnectionStatus(NodeSite site) {
        // The uid must be started; otherwise get returns null and unboxing it throws
        // NullPointerException.
        return mNodeConnectStatus.get(site.getUid());
    }

    public int getNodeConnectionErrorCode(NodeSite site) {
        return mNodeConnectErrorCode.get(site.getUid());
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("P2P_STATUS_CHANGE");
                String sid = bundle.getString("KEY_SID");
                int type = bundle.getInt("KEY_TYPE");
                int error_code = bundle.getInt("KEY_ERROR_CODE");
                Log.i(TAG, "M2M Status change SID " + sid + " -> " + type + " : " + error_code);
                // Only uids already in the maps are updated, so a broadcast for a stopped node
                // does not add it back.
                synchronized (OrewebP2PClient.this) {
                if(mNodeConnectStatus.containsKey(sid)) {
					mNodeConnectStatus.put(sid, type);
                }
				if(mNodeConnectErrorCode.containsKey(sid)) {
					mNodeConnectErrorCode.put(sid, error_code);
                }
                }
        }
    };

    public void destroy() {
		Log.e(TAG, "_________destroy()_________");		
        // Receivers are removed first, so no callback reaches the host list while it is being
        // cleared.
        UnregisterReceiver();
        stopService();
    }
}
