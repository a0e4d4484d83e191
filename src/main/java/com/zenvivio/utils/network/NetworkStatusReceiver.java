package com.zenvivio.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the network mode (-1 none, 0 mobile, 1 Wi-Fi) on every connectivity broadcast, and once
 * when NetUtils registers it.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface OnNetworkChangeListener {
        void onNetworkChange(int mode);
    }

    private final OnNetworkChangeListener listener;

    public NetworkStatusReceiver(OnNetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyMode(context);
    }

    void notifyMode(Context context) {
        if (listener != null)
            listener.onNetworkChange(NetUtils.getNetworkMode(context));
    }
}
