package com.example.sslvpn_android_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

/**
 * Sends message 20012 to the handler when the VPN network type is connected. Every other state is
 * ignored.
 */
public class DeviceStateReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceStateReceiver";
    public final static int NETWORK_TYPE_VPN = ConnectivityManager.TYPE_VPN;
    public Handler mHandler = null;

    /**
     * handler must not be null, because onReceive uses it without a check.
     */
    public DeviceStateReceiver(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //vpn disconn  : NetworkInfo[type: none[none], state: DISCONNECTED/DISCONNECTED, extra: (none), failover: false, available: true, roaming: false]
        //vpn connected: NetworkInfo[type: VPN[null], state: CONNECTED/CONNECTED, extra: (none), failover: false, available: true, roaming: false]
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(NETWORK_TYPE_VPN);
        // getNetworkInfo returns null when no network of this type exists, and nothing is sent
        // then.
        if (networkInfo != null) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                // 20012: VPN connected message
                mHandler.sendEmptyMessage(20012);
                LogTool.Log(Log.INFO, TAG, "networkInfo = " + networkInfo.toString());
            }
        }
    }

}
