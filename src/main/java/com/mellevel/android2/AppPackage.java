/*
 * Builds the list of native modules that React Native registers for the app, one new instance of
 * each, all sharing the same ReactApplicationContext. MainApplication's host asks for this list
 * through getPackages, and the tests then look each module up by the name it reports, through
 * Js.module.
 */
package com.mellevel.android2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mellevel.android2.modules.BiometricModule;
import com.mellevel.android2.modules.CamerasModule;
import com.mellevel.android2.modules.FaceRecognitionModule;
import com.mellevel.android2.modules.GeneralModule;
import com.mellevel.android2.modules.GeoLocationModule;
import com.mellevel.android2.modules.IBeaconModule;
import com.mellevel.android2.modules.IMEIModule;
import com.mellevel.android2.modules.NotificationModule;
import com.mellevel.android2.modules.SMSRetrieverModule;
import com.mellevel.android2.modules.WifiModule;

import java.util.Arrays;
import java.util.List;

/** The app's native modules, handed to React Native. */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a new module is added by listing it here.
        // AppStartTest's list of names must then grow with it.
        return Arrays.<NativeModule>asList(
                new BiometricModule(reactContext),
                new CamerasModule(reactContext),
                new FaceRecognitionModule(reactContext),
                new GeneralModule(reactContext),
                new GeoLocationModule(reactContext),
                new IBeaconModule(reactContext),
                new IMEIModule(reactContext),
                new NotificationModule(reactContext),
                new SMSRetrieverModule(reactContext),
                new WifiModule(reactContext));
    }
}
