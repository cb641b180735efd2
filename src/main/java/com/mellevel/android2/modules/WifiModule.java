/*
 * Reports to JavaScript, as isWifiConnectedEvent events, the BSSID and SSID of the Wi-Fi network
 * the device is on each time connectivity changes. startListener registers a ConnectivityReceiver
 * on the application context and sets this module as that class's static listener. Each broadcast
 * then calls onNetworkConnectionChanged, which refreshes the cached wifiInfo before getData reads
 * it. stopListener must unregister on the same application context used to register.
 */
package com.mellevel.android2.modules;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.mellevel.android2.receiver.ConnectivityReceiver;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WifiModule extends ReactContextBaseJavaModule implements ConnectivityReceiver.ConnectivityChangedListener {

    private ConnectivityReceiver connectivityReceiver;
    private ReactContext reactContext;

    private ConnectivityManager connectivityManager;
    private WifiInfo wifiInfo;

    public WifiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        connectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cached once here and replaced on every connectivity change; null when Wi-Fi is off or
        // not fully associated.
        wifiInfo = getConnectedWifiInfo(reactContext);
    }

    /**
     * Returns null unless the network is connected or connecting and of Wi-Fi type; for example, a
     * connected mobile network with TYPE_MOBILE, or -1 for no network, emits a null payload.
     */
    private WritableMap getData(boolean isConnectedOrConnecting, int connectivityType) {
        WritableMap map = null;
        if ((isConnectedOrConnecting) && (connectivityType != -1)) {

            if (connectivityType == ConnectivityManager.TYPE_WIFI) {
                map = Arguments.createMap();
                map.putString("bssid", wifiInfo == null ? "" : wifiInfo.getBSSID());
                // Android wraps SSIDs that decode as UTF-8 in double quotes, so "Home" becomes
                // Home; quotes inside the name stay. With no wifiInfo, both values are empty strings.
                map.putString("ssid", wifiInfo == null ? "" : wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1"));
            }
        }
        return map;
    }

    private WifiInfo getConnectedWifiInfo(ReactApplicationContext context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // COMPLETED means the supplicant finished association and authentication; earlier states,
        // such as while still authenticating, yield null.
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return wifiInfo;
        }
        return null;
    }

    @NonNull
    @Override
    public String getName() {
        return "WifiModule";
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected, int networkType) {
        wifiInfo = getConnectedWifiInfo(getReactApplicationContext());
        WritableMap data = getData(isConnected,networkType);
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("isWifiConnectedEvent", data);
    }

    @ReactMethod
    public void startListener(Promise promise) {
        try {
            // Unregisters any previous receiver first so repeated starts do not leave several
            // registered; any failure rejects with a Throwable carrying no message.
            stopListener();
            connectivityReceiver = new ConnectivityReceiver();
            ConnectivityReceiver.connectivityChangedListener = this;
            reactContext.getApplicationContext().registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(new Throwable());
        }
    }

    @ReactMethod
    public void stopListener() {
        // The field is not cleared after unregistering, so a second stop tries again and the
        // exception from unregistering an unknown receiver is swallowed.
        try {
            if (connectivityReceiver != null) {
                reactContext.getApplicationContext().unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception ignored) {

        }
    }
}
