/*
 * Drives ApiRequest's reverse-geocoding lookups against a GeocodingServer, which answers from a
 * three-place table with a 2 km radius. Before each test, start builds a fresh ApiRequest on the
 * app's React context. The provider lookups report to an Outcome, which the await helper creates,
 * hands to the lookup and reads back once a callback has set it. Each provider is checked once at
 * a listed place and once at (-40, -120), where the server finds nothing and the lookup must end
 * in onError.
 */
package com.mellevel.android2.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import webservices.GeocodingServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * Read only by baiduLookupSendsBd09, for the request URIs the app sent.
     */
    private GeocodingServer web;
    private ApiRequest api;

    /** Keeps how each lookup ended: "provider: address", or "provider failed". */
    private static class Outcome implements ApiRequest.ApiRequestCallback {
        /**
         * Null until either callback runs; await waits for the first non-null value, and a fresh
         * Outcome per lookup keeps results apart.
         */
        String result;

        @Override
        public void onSuccess(String provider, double lat, double lng, String address, Promise promise) {
            result = provider + ": " + address;
        }

        @Override
        public void onError(String provider, double lat, double lng, Promise promise) {
            result = provider + " failed";
        }
    }

    @Before
    public void start() throws Exception {
        web = Js.web();
        MainActivity activity = Js.start().get();
        // The cast relies on ReactActivity.onCreate building a ReactApplicationContext as the
        // current context.
        api = new ApiRequest((ReactApplicationContext) activity.getCurrentReactContext());
    }

    @Test
    public void gaodeLookup() throws Exception {
        // Outcome never touches the promise, so null is passed. (-40, -120) lies thousands of
        // kilometres from every table entry, so the server's address comes back empty and the
        // lookup must report failure.
        assertEquals("Gaode: 上海市黄浦区人民大道200号", await(callback -> api.getGaodeLocation(31.2304, 121.4737, callback, null)));
        assertEquals("Gaode failed", await(callback -> api.getGaodeLocation(-40, -120, callback, null)));
    }

    @Test
    public void baiduLookupSendsBd09() throws Exception {
        assertEquals("Baidu: 上海市黄浦区人民大道200号", await(callback -> api.getBaiduAddress(31.2304, 121.4737, callback, null)));
        List<String> requests = web.getRequests();
        // Requests are logged in arrival order, so the last one is the Baidu lookup just made; its
        // location parameter is lat,lng.
        String[] location = Uri.parse(requests.get(requests.size() - 1)).getQueryParameter("location").split(",");
        double latOffset = Double.parseDouble(location[0]) - 31.2304;
        double lngOffset = Double.parseDouble(location[1]) - 121.4737;
        // The window expects the sent point to be shifted from the WGS-84 input by about +0.004
        // latitude and +0.011 longitude, the size of a BD-09 conversion near Shanghai. Raw
        // coordinates would give offsets of zero and fail both checks.
        assertTrue(latOffset > 0.003 && latOffset < 0.005);
        assertTrue(lngOffset > 0.010 && lngOffset < 0.012);
        assertEquals("Baidu failed", await(callback -> api.getBaiduAddress(-40, -120, callback, null)));
    }

    @Test
    public void rawRequestsHandOnTheBody() throws Exception {
        String[] body = new String[3];
        api.getGeoLocation(1.2834, 103.8607, response -> body[0] = response, error -> body[0] = "error");
        api.getLocationIQGeoLocation(1.2834, 103.8607, response -> body[1] = response, error -> body[1] = "error");
        api.getBaiduLocation(31.2343, 121.4848, response -> body[2] = response, error -> body[2] = "error");
        // Error callbacks also fill their slot, so a failed request still satisfies this condition
        // and then fails the matching contains check.
        Js.await(() -> body[0] != null && body[1] != null && body[2] != null);
        // 1.2834, 103.8607 is exactly the Singapore table entry.
        assertTrue(body[0].contains("\"formatted_address\":\"10 Bayfront Avenue"));
        assertTrue(body[1].contains("\"display_name\":\"10 Bayfront Avenue"));
        // 31.2343, 121.4848 as given lies about 1.1 km from the Shanghai entry, inside the
        // server's 2 km radius.
        assertTrue(body[2].contains("人民大道"));
    }

    /**
     * Lets each test start one ApiRequest call with a lambda that wires in the given Outcome.
     */
    private interface Lookup {
        void start(Outcome callback);
    }

    private static String await(Lookup lookup) throws Exception {
        Outcome outcome = new Outcome();
        lookup.start(outcome);
        Js.await(() -> outcome.result != null);
        return outcome.result;
    }
}
