/*
 * Tests the location module against a shadowed LocationManager, a geocoder whose results come from
 * the static TableGeocoder.addresses list, and a GeocodingServer from Js.web that answers the web
 * lookups. Location fixes go from simulateLocation through the main looper into
 * updateLocationEvent events and the module's last known location. Address lookups try the
 * geocoder first and then web providers, and the resolved map names the provider that answered.
 * Asynchronous lookups are waited on with Js.await, and blocking web lookups run off the main
 * thread through Js.offMain.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.facebook.react.bridge.ReadableMap;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;
import com.mellevel.android2.TableGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.Locale;

import webservices.GeocodingServer;

/**
 * TableGeocoder is registered as a shadow, so Geocoder calls return the list set in each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TableGeocoder.class)
public class GeoLocationModuleTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GeoLocationModule geo;
    /**
     * The server is kept so a test can count its requests and prove a call made none.
     */
    private GeocodingServer web;

    @Before
    public void start() throws Exception {
        web = Js.web();
        controller = Js.start();
        activity = controller.get();
        geo = Js.module(activity, "GeoLocationModule");
        // The default entry has two address lines, which the module joins with ", " into "1 Main
        // St, Springfield".
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "Springfield");
        TableGeocoder.addresses = Collections.singletonList(address);
    }

    @Test
    public void locationUpdatesReachJs() {
        // Both location permissions and an enabled GPS provider are set before
        // startLocationUpdate, which resolves its promise at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Js.JsPromise started = new Js.JsPromise();
        geo.startLocationUpdate(false, 50, started);
        assertTrue(started.resolved);

        // Listener callbacks are posted to the main looper, so the looper is idled before the
        // event is read. getLocation then returns the same fix.
        locations.simulateLocation(fix(1.2834, 103.8607, false));
        shadowOf(Looper.getMainLooper()).idle();
        ReadableMap event = (ReadableMap) Js.events(activity, "updateLocationEvent").get(0);
        assertEquals(1.2834, event.getDouble("lat"), 1e-9);
        assertEquals(103.8607, event.getDouble("long"), 1e-9);
        Js.JsPromise current = new Js.JsPromise();
        geo.getLocation(current);
        assertEquals(103.8607, ((ReadableMap) current.value).getDouble("long"), 1e-9);

        // Pausing removes the update listener and resuming registers it again, so no updates
        // arrive while the activity is paused.
        controller.pause();
        assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(locations.getRequestLocationUpdateListeners().isEmpty());

        // With true as the first argument, a fix flagged as mock makes getLocation reject exactly
        // once with code "FakeGPS" instead of resolving.
        geo.startLocationUpdate(true, 50, new Js.JsPromise());
        locations.simulateLocation(fix(1.2900, 103.8500, true));
        shadowOf(Looper.getMainLooper()).idle();
        Js.JsPromise fake = new Js.JsPromise();
        geo.getLocation(fake);
        assertFalse(fake.resolved);
        assertEquals("FakeGPS", fake.code);
        assertEquals(1, fake.calls);
    }

    @Test
    public void currentLocationFromGeocoderThenDistanceFilter() {
        // The first lookup resolves synchronously with the geocoder's joined address and provider
        // "Geocoder".
        ReadableMap found = current(51.5007, -0.1246);
        assertEquals("1 Main St, Springfield", found.getString("address"));
        assertEquals("Geocoder", found.getString("provider"));

        // This point is 0.0001 degrees away on each axis, about 11 m north and 7 m east, roughly
        // 13 m in all. It is answered from the previous result, with isFromDistanceFilter set.
        ReadableMap near = current(51.5008, -0.1247);
        assertEquals("1 Main St, Springfield", near.getString("address"));
        assertTrue(near.getBoolean("isFromDistanceFilter"));
    }

    @Test
    public void emptyGeocoderGoesOnToLocationIQ() throws Exception {
        // With an empty geocoder list, the lookup falls through to the web and resolves
        // asynchronously with provider "LocationIQ".
        TableGeocoder.addresses = Collections.emptyList();
        Js.JsPromise promise = new Js.JsPromise();
        geo.getCurrentLocation(1.2834, 103.8607, false, true, promise);
        Js.await(() -> promise.settled);
        assertEquals("10 Bayfront Avenue, Singapore 018956", ((ReadableMap) promise.value).getString("address"));
        assertEquals("LocationIQ", ((ReadableMap) promise.value).getString("provider"));
    }

    @Test
    public void lookupThatFailsEverywhereRejects() throws Exception {
        // When neither the geocoder nor the web yields an address, the promise ends rejected.
        TableGeocoder.addresses = Collections.emptyList();
        Js.JsPromise promise = new Js.JsPromise();
        geo.getCurrentLocation(-40, -120, false, true, promise);
        Js.await(() -> promise.settled);
        assertTrue(promise.settled && !promise.resolved);
    }

    @Test
    public void unsetPointsAreRejectedAndChinaStartsNoLookup() {
        // Coordinates of 999 are outside the valid ranges, and the promise never resolves. A
        // latitude of 0 also ends in rejection.
        Js.JsPromise unset = new Js.JsPromise();
        geo.getCurrentLocation(999, 999, false, true, unset);
        assertFalse(unset.resolved);
        Js.JsPromise zero = new Js.JsPromise();
        geo.getCurrentLocation(0, 103.8607, false, true, zero);
        assertTrue(zero.settled && !zero.resolved);

        TableGeocoder.addresses = Collections.emptyList();
        // A point inside China is rejected without any web request, which the unchanged request
        // count proves.
        int requests = web.getRequests().size();
        Js.JsPromise china = new Js.JsPromise();
        geo.getCurrentLocation(31.2304, 121.4737, false, true, china);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(china.settled && !china.resolved);
        assertEquals(requests, web.getRequests().size());

        // A widget's call while the app has no activity
        controller.pause().stop().destroy();
        // Even with no activity, the promise settles rather than hanging, here by rejection.
        Js.JsPromise widget = new Js.JsPromise();
        geo.getCurrentLocation(31.2200, 121.4800, true, true, widget);
        assertTrue(widget.settled && !widget.resolved);
    }

    @Test
    public void blockingLookups() throws Exception {
        // Live Volley dispatcher threads are counted first. After the blocking lookups the count
        // must return to that figure, so no request queue is left running.
        long queues = volleyThreads();
        assertEquals("1 Main St, Springfield", geo.getGeocoderAddress(51.5007, -0.1246));
        // Web lookups block until a response arrives, so they run off the main thread. For a point
        // with no result they return an empty string rather than throwing.
        assertEquals("10 Bayfront Avenue, Singapore 018956", Js.offMain(() -> geo.getGoogleAddress(1.2834, 103.8607)));
        assertEquals("10 Bayfront Avenue, Singapore 018956", Js.offMain(() -> geo.getLocationIQAddress(1.2834, 103.8607)));
        assertEquals("Westminster, London SW1A 0AA, United Kingdom", Js.offMain(() -> geo.getLocationIQ2Address(51.5007, -0.1246)));
        assertEquals("", Js.offMain(() -> geo.getLocationIQAddress(-40, -120)));
        assertEquals("", Js.offMain(() -> geo.getGoogleAddress(-40, -120)));
        Js.await(() -> volleyThreads() == queues);
        assertEquals(queues, volleyThreads());
    }

    /**
     * Counts the live NetworkDispatcher threads across the whole JVM.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /**
     * Reads the promise value right away, so it only works for lookups that settle synchronously,
     * such as the geocoder and distance-filter paths.
     */
    private ReadableMap current(double lat, double lng) {
        Js.JsPromise promise = new Js.JsPromise();
        geo.getCurrentLocation(lat, lng, false, true, promise);
        return (ReadableMap) promise.value;
    }

    /**
     * Builds a GPS fix with 5 m accuracy and the current time, plus the mock flag the fake-GPS
     * check reads.
     */
    private static Location fix(double lat, double lng, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        return location;
    }
}
