/*
 * Turns a latitude and longitude into a readable address, using several web reverse-geocoding
 * services (Gaode, Google, two LocationIQ keys, Baidu) or the platform Geocoder. Each get…Address
 * method builds a GET URL and queues a Volley StringRequest on the shared requestQueue made by the
 * constructor. Its listener pulls a single address field from the JSON reply, escapes quotes, and
 * passes the provider label, the coordinates and the caller's Promise to
 * ApiRequestCallback.onSuccess or onError. The network results arrive asynchronously, after the
 * method has returned. The Google, LocationIQ and Geocoder success paths also save the provider
 * label in the activity's private preferences. The get…Location methods only queue a request with
 * the caller's own listeners and return it, so parsing is left to the caller.
 */
package com.mellevel.android2.request;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lbt05.EvilTransform.GeoPointer;
import com.lbt05.EvilTransform.WGSPointer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one request queue, and every network method sends its request through that
 * queue. Preferences are written through the activity field, so the success paths that store a
 * provider need a usable activity.
 */
public class ApiRequest {
    /**
     * Log tag used by most of the listener messages.
     */
    String tag = "ApiRequest";
    /**
     * In the React constructor this is whatever getCurrentActivity returns at construction time.
     * Later activity changes are not followed.
     */
    Activity activity;
    /**
     * Shared by every network method. It is created and started in each constructor, so requests
     * can be queued as soon as construction returns.
     */
    private RequestQueue requestQueue;
    /**
     * Stays null unless it is set by the two-argument constructor or by setLogCallbackId.
     */
    String callbackId = null;

    /**
     * Receives the result of each get…Address method. The Promise comes back unchanged, so the
     * implementer decides how to settle it and whether to try another provider.
     */
    public interface ApiRequestCallback {
        /**
         * The address arrives with single and double quotes already escaped with a backslash.
         */
        void onSuccess(String provider, double lat, double lng, String address, Promise promise);

        /**
         * Called both when a reply parses to no address and when the request fails outright. No
         * error detail is passed on, only the provider label and the coordinates.
         */
        void onError(String provider, double lat, double lng, Promise promise);
    }

    public void setLogCallbackId(String val) {
        callbackId = val;
        Log.v("setLogCallbackId", callbackId);
    }

    public ApiRequest(Activity ac) {
        activity = ac;
        requestQueue = Volley.newRequestQueue(activity);
        requestQueue.start();
    }

    public ApiRequest(Activity ac, String callbackId) {
        activity = ac;
        this.callbackId = callbackId;
        requestQueue = Volley.newRequestQueue(activity);
        requestQueue.start();
    }

    /**
     * The queue is built on the React application context, which does not depend on an activity.
     * Preferences still go through the activity taken here.
     */
    public ApiRequest(ReactApplicationContext reactContext) {
        activity = reactContext.getCurrentActivity();
        requestQueue = Volley.newRequestQueue(reactContext);
        requestQueue.start();
    }

    /**
     * Only the provider name reaches the log. lat, lng, address and count are not used.
     */
    public void evaluateLogRequest(double lat, double lng, String address, String provider, int count) {
        Log.v("LocationManagerAndroid ", provider);
    }

