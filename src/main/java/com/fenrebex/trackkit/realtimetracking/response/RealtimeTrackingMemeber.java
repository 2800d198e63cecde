/*
 * Holds one member's values as the locate reply gave them, with getters only.
 */
package com.fenrebex.trackkit.realtimetracking.response;

import com.google.android.gms.maps.model.LatLng;

/**
 * One member of a group in a locate reply.
 */
public class RealtimeTrackingMemeber {

    private String key = null;

    private String name = null;

    private int marker = 0;

    private double lat = 0;

    private double lon = 0;

    /**
     * Text, unlike the numeric heading in RealtimeTrackingPoint.
     */
    private String heading = null;

    /**
     * Epoch milliseconds.
     */
    private long time = 0;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getMarker() {
        return marker;
    }

    /**
     * Builds a new LatLng on each call from the two plain numbers.
     */
    public LatLng getLocation() {
        return new LatLng(lat, lon);
    }

    public String getHeading() {
        return heading;
    }

    public long getTime() {
        return time;
    }
}
