package com.fenrebex.trackkit.realtimetracking.group;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;

/**
 * One reported position of a group member. The group list is saved with only @Expose fields, so
 * the coordinate is kept as two plain numbers.
 */
public class RealtimeTrackingPoint {

    @Expose
    private double lat = 0;

    @Expose
    private double lon = 0;

    @Expose
    private double heading = 0;

    /**
     * Epoch milliseconds.
     */
    @Expose
    private long date = 0;

    public RealtimeTrackingPoint(LatLng coordinate, double heading, long date) {
        this.lat = coordinate.latitude;
        this.lon = coordinate.longitude;
        this.heading = heading;
        this.date = date;
    }

    public LatLng getCoordinate() {
        return new LatLng(lat, lon);
    }

    public long getDate() {
        return date;
    }
}
