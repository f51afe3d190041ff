/*
 * Listens for connectivity broadcasts and, when Wi-Fi or mobile data is available, asks the
 * running PagerActivity to refresh its fragments. Refreshes are throttled to once per ten seconds
 * for each receiver instance.
 */
package com.dradaro.android.nearchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Time of the last refresh in milliseconds, null until the first one. It is kept per instance,
     * so a new receiver instance refreshes at once.
     */
    Long lastUpdate = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null NetworkInfo stands for an absent network type; any exception is logged.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean wifiAvailable = wifi != null && wifi.isAvailable();
            boolean mobileAvailable = mobile != null && mobile.isAvailable();
            Log.i("BROADCAST", "wifi: " + wifiAvailable + " mobile: " + mobileAvailable);
            if(wifiAvailable || mobileAvailable){
                // For example, with lastUpdate 1000 a broadcast at 9000 tests 1000 < -1000 and
                // skips, while one at 12000 tests 1000 < 2000 and refreshes.
                if (lastUpdate == null || lastUpdate < System.currentTimeMillis() - 10 * 1000) {
                    Log.i("BROADCAST", "Update");
                    if (PagerActivity.instance != null) PagerActivity.instance.actialitzarFragments();
                    // The timestamp is set even when no PagerActivity instance exists to refresh.
                    lastUpdate = System.currentTimeMillis();
                } else {
                    Log.i("BROADCAST", "Don't update");
                }
            }
        } catch (Exception e){
            Log.e("BROADCAST", "onReceive", e);
        }
    }
}
