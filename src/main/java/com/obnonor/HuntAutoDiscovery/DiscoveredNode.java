/*
 * Holds one discovered device's address, name, port and MAC, and answers what kind of device it
 * is. The no-argument checks load the node's settings or camera mode through its own
 * NodeConnection, from API URLs built from ip and port, and cache the result. If a load throws,
 * the field stays null, the check returns false, and the next call tries again.
 */
package com.obnonor.HuntAutoDiscovery;

import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.NodeManager.NodeState;

import java.util.Hashtable;

public class DiscoveredNode {
	private String mIp;
	private String mName;
	private String mPort;
	private String mMac;
	/**
	 * Both tables stay null until loaded successfully, so null means either not yet loaded or the
	 * last load failed.
	 */
	private Hashtable<String, String> mSetting = null;
	private Hashtable<String, String> mCameraMode = null;
	private NodeConnection mConnection = new NodeConnection();

	// constructor
	public DiscoveredNode(String ip, String name, String port, String mac) {
		mIp = ip;
		mName = name;
		mPort = port;
		mMac = mac;
	}

	public String getIp() {
		return mIp;
	}

	public String getName() {
		return mName;
	}

	public String getPort() {
		return mPort;
	}
	public  String getMACAdress()
	{
		return mMac;
	}
	public boolean isWirePath() {
		if(mCameraMode == null)
			this.getCameraMode();
		
		if(mCameraMode != null)
		{
			String Brand = mCameraMode.get("Brand");
			String CameraMode = mCameraMode.get("CameraMode");
			// Both values must match exactly; any other brand or model, or a missing key, gives
			// false.
			if("Wirepath Surveillance".equals(Brand) && "WPS-750-DOM-IP".equals(CameraMode))
				return true;
		}
		
		return false;
	}

	public boolean isIpcam(int DeviceID) {
		return NodeState.modelIsIPCam(Integer.toString(DeviceID)) || NodeState.modelIsVideoServer(Integer.toString(DeviceID));
	}
	
	public boolean isDvr(int DeviceID) {
		// A model counts as a DVR only when it is not an IP camera, a video server or a switch.
		return (!NodeState.modelIsIPCam(Integer.toString(DeviceID)) && !NodeState.modelIsVideoServer(Integer.toString(DeviceID)) && !NodeState.modelIsSwitch(Integer.toString(DeviceID)));
	}

	public boolean isIpcam() {
		if(mSetting == null)
			this.getSetting();

		if(mSetting != null)
			return NodeState.modelIsIPCam(mSetting.get("CameraType"));

		return false;
	}

	public boolean isDvr() {
		if(mSetting == null)
			this.getSetting();

		// Unlike isDvr(int), this excludes only IP cameras, so any other CameraType counts as a
		// DVR.
		if(mSetting != null)
			return !NodeState.modelIsIPCam(mSetting.get("CameraType"));

		return false;
	}

	private void getSetting() {
		try {
			mSetting = mConnection.openXmlUrl(NodeSite.getNodeInfoApi(mIp, mPort));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getCameraMode() {
		try {
			mCameraMode = mConnection.openXmlUrl(NodeSite.getCameraModeApi(mIp, mPort));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
