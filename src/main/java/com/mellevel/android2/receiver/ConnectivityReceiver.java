/*
 * Turns each received connectivity broadcast into a call on one static listener, passing whether
 * the active network is connected or connecting and its type. The static field is shared by all
 * instances, and broadcasts are ignored while it is null.
 */
package com.mellevel.android2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {
    public static ConnectivityChangedListener connectivityChangedListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        if (connectivityChangedListener != null) {
            // A connecting network already counts as connected.
            boolean isConnected = info != null && info.isConnectedOrConnecting();
            // -1 when there is no active network
            int connectivityType = -1;

            if(info != null){
                connectivityType = info.getType();
            }
            connectivityChangedListener.onNetworkConnectionChanged(isConnected, connectivityType);
        }
    }

    public interface ConnectivityChangedListener {
        void onNetworkConnectionChanged(boolean isConnected, int connectivityType);
    }
}