    /**
     * For example, lat 31.2 and lng 121.5 produce location=121.5,31.2 in the query. The result
     * goes to callback under the label "Gaode".
     */
    public void getGaodeLocation(double lat, double lng, final ApiRequestCallback callback, final Promise evaluatePromise) {
        // Gaode expects the location as "longitude,latitude"
        String URL = "https://restapi.amap.com/v3/geocode/regeo?key=YOUR_AMAP_KEY&location=" + lng + "," + lat + "&poitype=Business Offices &radius=1&extensions=all&batch=false&roadlevel=";

        Request<String> req = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the raw reply before parsing, which shows what came back even when no
                // address is found.
                Log.d("baiduloc", "resp:" + response);
                String address = "";
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    // getJSONObject throws JSONException when "regeocode" is missing, so a reply
                    // without it ends in the catch block with address still empty.
                    obj = obj.getJSONObject("regeocode");
                    if (obj.has("formatted_address")) {
                        address = obj.getString("formatted_address");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty address covers three cases: unparsable JSON, a missing field, or an
                // empty formatted_address. All three report onError.
                if (address.isEmpty()) {
                    Log.v(tag, "Gaode can't address");
                    callback.onError("Gaode", lat, lng, evaluatePromise);
                } else {
                    // For example, O'Hare "Gate" becomes O\'Hare \"Gate\". Each replacement only
                    // adds a backslash before its own quote character, so the two calls do not
                    // affect each other.
                    address = address.replace("'", "\\'");
                    address = address.replace("\"", "\\\"");
                    Log.v(tag, "Gaode address " + address);

                    // Unlike the Google, LocationIQ and Geocoder paths, this path stores no
                    // provider in preferences.
                    callback.onSuccess("Gaode", lat, lng, address, evaluatePromise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String resp = "", debugInfo = "";
                Log.d(tag, "Gaode error" + error);
                try {
                    // Decodes the error body with the charset named in the response headers.
                    // Volley's parseCharset falls back to ISO-8859-1 when the headers give none.
                    if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.headers != null) {
                        resp = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // debugInfo ends up holding the error body when there is one, and otherwise the
                // error message.
                if (resp.isEmpty()) {
                    debugInfo = error.getMessage();
                } else if (!resp.isEmpty()) {
                    debugInfo = resp;
                }

                if (error != null) {
                    error.printStackTrace();
                }

                // Any Volley failure, whether timeout, no connection or an HTTP error status, ends
                // here as onError.
                callback.onError("Gaode", lat, lng, evaluatePromise);
            }
        });

        // The request gets a 60000 ms initial timeout and one retry. With the default backoff
        // multiplier of 1 the retry timeout doubles to 120000 ms, so a stalled request can take
        // about 180 s before onError.
        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);
    }

