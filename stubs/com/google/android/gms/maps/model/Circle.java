/*
 * Stand-in for com.google.android.gms.maps.model.Circle of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a GoogleMap; its setters and remove() change what the map holds. */
public final class Circle {

    private final List<Circle> map;
    private volatile LatLng center;
    private volatile double radius;
    private volatile int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addCircle; map is the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.getCenter();
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        map.remove(this);
    }
}
