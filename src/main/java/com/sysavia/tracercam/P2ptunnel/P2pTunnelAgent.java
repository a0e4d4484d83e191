/*
 * Wraps the P2PTunnelAPIs library to open a P2P tunnel to a node by its UID and expose it on a
 * local port. One lazily created instance is shared through getInstance; initTunnel must run
 * before tunnelConntect, which needs the API object and the authentication bytes that initTunnel
 * builds. tunnelConntect records the mapped port, session id and mapping index on the NodeSite,
 * and tunnelDisconnect reads those same values back to close the mapping and the session. The
 * library callbacks arrive here with empty bodies.
 */
package com.sysavia.tracercam.P2ptunnel;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;
import com.sysavia.tracercam.NodeManager.NodeSite;

public class P2pTunnelAgent implements P2PTunnelAPIs.IP2PTunnelCallback {
	private final static String TAG = "P2pTunnelAgent";

	private P2PTunnelAPIs m_commApis = null;
	/**
	 * Holds the library initialize result; while it is negative, initTunnel retries initialization
	 * and rebuilds the auth data.
	 */
	private int m_nInit = -1;
	private int mMode = -1; 
	/**
	 * Tunnel buffer size, parsed and applied before every port mapping attempt.
	 */
	private String bufSize = "512000";
	private byte[] baAuthData;
	private int[] pnErrFromDeviceCB;
	String username = "Tutk.com";
	String password = "P2P Platform";
	
	public static final int TUNNEL_AGENT_STATUS_DISCONNECT				= -1;	// disconnected    
	public static final int TUNNEL_AGENT_ER_CAN_NOT_FIND 				= -19;
	
	
	public static P2pTunnelAgent tunnelAgent=null;
	public static P2pTunnelAgent getInstance(){	
		if(tunnelAgent==null)
			tunnelAgent=new P2pTunnelAgent();
		return tunnelAgent;
	}

		public void initTunnel() {
			
			// A new API object is created on every call, even when initialization is skipped.
			m_commApis = new P2PTunnelAPIs(this);
			
			P2PTunnelAPIs.P2PTunnel_Version();
				
			if( m_nInit<0 ){
				m_nInit = m_commApis.P2PTunnelAgentInitialize( 10 );
				// pad username and password to 64 bytes each
				int nsize = username.length();
				// Each credential is padded with NUL characters to 64 characters, so the
				// concatenated auth text is 128 characters before encoding.
				if( nsize < 64 ){
					while( username.length() < 64)
						username+="\0";
				}
				nsize = password.length();
				if( nsize < 64 ){
					while( password.length() < 64)
						password+="\0";
				}
				String catPwd = username + password;
				baAuthData = catPwd.getBytes();
				pnErrFromDeviceCB = new int[1];
			}
		}
		
	public synchronized int tunnelConntect(NodeSite node){
		int sessionId = -1;							
		int mapIdx = -1;
		String uid = node.getUid();
		int udlen = uid.length();
		// A negative session id means the connect failed; it is returned as is and the node is
		// left unchanged.
		sessionId = m_commApis.P2PTunnelAgent_Connect(uid, baAuthData, baAuthData.length, pnErrFromDeviceCB);
		
		if( sessionId >= 0 )
		{
			// Mapping Port
			int nPort = 10000;
			// Tries local ports from 10001 upward, mapped to remote port 83, until a mapping index
			// is non-negative or the local ports run out.
			while( mapIdx<0 && nPort<65535 )
			{
				int nBufferSize = Integer.parseInt( bufSize.toString() );
				m_commApis.P2PTunnel_SetBufSize(sessionId, nBufferSize);
				nPort++;
				// Maps the local port to remote port 83; a mapping index of 0 or more ends the
				// loop.
				mapIdx  = m_commApis.P2PTunnelAgent_PortMapping(sessionId, nPort, 83);
			}	
			// If every port failed, the session is closed and the negative mapping index is
			// returned in place of the session id.
			if( mapIdx<0 ){
				m_commApis.P2PTunnelAgent_Disconnect(sessionId);
				return mapIdx;
			}
			node.setPort(String.valueOf(nPort));
			node.setSid(sessionId);
			node.setMapIndex(mapIdx);
		}
		return sessionId;
	}

	// close tunnel
		public synchronized void tunnelDisconnect(NodeSite node) {
			int mapIndex = node.getMapIndex();
			int sessionId = node.getSid();
			// Does nothing when initTunnel never ran.
			if( m_commApis == null )
				return;
					
			// A negative mapping index means no mapping was recorded, so only the session is
			// closed.
			if( mapIndex >= 0 ){
				m_commApis.P2PTunnelAgent_StopPortMapping(mapIndex);
			}
			m_commApis.P2PTunnelAgent_Disconnect(sessionId);			
		}
		
	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo infotmp) {		
	}
	@Override
	public void onTunnelStatusChanged(int nTunnelSessionID, int nTunnelStatus) {	
	}	

}
