/*
 * Opens a tunnel to a remote peer for one session, maps a set of remote ports to local ports
 * through TunnelAPIs, optionally authorizes over that tunnel and measures round-trip time over a
 * command channel. StartConnect validates the inputs and runs ConnectAsyncTask on the shared
 * request executor. Its onPostExecute passes the error code to m2mResultListener, which either
 * reports to the caller or starts an authorization request whose reply comes back through
 * authResultListener. StartCMDTest is meant to follow a successful connect, since it needs the
 * local port mapped for 9002. Every path checks mCanceled, and CloseConnect sets it, unmaps the
 * ports and stops the tunnel.
 */
package com.zenvivio.m2m;

import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.SparseIntArray;

import com.zenvivio.Log.CMDTask;
import com.zenvivio.Log.LogObject;
import com.zenvivio.liborbwebiot.CgiRequestParams;
import com.zenvivio.liborbwebiot.CgiRequestTask;
import com.zenvivio.liborbwebiot.request.RequestExecutor;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ORBConnectTask {

    /**
     * Shared by all instances, so tasks created one after another start their port search at
     * different local ports.
     */
    private static int    portCounter;
    /**
     * Session ID joined to the connect mode, for example "abc-2", so that two modes for one
     * session get different keys and log prefixes.
     */
    public  String        _keyId;
    public  String        SessionID;

    private ConnectAsyncTask connectTask = null;

    private String domain;

    private CMDTask cmdTask = null;

    private ArrayMap<String, SpeedObject> speedObjects = null;

    private String m2mAccount = null;
    private String m2mPassword = null;
    private boolean hasM2mCredentials = false;


    /**
     * Milliseconds from onPreExecute until the connect or authorization result is known.
     */
    public long connect_time = 0;
    /**
     * Holds the last result code; 0 means success, and the connect, mapping and authorization
     * steps each overwrite it.
     */
    public int  mErrorcode;
    public int  connect_mode;
    /**
     * Values above 0 mean a tunnel is up; -1 means no tunnel, and both the speed test and the
     * disconnect branch check this.
     */
    public int  m2mConnectionType = -1;

    /**
     * Set once the tunnel comes up and reset to 0 after its duration is logged, so each connection
     * is logged a single time.
     */
    private long p2pStartTime = 0;
    private long p2pEndTime = 0;

    /**
     * Checked between the steps of the connect, mapping, authorization and command paths, and
     * cleared again by onPreExecute.
     */
    public  boolean mCanceled = false;

    private long connectStartTime;
    private long connectEndTime;

    private String logTag;

    private TunnelAPIs tunnelApi;

    /**
     * Lets the anonymous listeners pass the outer task to the caller's callbacks.
     */
    private ORBConnectTask self;

    /**
     * Keyed by the remote port; the value is the local port mapped for it, or -1 while it is
     * unmapped.
     */
    private SparseIntArray portMapping;
    public String serverId;

    public  String  peerAddress;

    private ConnectionResultListener resultListener = null;
    private SpeedTimeListener speedTimeListener = null;

    public  SpeedObject    speedObject = null;


    public interface ConnectionResultListener {
        void onComplete(ORBConnectTask task, ErrorObject obj);
    }

    public interface ConnectionLostListener {
        void onConnectionLost(String session_id, int errcode);
    }

    public interface SpeedTimeListener {
        void onComplete(ORBConnectTask task);
    }

    public interface AuthResultListener {
        void onAuthDone(boolean ret, int errcode);
    }

    /**
     * Timing record used twice: once for each ping, and once as the summary that holds the counts
     * and the min, max and average.
     */
    public class SpeedObject {
        public int  SendCount;
        public int  ReceiveCount;
        public int  Avg;
        public int  Min;
        public int  Max;
        public long Start;
        public long End;

        public SpeedObject() {
            reset();
        }

        /**
         * Returns 0 while no end time is set after the start, so unanswered pings drop out of the
         * statistics; for Start 1000 and End 1045 it returns 45.
         */
        public int getTimes() {
            if (End <= Start) {
                return 0;
            }
            return (int) (End - Start);
        }

        /**
         * Min starts at Integer.MAX_VALUE and Max at Integer.MIN_VALUE, so the first real sample
         * replaces both.
         */
        public void reset() {
            SendCount = 0;
            ReceiveCount = 0;
            Min = 0x7fffffff;
            Max = 0x80000000;
            Avg = 0;
            Start = 0;
            End = 0;
        }

        public void setStartTime() {
            Start = System.currentTimeMillis();
        }

        public void setEndTime() {
            End = System.currentTimeMillis();
        }

    }

    /**
     * Changes the caller's port list: 9001 is added only when both m2m credentials are present,
     * and 9002, the command port, is always added. Each port then gets a -1 entry in portMapping.
     */
    public ORBConnectTask(int connectMode, ORBConnectObject connectObject, ConnectionResultListener listener, SpeedTimeListener speedListener) {
        this.domain = connectObject.rdz_ip;
        this.SessionID = connectObject.SessionID;
        if(connectObject.m2m_account != null && connectObject.m2m_password != null) {
            this.m2mAccount = connectObject.m2m_account;
            this.m2mPassword = connectObject.m2m_password;

            // authorization always goes through port 9001
            if (!connectObject.mPorts.contains(9001))
                connectObject.mPorts.add(9001);

            this.hasM2mCredentials = true;
        }
        else {
            this.m2mAccount = null;
            this.m2mPassword = null;
            this.hasM2mCredentials = false;
        }

        if (!connectObject.mPorts.contains(9002)) {
            connectObject.mPorts.add(9002);
        }

        this.portMapping = new SparseIntArray();
        this.portMapping.clear();
        for (Integer port : connectObject.mPorts) {
            this.portMapping.put(port, -1);
        }

        this.resultListener = listener;
        this.speedTimeListener = speedListener;
        this.connect_mode = connectMode;

        // Built from the values as passed, so a null SessionID gives "null-<mode>" here even
        // though checkParams later rejects it.
        this._keyId = this.SessionID + "-" + connectMode;
        this.logTag = "[M2MTask] " + this._keyId + " ";

        this.tunnelApi = new TunnelAPIs();

        this.self = this;
    }

    /**
     * Despite the parameter names, localport is the first local port to try and remoteport is the
     * port on the peer. It tries up to 100 consecutive local ports and returns the first one the
     * tunnel accepts. If 10100 and 10101 fail and 10102 succeeds, it returns 10102.
     */
    private int mapClientPort(int remoteport, int localport) {
        String sid = this.serverId;

        if (this.tunnelApi == null) {
            return 0;
        }

        for (int i = localport; i < localport + 100; ++ i) {
            if (this.mCanceled)
                return 0;
            int fnret = this.tunnelApi.addClientPortMapping(sid, i, remoteport);
            if (fnret == 0)
                return i;
            // Keeps the failure code of the latest attempt, so when all 100 attempts fail the
            // caller sees the last one.
            this.mErrorcode = fnret;
        }
        // 0 covers all failures: no tunnel API, cancellation, or every port in the range refused.
        return 0;
    }

    /**
     * Takes the local port that was mapped, not the remote one, and does nothing until connect has
     * set serverId.
     */
    private synchronized boolean unmapClientPort(int localport) {
        String sid = this.serverId;
        if (this.tunnelApi == null || sid == null) {
            return false;
        }

        int fnret = this.tunnelApi.delClientPortMapping(sid, localport);
        return fnret == 0;
    }

    /**
     * The tunnel is stopped only when disconnect is requested and a connection type is still
     * reported; a positive connect_mode uses the client stop and mode 0 uses the LAN stop. The
     * duration is logged either way.
     */
    private synchronized boolean stopTunnel(boolean disconnect) {
        String sid = this.serverId;
        if (this.tunnelApi == null || sid == null) {
            return false;
        }

        boolean ret = false;
        if (disconnect && this.tunnelApi.GetClientTunnelConnType(sid) > 0) {
            int fnret = -1;
            if (this.connect_mode > 0) {
                fnret = this.tunnelApi.stopConnClient(sid);
            }
            else {
                fnret = this.tunnelApi.stopLan();
            }
            if (fnret == 0) {
                ret = true;
                log(this.logTag, "StopConnect done");
            }
        }

        if (this.p2pStartTime > 0) {
            this.p2pEndTime = System.currentTimeMillis();
            // Whole seconds: 65,400 ms gives 65.
            int  nTimes = (int) ((this.p2pEndTime - this.p2pStartTime) / 1000);
            LogObject.P2PDisconnectInfo(this.SessionID, this.m2mConnectionType, this.connect_mode, nTimes);
            this.p2pStartTime = 0;
        }

        return ret;
    }

    public void CloseConnect() {
        if (this.mCanceled) {
            log(this.logTag, "task be canceled.");
        }
        this.mCanceled = true;

        // The background loop sees mCanceled at its next check and calls CloseConnect itself.
        if (this.connectTask != null) {
            this.connectTask.onCancelled();
        }

        // Each positive value is a mapped local port; it is released and reset to -1 while the key
        // stays, so a later connect maps the same remote ports again.
        for (int idx = 0; idx < this.portMapping.size(); idx++) {
            int localport = this.portMapping.keyAt(idx);
            int remoteport = this.portMapping.valueAt(idx);

            if (remoteport > 0) {
                unmapClientPort(remoteport);
            }
            this.portMapping.put(localport, -1);
        }
        stopTunnel(this.m2mConnectionType > 0);
    }

    /**
     * Returns ports from 10100 to 40099 and wraps after 30000 calls: counter 0 gives 10100, 29999
     * gives 40099 and 30000 gives 10100 again. Math.abs keeps the result in range after the
     * counter overflows into negative values.
     */
    private static int    nextLocalPort() {

        int iport = 10100 + Math.abs(portCounter % (10000 * 3));
        portCounter ++;

        return iport;
    }

    /**
     * Returns the live map itself, so callers see later mappings and resets.
     */
    public SparseIntArray getMappingPort() {
        return this.portMapping;
    }

    private void startConnectTask() {
        this.connectTask = new ConnectAsyncTask();
        // The 0 argument is not read by doInBackground.
        this.connectTask.executeOnExecutor(RequestExecutor.getExecutor(), 0);
    }

    /**
     * Synchronized with startCmdChannel and StartCMDTest. It waits until all ten pings are both
     * sent and answered, but at most 15 sleeps of 200 ms (3 s). It then stops the command channel
     * and builds the summary from the pings that have a positive time.
     */
    private synchronized void finishSpeedTest() {
        int loops = 15;
        do {

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while ((this.speedObject.SendCount != 10 || this.speedObject.ReceiveCount != 10) && --loops > 0);

        // The single-pass block returns early, without notifying or logging, when the command
        // channel is already gone.
        do {
            if (this.cmdTask == null) {
                if (this.speedObjects != null) {
                    this.speedObjects.clear();
                    this.speedObjects = null;
                }
                return;
            }

            if (this.cmdTask != null) {
                this.cmdTask.stopConnect();
            }
            this.cmdTask = null;

            int okPingCount = 0;
            long sumTime = 0;

            Set set = this.speedObjects.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) it.next();

                // With ping times 40, 60 and 0, the count is 2, Min is 40, Max is 60 and Avg is
                // 50.
                int ptime = (int)((SpeedObject)(mapEntry.getValue())).getTimes();
                if (ptime > 0) {
                    this.speedObject.Min = (int) Math.min(this.speedObject.Min, ptime);
                    this.speedObject.Max = (int) Math.max(this.speedObject.Max, ptime);
                    okPingCount ++;

                    // sum for the ping average
                    sumTime = sumTime + ptime;
                }
            }
            if (okPingCount > 0) {
                long i64avg = sumTime / okPingCount;
                this.speedObject.Avg = (int) i64avg;
                log(this.logTag, "Speed test : (" + okPingCount + ") " + this.speedObject.Avg + "ms");
            }
            else {
                // With no answered ping, Min and Max are set to 0 so the reset values are not
                // reported.
                this.speedObject.Min = 0;
                this.speedObject.Max = 0;
            }
        }

        while (false);

        if (this.speedTimeListener != null) {
            this.speedTimeListener.onComplete(this.self);
        }

        // LAN mode without a tunnel type is not logged here, matching the checks in StartCMDTest.
        if (this.connect_mode != TunnelAPIs.TYPE_LAN || this.m2mConnectionType > 0) {
            LogObject.P2PConnectInfo(this.SessionID, this.connect_time, this.mErrorcode, this.m2mConnectionType, this.connect_mode, this.speedObject.Avg);
        }

        // Runs only when a command channel existed, because the block above returns otherwise.
        this.speedObjects.clear();
        this.speedObjects = null;
    }

    /**
     * Runs after a connect attempt that ended without cancellation. The result goes to the caller
     * here unless authorization starts, in which case authResultListener reports it.
     */
    private M2MResultListener m2mResultListener = new M2MResultListener() {
        @Override
        public void onComplete(int fnReturn) {
            if (mCanceled) {
                CloseConnect();
                return;
            }
            // The credentials flag means port 9001 was added to the mapping in the constructor.
            if (fnReturn == 0 && hasM2mCredentials) {
                int authret = startAuthorization();
                // Only a negative return, meaning 9001 has no mapped port, is reported here; a
                // started request reports when it completes.
                if ( authret < 0 ) {
                    mErrorcode = authret;
                    connectEndTime = System.currentTimeMillis();
                    connect_time = connectEndTime - connectStartTime;

                    if (resultListener != null)
                        resultListener.onComplete(self, new ErrorObject().getErrorObject(-100, "auth error."));
                }
            }
            else {
                // Covers connect errors as well as a successful connect without credentials, which
                // is final at this point.
                if (resultListener != null) {
                    resultListener.onComplete(self, new ErrorObject().getErrorObject(fnReturn, null));
                }
            }

        }
    };


    private AuthResultListener authResultListener = new AuthResultListener() {
        @Override
        public void onAuthDone(boolean ret, int errcode) {
            // The error code from the reply is used only when authorization failed; success always
            // reports 0.
            mErrorcode = ret ? 0 : errcode;

            connectEndTime = System.currentTimeMillis();
            connect_time = connectEndTime - connectStartTime;

            if (resultListener != null)
                resultListener.onComplete(self, new ErrorObject().getErrorObject(mErrorcode, null));

        }
    };

    /**
     * The speed test runs on its own thread. Without a tunnel type or without a mapped local port
     * for 9002 it logs the connect with speed 0 (except in LAN mode) and stops.
     */
    public synchronized void StartCMDTest() {
        if (this.speedObject == null) {
            this.speedObject = new SpeedObject();
        }

        this.speedObject.reset();

        Thread mCmdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mCanceled) {
                    return;
                }
                if (m2mConnectionType <= 0) {

                    if (connect_mode != TunnelAPIs.TYPE_LAN) {
                        LogObject.P2PConnectInfo(SessionID, connect_time, mErrorcode, m2mConnectionType, connect_mode, 0);
                    }
                    return;
                }
                speedObject.setStartTime();

                int cmdport = -1;
                try {
                    if (portMapping != null)
                        cmdport = portMapping.get(9002);
                } catch(Exception e) {
                    ;
                }

                if (cmdport <= 0) {

                    if (connect_mode != TunnelAPIs.TYPE_LAN) {
                        LogObject.P2PConnectInfo(SessionID, connect_time, mErrorcode, m2mConnectionType, connect_mode, 0);
                    }

                    return;
                }
                startCmdChannel(cmdport);

            }
        });
        mCmdThread.start();
    }

    /**
     * Opens the command channel on the local port for 9002 and sends ten PINGs with MSG "0" to
     * "9", keeping one SpeedObject per MSG. The listener matches replies to these entries by MSG.
     */
    private synchronized void startCmdChannel(int localport) {

        this.cmdTask = new CMDTask(localport, new CgiRequestTask.ReqCompleteListener() {
            @Override
            public void onReqComplete(boolean ret, final String response) {
                if (ret) {
                    // The single-pass loop lets break skip to the end-time check at the bottom.
                    do {
                        try {
                            JSONObject jobSrc = new JSONObject(response);

                            String cmdId = jobSrc.getString("CMD_ID");
                            if (!(cmdId != null))
                                break;

                            // An echoed PING counts as sent and starts that ping's clock; the
                            // tenth one runs finishSpeedTest and returns before the end-time
                            // check.
                            if (cmdId.equalsIgnoreCase("PING")) {
                                String key = jobSrc.getString("MSG");
                                if (speedObjects.containsKey(key)) {
                                    SpeedObject obj = speedObjects.get(key);
                                    if (obj != null) {
                                        obj.setStartTime();
                                    }
                                    speedObject.SendCount++;
                                }
                                if (speedObject.SendCount == 10) {
                                    finishSpeedTest();
                                }
                                return;
                            }

                            // A PONG with a known MSG stops that ping's clock.
                            if (cmdId.equalsIgnoreCase("PONG")) {
                                String key = jobSrc.getString("MSG");
                                if (speedObjects.containsKey(key)) {
                                    SpeedObject obj = speedObjects.get(key);
                                    if (obj != null) {
                                        obj.setEndTime();
                                    }
                                    speedObject.ReceiveCount++;
                                }
                                break;
                            }

                            if (cmdId.equalsIgnoreCase("ERROR_RSP")) {

                                // an error reply closes the first ping still waiting for its answer
                                Set set = speedObjects.entrySet();
                                Iterator it = set.iterator();
                                while (it.hasNext()) {
                                    Map.Entry mapEntry = (Map.Entry) it.next();

                                    // The search follows the map's iteration order, not the order
                                    // the pings were sent.
                                    if (((SpeedObject)(mapEntry.getValue())).End == 0) {
                                        ((SpeedObject)(mapEntry.getValue())).setEndTime();
                                        speedObject.ReceiveCount++;
                                        break;
                                    }
                                }

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    while (false);
                }
                else {
                    // A failed request drops the channel and the ping table, so later calls find
                    // no channel to stop.
                    cmdTask = null;
                    if (speedObjects != null) {
                        speedObjects.clear();
                        speedObjects = null;
                    }
                }

                // The summary end time moves forward each time every sent ping has been answered.
                if (speedObject.ReceiveCount == speedObject.SendCount) {
                    speedObject.setEndTime();
                }
            }
        });

        if (this.cmdTask != null) {
            this.cmdTask.startConnect();

            // The channel is started before the ping table exists, so a reply to the first command
            // could arrive before the keys are in place.
            if (this.speedObjects == null) {
                this.speedObjects = new ArrayMap<>();
            }
            this.speedObjects.clear();

            for (int i = 0; i < 10; ++i) {
                String key = String.valueOf(i);
                this.speedObjects.put(key, new SpeedObject());

                // For i = 3 this gives {"CMD_ID":"PING","MSG":"3", "Keep-Alive":true}.
                String cmd = String.format(Locale.US, "{\"CMD_ID\":\"PING\",\"MSG\":\"%d\", \"Keep-Alive\":true}", i);

                if (this.cmdTask != null)
                    this.cmdTask.sendCommand(cmd);
            }
        }
    }

    /**
     * Returns 0 when the request has started, or when the task has been canceled, and -100 when
     * port 9001 has no mapped local port. The outcome arrives later through authResultListener.
     */
    private int startAuthorization() {
        if (this.mCanceled) return 0;

        int js_port = -1;
        try {

            if (this.portMapping != null)
                js_port = this.portMapping.get(9001);

        } catch(Exception e) {
            js_port = -1;
        }

        if (js_port < 0) return -100;

        CgiRequestParams params = new CgiRequestParams();
        // Request type 1005 is sent to the local end of the 9001 mapping, and the server ID,
        // account and password are passed as the execute arguments.
        params.type = 1005;
        params.port = js_port;
        params.listener = new CgiRequestTask.ReqCompleteListener() {
            @Override
            public void onReqComplete(boolean ret, final String response) {
                if (mCanceled) {
                    CloseConnect();
                    return;
                }

                // A failed request, or a reply without a parsable STATUS, reports -3.
                int fnret = -3;
                // A parsable reply gives the STATUS value, and success means STATUS is 0.
                if (ret) {
                    fnret = 0;

                    try {
                        JSONObject jobBack = new JSONObject(response);
                        fnret = jobBack.getInt("STATUS");

                        ret = (fnret == 0);
                        // STATUS -1 closes the whole connection and marks it as having no tunnel
                        // before the result is reported.
                        if (fnret == -1) {
                            CloseConnect();
                            m2mConnectionType = -1;
                        }
                    }
                    catch (JSONException e) {
                        // An unparsable reply counts as failure with -3.
                        ret = false;
                        fnret = -3;

                        try {

                            JSONObject jobSrc = new JSONObject(response);

                            String cmdId = jobSrc.getString("CMD_ID");

                            if (cmdId.equals("ERROR_RSP")) {

                            }

                        }
                        catch (JSONException e1) {
                            ;
                        }
                    }
                }

                // Always reports, whatever the outcome, unless the task was canceled.
                if ( authResultListener != null ) {
                    authResultListener.onAuthDone(ret, fnret);
                }

            }
        };

        log(this.logTag, "start authorization...");

        CgiRequestTask task = new CgiRequestTask(params);
        task.executeOnExecutor(RequestExecutor.getExecutor(), this.serverId, this.m2mAccount, this.m2mPassword);

        return 0;
    }

    private void log(String prefix, String fmt) {
        LogObject.L(SessionID, prefix + fmt, new Object[0]);
    }

    /**
     * Reports the failure to the listener on the calling thread: 3100 for an empty domain and 3003
     * for an empty session ID.
     */
    private boolean checkParams() {
        if (this.domain == null || this.domain.length() == 0) {

            if (this.resultListener != null) {
                this.resultListener.onComplete(this, new ErrorObject().getErrorObject(3100, "Domain error"));
            }
            return false;
        }
        if (this.SessionID == null || this.SessionID.length() == 0) {

            if (this.resultListener != null) {
                this.resultListener.onComplete(this, new ErrorObject().getErrorObject(3003, "SID is empty."));
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false only for invalid parameters; the connect result always arrives through the
     * listener.
     */
    public boolean StartConnect() {
        if (! checkParams())
            return false;

        this.startConnectTask();
        return true;
    }

    public String getSID() {
        return this.SessionID;
    }


    /**
     * Runs up to three tunnel start attempts and then maps every port in portMapping. It returns
     * false only when canceled or when there is no tunnel API, and onPostExecute reports nothing
     * in that case.
     */
    private class ConnectAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {

            // The relay bit of connect_mode starts with a 2 s timeout. Otherwise the first attempt
            // uses 10 s.
            int connctTimeout = ((connect_mode & TunnelAPIs.TYPE_RELAY) > 0) ? P2PManager.DEFAULT_CONNECTION_TIMEOUT_SHORT : P2PManager.DEFAULT_CONNECTION_TIMEOUT;

            mErrorcode = 0;
            int loopCount = 0;

            while (tunnelApi != null) {
                String fnret = "";

                log(logTag, "StartConnect(" + loopCount + ") " + domain);
                if (connect_mode > 0) {
                    fnret = tunnelApi.startConnClient2(connctTimeout, SessionID, domain, connect_mode);
                }
                else {
                    fnret = tunnelApi.startClientLan(SessionID);
                }

                // The reply is "code,serverId"; the server ID is read only when the code is 0.
                String[] split = fnret.split(",");
                mErrorcode = Integer.parseInt(split[0]);
                if (mErrorcode == 0) {
                    serverId = split[1];
                    m2mConnectionType = tunnelApi.GetClientTunnelConnType(serverId);
                    peerAddress = tunnelApi.GetClientTunnelPeerAddress(serverId);

                    log(logTag, "peer ip " + peerAddress);

                    // Each key is a remote port; a new local port from nextLocalPort is mapped for
                    // it and stored as the value.
                    for (int idx = 0; idx < portMapping.size(); idx++) {
                        if (mCanceled) {
                            CloseConnect();
                            return false;
                        }

                        int localport = portMapping.keyAt(idx);
                        int remoteport = mapClientPort(localport, nextLocalPort());

                        if (remoteport <= 0) {
                            // CloseConnect sets mCanceled, so the old value is restored to keep a
                            // mapping failure apart from a cancellation.
                            boolean canceled = mCanceled;
                            CloseConnect();
                            mCanceled = canceled;
                            m2mConnectionType = -1;
                            mErrorcode = -100;
                            // Returns true so that onPostExecute reports -100 to the caller.
                            return true;
                        }

                        portMapping.put(localport, remoteport);
                    }

                    return true;
                }

                if (mCanceled) {
                    CloseConnect();
                    return false;
                }

                long duration = System.currentTimeMillis() - connectStartTime;

                // These codes end the attempts at once; 1005 ends them only when it comes from the
                // second attempt.
                if (mErrorcode == 1003 || mErrorcode == 1007 || (mErrorcode == 1005 && loopCount == 1)) {
                    return true;
                }
                // Measured from onPreExecute, so the time of all attempts together counts.
                if (mErrorcode == 3001 && duration > 11000) {
                    log(logTag, "error " + mErrorcode + " " + duration);
                    return true;
                }

                // LAN mode gets a single attempt.
                if (connect_mode == TunnelAPIs.TYPE_LAN) {
                    return true;
                }

                // retry with a longer timeout
                connctTimeout = (connctTimeout == P2PManager.DEFAULT_CONNECTION_TIMEOUT_SHORT2) ? P2PManager.DEFAULT_CONNECTION_TIMEOUT : connctTimeout;
                // This must follow the check above. In the other order, 2 s would jump straight to
                // 10 s. The sequence is 2 s, 5 s, 10 s, and 10 s stays.
                connctTimeout = (connctTimeout == P2PManager.DEFAULT_CONNECTION_TIMEOUT_SHORT) ? P2PManager.DEFAULT_CONNECTION_TIMEOUT_SHORT2 : connctTimeout;
                // loopCount goes 0, 1, 2 over the attempts, and the increment after the third
                // gives 3, so at most three attempts are made.
                if ((++loopCount) > 2) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Clears any cancel issued before the task started.
            mCanceled = false;
            connectStartTime = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // onPostExecute reports nothing for a false result, and connectTask is cleared only on
            // success.
            if (success) {
                // Marks the start of the tunnel's lifetime for the duration that stopTunnel logs.
                p2pStartTime = System.currentTimeMillis();
                connectEndTime = System.currentTimeMillis();
                connect_time = connectEndTime - connectStartTime;

                if (m2mResultListener != null) {
                    m2mResultListener.onComplete(mErrorcode);
                }

                connectTask = null;
            }
        }

    }

    private interface M2MResultListener {
        public void onComplete(int fnReturn);
    }

    /**
     * The argument is a remote port. An existing positive mapping is returned as it is; otherwise
     * a new local port is mapped. On failure the entry stays at -1 and -1 is returned.
     */
    public int AddNewPort(int remoteport) {
        if (portMapping.indexOfKey(remoteport) < 0) {
            portMapping.put(remoteport, -1);
        }

        int old_port = portMapping.get(remoteport);

        if (old_port > 0) {
            return old_port;
        }

        int localport = mapClientPort(remoteport, nextLocalPort());

        if (localport > 0) {
            portMapping.put(remoteport, localport);
        }

        if (localport > 0) {
            return localport;
        }

        return -1;
    }

    /**
     * True only when every remote port has a positive local port; a single -1, for example from a
     * failed AddNewPort, makes it false.
     */
    public boolean isPortMapped() {
        for (int idx = 0; idx < portMapping.size(); idx++) {
            if (portMapping.valueAt(idx) <= 0) {
                return false;
            }
        }

        return true;
    }

}
