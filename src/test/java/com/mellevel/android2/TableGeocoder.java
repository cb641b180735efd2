/*
 * Robolectric shadow of Geocoder: getFromLocation ignores the point and maxResults and returns the
 * shared addresses list.
 */
package com.mellevel.android2;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The platform Geocoder for tests: it answers every point with the addresses that a test sets. */
@Implements(Geocoder.class)
public class TableGeocoder {
    /**
     * Static and shared by all tests, so a test sets it before use, and it keeps that value
     * afterwards.
     */
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses;
    }
}
