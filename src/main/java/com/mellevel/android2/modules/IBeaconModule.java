/*
 * Lets JavaScript start and stop iBeacon scanning through IBeaconUtil and switches Bluetooth on
 * for it. Before API 26 a stop ends the listener and turns Bluetooth off again, but only if this
 * module turned it on. From API 26 the listener is kept and only moved between foreground and
 * background mode.
 */
package com.mellevel.android2.modules;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellevel.android2.utils.IBeaconUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public class IBeaconModule extends ReactContextBaseJavaModule
{
    private final ReactApplicationContext reactContext;
    private IBeaconUtil iBeaconUtil;

    /**
     * True while an IBeaconUtil listener exists, so repeated starts reuse it instead of creating
     * another.
     */
    private boolean isBeaconBind = false;
    /**
     * Set only when this module switches Bluetooth on, so disableBluetooth never turns off a radio
     * the user had on.
     */
    private boolean isBluetoothEnableManually;
    /**
     * Null on a device without Bluetooth; both helpers check for that.
     */
    private BluetoothAdapter btAdapter;

    public IBeaconModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.reactContext = reactContext;
        isBluetoothEnableManually  = false;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public String getName()
    {
        return "IBeaconModule";
    }

    @ReactMethod
    public void startIBeaconListener(ReadableArray uuidArray, Promise promise)
    {
        // A null array becomes an empty String array, and emptyUUIDs tells IBeaconUtil the list
        // was absent.
        boolean emptyUUIDs = uuidArray == null;
        String[] uuidStringArray = new String[emptyUUIDs ? 0 : uuidArray.size()];
        for(int i = 0; i<uuidStringArray.length; i++) {
            uuidStringArray[i] = uuidArray.getString(i);
        }
        // Called on every start, even when the listener already exists.
        enableBluetooth();
        if(!isBeaconBind)
        {
            iBeaconUtil = new IBeaconUtil(reactContext);
            iBeaconUtil.startIBeaconListener(uuidStringArray, emptyUUIDs);
            isBeaconBind = true;
        }
        // From API 26 every start puts the existing listener back into foreground mode, matching
        // the background switch in stopIBeaconListener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            iBeaconUtil.setBackgroundMode(false);
        }
        // Resolves even when Bluetooth could not be enabled because a permission request was
        // issued.
        promise.resolve(null);
    }

    @ReactMethod
    public void stopIBeaconListener()
    {
        // From API 26 stopping only switches to background mode, and Bluetooth stays on. Below 26
        // the listener stops, so the next start creates it again, and Bluetooth is turned off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && iBeaconUtil != null)
        {
            iBeaconUtil.setBackgroundMode(true);
        }
        else if(iBeaconUtil != null)
        {
            iBeaconUtil.stopIBeaconListener();
            isBeaconBind = false;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            disableBluetooth();
        }
    }
    private void enableBluetooth()
    {
        // On API 31 and up, without BLUETOOTH_CONNECT, requests CONNECT and SCAN with request code
        // 2 and returns without enabling Bluetooth.
        if(ContextCompat.checkSelfPermission(this.getReactApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            ActivityCompat.requestPermissions((AppCompatActivity)getCurrentActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
            return;
        }

        // Enables the radio only when it is off, and records that this module did it.
        if(btAdapter != null && !btAdapter.isEnabled())
        {
            isBluetoothEnableManually = true;
            btAdapter.enable();
        }
    }
    private void disableBluetooth()
    {
        if(ContextCompat.checkSelfPermission(this.getReactApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            ActivityCompat.requestPermissions((AppCompatActivity)getCurrentActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
            return;
        }
        // Turns Bluetooth off only when it is on and this module enabled it.
        if(btAdapter != null && btAdapter.isEnabled() && isBluetoothEnableManually)
        {
            btAdapter.disable();
        }
    }
}
