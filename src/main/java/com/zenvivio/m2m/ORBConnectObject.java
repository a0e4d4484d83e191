package com.zenvivio.m2m;

import java.util.List;

/**
 * Parameters shared by the mode tasks of one connect, plus the SDK-wide log switch.
 */
public class ORBConnectObject {

    /**
     * Turns the SDK's log output on.
     */
    public static boolean LogOut = false;

    public String rdz_ip;
    public String SessionID;
    public List<Integer> mPorts;
    public String m2m_account;
    public String m2m_password;

    public static void setupLog(boolean active) {
        LogOut = active;
    }
}
