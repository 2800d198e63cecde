/*
 * Callbacks a map controller sends to its owner: requests to create a waypoint or label at a
 * LatLng, changes to measure lines and circles, requests to show label or waypoint properties, and
 * camera changes, which pass the MapController itself.
 */
package com.fenrebex.trackkit.map.controller;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.waypoint.Waypoint;

public interface MapControllerHandler {

    void addNewWaypoint(LatLng latLng);
    void addNewLabel(LatLng latLng);

    void updateMeasureLineValue(double distance, int lineIndex);
    void measurementDistanceChange();

    void measurementCircleChanged();
    void measurementCircleAdded();
    void measurementCircleRemoved();

    void showLabelProperties(Label label);
    void showWaypointProperties(Waypoint waypoint);

    void mapCameraChange(MapController mapController);
}
