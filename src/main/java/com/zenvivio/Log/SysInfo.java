/*
 * Collects facts about the phone for the connect log: how far Bluetooth is supported and whether
 * it is on, NFC and telephony support, whether the active network is Wi-Fi, and the mobile
 * operator name. One lazily created instance is shared by all callers. It reads everything through
 * the application context it holds, and each call asks the system afresh, so it caches no results.
 */
package com.zenvivio.Log;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Facts about the phone that go into the DEVICE block of the connect log.
 */
public class SysInfo {

    /**
     * Created once; any context passed to a later getInstance call is ignored.
     */
    private static SysInfo instance = null;
    private final Context context;

    private SysInfo(Context context) {
        // The application context lives as long as the process, so the singleton never holds on to
        // a short-lived activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads that call it first at the same time cannot create two instances.
     */
    public static synchronized SysInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SysInfo(context);
        }
        return instance;
    }

    /**
     * "LE" when Bluetooth Low Energy is present, "Classic" for Bluetooth without it, "" without
     * Bluetooth.
     */
    public String getBluetoothVersion() {
        PackageManager pm = context.getPackageManager();
        // Checked before classic Bluetooth, so a phone that reports both features gets "LE".
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return "LE";
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            return "Classic";
        return "";
    }

    public boolean isBluetoothEnabled() {
        try {
            // The default adapter is null on a phone without Bluetooth, which reads as disabled.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            // A refused Bluetooth permission also reads as disabled, not as an error.
            return false;
        }
    }

    public boolean hasNFC() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        // True only for a connected network of Wi-Fi type; mobile, Ethernet or no active network
        // give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Name of the mobile network operator, "" when there is none.
     */
    public String getCurrentNetworkOperator() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = (tm == null) ? null : tm.getNetworkOperatorName();
        // A missing telephony service or a null operator name both give "".
        return name == null ? "" : name;
    }
}
