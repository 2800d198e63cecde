/*
 * Represents one group member, holding a name, key, marker and visibility flag. It also keeps a
 * date-ordered history of points, and holds the most recently added point separately as lastPoint.
 * The group reads lastPoint to decide whether the member is active.
 */
package com.fenrebex.trackkit.realtimetracking.group;

import com.google.gson.annotations.Expose;

import java.util.TreeMap;

public class RealtimeTrackingUser {

    @Expose
    private String name = null;

    @Expose
    private String key = null;

    @Expose
    private int marker = 0;

    @Expose
    private RealtimeTrackingPoint lastPoint = null;

    @Expose
    private boolean show = true;

    private TreeMap<Long, RealtimeTrackingPoint> points = null;

    public RealtimeTrackingUser(String name, String key, int marker) {
        this.name = name;
        this.key = key;
        this.marker = marker;
    }

    /**
     * Ignores null; a point with the same date replaces the stored one, and lastPoint becomes this
     * point even if its date is older than others already held.
     */
    public void addPoint(RealtimeTrackingPoint point) {
        if (point != null) {
            if (points == null) {
                points = new TreeMap<>();
            }
            points.put(point.getDate(), point);
            this.lastPoint = point;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMarker() {
        return marker;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public TreeMap<Long, RealtimeTrackingPoint> getPoints() {
        return points;
    }

    public RealtimeTrackingPoint getLastPoint() {
        return lastPoint;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
