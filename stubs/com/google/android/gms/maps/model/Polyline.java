/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline on a GoogleMap; its setters and remove() change what the map holds. */
public final class Polyline {

    private final List<Polyline> map;
    private volatile List<LatLng> points;
    private volatile int color;
    private volatile float width;

    /** Made by GoogleMap.addPolyline; map is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void remove() {
        map.remove(this);
    }
}
