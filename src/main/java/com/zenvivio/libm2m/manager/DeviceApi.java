package com.zenvivio.libm2m.manager;

/**
 * One remote device reached through the M2M tunnel.
 *
 * @see M2MDeviceManager
 */
public interface DeviceApi {

    void CloseConnect();

    void RestartConnect();

    Object getCameraInfo();

    int getErrorCode();

    /**
     * @param port remote port of the device
     * @return local port forwarded to it, -1 when none
     */
    int getLocalPort(int port);

    int getLocalPort(int port, int connectId);

    int getNetworkType();

    int getP2PType();

    String getRTSPPoint();

    void getRTSPPoint(RtspPointListener listener);

    String getSID();

    String getServerID();

    /**
     * @param type -1 no network, 0 mobile, 1 Wi-Fi
     */
    void onNetworkChange(int type);

    void release();

    interface RtspPointListener {
        void onResult(boolean success, String rtspPoint);
    }
}
