/*
 * Returns device identifiers to JavaScript as an array of strings. On API 29 and up it returns a
 * random UUID that is made once and kept in shared preferences. Below that it needs
 * READ_PHONE_STATE and returns the IMEI or device ID of each phone slot.
 */
package com.mellevel.android2.modules;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.mellevel.android2.utils.Constants;

import java.util.UUID;

import javax.inject.Inject;

public class IMEIModule extends ReactContextBaseJavaModule
{
    /**
     * Name of the preferences file used when no SharedPreferences was injected.
     */
    public static final String SP_KEY = "BIPO_SP_KEY";
    private final ReactApplicationContext reactContext;

    private TelephonyManager tm;
    /**
     * May be supplied by injection; getImei falls back to the SP_KEY file when it is still null.
     */
    @Inject
    SharedPreferences sharedPreferences;


    public IMEIModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.reactContext = reactContext;
        tm = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public String getName()
    {
        return "IMEIModule";
    }

    private boolean hasPermission()
    {
        // Before API 23 permissions are granted at install, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        } else
        {
            return reactContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @ReactMethod
    public void getImei(Promise promise)
    {
        WritableNativeArray imeis;

        // From API 29 no telephony call is made and no permission is checked; the persisted UUID
        // stands in as a one-element array.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if(sharedPreferences == null)
            {
                sharedPreferences = reactContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
            }
            String uuid = sharedPreferences.getString(Constants.IMEI_UUID, "");
            // With no stored value, a new random UUID is saved with apply, so later calls return
            // the same one until the preferences are cleared.
            if(uuid == "")
            {
                uuid = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(Constants.IMEI_UUID, uuid).apply();
            }
            imeis = Arguments.fromJavaArgs(new String[]{uuid});
        }
        else
        {
            // Rejects without reading anything when READ_PHONE_STATE is not granted.
            if (!hasPermission())
            {
                promise.reject(new RuntimeException("Missing permission android.permission.READ_PHONE_STATE"));
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // One entry per phone slot: a dual-SIM device with count 2 gives a two-element
                // array, using getImei from API 26 and getDeviceId(slot) before that.
                int count = tm.getPhoneCount();
                String[] ids = new String[count];
                for (int i = 0; i < count; i++)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        ids[i] = tm.getImei(i);
                    } else
                    {
                        ids[i] = tm.getDeviceId(i);
                    }
                }
                imeis = Arguments.fromJavaArgs(ids);
            } else
            {
                // Before API 23 only the single getDeviceId value is returned.
                imeis = Arguments.fromJavaArgs(new String[]{tm.getDeviceId()});
            }
        }
        promise.resolve(imeis);
    }
}
