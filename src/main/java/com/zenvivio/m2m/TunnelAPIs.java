/*
 * Wraps a native tunnelling library: the static block loads it, the native methods manage LAN,
 * host and client connections and port mappings, and three public callbacks relay tunnel events.
 * Each callback fans out in a fixed order: the built-in static listener, then the per-instance
 * mConnectCBListener2, then the static mAllLostListener, skipping any that is null. The built-in
 * listener routes each event by ID to a manager held by ZenvivioP2PManager. Only hostConnectionCB
 * records state on the instance.
 */
package com.zenvivio.m2m;

import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

import org.json.JSONObject;

public class TunnelAPIs {

	private static final String TAG = "M2M_TunnelAPIs";
	private static final boolean DEBUG = true;
	
	public static final int TYPE_LAN = 1;
	public static final int TYPE_TCP = 2;
	public static final int TYPE_UDP = 4;
	/**
	 * The type values combine as bits: 6 is TCP|UDP (2|4), 7 adds LAN (1|2|4), and 9 is RELAY|LAN
	 * (8|1).
	 */
	public static final int TYPE_P2P = 6;
	public static final int TYPE_ALL_P2P = 7;
	public static final int TYPE_RELAY = 8;
	public static final int TYPE_RELAY_LAN = 9;

	/**
	 * Stays -1 until hostConnectionCB sets it to 0; no method in this class resets it.
	 */
	public int m_ntunnelStatus = -1;
	public String m_strP2PServerID = null;
	public String m_strPeerAddress = null;	
	
    static {
        // Loads the native library when the class initialises, before any native method can run;
        // if the library is not found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("orbwebm2m");
    }

    public static native int setConfigPath(String strConfigPath);      
    public native int init(String strConfigPath);     
    public static native String getM2MVersion();
    
    public native int setConfigType(int nType);
    
    public native int startHostLan(String localAddress);
    public native int stopLan();
    
    public native int startConnHost(int nLinkType, String strURL, String strParam);
    public native String startConnClient(int nLinkType, String strURL, String strParam);  

    public native int startConnHost2(int nLinkType, String strURL, String strParam, int nParam);
    public native String startConnClient2(int nLinkType, String strURL, String strParam, int nParam);
    
    public native String startClientLan(String... params);
    public native int stopConnHost(String strURL);
    public native int stopConnClient(String strURL);  
    public native int addHostPortMapping(String strURL, String strParam, int nRemotePort, int nLocalPort);  

    public native int addClientPortMapping(String strURL, int nRemotePort, int nLocalPort);

    public native int delHostPortMapping(String strURL, String strParam, int nRemotePort);
	public native int delClientPortMapping(String strURL, int nPort);   

	public native String getHostVersion(String strURL, String strParam);     
	public native String GetClientTunnelPeerAddress(String strURL);
	public native int GetClientTunnelConnType(String strURL);
 	
	public void notifyMsgCB(String str)
	{
		// Forwarding happens only inside this check; with DEBUG fixed at true, every message is
		// logged and passed on.
		if(DEBUG == true)
		{
			Log.v(TAG, "notifyMsgCB " + str);
	
			if (null != mConnectCBListener)
			{
				mConnectCBListener.notifyMsgCB(str);	
			}	
		
			if (null != mConnectCBListener2)
			{
				mConnectCBListener2.notifyMsgCB(str);	
			}	
			
			if (null != mAllLostListener)
			{
				mAllLostListener.notifyMsgCB(str);	
			}		
		
		}
	}	
	
