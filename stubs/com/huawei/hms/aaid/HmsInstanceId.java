/* Stand-in for Huawei HMS / AppGallery Connect, whose SDKs are not served: just the members that this
 * app calls. */
package com.huawei.hms.aaid;

import android.content.Context;
import android.provider.Settings;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Plain stand-in for Huawei's push sign-in service, which issues tokens from its servers: where HMS
 * Core is installed it gives a token computed from the app id, the scope and the device's ANDROID_ID,
 * and where HMS Core is missing it fails.
 */
public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new ApiException("HMS Core is not installed");
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((appId + "/" + scope + "/" + device).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
