/*
 * Robolectric start-up test: it launches MainActivity through Js.start, checks that
 * MainApplication is the application, and checks that each of the ten modules can be found by name
 * in the current React context.
 */
package com.mellevel.android2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityHoldsAllTenModules() {
        MainActivity activity = Js.start().get();
        assertSame(MainApplication.class, RuntimeEnvironment.getApplication().getClass());
        // These names must match what each module reports. A module added to AppPackage is not
        // checked until its name is listed here.
        for (String name : new String[]{"BiometricModule", "CamerasModule", "FaceRecognitionModule", "GeneralModule", "GeoLocationModule",
                "IBeaconModule", "IMEIModule", "NotificationModule", "SMSRetrieverModule", "WifiModule"}) {
            ReactContextBaseJavaModule module = Js.module(activity, name);
            assertNotNull(name, module);
            assertSame(activity, activity.getCurrentReactContext().getCurrentActivity());
            System.out.println("module: " + module.getName());
        }
    }
}
