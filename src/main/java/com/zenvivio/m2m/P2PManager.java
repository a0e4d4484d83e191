/*
 * Opens a client tunnel through TunnelAPIs to a peer named by a session ID, then maps each
 * requested remote port to a local port. StartConnectHost runs ConnectHostAsyncTask on the
 * RequestExecutor pool. Its background step connects with retries, stores clientP2PServerID and
 * fills mPortMapList; onPostExecute then reports the outcome to the ConnectResultListener.
 * StopConnectHost removes the mappings and stops the connection. The wrapped lost-connection
 * listener logs how long the session lasted. ReadJsonFile and WriteJsonFile read and edit the
 * connection-type setting in client.json, sharing the text and tag fields.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.liborbwebiot.request.RequestExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PManager {
    /**
     * Each completion calls both overloads in turn, the second with the connection type added;
     * error_code is 0 on success.
     */
    public interface ConnectResultListener {
        void onConnectComplete(boolean bconnected, HashMap<Integer, Integer> portList, int error_code);
        void onConnectComplete(boolean bconnected, HashMap<Integer, Integer> portList, int error_code, int m2mtype);
    }
    public interface P2P_OnConnectionLostListener {
        public void onConnectionLost(String strSID, int nRemote_conn_type);
    }
    private static final String TAG = "P2PManager";

    // Start of the local port number range.
    private static final int LOCALPORT_START = 10100;

    /**
     * Shared by every instance, so each call to getLocalPortCount moves the local port base
     * forward for all managers.
     */
    private static int mPortCount = 0;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    /**
     * The normal-speed type starts with this value, the high-speed type with the SHORT value, and
     * any other type with the default.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT3 = 10000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT2 = 5000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 2000;

    public static final String PREFIX_TAG = "pre";
    /**
     * Milliseconds the last connect attempt took, set when a connect finishes.
     */
    public long connect_time;

    public static int P2PTYPE_SPEED_HIGH = 8;
    public static int P2PTYPE_SPEED_NORMAL = 7;

    private ConnectHostAsyncTask mConnectHostAsyncTask = null;

    private static final String ZenvivioConnectVerion = TunnelAPIs.getM2MVersion();

    private Context mCtx = null;
    private TunnelAPIs invoker = new TunnelAPIs();

    private String tag = "";
    private String text = null;

    private static final String min_sdk_version = "4.2.0";

    public String clientP2PServerID = null;
    private ConnectResultListener mConnectResultListener = null;

    public String PeerIP = null;
    public int peerRealType = -1;
    /**
     * Set when a connect succeeds and reset to 0 once the disconnect is logged, so start > 0 means
     * a logged session is open.
     */
    public long start = 0;
    public long end = 0;
    private volatile String config_path = null;


    public int errorCode = 0;
    public boolean _cancel = false;
    public String strSID = null;
    private String strRDZServer = null;
    /**
     * Holds the rendezvous server given to the constructor; StopConnectHost nulls strRDZServer,
     * and each new connect restores it from here.
     */
    private String strRDZServerInit = null;
    private int intP2ptype = -1;

    public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener = null;
    private P2P_OnConnectionLostListener LostListener = null;

	/**
	 * A value of -1 means the remote port has no local mapping yet.
	 */
	public HashMap<Integer, Integer> mPortMapList = new HashMap<Integer, Integer>();   // Remote port, client port.

    public P2PManager(Context context, String sid, int p2ptype, String rdz, List<Integer> ports, P2P_OnConnectionLostListener listener) {
        ZenvivioP2PManager.olog(TAG, "Create P2PManager: " + TunnelAPIs.getM2MVersion() + ":" + sid);
        ZenvivioP2PManager.olog(TAG, "P2P Version: " + TunnelAPIs.getM2MVersion());
        mCtx = context;
        strSID = sid;
        intP2ptype = p2ptype;
        strRDZServer = rdz;
        strRDZServerInit = rdz;
        // Every requested remote port starts out unmapped. A port listed twice becomes a single
        // entry.
        mPortMapList.clear();
        for (Integer port : ports) {
            mPortMapList.put(port, -1);
        }
        LostListener = listener;
        // Wraps the caller's listener so the session duration is logged before the caller hears of
        // the loss.
        mP2P_OnConnectionLostListener = new P2P_OnConnectionLostListener() {
            @Override
            public void onConnectionLost(String strSID, int nRemote_conn_type) {
                LostConnectEvent();
                if (LostListener != null) {
                   LostListener.onConnectionLost(strSID, nRemote_conn_type);
                }
            }
        };
        connect_time = 0;
    }

    private void LostConnectEvent() {
        // Runs only while a session is open, and zeroes start afterwards, so a loss report after
        // StopConnect logs nothing twice.
        if (start > 0) {
            end = System.currentTimeMillis();
            long dtMili = end - start;
            // Whole seconds, rounded down: a session of 125,400 ms is logged as 125.
            int time = (int)(dtMili / 1000);
            LogObject.P2PDisconnectInfo(strSID, peerRealType, intP2ptype, time);
            start = 0;
            end = 0;
        }
    }

    private boolean StopConnect() {
        TunnelAPIs invoker = this.invoker;
        if (invoker == null)
            return false;
        // No connection id means no established tunnel exists to stop.
        if (clientP2PServerID == null) {
            return false;
        }
        int result = 0;

        // Logs the session duration before the tunnel is torn down.
        LostConnectEvent();
        result = invoker.stopConnClient(clientP2PServerID);
        if(0==result){
            ZenvivioP2PManager.olog(TAG, "StopConnect success " + clientP2PServerID + " " + intP2ptype);
            return true;
        }
        else{
            ZenvivioP2PManager.olog(TAG, "StopConnect fail. #errorCode: " + Integer.toString(result));
            return false;
        }
    }


    private boolean StopPortMapping(int port) {
        TunnelAPIs invoker = this.invoker;
        if (invoker == null)
            return false;
        if (clientP2PServerID == null) {
            return false;
        }

        int result = 0;
        // Removes the mapping by its local port, the value stored in mPortMapList, not by the
        // remote port.
        result = invoker.delClientPortMapping(clientP2PServerID, port);
        if(0==result){
            ZenvivioP2PManager.olog(TAG, "StopPortMapping success " + clientP2PServerID + " " + port);
            return true;
        }
        else{
            ZenvivioP2PManager.olog(TAG, "StopPortMapping failed with P2PServerID:"+clientP2PServerID+", #errorCode:"+Integer.toString(result));
            return false;
        }
    }

    /**
     * Get the first non-loopback IPv4 address of an interface that is up
     * @return
     */
    public static synchronized String getActiveIpAddress() {
        String ipAddress = null;
        try {
            // Returns null when the platform reports no interfaces; an exception while scanning
            // also yields null.
            if (NetworkInterface.getNetworkInterfaces() == null)
                return null;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp()) {
                    for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                ipAddress = inetAddress.getHostAddress();
                                return ipAddress;
                            }
                        }
                    }
                }
            }
        } catch (SocketException exception) {
            exception.printStackTrace();
        }
        return ipAddress;
    }

    private static boolean isBelowMinSdkVersion() {
        // Compares the library version with the minimum part by part as numbers: "4.10.1" against
        // "4.2.0" gives 4-4=0, then 10-2=8, so it is not below. Missing parts count as 0, so "4.2"
        // equals "4.2.0".
        String[] have = ZenvivioConnectVerion.split("\\.");
        String[] need = min_sdk_version.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int diff = versionPart(have, i) - versionPart(need, i);
            if (diff != 0) {
                return diff < 0;
            }
        }
        return false;
    }

    private static int versionPart(String[] parts, int i) {
        // Keeps the leading digits after any non-digit prefix, so "2rc1" gives 2; a part with no
        // digits, or one past the end of the array, gives 0.
        String digits = i < parts.length ? parts[i].replaceAll("^\\D*(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static int getLocalPortCount() {
        // Cycles through 10100..40099: when the counter is 30005 the result is 5 + 10100 = 10105.
        // Math.abs keeps the result in range after the counter overflows to a negative value.
        int out = (Math.abs(mPortCount % 30000) + LOCALPORT_START);
        mPortCount ++;
        return out;
    }
    /**
     * Read client.json and return its P2PProxy P2PConnectionTypeConfig value
     * @return String
     */
    public String ReadJsonFile() {
        // Lines are joined without line breaks, and the joined text is kept in the text field for
        // WriteJsonFile.
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // Reads from the app's private files directory, not the external directory used for
            // config_path.
            FileInputStream fis = mCtx.openFileInput("client.json");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                ZenvivioP2PManager.olog(TAG, "ReadJsonFile:" + line);
            }
            reader.close();
            isr.close();
            fis.close();
        } catch (IOException ex) {
            Log.e(TAG, "Read JSON FILE IOException:" + ex.toString());
            return "";
        }
        try {
            text = new String(sb);
            JSONObject jsonObject0 = new JSONObject(text);
            // Unwraps the P2PProxy object, then keeps its P2PConnectionTypeConfig value in tag;
            // WriteJsonFile later looks for this value to replace.
            tag = jsonObject0.get("P2PProxy").toString();
            JSONObject jsonObject1 = new JSONObject(tag);
            tag = jsonObject1.getString("P2PConnectionTypeConfig");
            return jsonObject1.getString("P2PConnectionTypeConfig");
        } catch (JSONException ex) {
            ZenvivioP2PManager.olog(TAG, "ErrorMsg JSON format error");
        }
        return "";
    }

    /**
     * Start connect to host
     */
    public void StartConnectHost(ConnectResultListener callback) {
        // With no invoker left (after release), the caller gets an immediate failure with error
        // code 0.
        if (invoker == null && callback != null) {
            callback.onConnectComplete(false, mPortMapList, 0);
            return;
        }
        // The listener is replaced even when a connect is already running, so the new callback
        // gets the result of that running task.
        mConnectResultListener = callback;
        // The config directory is resolved only once per manager and created if absent; it is null
        // when external storage is unavailable.
        if(config_path == null && mCtx.getExternalFilesDir(null) != null){
            config_path = mCtx.getExternalFilesDir(null).getPath() + "/";
            File target_dir = new File(config_path);
            if (!target_dir.exists()) {
                target_dir.mkdirs();
            }
        }

        if (config_path != null)
            TunnelAPIs.setConfigPath(config_path);
        // Only one connect runs at a time; the reference is cleared in onPostExecute or release.
        if (mConnectHostAsyncTask != null) {
            ZenvivioP2PManager.olog(TAG,"StartConnectHost already in progress: "+strSID);
            return;
        }
        // Clears a cancel left over from an earlier StopConnectHost so the new task is not aborted
        // at once.
        _cancel = false;
        mConnectHostAsyncTask = new ConnectHostAsyncTask(intP2ptype, strSID, strRDZServerInit);
        mConnectHostAsyncTask.executeOnExecutor(RequestExecutor.getExecutor(), 0);
    }
    public int StartPortMapping(String p2pserverId, int port, int startPort) {
        TunnelAPIs invoker = this.invoker;
        if (invoker == null)
            return 0;

	     // Tries up to 100 consecutive local ports and returns the first that maps. For example,
	     // with startPort 10100, if 10100 fails and 10101 succeeds, it returns 10101. It returns 0
	     // if none succeed.
	     for (int i = startPort; i < startPort + 100; i++) {
            int error = invoker.addClientPortMapping(p2pserverId, i, port);
            if (0 == error) {
                ZenvivioP2PManager.olog(TAG, "Port mapping success " + i + ">" + port);
                return i;
            } else {
            	ZenvivioP2PManager.olog(TAG, "Port mapping error " + error + "[" + i + "]");
            }
        }
        return 0;
    }

    /**
     * 只mapping 一個port成功
     * @param p2pserverId
     * @param serverport
     * @param clientport
     * @return
     */
    public int StartSpecificPortMapping(String p2pserverId, int serverport, int clientport) {
        if (invoker == null)
            return 0;

        // Makes a single attempt with the given local port, with no search for a free one; it
        // returns 0 on failure.
        int error = invoker.addClientPortMapping(p2pserverId, clientport, serverport);
        if (0 == error) {
            ZenvivioP2PManager.olog(TAG, "Port mapping success " + clientport + ">" + serverport);
            return clientport;
        } else {
            ZenvivioP2PManager.olog(TAG, "Port mapping error " + error + "[" + clientport + "]");
        }

        return 0;
    }


    /**
     * Stop connect to host
     */
    public void StopConnectHost(boolean bStopPortMapping) {
        // Set first so a running task sees the cancel once its blocking connect call returns, then
        // stops whatever it connected.
        _cancel = true;
        if(invoker == null){
            return;
        }
        ZenvivioP2PManager.olog(TAG, "StopConnectHost: " + bStopPortMapping);

	// Mappings and the connection are removed only when asked and a session ID exists; every entry
	// is then reset to -1, even ones that were not mapped.
	if (strSID != null && bStopPortMapping == true) {
            for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
                int serverPort = entry.getKey();
                int clientPort = entry.getValue();
                if (clientPort > 0) {
                    StopPortMapping(clientPort);
                }
                entry.setValue(-1);
            }
            StopConnect();
        }


        // Always cleared when invoker is present, so a later StopConnect or StopPortMapping does
        // nothing until a new connect stores an id.
        strRDZServer = null;
        clientP2PServerID = null;
    }
    public void WriteJsonFile(String arg) {
        if (text == null || tag == null) {
            return;
        }
        if (tag.equals("")) {
            return;
        }
        // Needs ReadJsonFile to have run first. Only the first occurrence of the old config text
        // after the P2PConnectionTypeConfig key is replaced. An empty tag is refused because it
        // would match right after the key instead of the value.
        int keyAt = text.indexOf("P2PConnectionTypeConfig");
        int valueAt = keyAt < 0 ? -1 : text.indexOf(tag, keyAt + "P2PConnectionTypeConfig".length());
        if (valueAt < 0) {
            return;
        }
        // For text {"P2PProxy":{"P2PConnectionTypeConfig":"3"}} with tag "3" and arg "5", only
        // that "3" becomes "5". The text and tag fields are not updated, so later writes still
        // start from the text last read.
        String changetext = text.substring(0, valueAt) + arg + text.substring(valueAt + tag.length());
        ZenvivioP2PManager.olog(TAG, "WriteJsonFile " + changetext);
        FileOutputStream fos = null;
        try {
            // Overwrites the whole client.json in private app storage.
            fos = mCtx.openFileOutput("client.json", Context.MODE_PRIVATE);
            fos.write(changetext.toString().getBytes());
            fos.close();
        } catch (IOException ex) {
            ZenvivioP2PManager.olog(TAG, ex.toString());
        }
    }

    public int getCurrentP2PType() {
        return intP2ptype;
    }

    public int getLocalPort(int ServerPort) {
        // Returns -1 both for a remote port that was never requested and for one not mapped yet.
        Integer localPort = mPortMapList.get(ServerPort);
        if (localPort == null) {
            return -1;
        } else {
            return localPort.intValue();
        }
    }

    public boolean isPortMapped() {
        // True only when every requested port has a local port above 0; an empty map also counts
        // as mapped.
        for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
            int serverPort = entry.getKey();
            int clientPort = entry.getValue();
            if (clientPort <= 0) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Runs one connect attempt sequence; doInBackground runs on the executor thread, while the
	 * callbacks use the AsyncTask threads and share the outer fields.
	 */
	private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        private boolean mCanceled = false;
        /**
         * Start time of the attempt, set in onPreExecute, used both for the high-speed time limit
         * and for the total reported.
         */
        private long dtMili;
        /**
         * Writes the outer fields directly, restoring the rendezvous server that a previous
         * StopConnectHost cleared.
         */
        public ConnectHostAsyncTask(int p2ptype, String sID, String rdzServer) {
            intP2ptype = p2ptype;
            strSID = sID;
            strRDZServer = rdzServer;
            ZenvivioP2PManager.olog(TAG, "ConnectHostAsyncTask " + strSID + " " + strRDZServer);

        }
        @Override
        protected Boolean doInBackground(Integer... params){
            ZenvivioP2PManager.olog(TAG, "doConnectToHost ");
            final TunnelAPIs invoker = P2PManager.this.invoker;

            if(invoker == null)
                return false;
            // Versions are compared part by part as numbers. Older versions get
            // the type through setConfigType, newer ones through startConnClient2.
            if (isBelowMinSdkVersion()) {
                invoker.setConfigType(intP2ptype);
            }

            // High speed starts at 2000 ms, normal speed at 10000 ms, and any other type at 10000
            // ms.
            int connectTimeout = intP2ptype == P2PTYPE_SPEED_HIGH ? DEFAULT_CONNECTION_TIMEOUT_SHORT :
                    (intP2ptype == P2PTYPE_SPEED_NORMAL ? DEFAULT_CONNECTION_TIMEOUT_SHORT3: DEFAULT_CONNECTION_TIMEOUT);
            
            ZenvivioP2PManager.olog(TAG, "#####startConnClient " + strSID + " " + intP2ptype + " " + connectTimeout + " " + strRDZServer);

            // Keep the rendezvous server for all retries, even if the field is cleared meanwhile
            String rdzServer = strRDZServer;
            String m2mcommand_info = "[" + strSID + "] connect mode " + intP2ptype + " rdz " + strRDZServer;
            
            LogObject.L(strSID, m2mcommand_info);
            
            int result = 0;
            String szresult = null;
            
            if(isBelowMinSdkVersion()) {
                szresult = invoker.startConnClient(connectTimeout, strSID, rdzServer);
            } else {
                szresult = invoker.startConnClient2(connectTimeout, strSID, rdzServer, intP2ptype);
            }

            // After each blocking call, a cancel keeps the new connection id if the call
            // succeeded, so StopConnectHost can stop that tunnel instead of leaving it open.
            if (mCanceled || _cancel) {
                keepClientIdIfConnected(szresult);
                StopConnectHost(true);
                return false;
            }
            // A result looks like "code,id"; code 0 means connected, and the id is then the second
            // field.
            String[] resultString = szresult.split(",");
            result = Integer.parseInt(resultString[0]);

            // First attempt failed: retry up to twice with longer timeouts
            if (result != 0)
            {
                 ZenvivioP2PManager.olog(TAG, "connect error " + strSID + " " + result);
                 // Codes 1003 and 1007 end the attempt at once, with no retry.
                 if (result == 1003 || result == 1007) {
                	 errorCode = result;
                	 return false;
                 }
                 
            	// For high speed, no retry once more time than the timeout has passed since
            	// onPreExecute. With a 2000 ms limit, a failure at 2100 ms ends here, while a
            	// failure at 800 ms is retried.
            	if (System.currentTimeMillis()- dtMili > connectTimeout && intP2ptype == P2PTYPE_SPEED_HIGH) {
                    errorCode = result;
                    return false;
                }
            	
                // Only the high-speed timeout grows, from 2000 to 5000 ms; the other types retry
                // with their original timeout.
                if (connectTimeout == DEFAULT_CONNECTION_TIMEOUT_SHORT) {
                    connectTimeout = DEFAULT_CONNECTION_TIMEOUT_SHORT2;
                }

              ZenvivioP2PManager.olog(TAG, "connect error " + strSID + " " + result);

              ZenvivioP2PManager.olog(TAG, "#####startConnClient1 " + strSID + " " + intP2ptype + " " + connectTimeout + " " + rdzServer);
              	
              if(isBelowMinSdkVersion()) {
                  szresult = invoker.startConnClient(connectTimeout, strSID, rdzServer);
              } else {
                  szresult = invoker.startConnClient2(connectTimeout, strSID, rdzServer, intP2ptype);
              }  

              if (mCanceled || _cancel) {
                  keepClientIdIfConnected(szresult);
                  StopConnectHost(true);
                  return false;
              }
              resultString = szresult.split(",");
              result = Integer.parseInt(resultString[0]);

              // Code 1005 on the second try skips the third try; the final check below still
              // reports it as the error.
              if (result != 0 && 
                  result != 1005 ) 
              {
                   if (System.currentTimeMillis()- dtMili > connectTimeout && intP2ptype == P2PTYPE_SPEED_HIGH) {
                       errorCode = result;
                       return false;
                   }
                   // On a high-speed third try the timeout grows again, from 5000 to 10000 ms.
                   if (connectTimeout == DEFAULT_CONNECTION_TIMEOUT_SHORT2) {
                       connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
                   }
                   ZenvivioP2PManager.olog(TAG, "connect error " + strSID + " " + result);
                   ZenvivioP2PManager.olog(TAG, "#####startConnClient2 " + strSID + " " + intP2ptype + " " + connectTimeout + " " + rdzServer);
                   
                  if(isBelowMinSdkVersion()) {
                      szresult = invoker.startConnClient(connectTimeout, strSID, rdzServer);
                  } else {
                      szresult = invoker.startConnClient2(connectTimeout, strSID, rdzServer, intP2ptype);
                  } 
                 if (mCanceled || _cancel) {
                     keepClientIdIfConnected(szresult);
            	     	StopConnectHost(true);
                     return false;
                 }                 
                 resultString = szresult.split(",");
                 result = Integer.parseInt(resultString[0]);
              }
            }

            if(result!=0){
                errorCode = result;
                return false;
            } else {
                if (mCanceled || _cancel) {
                    clientP2PServerID = resultString[1];
                    StopConnectHost(true);
                    return false;
                }
            }
            // Set after success. A cancel check sets it first on success, so StopConnect can stop
            // the established connection.
            clientP2PServerID = resultString[1];

            // Queries the connection type and peer address for the new tunnel before ports are
            // mapped; both are logged when the connect finishes.
            peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID);
            ZenvivioP2PManager.olog(TAG, "ConnectHostAsyncTask success. Nat type:" + Integer.toString(peerRealType) + " " + clientP2PServerID);

        	PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID);
            Iterator iterator = mPortMapList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();
                int serverPort = entry.getKey();
                // Each remote port searches from a new base taken from the shared counter. If any
                // port fails to map, the whole connection and all its mappings are dropped and the
                // task fails with the current errorCode.
                int localPort = StartPortMapping(clientP2PServerID, serverPort, getLocalPortCount());
                if (localPort > 0) {
                    entry.setValue(localPort);
                } else {
                    StopConnectHost(true);
                    return false;
                }
            }
            return true;
        }
        private void keepClientIdIfConnected(String szresult) {
            // Stores the id only when the result code is 0.
            String[] parts = szresult.split(",");
            if (Integer.parseInt(parts[0]) == 0) {
                clientP2PServerID = parts[1];
            }
        }
        @Override
        protected void onCancelled() {
            // Stops the result from reaching the listener; release also calls this directly so
            // doInBackground sees the flag after its blocking call.
            mCanceled = true;
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Boolean success) {
            // A cancelled task reports nothing; it only frees the slot so StartConnectHost can run
            // again.
            if (mCanceled) {
                // called after canceled
                mConnectHostAsyncTask = null;
                return;
            }
            // Starts the session timer that LostConnectEvent uses to log duration when the
            // connection drops or is stopped.
            if (success) {
                errorCode = 0;
        		start = System.currentTimeMillis();
            }
            // Measured from onPreExecute, so it covers all retries and the port mapping.
            long Total_mSec = System.currentTimeMillis() - dtMili;
            LogObject.P2PConnectInfo(strSID, Total_mSec, errorCode, peerRealType, intP2ptype, 0);
            connect_time = Total_mSec;
            ZenvivioP2PManager.olog(TAG, intP2ptype + " Take " + Total_mSec + " to connect host. " + peerRealType + " " + errorCode);

            // The two relay types also log the total connect time.
            if (intP2ptype == TunnelAPIs.TYPE_RELAY ||
                intP2ptype == TunnelAPIs.TYPE_RELAY_LAN) {
                String total_times = "[" + strSID + "] times " + Total_mSec;
                LogObject.L(strSID, total_times);	
            }
            
            if (mConnectResultListener != null) {
                mConnectResultListener.onConnectComplete(success, mPortMapList, (success ? 0 : errorCode));
                mConnectResultListener.onConnectComplete(success, mPortMapList, (success ? 0 : errorCode), intP2ptype);
            }
            mConnectHostAsyncTask = null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets state and records the start time before the background step runs.
            mCanceled = false;
            dtMili = System.currentTimeMillis();
        }
    }
    
	public void release() {
        // Cancels a running connect, marks it cancelled, and frees the slot.
        if (mConnectHostAsyncTask != null) {
            mConnectHostAsyncTask.cancel(true);
            mConnectHostAsyncTask.onCancelled();
            mConnectHostAsyncTask = null;
        }
        // Once invoker is null, StopConnectHost returns early and the stop and mapping calls
        // return failure. A caller that wants the tunnel and mappings removed must call
        // StopConnectHost(true) before release.
        invoker = null;
  	}

	public void resetPort() {	
        // Marks every port unmapped in the local table only; no tunnel mapping is removed.
        Iterator iterator = mPortMapList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();
            int serverPort = entry.getKey();
            int localPort = entry.getValue();
            entry.setValue(-1);
        }
	}

    public void setConnectListener(ConnectResultListener callback) {
        // A running task reports to whichever listener is set when its onPostExecute runs.
        mConnectResultListener = callback;
	}
}
