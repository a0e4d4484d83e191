package com.tutk.IOTC;

/**
 * Stand-in for com.tutk.IOTC.P2PTunnelAPIs of the TUTK P2P tunnel SDK (vendor library, not
 * published on a registry), with the calls the app makes. Finding a device by its UID needs the
 * vendor's servers, which this stand-in cannot reach: a connect fails with "device not found",
 * so no session is ever open and every call on a session id reports an invalid session.
 */
public class P2PTunnelAPIs {

    private static final int TUNNEL_ER_NOT_INITIALIZED = -1;
    private static final int TUNNEL_ER_INVALID_SID = -3;
    private static final int TUNNEL_ER_UID_NOT_FOUND = -19;

    public interface IP2PTunnelCallback {
        void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info);
        void onTunnelStatusChanged(int nTunnelSessionID, int nTunnelStatus);
    }

    private int maxSessions = -1;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
    }

    /** SDK version as 0xAABBCCDD. */
    public static int P2PTunnel_Version() {
        return 0x01000000;
    }

    public int P2PTunnelAgentInitialize(int nMaxConnection) {
        if (nMaxConnection <= 0)
            return TUNNEL_ER_NOT_INITIALIZED;
        maxSessions = nMaxConnection;
        return 0;
    }

    /**
     * @return the session id, negative on failure; pnErrFromDeviceCB[0] receives the device's
     * own error code (0: none).
     */
    public int P2PTunnelAgent_Connect(String strUID, byte[] authData, int nAuthDataLength, int[] pnErrFromDeviceCB) {
        if (pnErrFromDeviceCB != null && pnErrFromDeviceCB.length > 0)
            pnErrFromDeviceCB[0] = 0;
        if (maxSessions < 0)
            return TUNNEL_ER_NOT_INITIALIZED;
        return TUNNEL_ER_UID_NOT_FOUND;
    }

    public int P2PTunnel_SetBufSize(int nSessionID, int nBufSize) {
        return TUNNEL_ER_INVALID_SID;
    }

    /**
     * @return the mapping index, negative on failure
     */
    public int P2PTunnelAgent_PortMapping(int nSessionID, int nLocalPort, int nRemotePort) {
        return TUNNEL_ER_INVALID_SID;
    }

    public void P2PTunnelAgent_StopPortMapping(int nMapIndex) {
    }

    public int P2PTunnelAgent_Disconnect(int nSessionID) {
        return TUNNEL_ER_INVALID_SID;
    }
}
