/* Stand-in for Huawei HMS / AppGallery Connect, whose SDKs are not served: just the members that this
 * app calls. */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

/**
 * Plain stand-in for Huawei's push sign-in service, which issues tokens from its servers: it has no
 * token to give, so it fails, and says why where HMS Core is missing.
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
        throw new ApiException("the push service of " + appId + " is not reachable from this build");
    }
}
