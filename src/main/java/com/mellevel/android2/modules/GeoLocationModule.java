/*
 * Exposes device location and reverse geocoding to React Native JavaScript. LocationUtil reports
 * each location through the getCurrentLocation callback, which stores the address, provider and
 * flags and emits updateLocationEvent. JavaScript then calls the bridge getCurrentLocation, which
 * either answers from the stored address or starts an ApiRequest lookup. The lookup's onSuccess or
 * onError callback settles the same promise, and onError walks requestSequence to try the next
 * provider. canRequest keeps one lookup in flight at a time, host lifecycle events pause and
 * resume updates, and four blocking methods reverse-geocode directly through the platform
 * Geocoder, Google and LocationIQ.
 */
package com.mellevel.android2.modules;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.mellevel.android2.request.ApiRequest;
import com.mellevel.android2.utils.Constants;
import com.mellevel.android2.utils.LocationUtil;
import com.mellevel.android2.utils.TimezoneMapper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so LocationUtil and ApiRequest report back into this one
 * instance, and all of them read and write the fields below.
 */
public class GeoLocationModule extends ReactContextBaseJavaModule implements ApiRequest.ApiRequestCallback, LocationUtil.LocationCallback
{
    private LocationUtil locationUtil;
    /**
     * Created anew by getCurrentLocation each time it starts a lookup; onError reuses it for the
     * fallback providers, so onError relies on that lookup having created it first.
     */
    private ApiRequest mApiRequest;
    /**
     * Holds the timezone string from TimezoneMapper; its only use is the membership test against
     * Constants.chinaCity that sets isChina.
     */
    private String city = "";
    /**
     * Radius compared with Location.distanceTo, which measures in metres, so the default is 50 m.
     * startLocationUpdate overwrites it, and host resume passes the stored value back to
     * LocationUtil.
     */
    private int distanceFilter = 50;
    /**
     * Stored address; non-empty means one is cached. Both onSuccess and the LocationUtil callback
     * write it, and stopLocationUpdate does not clear it.
     */
    private String address = "";
    private String provider = "";
    private String currentAddress = "";

    /**
     * addressLocation is the point of the last address handed out by onSuccess, lastLocation the
     * point of the last request, and location the fix from the LocationUtil callback.
     */
    private Location addressLocation = null;
    private Location location = null;
    private Location lastLocation = null;
    private boolean isChina = false;
    private boolean useWGSToGCJ = false;
    /**
     * Cleared just before a lookup starts and set again by onSuccess and onError, so a second
     * getCurrentLocation call rejects while a lookup is running.
     */
    private boolean canRequest = true;
    private boolean blockFakeGPS = false;

    /**
     * Fallback order for onError: the provider after the failed one is tried next, so reordering
     * this list changes which services are asked and when the chain ends.
     */
    private ArrayList<String> requestSequence = new ArrayList<String>(){{
        add("Geocoder");
        add("LocationIQ");
        add("LocationIQ2");
        add("Google");
    }};

    private boolean useGaodeAddress = false;
    /**
     * 999 marks a coordinate as unset. The widget pair and the app pair are kept apart so that
     * repeated calls from each source are filtered separately.
     */
    private  double latitude = 999;
    private double longitude = 999;
    private  double widgetLatitude = 999;
    private double widgetLongitude = 999;

