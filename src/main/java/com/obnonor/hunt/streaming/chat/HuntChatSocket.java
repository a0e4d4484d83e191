/*
 * Connects over TCP to a camera node, sends an HTTP chat request, then forwards audio payloads on
 * the raw stream. The constructor connects and writes the request synchronously. A response thread
 * then waits for a 200 reply, writes the format blocks for IP cameras and calls the prepared
 * listener. After that, writePayload sends a payload header before each payload for IP cameras and
 * the bare bytes for other nodes. A failed write closes the socket, which the record loop detects
 * through isClosed.
 */
package com.obnonor.hunt.streaming.chat;

import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.NodeManager.NodeController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

public class HuntChatSocket extends Socket {
    private NodeController mNode;
    private String mSessionId;
    private int mChannel;
    private OutputStream os;

    private OnChatSocketPreparedListener mOnPreparedListener;

    /**
     * If connecting fails, neither the request nor the response thread starts, so the listener is
     * never called.
     */
    public HuntChatSocket(NodeController node, int channel, String sessionId, OnChatSocketPreparedListener l) {
        mOnPreparedListener = l;
        mNode = node;
        mChannel = channel;
        mSessionId = sessionId;
        if (connectIpcam()) {
            writeRequest();
            (new ReadResponse()).start();
        }
    }

    /**
     * Any failure here is printed and swallowed.
     */
    public void stopChatSocket() {
        try {
            this.os.close();
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean connectIpcam() {
        // a P2P node is reached through its tunnel's local port
        int port = Integer.parseInt(mNode.getSite().getUid() == null ? mNode.getSite().getPort()
                : IPCamApplication.getInstance().mOrewebP2P.getNodeLocalPort(mNode.getSite()));
        // Integer.parseInt can throw NumberFormatException, which the IOException handler below
        // does not catch.
        InetSocketAddress serverAddr = new InetSocketAddress(mNode.getSite().getIp(), port);
        try {
            connect(serverAddr);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void writeData(byte[] buffer) {
        writeData(buffer, buffer.length);
    }

    /**
     * Each block is flushed immediately, so headers and payloads leave as separate writes in call
     * order.
     */
    private void writeData(byte[] buffer, int length) {
        try {
            this.os.write(buffer, 0, length);
            this.os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // the camera dropped the connection: closing it ends the recorder's loop
            stopChatSocket();
        }
    }

    public void writeDataNIO(ByteBuffer bytes, int length) {
        try {
            WritableByteChannel channel = Channels.newChannel(getOutputStream());
            channel.write(bytes);
        } catch (Exception e) {}
    }

    /**
     * IP cameras get a Chatting.cgi request with audio headers and keep-alive. Other nodes get
     * SendChatting.cgi with the session and channel. The output stream is stored in os here, and
     * later writes and stopChatSocket rely on it.
     */
    private void writeRequest() {
        String formatted;
        String basicAuth = UrlUtil.getBasicAuth(mNode.getSite().getAccount(), mNode.getSite().getPassword());
        if (mNode.getSite().isIpcam()) {
            formatted = String.format(Locale.US, "GET /Chatting.cgi?Chatting=1 HTTP/1.1\r\nAuthorization:Basic %s\r\nContent-Length: 0\r\nContent-Type: audio/ACAS\r\nConnection: Keep-Alive\r\n\r\n", basicAuth);
        } else {
            formatted = String.format(Locale.US, "GET /SendChatting.cgi?session=%s&CH=%d HTTP/1.1\r\nAuthorization:Basic %s\r\n\r\n", mSessionId, mChannel, basicAuth);
        }
        try {
            this.os = getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeData(formatted.getBytes());
    }

    /**
     * Only IP cameras get this, once after the 200 reply: the chat header first, then the format
     * block.
     */
    private void writeFormat() {
        if (mNode.getSite().isIpcam()) {
            writeData(new HuntChatHeader().getBytes());
            writeData(new HuntChatFormat().getBytes());
        }
    }

    /**
     * When the socket is not connected, the payload is dropped and only a reconnect is attempted,
     * without sending the request again.
     */
    public void writePayload(byte[] payload, int length) {
        if (isConnected()) {
            if (mNode.getSite().isIpcam()) {
                writeData((new HuntChatPayloadHeader(length)).getBytes());
            }
            writeData(payload, length);
        } else {
            connectIpcam();
        }
    }

    public void setOnPreparedListener(OnChatSocketPreparedListener l) {
        mOnPreparedListener = l;
    }

    private class ReadResponse extends Thread
    {
        public void run() {
            try {
                InputStream is = HuntChatSocket.this.getInputStream();
                byte[] buffer = new byte[1024];
                // Reads until the 200 line appears or the stream ends. Each read of up to 1024
                // bytes is checked on its own with an exact, case-sensitive match.
                int length = is.read(buffer);
                while (length >= 0) {
                    String response = new String(buffer, 0, length);
                    if (response.contains("HTTP/1.0 200 Ok")) {
                        writeFormat();
                        if (mOnPreparedListener != null) mOnPreparedListener.onChatSocketPrepared(HuntChatSocket.this);
                        break;
                    }
                    length = is.read(buffer);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
