/*
 * Callback contract for reporting P2P tunnel session info and per-session status changes.
 */
package com.sysavia.tracercam.P2ptunnel;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

public interface ITunnelStatus {

    void onTunnelSessionInfo(sP2PTunnelSessionInfo tunnelSessionInfo);
    void onTunnelStatus(int nTunnelSessionID, int status);
    
}
