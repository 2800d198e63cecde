/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap; its setters and remove() change what the map holds. */
public final class Marker {

    private final List<Marker> map;
    private volatile LatLng position;
    private volatile float rotation;
    private BitmapDescriptor icon;
    private final boolean draggable;
    private final String title;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; map is the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        draggable = options.isDraggable();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** Shows the info window of this marker (the map shows one at a time). */
    public void showInfoWindow() {
        for (Marker marker : map) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.remove(this);
        infoWindowShown = false;
    }
}
