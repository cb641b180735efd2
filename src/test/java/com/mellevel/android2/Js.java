/*
 * Test helper that plays the JavaScript side. start launches the app, module fetches a native
 * module by name, and JsPromise and JsCallback record what modules send back. events reads device
 * events from the current React context. await and offMain pump Robolectric's main looper so that
 * posted work runs while a test waits. web starts a single local geocoding server per JVM and
 * routes https URLs to it.
 */
package com.mellevel.android2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import webservices.GeocodingServer;

/** The JavaScript side of the tests: it starts the app in its host, calls modules and keeps what they send back. */
public class Js {
    /** Keeps the first resolve or reject and ignores later ones, as React Native does; counts them all. */
    public static class JsPromise implements Promise {
        public boolean settled;
        public boolean resolved;
        public Object value;
        public String code;
        public Throwable error;
        public int calls;

        /**
         * Tests assert calls == 1 to show that a module settled once; the stored fields never
         * change after the first settle.
         */
        private void settle(boolean ok, Object value, String code, Throwable error) {
            calls++;
            if (!settled) {
                settled = true;
                resolved = ok;
                this.value = value;
                this.code = code;
                this.error = error;
            }
        }

        @Override public void resolve(Object value) { settle(true, value, null, null); }
        /**
         * A reject with only a message stores that message in code.
         */
        @Override public void reject(String message) { settle(false, null, message, null); }
        @Override public void reject(Throwable throwable) { settle(false, null, null, throwable); }
        /**
         * With a code, the message goes into value; with userInfo, value holds the map and the
         * message is not kept.
         */
        @Override public void reject(String code, String message) { settle(false, message, code, null); }
        @Override public void reject(String code, String message, WritableMap userInfo) { settle(false, userInfo, code, null); }
    }

    /** Keeps the arguments of each invoke. */
    public static class JsCallback implements Callback {
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        /**
         * The first argument of the first invoke; it throws when nothing has been invoked yet or
         * when the first invoke had no arguments.
         */
        public Object first() {
            return calls.get(0)[0];
        }
    }

    private static GeocodingServer web;

    /** Launches MainActivity, which MainApplication's host fills with the app's modules. */
    public static ActivityController<MainActivity> start() {
        // setup drives the activity through create, start and resume, so the test gets a resumed
        // activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(MainActivity activity, String name) {
        // An unchecked cast to the type the caller assigns, so a wrong type fails at that
        // assignment with ClassCastException.
        return (T) activity.getCurrentReactContext().getNativeModule(name);
    }

    /** The data of each device event of that name, in order. */
    public static List<Object> events(MainActivity activity, String name) {
        List<Object> data = new ArrayList<>();
        ReactContext context = activity.getCurrentReactContext();
        // Each emitted event is read as a pair of name and data.
        for (Object[] event : context.getEmittedEvents()) {
            if (event[0].equals(name)) {
                data.add(event[1]);
            }
        }
        return data;
    }

    /** Runs the main looper until done holds, for up to 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of a 10 ms sleep make the 20 s. On time-out it returns quietly, so the
        // caller must check its own condition afterwards.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            // Idling runs everything posted to the paused main looper, which is where replies are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A blocking bridge method runs on JS's thread, not on the main one, which delivers the responses. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        // A fresh thread for each call, while the main looper keeps being pumped so that a call
        // waiting on main-thread work can finish. result.get rethrows a failure wrapped in
        // ExecutionException.
        ExecutorService js = Executors.newSingleThreadExecutor();
        Future<T> result = js.submit(call);
        await(result::isDone);
        js.shutdown();
        return result.get();
    }

    /** The geocoding stand-in; the code's https URLs are routed to it on this machine. */
    public static synchronized GeocodingServer web() throws IOException {
        if (web == null) {
            web = new GeocodingServer();
            int port = web.getPort();
            // The factory can be set only once per JVM, hence the single server kept in a static
            // field. Returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    try {
                        return new URI("http", null, "127.0.0.1", port, url.getPath(), url.getQuery(), null).toURL().openConnection();
                    } catch (URISyntaxException e) {
                        throw new IOException(e);
                    }
                }
            });
        }
        return web;
    }
}
