/* Stand-in for the geocoding web services that the app calls (Google Geocoding, LocationIQ, AMap regeo,
 * Baidu cloudrgc), which can't be reached here: a local HTTP server that answers each in its own
 * response format with the nearest place of a small table, and with an empty result elsewhere. */
package webservices;

import android.location.Location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeocodingServer {
    /** Latitude, longitude, address. */
    private static final Object[][] PLACES = {
            {1.2834, 103.8607, "10 Bayfront Avenue, Singapore 018956"},
            {51.5007, -0.1246, "Westminster, London SW1A 0AA, United Kingdom"},
            {31.2304, 121.4737, "上海市黄浦区人民大道200号"},
    };
    private static final float RADIUS_METRES = 2000;

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public GeocodingServer() throws IOException {
        // No path checks an API key; the real services reject requests without a valid one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Google Geocoding: latlng=lat,lng
        server.createContext("/maps/api/geocode/json", exchange -> {
            String place = nearest(query(exchange).get("latlng"), false);
            // Results carry only formatted_address; Google's also hold address components,
            // geometry and place ids.
            respond(exchange, 200, place == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[{\"formatted_address\":" + JSONObject.quote(place) + "}],\"status\":\"OK\"}");
        });
        // LocationIQ: lat=..&lon=..; nothing found is a 404
        server.createContext("/v1/reverse.php", exchange -> {
            Map<String, String> query = query(exchange);
            String place = nearest(query.get("lat") + "," + query.get("lon"), false);
            respond(exchange, place == null ? 404 : 200, place == null ? "{\"error\":\"Unable to geocode\"}"
                    : "{\"display_name\":" + JSONObject.quote(place) + "}");
        });
        // AMap regeo: location=lng,lat
        server.createContext("/v3/geocode/regeo", exchange -> {
            String place = nearest(query(exchange).get("location"), true);
            respond(exchange, 200, "{\"status\":\"1\",\"regeocode\":{\"formatted_address\":"
                    + JSONObject.quote(place == null ? "" : place) + "}}");
        });
        // Baidu cloudrgc: location=lat,lng
        server.createContext("/cloudrgc/v1", exchange -> {
            String place = nearest(query(exchange).get("location"), false);
            respond(exchange, 200, "{\"status\":0,\"formatted_address\":" + JSONObject.quote(place == null ? "" : place) + "}");
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The request URIs received, in order. */
    public List<String> getRequests() {
        return requests;
    }

    private Map<String, String> query(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String nearest(String coordinates, boolean lngFirst) {
        String[] parts = coordinates == null ? new String[0] : coordinates.split(",");
        if (parts.length != 2) {
            return null;
        }
        double first = Double.parseDouble(parts[0]);
        double second = Double.parseDouble(parts[1]);
        float[] distance = new float[1];
        String best = null;
        float bestDistance = RADIUS_METRES;
        for (Object[] place : PLACES) {
            Location.distanceBetween(lngFirst ? second : first, lngFirst ? first : second, (double) place[0], (double) place[1], distance);
            if (distance[0] <= bestDistance) {
                bestDistance = distance[0];
                best = (String) place[2];
            }
        }
        return best;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
