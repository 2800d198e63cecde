package com.fenrebex.trackkit.realtimetracking.response;

import com.google.android.gms.maps.model.LatLng;

/**
 * One group in a locate reply: the group's own position (its key is the group key, which is the
 * creator's public key), its other members and, on request, their tails. error is set instead
 * when the key is unknown.
 */
public class RealtimeTrackingBody {

    private String key = null;

    private String error = null;

    private String name = null;

    private int marker = 0;

    private double lat = 0;

    private double lon = 0;

    private String heading = null;

    /**
     * Epoch milliseconds.
     */
    private long time = 0;

    private RealtimeTrackingMemeber[] members = null;

    private RealtimeTrackingTail[] group_tails = null;

    public String getKey() {
        return key;
    }

    public String getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public int getMarker() {
        return marker;
    }

    public LatLng getLocation() {
        return new LatLng(lat, lon);
    }

    public String getHeading() {
        return heading;
    }

    public long getTime() {
        return time;
    }

    public RealtimeTrackingMemeber[] getMemebers() {
        return members;
    }

    public RealtimeTrackingTail[] getGroup_tails() {
        return group_tails;
    }
}
