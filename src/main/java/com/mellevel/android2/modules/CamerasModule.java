/*
 * Starts one of two camera activities from JavaScript with startActivityForResult, using request
 * code 1 for the card frame camera and 2 for the front camera. Any result is delivered to the
 * current activity's onActivityResult. The promise passed in is never resolved or rejected.
 */
package com.mellevel.android2.modules;

import android.content.Intent;

import com.mellevel.android2.camera.CardFrameCameraActivity;
import com.mellevel.android2.camera.FrontCameraActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CamerasModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public CamerasModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // Return the name of the module
        return "CamerasModule";
    }

    /**
     * Launches the card frame camera activity.
     *
     * @param promise Unused.
     */
    @ReactMethod
    public void launchCardFrameCamera(Promise promise) {
        Intent intent = new Intent(getReactApplicationContext(), CardFrameCameraActivity.class);
        // Request code 1 is how onActivityResult tells a card frame capture apart from a front
        // camera capture, which uses code 2.
        getCurrentActivity().startActivityForResult(intent, 1);
    }

    /**
     * Launches the front camera activity.
     *
     * @param promise Unused.
     */
    @ReactMethod
    public void launchFrontCamera(Promise promise) {
        Intent intent = new Intent(getReactApplicationContext(), FrontCameraActivity.class);
        getCurrentActivity().startActivityForResult(intent, 2);
    }
}
