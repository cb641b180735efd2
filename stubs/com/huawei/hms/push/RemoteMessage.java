/* Stand-in for Huawei HMS / AppGallery Connect, whose SDKs are not served: just the members that this
 * app calls. */
package com.huawei.hms.push;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A push message: its data are the string values of the bundle it was made from. */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            data.put(key, bundle.getString(key));
        }
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }

    public String getData() {
        return new JSONObject(data).toString();
    }

    /** This stand-in carries data messages only. */
    public Notification getNotification() {
        return null;
    }

    public abstract static class Notification {
        public abstract String getBody();
    }
}