    /**
     * Google takes latitude first, for example latlng=31.2,121.5. The result goes to callback
     * under the label "Google".
     */
    public void getGoogleAddress(double lat, double lng, final ApiRequestCallback callback, final Promise evaluatePromise) {
        String URL = "https://maps.googleapis.com/maps/api/geocode/json?&latlng=" + lat + "," + lng + "&key=YOUR_GOOGLE_API_KEY" ;

        Request<String> req = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String address = "";
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    // getJSONArray throws when "results" is missing, which leaves address empty.
                    // Only the first result is used.
                    if (obj.getJSONArray("results").length() > 0) {
                        if (obj.getJSONArray("results").get(0) != null) {
                            address = obj.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (address.isEmpty()) {
                    Log.v(tag, "Google can't get address");
                    callback.onError("Google", lat, lng, evaluatePromise);
                } else {
                    Log.v(tag, "Google address " + address);

                    // commit writes the preference synchronously, so "Google" is stored before
                    // onSuccess runs.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putString("provider", "Google").commit();
                    address = address.replace("'", "\\'");
                    address = address.replace("\"", "\\\"");
                    callback.onSuccess("Google", lat, lng, address, evaluatePromise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String resp = "";
                try {
                    if (error != null) {
                        if (error.networkResponse != null) {
                            if(error.networkResponse.data != null && error.networkResponse.headers != null) {
                                resp = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    if(!e.getMessage().isEmpty()) {
                        resp = e.getMessage();
                    }
                }

                String debugInfo = "";
                if (resp != null) {
                    if (resp.isEmpty()) {
                        debugInfo = error.getMessage();
                    } else if (!resp.isEmpty()) {
                        debugInfo = resp;
                    }
                }

                if (error != null) {
                    Log.d("err1", "resp: " + error.getMessage());
                }
                // Reports failure whatever the HTTP status or body was.
                callback.onError("Google", lat, lng, evaluatePromise);
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);
    }

    /**
     * Latitude and longitude go in separate lat and lon parameters. The result goes to callback
     * under the label "LocationIQ".
     */
    public void getLocationIQAddress(final double lat, final double lng, final ApiRequestCallback callback, final Promise evaluatePromise) {
        String URL = "https://us1.locationiq.com/v1/reverse.php?key=YOUR_LOCATIONIQ_KEY&lat=" + lat + "&lon=" + lng + "&format=json";

        Request<String> req = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String address = "";
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    // getString throws JSONException when display_name is absent, so a reply
                    // without it reaches the catch block and then onError.
                    if (obj.getString("display_name") != null) {
                        address = obj.getString("display_name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (address.isEmpty()) {
                    Log.v(tag, "LocationIQ can't get address");
                    callback.onError("LocationIQ", lat, lng, evaluatePromise);

                } else {
                    // The provider label is stored before the address is logged and escaped.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putString("provider", "LocationIQ").commit();

                    Log.v(tag, "LocationIQ address " + address);
                    address = address.replace("'", "\\'");
                    address = address.replace("\"", "\\\"");
                    callback.onSuccess("LocationIQ", lat, lng, address, evaluatePromise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String resp = "";
                try {
                    if (error != null) {
                        if (error.networkResponse != null) {
                            if(error.networkResponse.data != null && error.networkResponse.headers != null) {
                                resp = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                    if(e.getMessage() != null) {
                        if (!e.getMessage().isEmpty()) {
                            resp = e.getMessage();
                        }
                    }
                }

                String debugInfo = "";
                if (resp != null) {
                    if (resp.isEmpty()) {
                        debugInfo = error.getMessage();
                    } else if (!resp.isEmpty()) {
                        debugInfo = resp;
                    }
                }

                if (error != null) {
                    // This path only reports onError. Moving on to the next service is left to
                    // whoever implements the callback.
                    Log.d("err", "resp: " + error.getMessage() + ", use locationIQ2 instead");
                }
                Log.v(tag, "LocationIQ can't get address");
                callback.onError("LocationIQ", lat, lng, evaluatePromise);
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);
    }//locationiq

    /**
     * Works like getLocationIQAddress but with the second key, and reports and stores the label
     * "LocationIQ2".
     */
    public void getLocationIQ2Address(final double lat, final double lng, final ApiRequestCallback callback, final Promise evaluatePromise) {
        String URL = "https://us1.locationiq.com/v1/reverse.php?key=YOUR_LOCATIONIQ2_KEY&lat=" + lat + "&lon=" + lng + "&format=json";

        Request<String> req = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String address = "";
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    if (obj.getString("display_name") != null) {
                        address = obj.getString("display_name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (address.isEmpty()) {
                    Log.v(tag, "LocationIQ2 can't get address");
                    callback.onError("LocationIQ2", lat, lng, evaluatePromise);

                } else {
                    // Stores "LocationIQ2", so preferences record which of the two LocationIQ keys
                    // produced the address.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putString("provider", "LocationIQ2").commit();

                    Log.v(tag, "LocationIQ2 address " + address);
                    address = address.replace("'", "\\'");
                    address = address.replace("\"", "\\\"");
                    callback.onSuccess("LocationIQ2", lat, lng, address, evaluatePromise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String resp = "";
                try {
                    if (error != null) {
                        if (error.networkResponse != null) {
                            if(error.networkResponse.data != null && error.networkResponse.headers != null) {
                                resp = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                    if(e.getMessage() != null) {
                        if (!e.getMessage().isEmpty()) {
                            resp = e.getMessage();
                        }
                    }
                }

                String debugInfo = "";
                if (resp != null) {
                    if (resp.isEmpty()) {
                        debugInfo = error.getMessage();
                    } else if (!resp.isEmpty()) {
                        debugInfo = resp;
                    }
                }

                if (error != null) {
                    // Moving on to another service is left to the callback; this class only
                    // reports onError.
                    Log.d("err", "resp: " + error.getMessage() + ", use google instead");
                }
                Log.v(tag, "LocationIQ2 can't get address");
                callback.onError("LocationIQ2", lat, lng, evaluatePromise);
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);
    }//locationiq2

    /**
     * Runs synchronously on the calling thread, because Geocoder.getFromLocation blocks while it
     * looks up the address. Both the callback and any preference write happen before this method
     * returns.
     */
    public void getGeocoderAddress(double lat, double lng, ApiRequestCallback callback, Promise evaluatePromise, Context context) {
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        String address = "";

        try {
            // Asks for at most one match. A null or empty list leaves address empty, which leads
            // to onError.
            addresses = gcd.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() != 0) {
                if (addresses.get(0) != null) {
                    Address detailAddress = addresses.get(0);

                    // getMaxAddressLineIndex() is the index of the last line, so it is included
                    for (int i = 0; i <= detailAddress.getMaxAddressLineIndex(); i++) {
                        if (!address.isEmpty()) {
                            address += ", ";
                        }
                        address += detailAddress.getAddressLine(i);
                    }
                    // no address lines: build the address from its parts
                    if (address.isEmpty()) {
                        // Fallback order is feature name, thoroughfare, admin area, postal code,
                        // then country, skipping any that are null. For example, feature "12",
                        // thoroughfare "High St" and country "UK" give "12, High St, UK".
                        if (detailAddress.getFeatureName() != null) {
                            if (!address.isEmpty()) {
                                address += ", ";
                            }
                            Log.d("feature", "feat:" + detailAddress.getFeatureName());
                            address += detailAddress.getFeatureName();
                        }
                        if (detailAddress.getThoroughfare() != null) {
                            if (!address.isEmpty()) {
                                address += ", ";
                            }
                            Log.d("throughfare", "thoroughfare:" + detailAddress.getThoroughfare());
                            address += detailAddress.getThoroughfare();
                        }
                        if (detailAddress.getAdminArea() != null) {
                            if (!address.isEmpty()) {
                                address += ", ";
                            }
                            Log.d("admin", "admin:" + detailAddress.getAdminArea());
                            address += detailAddress.getAdminArea();
                        }

                        if (detailAddress.getPostalCode() != null) {
                            if (!address.isEmpty()) {
                                address += ", ";
                            }
                            Log.d("pc", "pc:" + detailAddress.getPostalCode());
                            address += detailAddress.getPostalCode();
                        }

                        if (detailAddress.getCountryName() != null) {
                            if (!address.isEmpty()) {
                                address += ", ";
                            }
                            Log.d("cc", "pc:" + detailAddress.getCountryName());
                            address += detailAddress.getCountryName();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A lookup IOException, such as no network or no backend service, leaves address empty
            // and so reports onError.
            e.printStackTrace();
        }

        // The same empty test covers no match, no usable fields and an IO failure.
        if (address.isEmpty()) {
            Log.v(tag, "Geocoder can't address");
            callback.onError("Geocoder", lat, lng, evaluatePromise);
        } else {
            address = address.replace("'", "\\'");
            address = address.replace("\"", "\\\"");
            Log.v(tag, "Geocoder address " + address);

            // The Geocoder is built from context, but the provider is stored through activity, so
            // both must be usable here.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("provider", "Geocoder").commit();

            callback.onSuccess("Geocoder", lat, lng, address, evaluatePromise);
        }
    }//getGeocoderAddress

    /**
     * Same Google URL as getGoogleAddress, but the caller's listeners handle the reply. The queued
     * request is returned, so the caller can cancel or tag it.
     */
    public Request<String> getGeoLocation(double lat, double lng, Response.Listener<String> respListener, Response.ErrorListener errListener) {
        String url = "https://maps.googleapis.com/maps/api/geocode/json?&latlng=" + lat + "," + lng + "&key=YOUR_GOOGLE_API_KEY";

        // The listeners are passed straight to Volley, which calls them on its delivery thread, by
        // default the main thread.
        Request<String> req = new StringRequest(Request.Method.GET, url, respListener, errListener);

        // Same 60 s timeout and single retry as the callback-based methods.
        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);

        return req;
    }//getGeoLocation

    /**
     * Uses the first LocationIQ key with caller-supplied listeners and returns the queued request.
     */
    public Request<String> getLocationIQGeoLocation(double lat, double lng, Response.Listener<String> respListener, Response.ErrorListener errListener) {
        String url = "https://us1.locationiq.com/v1/reverse.php?key=YOUR_LOCATIONIQ_KEY&lat=" + lat + "&lon=" + lng + "&format=json";

        // The caller parses the reply, which carries the address in display_name when it comes
        // from this service.
        Request<String> req = new StringRequest(Request.Method.GET, url, respListener, errListener);

        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);

        return req;
    }//getLocationIQGeoLocation

    //baidu
    public void getBaiduAddress(double latWgs84, double lngWgs84, final ApiRequestCallback callback, final Promise evaluatePromise) {
        // Baidu works with BD-09 coordinates, so convert from WGS-84 first
        WGSPointer wgsPointer = new WGSPointer(latWgs84, lngWgs84);
        // The converted point is used only in the URL. The callback still receives the original
        // WGS-84 values latWgs84 and lngWgs84.
        GeoPointer geoPointer = wgsPointer.toBDPointer();

        // coord_type=bd09ll matches the converted point, with latitude placed before longitude.
        String URL = "https://api.map.baidu.com/cloudrgc/v1?location=" + geoPointer.getLatitude() + "," + geoPointer.getLongitude() + "&geotable_id=YOUR_GEOTABLE_ID&coord_type=bd09ll&ak=YOUR_BAIDU_AK";
        Request<String> req = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the raw reply so it can be compared with the address that ends up being
                // picked.
                Log.d(tag, "Baidu resp:" + response);
                String address = "";
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    // Here formatted_address is read at the top level of the reply, unlike the
                    // Gaode path, which first enters "regeocode".
                    if (obj.has("formatted_address")) {
                        address = obj.getString("formatted_address");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (address.isEmpty()) {
                    Log.v(tag, "Baidu can't address");
                    // Reports the original WGS-84 coordinates, not the converted ones.
                    callback.onError("Baidu", latWgs84, lngWgs84, evaluatePromise);
                } else {
                    address = address.replace("'", "\\'");
                    address = address.replace("\"", "\\\"");
                    Log.v(tag, "Baidu address " + address);

                    // Like the Gaode path, success here stores no provider in preferences.
                    callback.onSuccess("Baidu", latWgs84, lngWgs84, address, evaluatePromise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String resp = "", debugInfo = "";

                Log.d(tag, "Baidu error" + error);
                try {
                    // Reads the error body only when a network response, its data and its headers
                    // are all present; otherwise resp stays empty.
                    if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.headers != null) {
                        resp = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (resp.isEmpty()) {
                    debugInfo = error.getMessage();
                } else if (!resp.isEmpty()) {
                    debugInfo = resp;
                }
                if (error != null) {
                    error.printStackTrace();

                    // Logs the error message under the same tag as the Gaode reply log, so both
                    // appear together when filtering.
                    Log.d("baiduloc", "err:" + error.getMessage());
                }

                // Any Volley failure, including timeouts after the retry, ends as onError with the
                // label "Baidu".
                callback.onError("Baidu", latWgs84, lngWgs84, evaluatePromise);
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        requestQueue.add(req);
    }//getBaiduAddress

    //baidu
    public Request<String> getBaiduLocation(double latitude, double longitude, Response.Listener<String> respListener, Response.ErrorListener errListener) {
        // No conversion happens here. The URL declares coord_type=bd09ll, so the caller must pass
        // BD-09 coordinates, not raw GPS values.
        String URL = "https://api.map.baidu.com/cloudrgc/v1?location=" + latitude + "," + longitude + "&geotable_id=YOUR_GEOTABLE_ID&coord_type=bd09ll&ak=YOUR_BAIDU_AK";

        // Parsing, escaping and any preference write are left to the caller's listeners.
        Request<String> req = new StringRequest(Request.Method.GET, URL, respListener, errListener);

        RetryPolicy policy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        req.setRetryPolicy(policy);
        // Queued immediately with the same retry policy. The returned request can still be
        // cancelled before its response is delivered.
        requestQueue.add(req);

        return req;
    }
}//ApiRequest
