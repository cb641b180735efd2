/*
 * Wraps a BluetoothLeScanner for a React Native module. startIBeaconListener stores the UUID
 * filter and starts a scan, setBackgroundMode restarts the scan in another mode, and
 * stopIBeaconListener stops it. Every result goes through the one scanCallback, which parses the
 * manufacturer data as an iBeacon frame, applies the filter and emits a map to JS. The callback
 * reads the filter that startIBeaconListener sets, so that method runs first.
 */
package com.mellevel.android2.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Scans Bluetooth LE advertisements for iBeacon frames and emits each wanted beacon to JS as an
 * "iBeaconEvent" with its uuid, major, minor and rssi.
 */
@SuppressLint("MissingPermission")
public class IBeaconUtil {
    /** Apple's company id, under which iBeacon frames are advertised. */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private final ReactApplicationContext reactContext;
    /**
     * Upper-cased copies of the wanted UUIDs, so the match in the callback ignores the case
     * callers used.
     */
    private List<String> uuids;
    /**
     * When true, the UUID list is ignored and every iBeacon frame is emitted.
     */
    private boolean emptyUUIDs;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID);
            // Type 0x02 and length 0x15, then the 16-byte proximity UUID, major, minor and measured power.
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            // Skips the type and length bytes and covers the 20 bytes of UUID, major and minor.
            // ByteBuffer reads big-endian, the frame's byte order, so the two longs are the UUID's
            // high and low halves.
            ByteBuffer frame = ByteBuffer.wrap(data, 2, 20);
            // UUID.toString gives the lower-case 8-4-4-4-12 form, which is upper-cased here to
            // match the stored filter.
            String uuid = new UUID(frame.getLong(), frame.getLong()).toString().toUpperCase(Locale.ROOT);
            if (!emptyUUIDs && !uuids.contains(uuid)) {
                return;
            }
            WritableMap beacon = Arguments.createMap();
            beacon.putString("uuid", uuid);
            // The mask turns the signed short into 0 to 65535: for bytes 0xFF 0xFE, getShort gives
            // -2 and the mask gives 65534.
            beacon.putDouble("major", frame.getShort() & 0xFFFF);
            beacon.putDouble("minor", frame.getShort() & 0xFFFF);
            beacon.putDouble("rssi", result.getRssi());
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("iBeaconEvent", beacon);
        }
    };

    public IBeaconUtil(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** Keeps the beacons whose UUID is in uuids, or every beacon when emptyUUIDs is true. */
    public void startIBeaconListener(String[] uuids, boolean emptyUUIDs) {
        // Each call replaces the earlier filter rather than adding to it.
        this.uuids = new ArrayList<>();
        for (String uuid : uuids) {
            this.uuids.add(uuid.toUpperCase(Locale.ROOT));
        }
        this.emptyUUIDs = emptyUUIDs;
        scan(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    /** Background mode scans in the low-power mode, foreground in the low-latency mode. */
    public void setBackgroundMode(boolean backgroundMode) {
        // Stopping first keeps only one scan running with this callback; the filter set earlier is
        // kept.
        stopIBeaconListener();
        scan(backgroundMode ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    public void stopIBeaconListener() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private void scan(int scanMode) {
        // The scanner is null while Bluetooth is off.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // A null filter list lets every advertisement reach the callback, which does its own
            // filtering.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(scanMode).build(), scanCallback);
        }
    }
}
