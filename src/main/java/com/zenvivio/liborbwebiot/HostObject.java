/*
 * Keeps the device registered as a tunnel host and reports its state to the app through
 * broadcasts. A background loop started by startService first gets a session id over HTTP through
 * the SID object, registering the device first when the server reports it unknown. It then opens
 * the host connection with TunnelAPIs and retries every 15 seconds until that succeeds. Connection
 * callbacks map local video and audio ports for each incoming call, record the call in callIds,
 * and delete those mappings when a peer or the relay disconnects. The loop, the HTTP listener and
 * the tunnel callbacks share plain fields; only callIds is guarded by a lock.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.liborbwebiot.request.SIDRequestListener;
import com.zenvivio.m2m.TunnelAPIs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostObject {

    /**
     * Initial host address; it is static, so setRDZ changes it for every instance.
     */
    private static String rdzHost = "rdz.tunnel.example";
    /**
     * Volatile, so a write from setRDZ on another thread is visible to the service thread;
     * startHostConnection overwrites it with the SDK's IP right before each use.
     */
    private static volatile String hostIp = rdzHost;

    public static boolean DEBUG = false;
    protected static final String TAG = "hostObject";

    protected Context mContext;
    /**
     * Set while startHostConnection runs, so a second tryConnectHost call returns at once.
     */
    private boolean connecting = false;
    /**
     * True while a session-id or registration request is outstanding; the loop sends no new
     * request while it is set, and only failure replies clear it.
     */
    private boolean requesting = false;

    private SIDObject sidObject = null;
    /**
     * Server ids of active calls; every access synchronizes on the list itself.
     */
    private List<String> callIds = new ArrayList<String>();

    /**
     * Local media ports from startService; handleIncomingCall and stopService skip a stream whose
     * port is 0 or less.
     */
    private int videoPort;
    private int audioPort;
    /**
     * Ports returned by allocatePort for the latest call, 0 when no mapping succeeded; they go out
     * in the incoming-call broadcast and keep their last value when a stream is skipped.
     */
    private int mappedVideoPort = 0;
    private int mappedAudioPort = 0;
    private TunnelAPIs tunnelApis;
    /**
     * Null means the loop still has to fetch a session id; set by a successful GET_NODE_ID reply
     * or by startService(String).
     */
    private String sessionId = null;
    /**
     * Filled only by getDeviceID, so startHostConnection logs the device id only after that has
     * been called.
     */
    private String deviceId = null;

    private boolean serviceReady = false;
    private boolean stopped = false;

    /**
     * Set only by a non-200 HTTP reply; the loop clears it and waits 15 s before the next
     * session-id request, so failures with code 200 retry without that wait.
     */
    private boolean hadError = false;

    /**
     * Latest nP2PType from hostConnectionCB, or -1 after a disconnect.
     */
    private int p2pType;
    private SIDRequestListener sidListener = new SIDRequestListener()
    {
        @Override
        public void onRequestResponse(Object urlObject, Object response, int responseCode)
        {

            String url = (String) urlObject;
            if (DEBUG) Log.i(TAG, String.format("Response (%d) %s", responseCode, response));

            int status = 0;
            String message = (String) response;

            try {
                // A body that is not JSON, or lacks status or message, counts as status 0 with the
                // whole body as message.
                JSONObject jsonResponse = new JSONObject((String) response);
                status = jsonResponse.getInt("status");
                message = jsonResponse.getString("message");
                LogObject.L("Response : " + status);
            } catch (JSONException e) {
                e.printStackTrace();
                message = (String) response;
                status = 0;
            }

            if (responseCode != 200) {
                hadError = true;

                String text = "status : " + status + ", msg : " + message;
                LogObject.L(text);

                // Logs only the part of the URL after RDZ_POINT, e.g. the command path, with the
                // node token, account and host token.
                LogObject.HttpConnectInfo(url.substring(url.indexOf(sidObject.RDZ_POINT) + sidObject.RDZ_POINT.length()), sidObject.node_token, sidObject.account, sidObject.hostToken, text);

                onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_ERROR", responseCode, text);

                requesting = false;
                return;
            }

            // Starts as an error so that an unknown URL, a registration with status other than 1,
            // or any other GET_NODE_ID failure is broadcast and clears requesting.
            boolean isError = true;

            // matches must cover the whole URL, so the "(.*)" prefix means the URL has to end with
            // REG_CMD, which is read as a regular expression.
            if (url.matches("(.*)" + sidObject.REG_CMD)) {
                if (status == 1) {
                    // requesting stays true because the exchange continues with the session-id
                    // request.
                    isError = false;
                    // device registered, now request the session id
                    requestSessionId();
                }
            }
            else if (url.matches("(.*)" + sidObject.GET_NODE_ID)) {
                if (status == 1) {
                    isError = false;
                    // On status 1 the message field carries the session id; the loop sees it
                    // within 500 ms and moves on to connecting.
                    sessionId = message;
                }
                else {
                    if (message.equals("Device ID does not exist")) {
                        isError = false;
                        // The device is unknown to the server, so it is registered and the REG_CMD
                        // branch then asks for the session id again.
                        registerDevice();
                    }
                }
            }

            if (isError)
            {
                onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_ERROR", responseCode, message);
                requesting = false;
            }
        }
    };

    private Thread serviceThread = null;
    private Runnable serviceLoop = new Runnable() {

        @Override
        public void run() {

            logFormat("Start host service");

            while (!stopped) {

                if (sessionId == null) {
                    if (!requesting) {
                        requesting = true;
                        if (hadError) {
                            // wait 15 sec before send request
                            hadError = false;
                            try {
                                Thread.sleep(1000 * 15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Also reached when a 200 reply reported failure, since that only clears
                        // requesting.
                        requestSessionId();
                    }

                    Log.e(TAG, "wait get Session ID...");
                    // Polls for up to 3 s (6 x 500 ms). The request goes out only once, because
                    // requesting stays true until a failed reply resets it.
                    for (int i = 0; i < 6; i++) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (sessionId != null) {
                            break;
                        }
                    }
                    // Skips the connect step and the 15 s sleep, so sessionId is rechecked right
                    // away.
                    continue;
                }

                // Runs only with a session id; after a relay disconnect clears serviceReady, the
                // same session id is reused.
                if (!serviceReady) {
                    tryConnectHost();
                }

                try {
                    // Sets the retry period for failed connects and how long stopService takes to
                    // end the loop.
                    Thread.sleep(1000 * 15);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // Clearing the reference lets a later startService start a new thread.
            serviceThread = null;
            logFormat("Stop host service");

        }

    };

    private final TunnelAPIs.ConnectCBListener connectListener = new TunnelAPIs.ConnectCBListener()
    {
        @Override
        public void clientDisConnectionCB(String session_id, String call_Id, String server_id, int nP2PType)
        {
            if (DEBUG) {Log.v(TAG, "clientDisConnectionCB: " + call_Id);}
            p2pType = -1;
        }

        @Override
        public void hostConnectionCB(String session_id, String call_Id, String server_id, int nP2PType)
        {
            if (DEBUG) {Log.v(TAG, "hostConnectionCB: nP2PType " + nP2PType);}
            p2pType = nP2PType;
            // The callback's session_id becomes handleIncomingCall's serverId parameter, which it
            // parses; server_id goes to sId and is only logged.
            handleIncomingCall(session_id, server_id, nP2PType);
        }

        @Override
        public void notifyMsgCB(String notifyMsg)
        {
            if (DEBUG) {Log.v(TAG, "notifyMsgCB: " + notifyMsg);}

            try
            {
                JSONObject jsonNotify = new JSONObject(notifyMsg);
                // Read only for its side effect: a notice without SID throws, and the catch drops
                // it.
                jsonNotify.getString("SID");
                String Msg = jsonNotify.getString("Msg");
                if (Msg.matches("(.*)disconnect to Host(.*)"))
                {
                    // the third word of the message holds the server id
                    String call_id = Msg.split(" ")[2];
                    tunnelApis.delHostPortMapping(sessionId, call_id, videoPort);
                    tunnelApis.delHostPortMapping(sessionId, call_id, audioPort);

                    // Removes only the first matching entry.
                    synchronized (callIds) {
                        for (int i = 0; i <callIds.size(); i++) {
                            if (callIds.get(i).equals(call_id)) {
                                callIds.remove(i);
                                break;
                            }
                        }
                    }

                    // onClientDisconnect.
                    Intent tunnel = new Intent( "com.zenvivio.libm2m.common.BROADCAST_HOST_CONNECT_LOST" );
                    Bundle data = new Bundle();
                    // Sends the part before the last '#', e.g. "abc#2" gives "abc", the same key
                    // the incoming-call broadcast used; an id without '#' throws here, so the
                    // mappings are deleted but no broadcast is sent.
                    data.putString("KEY_CALL_ID", call_id.substring(0, call_id.lastIndexOf('#')));
                    tunnel.putExtras(data);
                    mContext.sendBroadcast( tunnel );
                }


                // A separate if, not else, so one message could trigger both branches.
                if (Msg.matches("(.*)host disconnect to tat server(.*)"))
                {
                    p2pType = -1;
                    synchronized (callIds) {
                        for (String id : callIds) {
                            tunnelApis.delHostPortMapping(sessionId, id, videoPort);
                            tunnelApis.delHostPortMapping(sessionId, id, audioPort);
                            if (DEBUG) Log.i(TAG, "del PortMapping");
                        }
                        callIds.clear();
                    }

                    // onClientDisconnect.
                    onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_DISCONNECT", -1);

                    // The loop will call startConnHost again on its next pass, keeping the current
                    // session id.
                    serviceReady = false;
                }
            }
            catch(Exception e)
            {
                // Any exception here, including JSON errors, is only logged in debug mode.
                if (DEBUG) {Log.v(TAG, "notifyMsgCB Exception: " + e.toString());}
            }
        }
    };

    public HostObject(Context mContext) {
        this.mContext = mContext;
        tunnelApis = new TunnelAPIs();
        sidObject = new SIDObject(mContext);
    }


    /**
     * Mapping a tcp socket port on Host
     * */
    private int allocatePort(String sId, String serverId, int hostPort, int startPort)
    {
        // Example: startPort 10105 tries 10105 through 10204 and returns the first port whose
        // addHostPortMapping returns 0.
        int ret = 0;
        int port = 0;

        // try 100 port at most
        for (port = startPort; port < startPort + 100; port++)
        {
            ret = tunnelApis.addHostPortMapping( sId, serverId, port, hostPort );
            if( ret == 0 )
            {
                // port map success.
                if (DEBUG) Log.i(TAG, "Port mapping success " + port + ">" + hostPort);
                return port;
            }
            else
            {
                // port map failed. try more.
                if (DEBUG) Log.v(TAG, "Port mapping error " + ret + "[" + port + "]");
                continue;
            }
        }

        // None of the 100 ports could be mapped.
        return 0;
    }

    private void requestSessionId() {
        LogObject.L("Request : get node id.");
        sidObject.getSessionID(sidListener);
    }

    private void handleIncomingCall(String serverId, String sId, int type) {

        if (DEBUG) Log.i(TAG, "host onClientInComing " + type + " : " + sId + " : " + serverId);

        // server id format: <callId>#<n>_<suffix>
        serverId = serverId.substring(0, serverId.lastIndexOf('_'));
        // Example: "abc#2_x" becomes "abc#2" after the first cut, and deviceId is "abc"; a value
        // lacking '_' or '#' makes substring throw.
        String deviceId = serverId.substring(0, serverId.lastIndexOf('#'));
        // need to route the media stream for this server_id !
        if (DEBUG) Log.i(TAG, "Call ID : " + deviceId);
        if (DEBUG) Log.i(TAG, "Server ID : " + serverId);

        if (videoPort > 0) {
            // Each stream asks nextPort for its own starting point.
            mappedVideoPort = allocatePort(sessionId, serverId, videoPort, nextPort());
        }

        if (audioPort > 0) {
            mappedAudioPort = allocatePort(sessionId, serverId, audioPort, nextPort());
        }

        // onIncomingCall
        Bundle extras = new Bundle();
        extras.putInt("CALL_TYPE", 1);
        extras.putInt("VIDEO_PORT", mappedVideoPort);
        extras.putInt("AUDIO_PORT", mappedAudioPort);
        extras.putInt("KEY_CALL_TYPE", type);
        extras.putString("KEY_CALL_ID", deviceId);
        onInComing(extras);

        // call ids
        synchronized (callIds) {
            // The trimmed id is what stopService and the relay-disconnect path pass to
            // delHostPortMapping.
            callIds.add(serverId);
        }
    }

    private void logFormat(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
        // The same format and arguments also go to LogObject.
        LogObject.L(format, args);
    }

    private void registerDevice() {
        LogObject.L("Request : register device.");
        sidObject.onRegister(sidListener);
    }

    /**
     * Shared by all instances; each call moves the start point up by one.
     */
    private static int portSeed = 0;
    private static int nextPort() {
        // Example: seed 0 gives 10100 and seed 1 gives 10101; results stay in 10100 to 40099, and
        // Math.abs keeps them there after the int counter wraps negative, as the remainder lies
        // between -29999 and 29999.
        int p = 10100 + Math.abs(portSeed % 30000);
        portSeed++;
        return p;
    }

    private void tryConnectHost() {
        if (connecting) {
            return;
        }
        connecting = true;

        startHostConnection();

        // Cleared after the attempt whether or not it succeeded.
        connecting = false;
    }

    private void startHostConnection() {
        // fetch the current server IP
        hostIp = ZenvivioM2MSDK.getInstance().getIP();

        if ( hostIp == null || hostIp.length() == 0)
        {
            // ip is null
            if (DEBUG) Log.i(TAG, "ip null");
            // Error code 3100 marks a missing IP; the loop tries again after its 15 s sleep.
            onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_ERROR", 3100);
            return;
        }

        if (serviceReady) {
            // service ready
            if (DEBUG) Log.i(TAG, "service ready");
            return;
        }

        if (sessionId == null) {
            Log.e(TAG, "host Session ID is null");
            return;
        }

        if (DEBUG) {
            Log.v(TAG, "#####startConnHost " + sessionId + "  " + 10000 + " " + hostIp );
        }

        if (deviceId != null) logFormat("startConnHost %s", deviceId);
        // Drops any earlier host connection for this session before opening a new one.
        tunnelApis.stopConnHost(sessionId);
        // Set before startConnHost so callbacks from the new connection reach connectListener.
        tunnelApis.mConnectCBListener2 = connectListener;
        int ret = tunnelApis.startConnHost(10000, sessionId, hostIp);
        if (ret != 0) {
            // failed.
            serviceReady = false;
            logFormat("host error %s", ret);
            onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_ERROR", ret);
        }

        // Exactly one of the two branches runs, since ret is either 0 or not.
        if (ret == 0) {
            // success
            if (deviceId != null) logFormat("host success %s", deviceId);
            serviceReady = true;
            onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_READY", 0);
        }
    }

    /**
     * Set RDZ
     * */
    public static void setRDZ(String rdzPoint) {
        rdzHost = rdzPoint;
        // startHostConnection replaces this value with the SDK's IP before it connects.
        hostIp = rdzPoint;
    }

    /**
     * get the deviceID of this host, fetched once from the SID object
     */
    public String getDeviceID() {
        // Fetched once and cached; a null result is fetched again on the next call.
        if (deviceId == null) {
            deviceId = sidObject.getDeviceID();
        }
        return deviceId;
    }

    protected void onConnectChange(String action, int error_code) {
        Intent tunnel = new Intent( action );
        Bundle data = new Bundle();
        // Receivers get 0 for READY and a tunnel or HTTP code for errors.
        data.putInt("KEY_ERROR_CODE", error_code);
        tunnel.putExtras(data);
        mContext.sendBroadcast( tunnel );
    }

    protected void onConnectChange(String action, int error_code, String error_msg) {
        Intent tunnel = new Intent( action );
        Bundle data = new Bundle();
        data.putString("KEY_ERROR_MSG", error_msg);
        data.putInt("KEY_ERROR_CODE", error_code);
        tunnel.putExtras(data);
        mContext.sendBroadcast( tunnel );
    }

    protected void onInComing(Bundle b) {
        // The bundle from handleIncomingCall carries the mapped ports, the call type and the call
        // id.
        Intent host = new Intent("com.zenvivio.libm2m.common.BROADCAST_HOST_CONNECTED");
        host.putExtras(b);
        mContext.sendBroadcast(host);
    }

    /**
     * service with sessionId
     * */
    public void startService(String sessionId) {
        // With a session id already known, the loop skips the HTTP phase and connects directly.
        this.sessionId = sessionId;
        stopped = false;

        if (serviceThread == null) {
            serviceThread = new Thread(serviceLoop);
            serviceThread .start();
        }
        else {
            // When the thread already exists no new one starts; the current state is broadcast
            // instead, as READY or as ERROR with code 0.
            if (serviceReady) {
                onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_READY", 0);
            }
            else {
                onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_ERROR", 0);
            }
        }
    }


    /**
     * Start the service with the user info and the local media ports
     * */
    public void startService(String account, String hostToken, int videoPort, int audioPort) {
        // Leaves sessionId as it is; while it is null, the loop fetches one using these
        // credentials.
        sidObject.setUserInfo(account, hostToken);

        this.videoPort = videoPort;
        this.audioPort = audioPort;
        // Clearing stopped lets a loop that is still sleeping after stopService keep running.
        stopped = false;

        if (serviceThread == null) {
            serviceThread = new Thread(serviceLoop);
            serviceThread .start();
        }
        else {
            if (serviceReady) {
                onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_READY", 0);
            }
            else {
                onConnectChange("com.zenvivio.libm2m.common.BROADCAST_HOST_ERROR", 0);
            }
        }
    }

    /**
     * Stop the service and release resource.
     * */
    public void stopService() {

        // The loop sees this only after its current sleep, which can take up to 15 s. startService
        // clears it again.
        stopped = true;

        synchronized (callIds) {
            // The loop variable holds server ids from callIds, not the deviceId field.
            for (String deviceId : callIds) {
                if (videoPort > 0) {
                    tunnelApis.delHostPortMapping(sessionId, deviceId, videoPort);
                }
                if (audioPort > 0) {
                    tunnelApis.delHostPortMapping(sessionId, deviceId, audioPort);
                }
                if (DEBUG) Log.i(TAG, "del PortMapping");
            }
            callIds.clear();
        }

        // Only a known session has a host connection to stop.
        if (sessionId != null && tunnelApis != null) {
            tunnelApis.stopConnHost(sessionId);
        }
        // A restarted loop has to obtain a new session id.
        sessionId = null;

        // Makes the loop connect again if the service is restarted.
        serviceReady = false;

        logFormat("stopService");
    }
}
