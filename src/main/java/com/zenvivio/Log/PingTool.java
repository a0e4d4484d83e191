/*
 * Measures round-trip latency to a host with TCP connections to port 443. Each probe writes one
 * byte and times until read returns, ten probes per run on a background thread.
 * StartPingWithAddress starts a run unless one is active, pingHost stores each successful sample
 * in pingTimes at pingCount, and the finished run stores the average of the successful samples in
 * mAvg. getPingTime returns mAvg or, before any average exists, the largest sample of the current
 * run. These fields are shared between the run thread and the caller threads.
 */
package com.zenvivio.Log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenvivio.m2m.ORBConnectObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PingTool {
    private static PingTool instance;

    public int mAvg = 0;

    /**
     * Ten slots per run. They are allocated when a run starts and set back to null when it ends.
     */
    private int[] pingTimes;
    private int pingCount = 0;
    private byte[] pingPayload = new byte[1];
    private boolean pinging = false;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private long sendTime;
    private long receiveTime;

    private PingTool() {
        pingPayload[0] = 0x1;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("PingToolHandle");
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {

                }
            };
        }
    }

    /**
     * Waits for any reply up to the 3 s socket timeout. A timeout is caught here, so receiveTime
     * is still set and the sample counts as about 3000 ms.
     */
    private void readReply(InputStream is) {
        if (is != null) {
            byte[] buff = new byte[256];
            try {
                is.read(buff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void writePing(OutputStream os) {
        if (os != null) {
            try {
                os.write(pingPayload, 0, pingPayload.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A sample is kept only if the socket opened and both stream calls succeeded. Otherwise
     * pingCount is unchanged and the slot stays 0.
     */
    private void pingHost(String address) {
        Socket socket = null;
        try {
            socket = new Socket(address, 443);
            socket.setSoTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socket != null) {
            try {
                sendTime = System.currentTimeMillis();
                writePing(socket.getOutputStream());
            } catch (Exception e) {
                e.printStackTrace();
                sendTime = -1;
            }
            try {
                readReply(socket.getInputStream());
                receiveTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                receiveTime = -1;
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (socket == null || sendTime == -1) {
            return;
        }
        if (receiveTime == -1) {
            return;
        }
        // Stores the elapsed milliseconds at pingCount, so successful samples pack at the front of
        // the array.
        pingTimes[pingCount] = (int)(receiveTime - sendTime);
        pingCount++;
    }

    public static PingTool getInstance() {
        if (instance == null) {
            instance = new PingTool();
        }
        return instance;
    }

    /**
     * Returns at once; the result appears later in mAvg.
     */
    public void StartPingWithAddress(String address) {
        if (address == null) {
            return;
        }
        if (pinging) {
            // in pinging
            return;
        }
        pinging = true;
        // Allocated before the thread starts so that getPingTime already sees the array during the
        // run.
        pingTimes = new int[10];
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ORBConnectObject.LogOut) {
                    Log.i("ping", "start ");
                }
                // start ping
                pingCount = 0;
                for (int i = 0; i < 10; i++) {
                    pingTimes[i] = 0;
                    pingHost(address);
                }
                // finished
                int sum = 0;
                for (int i = 0; i < 10; i++) {
                    sum += pingTimes[i];
                }
                if (pingCount != 0) {
                    mAvg = sum / pingCount;
                }
                if (ORBConnectObject.LogOut) {
                    Log.i("ping", "end finish " + mAvg);
                }

                pinging = false;
                pingTimes = null;
            }
        }).start();
    }

    /**
     * A nonzero mAvg is returned as it is. The fallback takes the largest sample so far and also
     * writes it into mAvg. For example, samples of 40 and 55 return 55, and the finished run later
     * overwrites mAvg with the average.
     */
    public int getPingTime() {
        // no ping running or none ever started
        int[] times = pingTimes;
        if (mAvg == 0 && times != null) {
            for (int i = 0; i < 10; i++) {
                if (times[i] > 0) {
                    mAvg = Math.max(mAvg, times[i]);
                }
            }
        }
        return mAvg;
    }
}
