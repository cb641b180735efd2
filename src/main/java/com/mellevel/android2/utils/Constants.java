/*
 * Shared constants: a preference key, the location permissions to request, activity request codes,
 * and the timezone ids that LocationUtil treats as China when setting its isChina flag.
 */
package com.mellevel.android2.utils;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String IMEI_UUID = "IMEI_UUID";
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    public static final int START_NEW_LOCATION_REQUEST_CODE = 7;
    public static final int START_NEW_IBEACON_REQUEST_CODE = 7;
    public static final int FACE_RECOGNITION_REQUEST_CODE = 11;
    public static List<String> chinaCity = Arrays.asList("Asia/Chongqing","Asia/Shanghai", "Asia/Urumqi", "Asia/Harbin", "Asia/Kashgar");

}
