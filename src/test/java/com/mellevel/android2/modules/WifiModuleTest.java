/*
 * Checks that after startListener the module turns connectivity-change broadcasts into
 * isWifiConnectedEvent events, and that stopListener silences them. change sets the shadow active
 * network type, broadcasts CONNECTIVITY_ACTION and idles the main looper so the receiver has run
 * before assertions.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
    @Test
    public void connectivityChangesReachJs() {
        MainActivity activity = Js.start().get();
        WifiModule wifi = Js.module(activity, "WifiModule");
        Js.JsPromise started = new Js.JsPromise();
        wifi.startListener(started);
        assertEquals(true, started.resolved);

        // Wi-Fi is enabled and given connection info in the COMPLETED supplicant state, so a Wi-Fi
        // change reports the SSID and BSSID exactly as set.
        WifiManager wifiManager = activity.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        change(activity, ConnectivityManager.TYPE_WIFI);
        ReadableMap connected = (ReadableMap) Js.events(activity, "isWifiConnectedEvent").get(0);
        assertEquals("Home", connected.getString("ssid"));
        assertEquals("00:11:22:33:44:55", connected.getString("bssid"));

        // A mobile-network change still emits an event, but with a null payload.
        change(activity, ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, Js.events(activity, "isWifiConnectedEvent").size());
        assertNull(Js.events(activity, "isWifiConnectedEvent").get(1));

        // After stopping, a further change adds no event, so the count stays at 2.
        wifi.stopListener();
        change(activity, ConnectivityManager.TYPE_WIFI);
        assertEquals(2, Js.events(activity, "isWifiConnectedEvent").size());
    }

    /**
     * The network info is CONNECTED with the given type, subtype 0 and marked available.
     */
    private static void change(MainActivity activity, int type) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