    public GeoLocationModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        locationUtil = new LocationUtil(reactContext, this);
        reactContext.addLifecycleEventListener(new LifecycleEventListener(){
            @Override
            public void onHostResume()
            {
                // Restarts updates on resume only when LocationUtil reports status 2 and both fine
                // and coarse location permissions are granted, reusing the blockFakeGPS and
                // distanceFilter from the last startLocationUpdate call.
                if(locationUtil.listenerStatus == 2 && ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    locationUtil.startLocationUpdate(blockFakeGPS, distanceFilter);
                }
            }
            @Override
            public void onHostPause() {
                // Stops updates on pause only while the status is 1, and leaves the status as it
                // is.
                if(locationUtil.listenerStatus == 1)
                {
                    locationUtil.stopLocationUpdate();
                }
            }
            @Override
            public void onHostDestroy() {
                if(locationUtil.listenerStatus == 1)
                {
                    locationUtil.stopLocationUpdate();
                    // On destroy the status is also reset to 0, so the next resume does not match
                    // 2 and does not restart updates.
                    locationUtil.listenerStatus = 0;
                }
            }
        });
    }

    @Override
    public String getName()
    {
        return "GeoLocationModule";
    }

    @ReactMethod
    public void startLocationUpdate(boolean blockFakeGPS, int distanceFilter, Promise promise)
    {
        // Stored before starting so that onHostResume and the lookups can reuse the same settings
        // later.
        this.distanceFilter = distanceFilter;
        this.blockFakeGPS = blockFakeGPS;
        // The promise resolves with null or rejects with an empty Throwable, depending only on the
        // boolean LocationUtil returns.
        if(locationUtil.startLocationUpdate(blockFakeGPS, distanceFilter))
            promise.resolve(null);
        else
            promise.reject(new Throwable());
    }

    @ReactMethod
    public void stopLocationUpdate(Boolean blockFakeGPS)
    {
        if(locationUtil != null)
        {
            // All three cached points are dropped, so the next getCurrentLocation call cannot take
            // the distance-filter shortcut until new points are recorded.
            locationUtil.stopLocationUpdate();
            addressLocation = null;
            location = null;
            lastLocation = null;
        }
        // Resetting to 999 means the next getCurrentLocation call is never treated as a repeat of
        // the last coordinate.
        widgetLatitude = 999;
        widgetLongitude = 999;
        latitude = 999;
        longitude = 999;
    }

    @ReactMethod
    public void getLocation(Promise promise)
    {
        // A fake fix still rejects, with code FakeGPS, and passes the current coordinate along
        // with the rejection.
        if(locationUtil.getIsFakeGPS())
            promise.reject("FakeGPS", "FakeGPS", locationUtil.getCurrentCoord());
        else
            promise.resolve(locationUtil.getCurrentCoord());
    }

    /**
     * Rejects when lat or lng is 999 or exactly 0 (treated as unset). It also rejects when
     * canUpdate is true, an address is cached and the coordinate equals the last one from the same
     * source (widget or app). Otherwise it resolves from the cache or starts a lookup, and rejects
     * when it can do neither.
     */
    @ReactMethod
    public void getCurrentLocation(double lat, double lng, Boolean widget, Boolean canUpdate, Promise promise)
    {
        //Utilize widget's location data then get address
        if((       (!canUpdate || !widget || address.isEmpty() || lat != widgetLatitude || lng != widgetLongitude)
                && (widget || !canUpdate || address.isEmpty() || lat != latitude || lng != longitude)
                && lat != 999
                && lng != 999
                && lat != 0
                && lng != 0))
        {
            //Save location data for filtering later
            if(widget)
            {
                // A widget call records both pairs, while an app call records only latitude and
                // longitude. For example, a widget call at (1.5, 2.5) followed by an app call at
                // the same point is still not a repeat for the app, because latitude and longitude
                // were also set to (1.5, 2.5) but the app check also needs canUpdate and a cached
                // address.
                widgetLatitude = lat;
                widgetLongitude = lng;
            }
            latitude = lat;
            longitude = lng;
            if((provider == null || isChina) && getCurrentActivity() != null)
            {
                // Reloads the provider from the activity's preferences when it is null, or on
                // every China call, while there is a current activity.
                provider = getCurrentActivity().getPreferences(Context.MODE_PRIVATE).getString("provider", "");
            }

            //Check most recent best location in order to determine if lat/lng is too close
            if(lastLocation != null)
            {
                // The logging in the next three checks is for diagnosis only and affects no
                // result.
                Log.e("addressLocation", "Latitude:" +  lastLocation.getLatitude() + " longitude:" + lastLocation.getLongitude());

            }
            if(addressLocation != null)
            {
                Log.e("location", "Latitude:" + addressLocation.getLatitude() + " longitude:" + addressLocation.getLongitude());
            }
            if(lastLocation != null && addressLocation != null)
            {
                Log.e("distanceTo", String.valueOf(lastLocation.distanceTo(addressLocation) + " " + address.isEmpty()));
            }
            // Shortcut: with a cached address, a recorded request point and a LocationUtil fix,
            // the cached address is returned when addressLocation is within distanceFilter of
            // lastLocation. For example, 30 m apart with the default 50 resolves the cached
            // address with isFromDistanceFilter true.
            if(!address.isEmpty() && lastLocation != null && location != null && addressLocation.distanceTo(lastLocation) <= distanceFilter)
            {
                Log.v("LocationUtility3", "too close to current best location: " + addressLocation.distanceTo(lastLocation));
                Log.v("LocationUtility4", "currentAddress: " + currentAddress);
                if(!address.isEmpty())
                {
                    WritableMap wm = Arguments.createMap();
                    wm.putString("address", address);
                    wm.putBoolean("isFromDistanceFilter", true);
                    wm.putString("provider", provider);
                    promise.resolve(wm);
                    return;
                }
            }
            else
            {
                try
                {
                    // If the timezone mapping throws, isChina keeps its previous value. If only
                    // the preference write fails, for example with no current activity, isChina is
                    // already updated, and in both cases the lookup continues.
                    city = TimezoneMapper.latLngToTimezoneString(lat, lng);
                    isChina = Constants.chinaCity.contains(city);
                    SharedPreferences sharedPreferences = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isChina", isChina);
                    editor.apply();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Inside China, Gaode location updates are requested until the LocationUtil
                // callback turns useGaodeAddress on. Outside China the flag is forced on, and the
                // lookup branch below requires it.
                if(isChina && !useGaodeAddress)
                {
                    locationUtil.gaodeRequestLocationUpdate(distanceFilter);
                }
                if(!isChina)
                {
                    useGaodeAddress = true;
                }
                Log.v("LocationUtility5:", !address.isEmpty() + " " + address + " " +  canRequest + address + " /" + provider + " /"  + lat + " " + lng + "/" + useGaodeAddress);
                // Once an address is cached, every call that reaches this point resolves it for
                // the new coordinate through onSuccess, without any network lookup. The new point
                // is recorded first so that onSuccess compares against it.
                if(!address.isEmpty())
                {
                    Location requestLocation = new Location("");
                    requestLocation.setLatitude(lat);
                    requestLocation.setLongitude(lng);
                    lastLocation = requestLocation;
                    onSuccess(provider, lat, lng, address, promise);
                }
                else if((canRequest && address.isEmpty() && useGaodeAddress && !isChina))
                {
                    Location requestLocation = new Location("");
                    requestLocation.setLatitude(lat);
                    requestLocation.setLongitude(lng);
                    lastLocation = requestLocation;
                    // Cleared before the request goes out; onSuccess or onError sets it back.
                    canRequest = false;
                    mApiRequest = new ApiRequest(getReactApplicationContext());
                    mApiRequest.getGeocoderAddress(lat, lng, this, promise, getReactApplicationContext());
                }
                else
                {
                    // No cached address and no lookup to start: in China, or while one runs.
                    promise.reject(new Throwable());
                }

                // Returning here keeps the final reject from settling the promise a second time.
                return;
            }
        }
        // Reached for unset (999) or zero coordinates, and for a repeat of the last coordinate
        // from the same source.
        promise.reject(new Throwable());
    }



    @Override
    public void onSuccess(String provider, double lat, double lng, String address, Promise promise)
    {
        // Reopens lookups first, so a new request is allowed even if the steps below fail.
        canRequest = true;
        this.address = address;
        if(lastLocation != null && addressLocation != null)
        {
            Log.e("onSuccess", String.valueOf(addressLocation.distanceTo(lastLocation) <= distanceFilter));
        }
        if(lastLocation == null)
        {
            Log.e("lastLocation", "null");
        }
        if(location == null)
        {
            Log.e("lastLocation", "null");
        }

        WritableMap wm = Arguments.createMap();
        // The check runs before addressLocation is moved, so it compares the previous address
        // point with lastLocation, not the point being stored now.
        if((lastLocation != null && addressLocation != null && addressLocation.distanceTo(lastLocation) <= distanceFilter))
        {
            wm.putBoolean("isFromDistanceFilter", true);
        }
        if(provider == null)
            provider = "";
        if(this.provider.isEmpty() && getCurrentActivity() != null)
        {
            this.provider = getCurrentActivity().getPreferences(Context.MODE_PRIVATE).getString("provider", "");
        }
        wm.putString("address", address);
        wm.putString("provider", provider);

        // The field takes this result's provider, so later cached answers from getCurrentLocation
        // report the provider that produced the address.
        this.provider = provider;
        // The Location object is made once and then only moved, so addressLocation stays non-null
        // after the first success.
        if(addressLocation == null)
        {
            addressLocation = new Location("");
        }
        addressLocation.setLatitude(lat);
        addressLocation.setLongitude(lng);

        promise.resolve(wm);
    }

    @Override
    public void onError(String preProvider, double lat, double lng, Promise promise)
    {
        // Reset before the check below, so the fallback chain always goes on to the next provider.
        canRequest = true;

        String nextProvider = "";

        // An unknown preProvider gives indexOf -1, so the next provider is "Geocoder". For
        // "LocationIQ" (index 1) the next is "LocationIQ2". After "Google" (index 3, size 4) the
        // next is empty, and the default case below rejects.
        if(requestSequence.indexOf(preProvider)+1 != requestSequence.size())
        {
            nextProvider = requestSequence.get(requestSequence.indexOf(preProvider)+1);
        }

        Log.v("onError nextProvider", nextProvider);

        if(canRequest)
        {
            int idx;
            switch(nextProvider)
            {
                case "Geocoder":
                    idx = 0;
                    break;
                case "LocationIQ":
                    idx = 1;
                    break;
                case "LocationIQ2":
                    idx = 2;
                    break;
                case "Google":
                    idx = 3;
                    break;
                default:
                    idx = -1;
                    break;
            }

            // Each provider call passes this object and the same promise again, so its failure
            // comes back here and moves one step further down requestSequence.
            switch(idx)
            {
                case 0:
                    mApiRequest.getGeocoderAddress(lat, lng, this, promise, getReactApplicationContext());
                    break;
                case 1:
                    mApiRequest.getLocationIQAddress(lat, lng, this, promise);
                    break;
                case 2:
                    mApiRequest.getLocationIQ2Address(lat, lng, this, promise);
                    break;
                case 3:
                    // Inside China the chain stops at Google and rejects without calling it.
                    if(isChina)
                    {
                        promise.reject(new Throwable());
                        return;
                    }
                    mApiRequest.getGoogleAddress(lat, lng, this, promise);
                    break;
                default:
                    promise.reject(new Throwable());
                    break;
            }
        }
    }

    @Override
    public void getCurrentLocation(double lat, double lng, String address, Boolean useGaodeAddress, Location location, Boolean isChina, String provider) {
        // LocationUtil pushes its whole state here. Overwriting latitude and longitude means a
        // bridge call from the app at this same point counts as a repeat once canUpdate is set and
        // an address is cached.
        this.provider = provider;
        this.useGaodeAddress = useGaodeAddress;
        this.location = location;
        this.address = address;
        this.isChina = isChina;
        latitude = lat;
        longitude = lng;
        WritableMap locationMap = Arguments.createMap();
        locationMap.putDouble("lat", lat);
        locationMap.putDouble("long", lng);
        // JavaScript receives the coordinate under the keys lat and long.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("updateLocationEvent", locationMap);
    }

    /**
     * A blocking synchronous bridge method: the JS thread waits until the request finishes. Each
     * call builds a new Volley queue and stops it when done.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getGoogleAddress(double lat, double lng){

        // The coordinate doubles go into the query through their default string form.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?&latlng=" + lat + "," + lng + "&key=YOUR_GOOGLE_MAPS_API_KEY";
        String addrStr = "";

        // The future serves as both the success and the error listener, so get() either returns
        // the response or throws ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest mRequest = new JsonObjectRequest(url, new JSONObject(), future, future);

        RequestQueue mRequestQueue = Volley.newRequestQueue(getReactApplicationContext());
        mRequestQueue.add(mRequest);

        try
        {
            // get() has no timeout, so the calling JavaScript thread waits as long as Volley takes
            // to finish or fail.
            JSONObject response = future.get(); // this will block
            // An empty results array leaves addrStr empty, and the method returns "".
            boolean exists = (response != null && response.getJSONArray("results").length() > 0 && response.getJSONArray("results").get(0) != null);
            if (exists)
            {
                JSONObject firstResult = response.getJSONArray("results").getJSONObject(0) ;
                addrStr = firstResult.getString("formatted_address");
            }
        }
        catch (InterruptedException e)
        {
            // Results: interrupted or malformed JSON gives null, a failed request gives "", and no
            // match gives "".
            return null;
        }
        catch (ExecutionException e)
        {
            return "";
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on every path, including the early returns, so each per-call queue is stopped.
            mRequestQueue.stop();
        }

        return addrStr;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getGeocoderAddress(double lat, double lng)
    {
        String addrStr = "";
        Geocoder geocoder = new Geocoder(getReactApplicationContext(), Locale.getDefault());

        try
        {
            // Asks the platform Geocoder for at most one match; a null or empty list returns "".
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);

            if(addressList != null && addressList.size() != 0 && addressList.get(0) != null)
            {
                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();

                // Joins the address lines with ", ". When the Address has no lines,
                // getMaxAddressLineIndex is -1, so the loop does not run and the fallback below
                // builds the text.
                for(int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                {
                    if(!sb.toString().isEmpty())
                    {
                        sb.append(", ");
                    }
                    sb.append(address.getAddressLine(i));
                }

                addrStr = sb.toString();
                // Fallback order is feature name, thoroughfare, admin area, postal code, then
                // country, skipping nulls. For example, a feature name "12" with thoroughfare
                // "Main St" and nothing else gives "12, Main St".
                if(addrStr.isEmpty())
                {
                    if(address.getFeatureName() != null)
                    {
                        if(!addrStr.isEmpty())
                        {
                            sb.append(", ");
                        }
                        Log.d("feature", "feat:" + address.getFeatureName());
                        addrStr = sb.append(address.getFeatureName()).toString();
                    }
                    if(address.getThoroughfare() != null)
                    {
                        if(!addrStr.isEmpty())
                        {
                            sb.append(", ");
                        }
                        Log.d("throughfare", "thoroughfare:" + address.getThoroughfare());
                        addrStr = sb.append(address.getThoroughfare()).toString();
                    }

                    if(address.getAdminArea() != null)
                    {
                        if(!addrStr.isEmpty())
                        {
                            sb.append(", ");
                        }
                        Log.d("admin", "admin:" + address.getAdminArea());
                        addrStr = sb.append(address.getAdminArea()).toString();
                    }
                    if(address.getPostalCode() != null)
                    {
                        if(!addrStr.isEmpty())
                        {
                            sb.append(", ");
                        }
                        Log.d("pc", "pc:" + address.getPostalCode());
                        addrStr = sb.append(address.getPostalCode()).toString();
                    }

                    if(address.getCountryName() != null)
                    {
                        if(!addrStr.isEmpty())
                        {
                            sb.append(", ");
                        }
                        Log.d("cc", "pc:" + address.getCountryName());
                        addrStr = sb.append(address.getCountryName()).toString();
                    }

                }
            }
        }
        catch (IOException e)
        {
            // A Geocoder I/O failure yields "", the same as no match.
            e.printStackTrace();
            return "";
        }
        return addrStr;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getLocationIQAddress(double lat, double lng)
    {
        String url = "https://us1.locationiq.com/v1/reverse.php?key=YOUR_LOCATIONIQ_KEY" + "&lat=" + lat + "&lon=" + lng + "&format=json" ;
        String addrStr = "";
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest mRequest = new JsonObjectRequest(url, new JSONObject(), future, future);

        RequestQueue mRequestQueue = Volley.newRequestQueue(getReactApplicationContext());
        mRequestQueue.add(mRequest);

        try
        {
            JSONObject response = future.get(); // this will block
            // getString throws when display_name is absent, so a response without it goes to the
            // JSONException handler and the method returns "". Unlike getGoogleAddress, this
            // method never returns null.
            boolean exists = (response != null && response.getString("display_name") != null);
            if(exists)
            {
                addrStr = response.getString("display_name");
            }
        }
        catch(InterruptedException | ExecutionException e)
        {
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            mRequestQueue.stop();
        }
        // Interrupted and failed requests are swallowed as well, so every failure returns "".
        return addrStr;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getLocationIQ2Address(double lat, double lng)
    {
        // Same request, parsing and error handling as getLocationIQAddress; only the key in the
        // URL differs.
        String url = "https://us1.locationiq.com/v1/reverse.php?key=YOUR_LOCATIONIQ2_KEY" + "&lat=" + lat + "&lon=" + lng + "&format=json" ;
        String addrStr = "";
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest mRequest = new JsonObjectRequest(url, new JSONObject(), future, future);

        RequestQueue mRequestQueue = Volley.newRequestQueue(getReactApplicationContext());
        mRequestQueue.add(mRequest);

        try
        {
            JSONObject response = future.get(); // this will block
            boolean exists = (response != null && response.getString("display_name") != null);
            if(exists)
            {
                addrStr = response.getString("display_name");
            }
        }
        catch(InterruptedException | ExecutionException e)
        {
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            mRequestQueue.stop();
        }
        return addrStr;
    }
}
