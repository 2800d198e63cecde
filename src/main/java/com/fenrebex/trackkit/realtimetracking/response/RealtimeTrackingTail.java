package com.fenrebex.trackkit.realtimetracking.response;

/**
 * The recent track of one member in a locate reply. Each point is [lat, lon, heading, time in epoch
 * milliseconds], newest first.
 */
public class RealtimeTrackingTail {

    private String key = null;

    private double[][] points = null;

    public String getKey() {
        return key;
    }

    public double[][] getPoints() {
        return points;
    }
}
