/*
 * Checks that getImei resolves a one-element array holding a UUID string, that the value is the
 * same across calls and for a fresh module built on the application context, and that it is the
 * one stored under IMEI_UUID in the SP_KEY preferences.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IMEIModuleTest {
    @Test
    public void getImeiGivesOneStoredUuid() {
        MainActivity activity = Js.start().get();
        IMEIModule imei = Js.module(activity, "IMEIModule");
        ReadableArray first = imei(imei);
        assertEquals(1, first.size());
        // UUID.fromString throws on a non-UUID string, which fails the test.
        String uuid = UUID.fromString(first.getString(0)).toString();
        assertEquals(uuid, imei(imei).getString(0));
        // A separate module instance reads back the same stored id.
        assertEquals(uuid, imei(new IMEIModule(new ReactApplicationContext(activity.getApplication()))).getString(0));
        assertEquals(uuid, activity.getSharedPreferences(IMEIModule.SP_KEY, 0).getString("IMEI_UUID", null));
    }

    /**
     * Reads the value right away, so it relies on getImei resolving before it returns.
     */
    private static ReadableArray imei(IMEIModule module) {
        Js.JsPromise promise = new Js.JsPromise();
        module.getImei(promise);
        return (ReadableArray) promise.value;
    }
}
