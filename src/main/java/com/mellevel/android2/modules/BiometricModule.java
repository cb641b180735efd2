/*
 * Bridges the platform BiometricPrompt to JavaScript. doFaceID checks the USE_BIOMETRIC
 * permission, shows a system prompt and reports each outcome as a string in a "FaceID" device
 * event rather than as a return value. isAvailable resolves a promise with whether that permission
 * is granted and the device declares a face feature. A private SharedPreferences file, opened once
 * in the constructor, holds a single string whose key is the same constant that names the file.
 * Each prompt gets a freshly created cancellation signal, which is kept in a field.
 */
package com.mellevel.android2.modules;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BiometricModule extends ReactContextBaseJavaModule {

    private Context mContext;
    /**
     * Used both as the name of the preferences file and as the one key stored inside it.
     */
    private static final String FACEID_AUTH_SP_KEY = "FACEID AUTH SP_KEY";
    SharedPreferences sharedPreferences;
    /**
     * Replaced on every call to getCancellationSignal, so it only ever refers to the signal of the
     * most recent prompt.
     */
    private CancellationSignal cancellationSignal;

    public BiometricModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        // MODE_PRIVATE keeps the file readable only by this app's UID.
        this.sharedPreferences = reactContext.getSharedPreferences(FACEID_AUTH_SP_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "BiometricModule";
    }

    @ReactMethod
    private Boolean checkBiometricSupport() {
        // Only the runtime permission state is checked here, not hardware or enrollment. A false
        // result makes doFaceID return without showing anything.
        if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * JavaScript receives these through the device event emitter by subscribing to eventName;
     * eventData arrives as a plain string.
     */
    private void emitDeviceEvent(String eventName, String eventData) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventData);
    }

    /**
     * Shows the biometric prompt for face authentication.
     * The result is emitted to JavaScript as a "FaceID" event.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    @ReactMethod
    public void doFaceID() {
        // When the permission check fails, nothing is shown and no "FaceID" event is emitted, so
        // JavaScript gets no reply at all.
        if (checkBiometricSupport()) {
            BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(getCurrentActivity())
                    .setTitle("Face Authentication")
                    .setSubtitle("Authentication is required to continue")
                    .setDescription("This app uses biometric authentication to protect your data.")
                    .setNegativeButton("Cancel", getCurrentActivity().getMainExecutor(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .build();

            // The signal and callback are built fresh for each prompt, so no state carries over
            // from an earlier attempt.
            biometricPrompt.authenticate(
                    getCancellationSignal(),
                    getCurrentActivity().getMainExecutor(),
                    getAuthenticationCallback());
        }
    }

    /**
     * Gets the authentication callback.
     *
     * @return the authentication callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    @ReactMethod
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        // Each callback maps to one fixed event string. onAuthenticationError sends
        // "noFaceIDEnrolled" whatever errorCode is, and onAuthenticationHelp sends
        // "authenticationError".
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                emitDeviceEvent("FaceID", "noFaceIDEnrolled");
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // The platform calls this for each rejected attempt while the prompt stays open,
                // so one prompt can emit several "authenticationFailed" events before it ends.
                emitDeviceEvent("FaceID", "authenticationFailed");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
                // Help messages are non-fatal and can repeat, so this event may precede a later
                // success.
                emitDeviceEvent("FaceID", "authenticationError");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                emitDeviceEvent("FaceID", "authenticationSuccess");
            }
        };
    }

    /**
     * Creates a new cancellation signal for the biometric prompt.
     *
     * @return the new cancellation signal.
     */
    @ReactMethod
    private CancellationSignal getCancellationSignal() {
        // A new signal is needed per prompt because a CancellationSignal that has been cancelled
        // stays cancelled; the registered cancel listener does nothing.
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });

        return cancellationSignal;
    }

    @ReactMethod
    public void isAvailable(Promise promise) {

        PackageManager packageManager = getCurrentActivity().getPackageManager();

        // Same permission test as checkBiometricSupport. Without the permission the promise
        // resolves false before any features are checked.
        if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            promise.resolve(false);
            return;
        }

        // Resolves true when either the platform face feature or the vendor face feature string is
        // declared. A device with only other biometric features resolves false.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) ||
                packageManager.hasSystemFeature("com.samsung.android.bio.face")) { //Samsung face authentication
            promise.resolve(true);
            return;
        }

        promise.resolve(false);
    }

    /**
     * Sets the FaceID authentication SharedPreferences.
     *
     * @param value value to be set.
     */
    @ReactMethod
    public void setFaceIDAuthKey(String value) {
        // apply() writes to disk asynchronously, but the in-memory copy is updated at once, so
        // getFaceIDAuthKey sees the new value immediately. Putting null removes the key.
        sharedPreferences.edit().putString(FACEID_AUTH_SP_KEY, value).apply();
    }

    /**
     * Gets the FaceID authentication SharedPreferences value.
     *
     * @return the FaceID authentication value.
     */
    public String getFaceIDAuthKey() {
        // Returns null until setFaceIDAuthKey has stored a value. It has no @ReactMethod, so only
        // Java code can call it.
        return sharedPreferences.getString(FACEID_AUTH_SP_KEY, null);
    }
}
