/* Stand-in for com.lbt05 EvilTransform, which is not served: just the members that this app calls,
 * doing the WGS-84 -> GCJ-02 -> BD-09 conversion. */
package com.lbt05.EvilTransform;

public class GeoPointer {
    protected final double latitude;
    protected final double longitude;

    public GeoPointer(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    boolean isOutOfChina() {
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }
}
