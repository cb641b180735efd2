/*
 * Tracks the device location through the platform LocationManager for a React Native module, and
 * decides from the timezone of the coordinates whether the device is in China. startLocationUpdate
 * registers one listener on every enabled provider. Each fix passes the mock check, is merged with
 * the previous best fix by processLocation, and updates the isChina flag kept in the current
 * activity's preferences. Outside China the fix goes to the LocationCallback and is emitted as
 * updateLocationEvent; inside China, gaodeRequestLocationUpdate stops the listener. listenerStatus
 * is 0 before the first start, 1 while updates flow and 2 once stopped.
 */
package com.mellevel.android2.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.mellevel.android2.request.ApiRequest;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class LocationUtil {
    /**
     * 120000 ms, the age gap beyond which processLocation no longer compares accuracy.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Location instance about current location
     */
    private Location currentLocation;
    private String locationProvider;
    private ApiRequest mApiRequest;
    private boolean blockFakeGPS = false;
    private boolean isFakeGPS = false;
    /**
     * Minimum movement in meters between updates, passed to requestLocationUpdates and replaced by
     * each startLocationUpdate call.
     */
    private int distanceFilter = 50;
    public int listenerStatus = 0;

    /**
     * Written to the isChina preference each time it is recomputed; startLocationUpdate reads it
     * back from there.
     */
    private Boolean isChina = false;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private ReactApplicationContext reactContext;
    LocationCallback locationCallback;
    public interface LocationCallback {
        void getCurrentLocation(double lat, double lng, String address, Boolean useGaodeAddress, Location location, Boolean isChina, String provider);
    }

    public LocationUtil(final ReactApplicationContext reactContext, LocationCallback locationCallback){
        this.reactContext = reactContext;
        this.locationCallback = locationCallback;
        this.locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix is dropped when it is null, when it is flagged as mock while blocking is
                // on, or when no activity is current, because the preferences below belong to the
                // activity.
                if (location != null && !checkMockLocation(location) && reactContext.getCurrentActivity() != null) {
                    currentLocation = processLocation(location);
                    SharedPreferences.Editor editor = reactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    // The timezone comes from getCurrentCoord, which itself rewrites the isChina
                    // preference; the result computed here then overwrites it again.
                    String timezone = TimezoneMapper.latLngToTimezoneString(getCurrentCoord().getDouble("lat"),getCurrentCoord().getDouble("long"));
                    isChina =  Constants.chinaCity.contains(timezone);
                    editor.putBoolean("isChina", isChina);
                    editor.apply();
                    // Fixes are forwarded only while the listener is started. After a stop sets
                    // status 2, a late fix still updates currentLocation and the flag but reaches
                    // no callback.
                    if(listenerStatus == 1){
                        if(!isChina) {
                            // The callback gets the raw fix's coordinates but the merged
                            // currentLocation, so the two differ when processLocation kept an
                            // older or more accurate fix.
                            locationCallback.getCurrentLocation(location.getLatitude(), location.getLongitude(), "", false, currentLocation, isChina, "Geocoder");
                            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("updateLocationEvent",
                                    getCurrentCoord());
                        }else{
                            // Entering China ends platform updates, because this call only removes
                            // the listener and sets listenerStatus to 2.
                            gaodeRequestLocationUpdate(distanceFilter);
                        }
                    }

                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if(!isChina){
                    // Only the provider stored in locationProvider stops or restarts tracking;
                    // changes to other providers are ignored.
                    if(provider.equals(locationProvider)) {
                        stopLocationUpdate();
                    }
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                if(!isChina){
                    if(provider.equals(locationProvider)) {
                        startLocationUpdate(blockFakeGPS,distanceFilter);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if(!isChina){
                    // A status change re-feeds the newest last-known fix through the normal path,
                    // which ignores it if it is null.
                    onLocationChanged(getCurrentBestLocation());
                }
            }
        };
    }
    /**
     * Accuracy is a radius in meters, so larger is worse. For example, a new 30 m fix against a
     * current 10 m one gives 20 > 0, and the current fix is kept.
     */
    private Location checkLocationAccuracy(Location location, long t) {
        if (location.getAccuracy() - currentLocation.getAccuracy() > 0) {
            location = currentLocation;
        }
        // set location
        return location;
    }

    private boolean checkMockLocation(Location location) {
        boolean isFake = false;
        if (blockFakeGPS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // From API 18 each fix reports whether it came from a mock provider. Before that,
                // the global allow-mock setting is read, and any value other than "0" counts as
                // fake.
                isFake = location.isFromMockProvider();
            } else {
                isFake = !android.provider.Settings.Secure.getString(reactContext.getContentResolver(),
                        android.provider.Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
            }
            if (isFake) {
                // isFakeGPS stays true until the next startLocationUpdate resets it, so
                // getIsFakeGPS reports any mock fix seen since the last start.
                isFakeGPS = true;
            }
        }
        return isFake;
    }

    private Location getCurrentBestLocation() {
        // Without either location permission no last-known fix can be read, so null is returned
        // and the listener skips it.
        if (ContextCompat.checkSelfPermission(reactContext,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(reactContext,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location gpslocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // if there are both values use the latest one
        long gpsTime =        0;
        if(gpslocation != null){
            gpsTime = gpslocation.getTime();
        }

        long networkTime = 0;

        if(networkLocation != null){
            networkTime = networkLocation.getTime();
        }

        // A missing fix counts as time 0, and the GPS fix wins only when strictly newer. Ties and
        // a missing GPS fix return the network fix, which may itself be null. For example, GPS at
        // 5000 and network at 4000 give 1000 > 0, so the GPS fix is returned.
        if (0 < gpsTime - networkTime) {
            return gpslocation;
        } else {
            return networkLocation;
        }
    }

    private Location processLocation(Location location) {
        // If there's no current location initialized
        if (currentLocation == null) {
            // The first fix seeds currentLocation, so t is 0 and the accuracy check compares the
            // fix with itself and returns it.
            currentLocation = location;
        }

        // Get new time a subtract from current time
        long t = location.getTime() - currentLocation.getTime();

        // A fix more than two minutes newer is taken as it is
        if (t <= TWO_MINUTES) {
            // With t = -200000, a fix over two minutes older than the current one, currentLocation
            // is kept. With t = 30000 the two fixes go to the accuracy check.
            if (t < -(TWO_MINUTES)) {
                location = currentLocation;
            } else {
                location = checkLocationAccuracy(location, t);
            }
        }

        // Return result
        return location;
    }

    public void gaodeRequestLocationUpdate(int distanceFilter) {
        stopLocationListener();
    }

    // add data in prefence
    public WritableMap getCurrentCoord(){
        WritableMap params = Arguments.createMap();
        // Needs a current activity. The stored amapLat and amapLong strings default to "999" when
        // nothing has been saved, which parses to 999.0.
        SharedPreferences prefs = reactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        double lat = Double.parseDouble(prefs.getString("amapLat", "999"));
        double lng = Double.parseDouble(prefs.getString("amapLong", "999"));
        String timezone = null;
        String timeZone = null;
        if(String.valueOf(lat) != null && String.valueOf(lng) != null){
            // String.valueOf of a double is never null, so this first lookup always uses the
            // stored pair, not the platform fix.
            timezone = TimezoneMapper.latLngToTimezoneString(lat, lng);
        }else{
            if(String.valueOf(currentLocation.getLatitude()) != null && (String.valueOf(currentLocation.getLongitude()) != null)){
                timezone = TimezoneMapper.latLngToTimezoneString(currentLocation.getLatitude(),currentLocation.getLongitude());
            }
        }
        isChina = Constants.chinaCity.contains(timezone);


        // With a platform fix outside China, its coordinates are returned and the flag is
        // rechecked from them, so the flag can change here. In China, the stored pair is returned.
        // With no fix and no China result, the map is empty.
        if(currentLocation != null){
            if(!isChina){
                params.putDouble("lat",currentLocation.getLatitude());
                params.putDouble("long",currentLocation.getLongitude());
                if(String.valueOf(currentLocation.getLatitude()) != null && (String.valueOf(currentLocation.getLongitude()) != null)){
                    timeZone = TimezoneMapper.latLngToTimezoneString(currentLocation.getLatitude(),currentLocation.getLongitude());
                    isChina =  Constants.chinaCity.contains(timeZone);
                }
            }else{
                params.putDouble("lat",lat);
                params.putDouble("long",lng);
            }
        }else{
            if(isChina){
                params.putDouble("lat",lat);
                params.putDouble("long",lng);
            }
        }
        // The final flag is saved so that the next startLocationUpdate call starts from it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isChina", isChina);
        editor.apply();

        return params;
    }

    public boolean getIsFakeGPS() {
        return isFakeGPS;
    }

    // Trigger new location updates at interval
    @SuppressLint("MissingPermission")
    public boolean startLocationUpdate(boolean blockFakeGPS, int distanceFilter) {
        this.blockFakeGPS = blockFakeGPS;
        this.distanceFilter = distanceFilter;
        // Clears earlier registrations on all providers before registering again with the new
        // distance filter.
        locationManager.removeUpdates(locationListener);
        isFakeGPS = false;
        SharedPreferences prefs = reactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        // The China decision uses the last stored flag, which is false if it was never stored.
        isChina = prefs.getBoolean("isChina",false);
        if (!isChina) {
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Every enabled provider feeds the same listener, at most every 2000 ms and only
                // after moving distanceFilter meters.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, distanceFilter, locationListener);
            }
            if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, distanceFilter, locationListener);
            }
            if( locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)){
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 2000, distanceFilter, locationListener);
            }
            Log.e("locationManager",locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "GPS_PROVIDER" : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "NETWORK_PROVIDER" : "null");
            // Status is set to 1 before the last-known fix is fed in, so that fix already reaches
            // the callback.
            listenerStatus = 1;
            locationListener.onLocationChanged(getCurrentBestLocation());
        } else {
            // Clearing currentLocation makes the next platform fix seed processLocation afresh.
            currentLocation = null;
            gaodeRequestLocationUpdate(distanceFilter);
        }
        return true;
    }

    public void stopLocationListener() {
        // Unlike stopLocationUpdate, this sets status 2 even when there is no LocationManager.
        listenerStatus = 2;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    // Stop location updates
    public void stopLocationUpdate() {
        if (locationManager != null) {
            listenerStatus = 2;
            locationManager.removeUpdates(locationListener);
        }
    }

}
