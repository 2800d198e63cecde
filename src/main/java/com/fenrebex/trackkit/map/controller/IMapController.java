/*
 * Declares what a map controller offers the rest of the app: distance and circle measurement,
 * camera moves, realtime tracking group members, recording and loaded tracks, label and waypoint
 * markers, the location marker, map type and position hit tests. Results and user requests come
 * back through the MapControllerHandler set with setDelegate, while updateOptions reports
 * completion through its own UpdateMapHandler.
 */
package com.fenrebex.trackkit.map.controller;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.util.ArrayList;

public interface IMapController {

    void setDelegate(MapControllerHandler delegate);

    /**
     * Takes its handler per call, separate from the delegate; that handler has the single callback
     * complete().
     */
    void updateOptions(UpdateMapHandler updateMapHandler);

    /**
     * A pair of operations over the map cache: one clears it, the other saves its information.
     */
    void clearMapCache();
    void saveCacheInfo();

    //----------------------------------------------------------------------------------------------
    // Measurement
    //----------------------------------------------------------------------------------------------
    void setMeasureMode(boolean isEnable);

    void setMeasureCircleMode(boolean isEnable);

    boolean getMeasureCircleMode();

    void setShowMeasureLine(boolean show);

    double getMeasurementCircleRadius();

    double getMeasurementCircleAngle();

    int indexOfSelectedMeasurementMarker();

    void deleteSelectedMeasurementMarker();

    void deleteMeasurementCircle();

    boolean isSaveCircle();

    void clearMeasurement();

    ArrayList<LatLng> getAllMeasurementPoints();

    /**
     * Measurement state passes in and out as plain double arrays: distance, circle, and a general
     * one, each with a setter of the same shape.
     */
    double[] getDistanceMeasurementState();

    double[] getCircleMeasurementState();

    double[] getMeasurementState();

    void setDistanceMeasurementState(double[] state);

    void setCircleMeasurementState(double[] state);

    void setMeasurementState(double[] state);

    /**
     * Takes no argument, so it works from state the implementation already holds, such as arrays
     * given to the setters above.
     */
    void restoreMeasurementState();

    //----------------------------------------------------------------------------------------------
    // Camera
    //----------------------------------------------------------------------------------------------
    void moveCamera(Location location);
    /**
     * Overload of the Location version for a bare LatLng.
     */
    void moveCamera(LatLng latLng);

    void zoomIn();
    void zoomOut();

    void setDisplayCenter(Point point);

    //----------------------------------------------------------------------------------------------
    // Realtime tracking group
    //----------------------------------------------------------------------------------------------
    void updateRealtimeTrackingGroups();
    void selectRTTMember(RealtimeTrackingUser user);

    //----------------------------------------------------------------------------------------------
    // Track
    //----------------------------------------------------------------------------------------------
    void setRecordingTrack(Track track);
    void updateRecordingTrack();
    void clearRecordingTrack();
    /**
     * Waypoint markers are removed in batches, one method for the recording track and one for the
     * loaded track.
     */
    void deleteRecordingTrackWaypointMarker(ArrayList<Waypoint> waypointsForDelete);
    void clearPath();
    void recordingPaused();

    /**
     * Loading is split in two: this call receives the track and its file path, and
     * displayPreparedLoadedTrack, which takes no arguments, must come afterwards to show what was
     * prepared.
     */
    void prepareLoadedTrack(Track loadedTrack, String trackPath);
    void displayPreparedLoadedTrack();
    void clearLoadedTrack();
    void deleteLoadedTrackWaypointMarker(ArrayList<Waypoint> waypointsForDelete);
    void setPath(Track path);

    //----------------------------------------------------------------------------------------------
    // Label
    //----------------------------------------------------------------------------------------------
    void addLabelToMap(Label label);
    void updateLabelMarker(Label label);
    void selectLabel(Label label);
    void removeLabelMarker(Label label);
    /**
     * Batch counterpart of removeLabelMarker for several labels at once.
     */
    void deleteLabelsMarker(ArrayList<Label> labels);

    //----------------------------------------------------------------------------------------------
    // Waypoint
    //----------------------------------------------------------------------------------------------
    void addWaypointToMap(Waypoint waypoint);
    void updateWaypointMarker(Waypoint waypoint);
    void selectWaypoint(Waypoint waypoint);
    void removeWaypointMarker(Waypoint waypoint);

    //----------------------------------------------------------------------------------------------
    // Location
    //----------------------------------------------------------------------------------------------
    void updateLocationMarker(Location location);

    //----------------------------------------------------------------------------------------------
    // Getters and setters
    //----------------------------------------------------------------------------------------------
    void setMapType(int mapType);
    int getMapType();

    //----------------------------------------------------------------------------------------------
    // Detection
    //----------------------------------------------------------------------------------------------
    boolean detectCoordinatePosition(int x, int y, LatLng latLng);

    boolean detectMarkerPosition(int x, int y);

}
