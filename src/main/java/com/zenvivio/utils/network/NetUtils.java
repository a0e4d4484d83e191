package com.zenvivio.utils.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    public static final int MODE_NONE = -1;
    public static final int MODE_MOBILE = 0;
    public static final int MODE_WIFI = 1;

    /**
     * -1 without a connected network, 1 for Wi-Fi or Ethernet, 0 for any other network.
     */
    public static int getNetworkMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return MODE_NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)
            return MODE_WIFI;
        return MODE_MOBILE;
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