	public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress,
			int nConnType)
	{
		Log.v(TAG, "hostConnectionCB " + strPeerAddress);

		// The status and peer fields are set before any listener runs, so listeners that read them
		// see the new connection.
		m_ntunnelStatus = 0;
		m_strP2PServerID = strP2PServerID;
		m_strPeerAddress = strPeerAddress;		
		
		if (null != mConnectCBListener)
		{
			mConnectCBListener.hostConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nConnType);	
		}	
		
		if (null != mConnectCBListener2)
		{
			mConnectCBListener2.hostConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nConnType);	
		}		

		if (null != mAllLostListener)
		{
			mAllLostListener.hostConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nConnType);	
		}		
		
	}
	
	public void clientDisConnectionCB(String strP2PClientID, String strP2PServerID,
			String strPeerAddress, int nConnType)
	{
		// Unlike hostConnectionCB, this leaves the status and stored peer fields unchanged.
		if (null != mConnectCBListener)
		{
			mConnectCBListener.clientDisConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nConnType);	
		}			
	
		if (null != mConnectCBListener2)
		{
			mConnectCBListener2.clientDisConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nConnType);	
		}

		if (null != mAllLostListener)
		{
			mAllLostListener.clientDisConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nConnType);	
		}		
	}	
	
	public interface ConnectCBListener{
		public void notifyMsgCB(String str);
		public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nConnType);
		public void clientDisConnectionCB(String strP2PClientID, String strP2PServerID,String strPeerAddress, int nConnType);
	}	
	
	public ConnectCBListener mConnectCBListener2 = null;
	
	/**
	 * Because this listener is static, all instances share it; each of its methods looks up a
	 * manager by ID and hands the event to that manager's listener.
	 */
	private static final ConnectCBListener mConnectCBListener = new ConnectCBListener() {
		
		@Override
		public void notifyMsgCB(String str) {
			Log.v(TAG, "notifyMsgCB: " + str);
			if(DEBUG == true)
			{
				try{
				// Expects a JSON object with string fields SID and Msg. Invalid JSON or a missing
				// field throws, and the catch below only logs it, so the message is dropped.
				JSONObject json=  new JSONObject(str);
				String strSID = json.getString("SID");
				String strMsg = json.getString("Msg");
				if(null != strSID)
				{
					P2PHostManager mHostManager =ZenvivioP2PManager.getInstance().getP2PHostManager(strSID);
					if(null!=mHostManager)
					{
						if (null != mHostManager.mConnectResultListener)
						{
							mHostManager.mConnectResultListener.onMsg(strMsg);
							return;
						}	
					}					
				}
				}
				catch (Exception e) {
					Log.v(TAG, "notifyMsgCB Exception: " + e.toString());
				}
			}
			
		}
		
		@Override
		public void hostConnectionCB(String strP2PClientID, String strP2PServerID,
				String strPeerAddress, int nConnType) {
			Log.i(TAG, "hostConnectionCB: " + "strP2PClientID " + strP2PClientID);	
			Log.i(TAG, "hostConnectionCB: " + "strP2PServerID " + strP2PServerID);		
			Log.i(TAG, "hostConnectionCB: " + "strPeerAddress " + strPeerAddress);		
			Log.i(TAG, "hostConnectionCB: " + "nP2PType " + nConnType);		
			if(DEBUG == true)
			{
				// The host manager is keyed by the part of the client ID before the first
				// underscore, so "ABC_1" maps to "ABC"; an ID with no underscore is used whole.
				String[] slice = strP2PClientID.split("_");
				String strID ="N/A";
				if((null == slice))
				{

				}
				else
				{
					strID = slice[0];
				}

				P2PHostManager mHostManager =ZenvivioP2PManager.getInstance().getP2PHostManager(strID);
				if(null!=mHostManager)
				{
					if (null != mHostManager.mConnectResultListener)
					{
						mHostManager.mConnectResultListener.onClientInComing(nConnType,strPeerAddress, strP2PClientID);
						return;
					}
				}
			}
		}
		
		@Override
		public void clientDisConnectionCB(String strP2PClientID,
				String strP2PServerID, String strPeerAddress, int nConnType) {
			Log.v(TAG, "clientDisConnectionCB: " + "strP2PClientID " + strP2PClientID);	
			Log.v(TAG, "clientDisConnectionCB: " + "strP2PServerID " + strP2PServerID);		
			Log.v(TAG, "clientDisConnectionCB: " + "strPeerAddress " + strPeerAddress);		
			Log.v(TAG, "clientDisConnectionCB: " + "nP2PType " + nConnType);		

			if(DEBUG == true)
			{

				Log.v(TAG, "clientDisConnectionCB: " + strP2PServerID);

				// Same keying as hostConnectionCB, but the key is taken from the server ID
				// instead.
				String[] slice = strP2PServerID.split("_");
				String strID ="N/A";
				if((null == slice))
				{

				}
				else
				{
					strID = slice[0];
				}

				P2PManager mP2PManager=null;
				int type=0;
				// The high-speed manager is tried first, and the normal-speed one only if none was
				// found and the normal bit is set; type records whichever matched. If neither bit
				// is set, type stays 0 and nothing is removed.
				if((P2PManager.P2PTYPE_SPEED_HIGH & nConnType) > 0 )
				{
					mP2PManager = ZenvivioP2PManager.getInstance().getP2PManager(strID,P2PManager.P2PTYPE_SPEED_HIGH);
					type= P2PManager.P2PTYPE_SPEED_HIGH;
				}

				if(null== mP2PManager && (P2PManager.P2PTYPE_SPEED_NORMAL & nConnType ) > 0 )
				{
					mP2PManager = ZenvivioP2PManager.getInstance().getP2PManager(strID,P2PManager.P2PTYPE_SPEED_NORMAL);
					type= P2PManager.P2PTYPE_SPEED_NORMAL;
				}

				Log.v(TAG, "clientDisConnectionCB: " + strID +" "+ nConnType +"/"+ type);

				if(null != mP2PManager)
				{
					// Removes the registry entry for this ID and type first, then notifies the
					// manager's lost listener with the same pair.
					ZenvivioP2PManager.getInstance().removeP2PManagerByID(strID,type);
					if (null != mP2PManager.mP2P_OnConnectionLostListener)
					{
						Log.v(TAG, "mP2P_OnConnectionLostListener:");
						mP2PManager.mP2P_OnConnectionLostListener.onConnectionLost(strID ,type);
					}
				}
			}
		}
	};
	
	/**
	 * Being static, a listener set here receives events from every instance, after the other two
	 * listeners.
	 */
	public static ConnectCBListener mAllLostListener = null;	
}
