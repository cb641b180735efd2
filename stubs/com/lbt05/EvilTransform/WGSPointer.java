/* Stand-in for com.lbt05 EvilTransform, which is not served: just the members that this app calls,
 * doing the WGS-84 -> GCJ-02 -> BD-09 conversion. */
package com.lbt05.EvilTransform;

/** A WGS-84 point (GPS). Points outside China are not offset. */
public class WGSPointer extends GeoPointer {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public WGSPointer(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /** To GCJ-02, the offset grid of China's maps. */
    private GeoPointer toGCJPointer() {
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = latitude / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new GeoPointer(latitude + dLat, longitude + dLng);
    }

    /** To BD-09, Baidu's grid, through GCJ-02. */
    public GeoPointer toBDPointer() {
        if (isOutOfChina()) {
            return new GeoPointer(latitude, longitude);
        }
        GeoPointer gcj = toGCJPointer();
        double x = gcj.getLongitude();
        double y = gcj.getLatitude();
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new GeoPointer(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
