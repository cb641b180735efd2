/*
 * Drives the beacon module against Robolectric's Bluetooth adapter and LE scanner. The adapter
 * starts disabled, and startIBeaconListener must enable it and start one scan. advertise feeds a
 * hand-built advertising record into every registered scan callback. Beacons whose UUID is in the
 * given list, or every beacon when the list is null, come back as iBeaconEvent events. Stopping
 * either lowers the scan mode or, at SDK 25, turns the adapter off.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IBeaconModuleTest {
    /**
     * WANTED is passed in lowercase in one test yet reported in this uppercase form, so matching
     * ignores case.
     */
    private static final String WANTED = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String OTHER = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    private MainActivity activity;
    private IBeaconModule beacons;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        activity = Js.start().get();
        beacons = Js.module(activity, "IBeaconModule");
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is disabled so a test can tell that starting the listener turned it on.
        shadowOf(adapter).setEnabled(false);
    }

    @Test
    public void wantedBeaconsReachJs() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        beacons.startIBeaconListener(Arguments.fromJavaArgs(new String[]{WANTED.toLowerCase()}), new Js.JsPromise());
        assertTrue(adapter.isEnabled());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());

        // The OTHER beacon is filtered out, so only WANTED yields an event. Its major and minor
        // come back as doubles.
        advertise(scanner, OTHER, 1, 2);
        advertise(scanner, WANTED, 7, 300);
        assertEquals(1, Js.events(activity, "iBeaconEvent").size());
        ReadableMap beacon = (ReadableMap) Js.events(activity, "iBeaconEvent").get(0);
        assertEquals(WANTED, beacon.getString("uuid"));
        assertEquals(7, beacon.getDouble("major"), 0);
        assertEquals(300, beacon.getDouble("minor"), 0);

        // On the default SDK, stopping keeps the scan registered and only switches it to
        // SCAN_MODE_LOW_POWER.
        beacons.stopIBeaconListener();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner.getActiveScans().get(0).scanSettings().getScanMode());
    }

    @Test
    public void nullListLetsEveryBeaconThrough() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        beacons.startIBeaconListener(null, new Js.JsPromise());
        advertise(shadowOf(adapter.getBluetoothLeScanner()), OTHER, 1, 2);
        assertEquals(1, Js.events(activity, "iBeaconEvent").size());
    }

    @Test
    public void belowAndroid8StopEndsTheScanAndStartScansAgain() {
        beacons.stopIBeaconListener();
        // No permissions are granted here, yet at SDK 25 starting goes ahead. Stopping turns the
        // adapter off, and starting again leaves exactly one active scan.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        beacons.startIBeaconListener(null, new Js.JsPromise());
        beacons.stopIBeaconListener();
        assertFalse(adapter.isEnabled());
        beacons.startIBeaconListener(null, new Js.JsPromise());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void withoutPermissionItAsksAndTurnsNothingOn() {
        // Without the permissions, starting requests BLUETOOTH_CONNECT and BLUETOOTH_SCAN with
        // request code 2 and leaves the adapter off.
        beacons.startIBeaconListener(Arguments.fromJavaArgs(new String[]{WANTED}), new Js.JsPromise());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, request.requestedPermissions);
        assertFalse(adapter.isEnabled());
    }

    private void advertise(ShadowBluetoothLeScanner scanner, String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // The first byte, 26, counts the bytes after it, and 0xFF marks manufacturer data in BLE
        // advertising. Then come four fixed bytes, the UUID's 16 bytes in order, major and minor
        // as big-endian shorts, and a final signed byte. That is 1 + 26 = 27 bytes, filling the
        // buffer exactly.
        ByteBuffer record = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
                .put((byte) 0x02).put((byte) 0x15).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // The result uses RSSI -60 and timestamp 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()), -60, 0);
        // Callbacks are invoked synchronously, so events can be checked as soon as advertise
        // returns.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
