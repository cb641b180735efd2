/*
 * Maps a latitude and longitude to an IANA zone id through a TimeZoneEngine that is built lazily.
 */
package com.mellevel.android2.utils;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.time.ZoneId;

/**
 * Finds the time zone of a point with the timeshape engine. The engine takes seconds to build, so
 * it is built once, on first use.
 */
public class TimezoneMapper {
    /**
     * The JVM initialises this holder class, and so builds the engine, once and thread-safely on
     * the first access to INSTANCE.
     */
    private static class Engine {
        static final TimeZoneEngine INSTANCE = TimeZoneEngine.initialize();
    }

    /** The zone id, such as "Asia/Shanghai", or "unknown" for a point with no zone or out of range. */
    public static String latLngToTimezoneString(double lat, double lng) {
        try {
            // query returns an Optional, and an empty one maps to unknown.
            return Engine.INSTANCE.query(lat, lng).map(ZoneId::getId).orElse("unknown");
        } catch (IllegalArgumentException e) {
            return "unknown";
        }
    }
}
