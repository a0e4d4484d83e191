package com.zenvivio.liborbwebiot;

import android.util.Log;

import com.zenvivio.m2m.ORBConnectObject;
import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;

import java.util.HashMap;

/**
 * Process-wide registry of the P2P managers, looked up by session id (and, for client managers,
 * by speed type), so the tunnel callbacks can reach the manager of a session.
 */
public class ZenvivioP2PManager {

    public interface P2PHost_OnEventListener {
        void onMsg(String msg);
        void onClientInComing(int connType, String peerAddress, String clientId);
        void onConnect(int err);
    }

    public interface P2P_OnConnectionReadyListener {
        void onConnect(int err, P2PManager manager);
    }

    private static ZenvivioP2PManager instance = null;

    private final HashMap<String, P2PHostManager> hostManagers = new HashMap<>();
    private final HashMap<String, P2PManager> p2pManagers = new HashMap<>();

    public static synchronized ZenvivioP2PManager getInstance() {
        if (instance == null) {
            instance = new ZenvivioP2PManager();
        }
        return instance;
    }

    public static void olog(String tag, String msg) {
        if (ORBConnectObject.LogOut)
            Log.i(tag, msg);
    }

    private static String key(String sid, int type) {
        return sid + "-" + type;
    }

    public synchronized P2PHostManager getP2PHostManager(String sid) {
        return hostManagers.get(sid);
    }

    public synchronized P2PManager getP2PManager(String sid, int type) {
        return p2pManagers.get(key(sid, type));
    }

    public synchronized void removeP2PManagerByID(String sid, int type) {
        p2pManagers.remove(key(sid, type));
    }

    /**
     * The connected manager of the session, the high-speed one first; null when none is up.
     */
    public synchronized P2PManager getOnLineP2PManager(String sid) {
        P2PManager manager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_HIGH);
        if (manager != null && manager.peerRealType > 0)
            return manager;
        manager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL);
        if (manager != null && manager.peerRealType > 0)
            return manager;
        return null;
    }
}
