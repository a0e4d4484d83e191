package com.zenvivio.utils.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvivio.libm2m.manager.M2MDeviceManager;

public class NetUtils {

    /**
     * -1 without a connected network, 1 for Wi-Fi or Ethernet, 0 for any other network.
     */
    public static int getNetworkMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return M2MDeviceManager.NetworkStatusNotReachable;
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)
            return M2MDeviceManager.NetworkStatusReachableViaWiFi;
        return M2MDeviceManager.NetworkStatusReachableViaWWAN;
    }

    /**
     * The receiver hears the current mode at once: from the sticky connectivity broadcast when the
     * system holds one, otherwise reported here.
     */
    public static void registerNetworkStatusReceiver(Context context, NetworkStatusReceiver receiver) {
        Intent sticky = context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (sticky == null)
            receiver.notifyMode(context);
    }

    public static void unRegisterNetworkStatusReceiver(Context context, NetworkStatusReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
