package com.zenvivio.libm2m.common;

import java.util.ArrayList;
import java.util.List;

/**
 * What one M2MDeviceManager knows of its remote device: the session id to connect to, the
 * credentials, the remote ports to forward and the current connection state.
 */
public class CameraInfo {

    public String sid = null;
    public String deviceID = null;
    public String userToken = null;
    public String userID = null;
    public String account = null;
    public String password = null;
    private String name = null;
    private int httpPort = -1;

    public int errorCode = 0;
    /**
     * -1 not connected, 0 connecting, above 0 the tunnel type.
     */
    public int p2pType = -1;

    /**
     * Remote ports to forward. Kept as its own list, because the connect code adds 9001 and 9002
     * to it.
     */
    public List<Integer> remotePorts = null;

    public CameraInfo setSID(String sid) {
        this.sid = sid;
        return this;
    }

    public CameraInfo setName(String name) {
        this.name = name;
        return this;
    }

    public CameraInfo setHttpPort(int port) {
        this.httpPort = port;
        return this;
    }

    public CameraInfo setPort(List<Integer> ports) {
        this.remotePorts = new ArrayList<>(ports);
        return this;
    }

    public CameraInfo setIDPassword(String id, String password) {
        this.account = id;
        this.password = password;
        return this;
    }
}
