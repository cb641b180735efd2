/*
 * Exposes push-service helpers to React Native JavaScript under the name NotificationModule. It
 * offers a synchronous check of which mobile service framework the device has, a promise-based
 * Huawei push token fetch, and a promise-based query of whether the app may post notifications.
 * The methods are independent, keep no state between calls, and each reads the React application
 * context afresh.
 */
package com.mellevel.android2.modules;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import javax.annotation.Nonnull;

public class NotificationModule extends ReactContextBaseJavaModule {
    private  String TAG = NotificationModule.class.getSimpleName();
    private static ReactApplicationContext reactContext = null;


    public NotificationModule(ReactApplicationContext reactContext){
        super(reactContext);
        NotificationModule.reactContext = reactContext;
    }

    @Nonnull
    @Override
    public String getName(){
        return "NotificationModule";
    }



    /**
     * This is a blocking synchronous method, so JavaScript receives the string directly rather
     * than a promise. Google Play services win when both are present, so a device with both
     * reports Google; the result is one of Google, Huawei or notAvailable.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String checkServiceAvailablilityOnDevices(){
        int isSupportedGMS = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getReactApplicationContext());
        if(isSupportedGMS == ConnectionResult.SUCCESS){
            return "Google";
        }
        // Huawei services are only queried when Google services are unavailable
        int isSupportedHMS = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getReactApplicationContext());
        if(isSupportedHMS == com.huawei.hms.api.ConnectionResult.SUCCESS){
            return "Huawei";
        }else{
            return "notAvailable";
        }
    }

    @ReactMethod
    public void getToken(Promise promise) {
        try {
            // The app id comes from the AppGallery Connect config under client/app_id and is
            // passed with the HCM scope to request the push token.
            String appId = AGConnectServicesConfig.fromContext(getReactApplicationContext()).getString("client/app_id");
            String token = HmsInstanceId.getInstance(getReactApplicationContext()).getToken(appId, "HCM");
            // A null or empty token rejects with a fixed message; an ApiException is logged and
            // rejects with its string form.
            if (!TextUtils.isEmpty(token)) {
                promise.resolve(token);
            } else {
                promise.reject("get token failed, empty token");
            }
        } catch (ApiException e) {
            Log.e(TAG, "get token failed, " + e);
            promise.reject(e.toString());

        }
    }

    @ReactMethod
    public void hasNotificationPermission(Promise promise){
        Tasks.call(()-> NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled())
                .addOnCompleteListener(task -> {
                    if(task.isSuccessful()){
                        // Resolves 1 or 0 rather than a boolean; a failed task rejects with the
                        // task's exception.
                        promise.resolve(task.getResult() ? 1 : 0);
                    }else{
                        promise.reject(task.getException());
                    }
                });
    }
}
