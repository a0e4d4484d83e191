package com.zenvivio.libcmdservice;

/**
 * One request for the command channel: where to send it (local port), how long to wait for each
 * read (ms), who hears the result, and the framed bytes to send.
 */
public class REQPacket {
    public int port;
    public int timeout;
    public ReqResultListener mListener;

    private byte[] data;

    public REQPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
