/*
 * Reports connectivity changes to the rest of the app as one of two broadcasts, MY_NETWORK_ACTIVE
 * or MY_NETWORK_NOT_ACTIVE, based on the Wi-Fi and mobile network state read from
 * ConnectivityManager.
 */
package com.symenex.icup.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Intent intNetworkFailed;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Roaming is checked first, so a roaming mobile link counts as not active even when Wi-Fi
        // is connected.
        if (mobile != null && mobile.isRoaming()) {
            //ROAMING
            intNetworkFailed = new Intent();
            intNetworkFailed.setAction("MY_NETWORK_NOT_ACTIVE");
            context.sendBroadcast(intNetworkFailed);

        }
        else if (wifi != null && wifi.isAvailable() && wifi.isConnected() || mobile != null && mobile.isAvailable() && mobile.isConnected()) {
            // && binds tighter than ||, so this branch runs when Wi-Fi is available and connected,
            // or when mobile is. For example, Wi-Fi off with mobile connected and not roaming
            // lands here.
            Intent intNetworkOk = new Intent();
            intNetworkOk.setAction("MY_NETWORK_ACTIVE");
            context.sendBroadcast(intNetworkOk);
        } else {
            intNetworkFailed = new Intent();
            intNetworkFailed.setAction("MY_NETWORK_NOT_ACTIVE");
            context.sendBroadcast(intNetworkFailed);
        }
    }
}
