package com.fenrebex.trackkit.track;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.server.track.ServerDownloadedTrack;
import com.fenrebex.trackkit.server.track.ServerTrack;
import com.fenrebex.trackkit.server.track.ServerWaypoint;
import com.fenrebex.trackkit.server.track.ServerWaypointField;
import com.fenrebex.trackkit.server.track.ServerWaypointMediaItem;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Track with its points, waypoints, sensors and statistic.
 */
public class Track {

    private int countOfPoints = 0;
    private int countOfMovingPoints = 0;
    private double distance = 0.0;
    private double averageSpeed = 0.0;
    private double moveAverageSpeed = 0.0;
    private double maxSpeed = 0.0;
    /**
     * These start at opposite extremes so the first point with altitude sets both. A track without
     * altitude keeps these values.
     */
    private double maxAltitude = -Double.MAX_VALUE;
    private double minAltitude = Double.MAX_VALUE;
    private double altitudeGain = 0.0;
    private double altitudeLost = 0.0;
    private int time = 0;
    private int stopTime = 0;
    private String name = null;
    private String note = null;
    private String tag = null;
    private int type = 0;
    /**
     * The bounds start inverted so the first point sets all four. An empty track keeps this
     * inverted box.
     */
    private double nortEastBoundLat = -90.0;
    private double nortEastBoundLon = -180.0;
    private double southWestBoundLat = 90.0;
    private double southWestBoundLon = 180.0;
    private Date createDate = null;
    private ArrayList<Waypoint> waypoints = null;

    /**
     * Points are grouped into segments, and new points always go into the last one.
     */
    private ArrayList<ArrayList<TrackPoint>> segments;

    private HashMap<String, Sensor> sensors;

    /**
     * Initialize a new track.
     */
    public Track() {
        // Gson builds Track through this no-arg constructor, so any field missing from the JSON
        // keeps these defaults.
        this(true);
    }

    /**
     * Initialize a new track.
     *
     * @param newTrackAndFill - if true, then create segment for points, array for waypoints and sensors, if false then only current date.
     */
    public Track(boolean newTrackAndFill) {
        try {
            // With false, segments, waypoints and sensors stay null, so addPoint and newSegment
            // fail until segments are set. Waypoints and sensors are created on demand by their
            // add methods.
            if (newTrackAndFill) {
                this.segments = new ArrayList<>();
                this.waypoints = new ArrayList<>();
                this.sensors = new HashMap<>();
                this.segments.add(new ArrayList<TrackPoint>());
            }
            this.createDate = new Date();
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Load track from directory in app memory.
     *
     * @param dir - directory in app memory to load.
     * @return track object or null if track not existed or error happens.
     */
    public static Track trackFromFile(String dir) {
        try {

            File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + dir);
            File file = new File(trackDir, "track.json");
            if (file.exists()) {

                // Dates go through DateTypeAdapter here. loadTrack and the save methods use Gson's
                // default date form.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
                JsonReader reader = new JsonReader(new FileReader(file));
                try {
                    return gson.fromJson(reader, Track.class);
                } finally {
                    reader.close();
                }
            }
        } catch (Exception ex) {
            new Debugger(ex);
        }
        return null;
    }

    /**
     * Load track form file.
     *
     * @param path - path to file with track.
     * @return track object, or null if file not exists or error happen.
     */
    public static Track loadTrack(String path) {
        try {

            File file = new File(path);
            if (file.exists()) {

                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new FileReader(file));
                try {
                    return gson.fromJson(reader, Track.class);
                } finally {
                    reader.close();
                }
            }
        } catch (Exception ex) {
            new Debugger(ex);
        }
        return null;
    }

    /**
     * Get track object from ServerDownloadedTrack.
     *
     * @param downloadedTrack - the track what was downloaded from server.
     * @return track object.
     */
    public static Track trackFromServerTrack(ServerDownloadedTrack downloadedTrack) {
        if (downloadedTrack != null) {
            try {

                ServerTrack trackFromServer = downloadedTrack.getTrack_data();
                if (trackFromServer != null) {
                    Track track = new Track();
                    // Server times are in seconds. The long literal keeps the multiplication in
                    // long: 1,600,000,000 becomes 1,600,000,000,000 ms.
                    track.setCreateDate(new Date(trackFromServer.metadata.getCreation_date() * 1000l));
                    track.setName(trackFromServer.getName());
                    track.setNote(trackFromServer.metadata.getDescription());
                    track.setTag(trackFromServer.metadata.getTags());
                    track.setType(trackFromServer.metadata.getActivity());
                    // The constructor already made one empty segment. The first server segment
                    // fills it, and each later one opens a new segment first.
                    int cyc = 1;
                    for (ArrayList<String[]> arrLoad : trackFromServer.getTrack()) {
                        if (cyc > 1) {
                            track.newSegment();
                        }
                        for (String[] trackPointFromServer : arrLoad) {
                            TrackPoint point = new TrackPoint();
                            try {
                                // longer point arrays fall through to parse every shorter field as well
                                switch (trackPointFromServer.length) {
                                    case 0:
                                    case 1:
                                        // This continues the point loop, so arrays of 0 or 1
                                        // elements add no point.
                                        continue;
                                    // Default only matches lengths of 5 or more, since 0 to 4 have
                                    // their own labels. Each field's parse failure is ignored on
                                    // its own, so a bad speed still keeps date and altitude.
                                    default:
                                        try {
                                            // The server value is divided by 3.6 before storing: a
                                            // field of 36 is stored as 10.
                                            point.setSpeed(Double.parseDouble(trackPointFromServer[4]) / 3.6);
                                        } catch (NumberFormatException e) {
                                        }
                                    case 4:
                                        try {
                                            point.setDate(Long.parseLong(trackPointFromServer[3])*1000l);
                                        } catch (NumberFormatException e) {
                                        }
                                    case 3:
                                        try {
                                            point.setAltitude(Double.parseDouble(trackPointFromServer[2]));
                                        } catch (NumberFormatException e) {
                                        }
                                    case 2:
                                        break;
                                }
                                try {
                                    // Unparsable coordinates drop the point. A point without a
                                    // speed field gets one derived from distance and time inside
                                    // addPoint when hasSpeed is false.
                                    point.setCoordinate(new LatLng(Double.parseDouble(trackPointFromServer[0]), Double.parseDouble(trackPointFromServer[1])));
                                    track.addPoint(point);
                                } catch (NumberFormatException e) {
                                }
                            } catch (Exception ex) {
                                // A failure on one point is logged, and only that point is
                                // skipped.
                                new Debugger(ex);
                            }
                        }
                        cyc++;
                    }
                    if (trackFromServer.getWps() != null) {
                        for (ServerWaypoint serverWay : trackFromServer.getWps()) {
                            // Ids come from getNewWaypointId, so they run 1, 2, 3 in server order.
                            Waypoint way = new Waypoint(new LatLng(serverWay.getLat(), serverWay.getLon()), serverWay.getEle(), track.getNewWaypointId());
                            way.setName(serverWay.getTitle());
                            way.setNote(serverWay.getDescription());
                            way.setCreateDate(new Date(serverWay.getDate() * 1000l));
                            // Icons are shifted down by one and floored at 0: icon 3 gives type 2,
                            // and icons 0 and 1 both give 0.
                            way.setType(Math.max(serverWay.getIcon() - 1, 0));
                            if (serverWay.getAudio() != null) {
                                way.setSoundMD5(serverWay.getAudio().getMd5());
                                // If the md5 leaves isSound false, the audio id is stored in its
                                // place.
                                if (!way.isSound()) {
                                    way.setSoundMD5(serverWay.getAudio().getId());
                                }
                                // Resource URLs are looked up by the item's id, not its md5. An
                                // item without an entry gets no URL.
                                if (downloadedTrack.getResources() != null && downloadedTrack.getResources().containsKey(serverWay.getAudio().getId())) {
                                    way.setSoundLoadUrl(downloadedTrack.getResources().get(serverWay.getAudio().getId()).getURL());
                                }
                            }
                            if (serverWay.getAmazon_imgs() != null) {
                                for (ServerWaypointMediaItem serverItem : serverWay.getAmazon_imgs()) {
                                    WaypointMediaItem item = new WaypointMediaItem(way.getNewMediaItemId(), serverItem.getMd5(), WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE);
                                    item.setTitle(serverItem.getTitle());
                                    if (downloadedTrack.getResources() != null && downloadedTrack.getResources().containsKey(serverItem.getId())) {
                                        item.setUrl(downloadedTrack.getResources().get(serverItem.getId()).getURL());
                                    }
                                    way.addMediaItem(item);
                                }
                            }
                            if (serverWay.getPhotos() != null) {
                                for (ServerWaypointMediaItem serverItem : serverWay.getPhotos()) {
                                    WaypointMediaItem item = new WaypointMediaItem(way.getNewMediaItemId(), serverItem.getMd5(), WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.URL_IMAGE, serverItem.getSrc(), serverItem.getTitle());
                                    way.addMediaItem(item);
                                }
                            }
                            if (serverWay.getVideos() != null) {
                                for (String video : serverWay.getVideos()) {
                                    WaypointMediaItem item = new WaypointMediaItem(way.getNewMediaItemId(), null, WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.YOUTUBE, video, null);
                                    way.addMediaItem(item);
                                }
                            }
                            if (serverWay.getFields() != null) {
                                for (ServerWaypointField field : serverWay.getFields()) {
                                    way.addURL(field);
                                }
                            }
                            track.addWaypoint(way);
                        }
                    }

                    // Times are computed only after all points are in, since calculateTime reads
                    // the finished segments.
                    track.calculateTime();

                    Collection<Sensor> arrSensor = downloadedTrack.getTrack_data().getSensors();
                    if (arrSensor != null) {
                        // Sensors are keyed by type, so a later sensor of the same type replaces
                        // an earlier one.
                        for (Sensor sensor : arrSensor) {
                            track.addSensor(sensor);
                        }
                    }
                    return track;
                }
            } catch (Exception ex) {
                new Debugger(ex);
            }
        }
        return null;
    }

    /**
     * Smooth the speed of a point against the acceleration of the last points in the segment.
     */
    private double filterSpeed(TrackPoint location, ArrayList<TrackPoint> arrLoad) {
        double speed = 0.0;
        try {

            // With two points or fewer there is nothing to compare against, so the raw speed is
            // returned unchanged.
            if (arrLoad.size() <= 2) {
                speed = location.getSpeed();
            } else {
                int iRangeForAverage = 12;
                double dCutValueFactor = 0.1;
                double dminAcceleration = 19.6;
                double dAverageSpeed = 0.0;
                double dAverageGPSCurrentSpeed = 0.0;

                // The window is the last 12 stored points. iStart is raised to 1 so that i - 1
                // stays a valid index: with 5 points the window runs over indexes 1 to 4.
                int iStart = arrLoad.size() - iRangeForAverage;
                int iStop = arrLoad.size();
                if (iStart < 1) {
                    iStart = 1;
                }
                if (iStart >= iStop) {
                    speed = location.getSpeed();
                } else {
                    int iCount = 0;
                    // Despite its name, dAverageSpeed collects acceleration: each step adds the
                    // speed change per whole second. Steps under one second add nothing but still
                    // count in the divisor, which pulls the mean toward zero.
                    for (int i = iStart; i < iStop; i++) {
                        TrackPoint curL = arrLoad.get(i);
                        TrackPoint oldL = arrLoad.get(i - 1);
                        // Integer division gives whole seconds: 1999 ms is 1 and 999 ms is 0.
                        long timeInterval = (curL.getDate() - oldL.getDate()) / 1000l;
                        if (timeInterval > 0) {
                            dAverageSpeed += (curL.getSpeed() - oldL.getSpeed()) / timeInterval;
                        }
                        iCount++;
                    }
                    if (iCount != 0) {
                        dAverageSpeed /= iCount;
                    }
                    iCount = 0;
                    for (int i = iStart; i < iStop; i++) {
                        TrackPoint curL = arrLoad.get(i);
                        dAverageGPSCurrentSpeed += curL.getSpeed();
                        iCount++;
                    }
                    if (iCount != 0) {
                        dAverageGPSCurrentSpeed /= iCount;
                    }
                    // The band limit is picked from the window's mean raw speed. A mean of 5 falls
                    // in the under-9 band and gives 10.
                    double maxAccelerationFactorForCurrentSpeed;
                    if (dAverageGPSCurrentSpeed < 3) {
                        maxAccelerationFactorForCurrentSpeed = 3d;
                    } else if (dAverageGPSCurrentSpeed < 9) {
                        maxAccelerationFactorForCurrentSpeed = 10d;
                    } else if (dAverageGPSCurrentSpeed < 25) {
                        maxAccelerationFactorForCurrentSpeed = 15d;
                    } else if (dAverageGPSCurrentSpeed < 55) {
                        maxAccelerationFactorForCurrentSpeed = 20d;
                    } else if (dAverageGPSCurrentSpeed < 100) {
                        maxAccelerationFactorForCurrentSpeed = 30d;
                    } else {
                        maxAccelerationFactorForCurrentSpeed = 40d;
                    }

                    TrackPoint curAverageAccelerationPos = arrLoad.get(iStop - 1);
                    // If no whole second has passed since the last stored point, the current
                    // acceleration is set to the window mean. The difference below is then zero
                    // and the last stored speed comes back unchanged.
                    long timeInterval = (location.getDate() - curAverageAccelerationPos.getDate()) / 1000l;
                    double currentAcceleration;
                    if (timeInterval > 0) {
                        currentAcceleration = (location.getSpeed() - curAverageAccelerationPos.getSpeed()) / timeInterval;
                    } else {
                        currentAcceleration = dAverageSpeed;
                    }

                    double dAccelerationDiff = currentAcceleration - dAverageSpeed;
                    // Only rises are cut harder; drops keep the base factor 0.1. Example: window
                    // mean 0, last speed 5, new speed 15 one second later gives a difference of
                    // 10. With a band limit of 10 the factor becomes 0.1 / 5 = 0.02, so the result
                    // is 5 + 10 * 0.02 = 5.2.
                    if (currentAcceleration >= 0d) {
                        if (dAccelerationDiff >= dminAcceleration) {
                            double tempFaktor = ((dAccelerationDiff / dminAcceleration) * 3d);
                            dCutValueFactor /= tempFaktor;
                        }
                        if (dAccelerationDiff >= maxAccelerationFactorForCurrentSpeed) {
                            dCutValueFactor /= ((dAccelerationDiff / maxAccelerationFactorForCurrentSpeed) * 5d);
                        }
                    }
                    dAccelerationDiff = dAccelerationDiff * dCutValueFactor;
                    currentAcceleration = dAverageSpeed + dAccelerationDiff;
                    speed = curAverageAccelerationPos.getSpeed() + timeInterval * currentAcceleration;
                    if (speed < 0) {
                        speed = 0d;
                    }
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
            speed = 0.0;
        }
        return speed;
    }

    /**
     * Start new segment in track.
     */
    public void newSegment() {
        this.segments.add(new ArrayList<TrackPoint>());
    }

    /**
     * Add new point to track and return added point.
     *
     * @param location   - location to add.
     * @param hasMoving- whether the point counts as moving.
     * @return TrackPoint add to track.
     */
    public TrackPoint addPoint(Location location, boolean hasMoving) {
        TrackPoint result = null;
        try {

            // Points always go into the last segment. Distance is measured only from the previous
            // point of that same segment, so the jump between segments is never added. If segments
            // is null the exception is logged and null is returned.
            ArrayList<TrackPoint> segment = this.segments.get(this.segments.size() - 1);
            TrackPoint prew = null;
            if (segment.size() > 0) {
                prew = segment.get(segment.size() - 1);
                double dis = GeolocationFunctions.distanceWithCoordinates(prew.getCoordinate(), new LatLng(location.getLatitude(), location.getLongitude()));
                this.distance += dis;
                // A missing speed is written as 0 into the caller's Location before the TrackPoint
                // is built from it.
                if (!location.hasSpeed()) {
                    location.setSpeed(0);
                }
            } else if (!location.hasSpeed()) {
                location.setSpeed(0);
            }
            // The point records the cumulative distance and the current moving time.
            result = new TrackPoint(location, this.distance, this.time);
            if (prew != null) {
                // Vertical speed is altitude change per whole second. A point in the same second
                // reuses the previous value, and the first point of a segment gets 0. If either
                // point lacks a date or an altitude, nothing is set.
                if (prew.hasDate() && prew.hasAltitude() && result.hasDate() && result.hasAltitude()) {
                    long timeInterval = (result.getDate() - prew.getDate()) / 1000l;
                    if (timeInterval > 0) {
                        result.setVerticalSpeed((result.getAltitude() - prew.getAltitude()) / (double) timeInterval);
                    } else if (prew.hasVerticalSpeed()) {
                        result.setVerticalSpeed(prew.getVerticalSpeed());
                    }
                }
            } else {
                result.setVerticalSpeed(0.0);
            }
            if (this.maxSpeed < result.getSpeed()) {
                this.maxSpeed = result.getSpeed();
            }
            this.countOfPoints++;
            // Running mean: an average of 2 over 3 points plus a new speed of 6 gives (2 * 3 + 6)
            // / 4 = 3.
            this.averageSpeed = (this.averageSpeed * (this.countOfPoints - 1) + result.getSpeed()) / this.countOfPoints;
            // Here the caller decides whether a point counts as moving. addPoint(TrackPoint) and
            // calculateStatistic use speed above 0.89 instead.
            if (hasMoving) {
                this.countOfMovingPoints++;
                this.moveAverageSpeed = (this.moveAverageSpeed * (this.countOfMovingPoints - 1) + result.getSpeed()) / this.countOfMovingPoints;
            }
            if (result.hasAltitude()) {
                if (this.maxAltitude < result.getAltitude()) {
                    this.maxAltitude = result.getAltitude();
                }
                if (this.minAltitude > result.getAltitude()) {
                    this.minAltitude = result.getAltitude();
                }
                if (prew != null) {
                    // Equal altitudes take the else branch and add 0 to altitudeLost.
                    if (result.getAltitude() > prew.getAltitude()) {
                        this.altitudeGain += (result.getAltitude() - prew.getAltitude());
                    } else {
                        this.altitudeLost += (prew.getAltitude() - result.getAltitude());
                    }
                }
            }
            LatLng curCoordinate = result.getCoordinate();
            if (this.nortEastBoundLat < curCoordinate.latitude) {
                this.nortEastBoundLat = curCoordinate.latitude;
            }
            if (this.nortEastBoundLon < curCoordinate.longitude) {
                this.nortEastBoundLon = curCoordinate.longitude;
            }
            if (this.southWestBoundLat > curCoordinate.latitude) {
                this.southWestBoundLat = curCoordinate.latitude;
            }
            if (this.southWestBoundLon > curCoordinate.longitude) {
                this.southWestBoundLon = curCoordinate.longitude;
            }

            // Only the add is locked, which pairs with the segments lock saveRecordingTrack holds
            // while serializing. The statistics above are updated without a lock.
            synchronized (segments) {
                segment.add(result);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
            result = null;
        }
        return result;
    }

    /**
     * Add new point to track.
     *
     * @param location - location to add.
     */
    public void addPoint(TrackPoint location) {
        try {

            ArrayList<TrackPoint> segment = this.segments.get(this.segments.size() - 1);
            TrackPoint prew = null;
            if (segment.size() > 0) {
                prew = segment.get(segment.size() - 1);
                double dis = GeolocationFunctions.distanceWithCoordinates(prew.getCoordinate(), location.getCoordinate());
                this.distance += dis;
                // Speed is derived only when the point has none and both points are dated: 50 over
                // 10 seconds gives 5. Within the same second the previous speed is copied.
                if (!location.hasSpeed() && location.hasDate() && prew.hasDate()) {
                    long timeInterval = (location.getDate() - prew.getDate()) / 1000l;
                    if (timeInterval > 0) {
                        location.setSpeed(dis / (double) timeInterval);
                    } else {
                        location.setSpeed(prew.getSpeed());
                    }
                }
            } else if (!location.hasSpeed()) {
                location.setSpeed(0.0);
            }

            // The passed point itself is changed: distance, speed and vertical speed are written
            // into it.
            location.setDistanceFromStart(this.distance);

            if (prew != null) {
                if (prew.hasDate() && prew.hasAltitude() && location.hasDate() && location.hasAltitude()) {
                    long timeInterval = (location.getDate() - prew.getDate()) / 1000l;
                    if (timeInterval > 0) {
                        location.setVerticalSpeed((location.getAltitude() - prew.getAltitude()) / (double) timeInterval);
                    } else if (prew.hasVerticalSpeed()) {
                        location.setVerticalSpeed(prew.getVerticalSpeed());
                    }
                }
            } else {
                location.setVerticalSpeed(0.0);
            }
            if (this.maxSpeed < location.getSpeed()) {
                this.maxSpeed = location.getSpeed();
            }
            this.countOfPoints++;
            this.averageSpeed = (this.averageSpeed * (this.countOfPoints - 1) + location.getSpeed()) / this.countOfPoints;
            if (location.getSpeed() > 0.89) {
                this.countOfMovingPoints++;
                this.moveAverageSpeed = (this.moveAverageSpeed * (this.countOfMovingPoints - 1) + location.getSpeed()) / this.countOfMovingPoints;
            }
            if (location.hasAltitude()) {
                if (this.maxAltitude < location.getAltitude()) {
                    this.maxAltitude = location.getAltitude();
                }
                if (this.minAltitude > location.getAltitude()) {
                    this.minAltitude = location.getAltitude();
                }
                if (prew != null) {
                    if (location.getAltitude() > prew.getAltitude()) {
                        this.altitudeGain += (location.getAltitude() - prew.getAltitude());
                    } else {
                        this.altitudeLost += (prew.getAltitude() - location.getAltitude());
                    }
                }
            }
            LatLng curCoordinate = location.getCoordinate();
            if (this.nortEastBoundLat < curCoordinate.latitude) {
                this.nortEastBoundLat = curCoordinate.latitude;
            }
            if (this.nortEastBoundLon < curCoordinate.longitude) {
                this.nortEastBoundLon = curCoordinate.longitude;
            }
            if (this.southWestBoundLat > curCoordinate.latitude) {
                this.southWestBoundLat = curCoordinate.latitude;
            }
            if (this.southWestBoundLon > curCoordinate.longitude) {
                this.southWestBoundLon = curCoordinate.longitude;
            }

            // Unlike the Location overload, this add is not synchronized on segments.
            segment.add(location);
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Get point counts in track.
     *
     * @return count of points
     */
    public int getCountOfPoints() {
        return countOfPoints;
    }

    /**
     * Get total distance of track.
     *
     * @return distance.
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Set moving time of track.
     *
     * @param time - time of moving.
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Set stop time of track.
     *
     * @param stopTime - stop time of track.
     */
    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * Get moving time of track.
     *
     * @return - moving seconds track.
     */
    public int getTime() {
        return time;
    }

    /**
     * Get stop time of track.
     *
     * @return - stop seconds track.
     */
    public int getStopTime() {
        return stopTime;
    }

    /**
     * Add one second to moving time.
     */
    public void addOneSecondToTime() {
        this.time++;
    }

    /**
     * Add one second to stop time.
     */
    public void addOneSecondToStopTime() {
        this.stopTime++;
    }

    /**
     * Get average speed for all track.
     *
     * @return average speed.
     */
    public double getAverageSpeed() {
        return this.averageSpeed;
    }

    /**
     * Get maximum speed for all track.
     *
     * @return maximum speed.
     */
    public double getMaxSpeed() {
        return this.maxSpeed;
    }

    /**
     * Set name of track.
     *
     * @param name - new name for track.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get previously set name of track.
     *
     * @return name of track.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set tag of track.
     *
     * @param tag - new tag for track.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Get previously set tag of track.
     *
     * @return tag of track.
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * Set description of track.
     *
     * @param note - new note for track.
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Get previously set note of track.
     *
     * @return note of track.
     */
    public String getNote() {
        return this.note;
    }

    /**
     * Set type of track.
     *
     * @param type - new type for track.
     */
    public void setType(String type) {
        // The text is compared with the localized activity names. Null or no match leaves the type
        // unchanged.
        if (type != null) {
            for (int i = 0; i < AdditionalFunctions.activityTypes.length; i++) {
                if (type.equals(LSApplication.getAppContext().getString(AdditionalFunctions.activityTypes[i]))) {
                    this.type = i;
                    return;
                }
            }
        }
    }

    /**
     * Set type of track.
     *
     * @param type - new type for track.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Get previously set type of track.
     *
     * @return type of track.
     */
    public int getType() {
        return this.type;
    }

    /**
     * Get previously set type of track as string.
     *
     * @return type of track.
     */
    public String getStringType() {
        // A type at or above the table length falls back to the first activity name.
        return (type < AdditionalFunctions.activityTypes.length ? LSApplication.getAppContext().getString(AdditionalFunctions.activityTypes[type]) : LSApplication.getAppContext().getString(AdditionalFunctions.activityTypes[0]));
    }

    /**
     * Get create date of track.
     *
     * @return date when track was created.
     */
    public Date getCreateDate() {
        return this.createDate;
    }

    /**
     * Set date when track was created.
     *
     * @param createDate - new date when the track was created.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Get count of moved points.
     *
     * @return count of moved points.
     */
    public int getCountOfMovingPoints() {
        return this.countOfMovingPoints;
    }

    /**
     * Get average moving speed.
     *
     * @return last average moving speed.
     */
    public double getMoveAverageSpeed() {
        return this.moveAverageSpeed;
    }

    /**
     * Get maximum track altitude.
     *
     * @return maximum altitude in track.
     */
    public double getMaxAltitude() {
        return this.maxAltitude;
    }

    /**
     * Get minimum track altitude.
     *
     * @return minimum track altitude.
     */
    public double getMinAltitude() {
        return this.minAltitude;
    }

    /**
     * Get altitude gain from whole track.
     *
     * @return altitude gain in track.
     */
    public double getAltitudeGain() {
        return this.altitudeGain;
    }

    /**
     * Get altitude lost from whole track.
     *
     * @return altitude lost in track.
     */
    public double getAltitudeLost() {
        return this.altitudeLost;
    }

    /**
     * Get north-east bound latitude.
     *
     * @return north-east bound latitude.
     */
    public double getNortEastBoundLat() {
        return this.nortEastBoundLat;
    }

    /**
     * Get north-east bound longitude.
     *
     * @return north-east bound longitude.
     */
    public double getNortEastBoundLon() {
        return this.nortEastBoundLon;
    }

    /**
     * Get south-west bound latitude.
     *
     * @return south-west bound latitude.
     */
    public double getSouthWestBoundLat() {
        return this.southWestBoundLat;
    }

    /**
     * Get south-west bound longitude.
     *
     * @return south-west bound longitude.
     */
    public double getSouthWestBoundLon() {
        return this.southWestBoundLon;
    }

    /**
     * Get segments of track.
     *
     * @return segments for track.
     */
    public ArrayList<ArrayList<TrackPoint>> getSegments() {
        return this.segments;
    }

    /**
     * Set segments for track.
     *
     * @param segments - new segments for current track.
     */
    public void setSegments(ArrayList<ArrayList<TrackPoint>> segments) {
        // Statistics and times are rebuilt from the new segments. The setter below and addSegments
        // leave them as they were.
        this.segments = segments;
        calculateStatistic();
        calculateTime();
    }

    /**
     * Set segments for track without calculating track statistic (distance, speed, etc).
     *
     * @param segments - new segments for current track.
     */
    public void setSegmentsWithoutStatistic(ArrayList<ArrayList<TrackPoint>> segments) {
        this.segments = segments;
    }

    /**
     * Add segments to track.
     *
     * @param arrSegments - segments to add end track.
     */
    public void addSegments(ArrayList<ArrayList<TrackPoint>> arrSegments) {
        if (arrSegments != null) {
            try {

                if (this.segments == null) {
                    this.segments = new ArrayList<>();
                }
                this.segments.addAll(arrSegments);
            } catch (Exception ex) {
                new Debugger(ex, this);
            }
        }
    }

    /**
     * Save current track to directory in app memory.
     *
     * @param dir - directory to save.
     * @return - file Name what was autogenerated.
     * @throws IllegalStateException if the track could not be saved.
     */
    public String saveTrack(String dir) {
        String fileName = dir;
        try {

            // Passing false for ownerOnly grants these permissions to all users, not only the
            // owner.
            File tracksDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks");
            if (!tracksDir.exists()) {
                tracksDir.mkdirs();
                tracksDir.setExecutable(true, false);
                tracksDir.setReadable(true, false);
                tracksDir.setWritable(true, false);
            }
            File trackDir;
            int cyc = 1;
            trackDir = new File(tracksDir, fileName);
            // Taken names get a numeric suffix: if "run" and "run_1" exist, "run_2" is used.
            while (trackDir.exists()) {
                fileName = dir + "_" + (cyc);
                trackDir = new File(tracksDir, fileName);
                cyc++;
            }
            trackDir.mkdirs();
            trackDir.setExecutable(true, false);
            trackDir.setReadable(true, false);
            trackDir.setWritable(true, false);

            saveTrack(trackDir);
        } catch (Exception ex) {
            new Debugger(ex, this);
            // Callers list the track under the returned name, so a failure is thrown instead.
            throw new IllegalStateException(ex);
        }
        return fileName;
    }

    /**
     * Save current recording track to app directory.
     *
     * @return - absolute path of the recording track file, or null on error.
     */
    public String saveRecordingTrack() {
        String fileName = null;
        try {
            File tracksDir = AdditionalFunctions.trackKitDirectory();
            if (!tracksDir.exists()) {
                tracksDir.mkdirs();
                tracksDir.setExecutable(true, false);
                tracksDir.setReadable(true, false);
                tracksDir.setWritable(true, false);
            }
            File file = new File(tracksDir, "track.json");

            // Locks are taken in the order segments, waypoints, sensors. Other code holding more
            // than one of them should keep this order. All three must be non-null here.
            synchronized (segments) {
                synchronized (waypoints) {
                    synchronized (sensors) {
                        saveTrack(tracksDir);
                    }
                }
            }

            fileName = file.getAbsolutePath();
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return fileName;
    }

    /**
     * Re save current track to existing in memory.
     *
     * @param fileName - name of the existing track directory.
     */
    public void resaveTrack(String fileName) {
        try {
            File tracksDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks");
            File trackDir = new File(tracksDir, fileName);
            // Only an existing directory is overwritten. A missing one is left alone, and nothing
            // is created.
            if (trackDir.exists()) {
                File file = new File(trackDir, "track.json");
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(new Gson().toJson(this).getBytes());
                fos.close();
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Get start coordinate for current track.
     *
     * @return start coordinate for track.
     */
    public LatLng getStartCoordinate() {
        LatLng coordinate = null;
        try {

            if (this.segments.size() > 0) {
                int cyc = 0;
                ArrayList<TrackPoint> curSegment = this.segments.get(cyc);
                cyc++;
                // Leading empty segments are skipped. The result is null if every segment is
                // empty.
                while (curSegment.size() == 0 && cyc < this.segments.size()) {
                    curSegment = this.segments.get(cyc);
                    cyc++;
                }
                if (curSegment.size() > 0) {
                    TrackPoint point = curSegment.get(0);
                    coordinate = point.getCoordinate();
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
            coordinate = null;
        }
        return coordinate;
    }

    /**
     * Get last point from track.
     *
     * @return last point in track.
     */
    public TrackPoint getLastPoint() {
        try {

            if (this.segments.size() > 0) {
                // Only the last segment is checked. Right after newSegment this returns null even
                // when earlier segments hold points.
                ArrayList<TrackPoint> curSegment = this.segments.get(this.segments.size() - 1);
                if (curSegment.size() > 0) {
                    return curSegment.get(curSegment.size() - 1);
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return null;
    }

    /**
     * Get middle point from track.
     *
     * @return middle point from track.
     */
    public TrackPoint getMiddlePoint() {
        try {

            if (this.countOfPoints > 0) {
                // The walk relies on countOfPoints matching the stored points, which
                // setSegmentsWithoutStatistic and addSegments do not maintain. Example: segments
                // of 4 and 6 points give cyc 5; 5 > 4 leaves 1, so index 1 of the second segment
                // is returned.
                int cyc = this.countOfPoints / 2;
                for (ArrayList<TrackPoint> curSegment : this.segments) {
                    if (cyc >= curSegment.size()) {
                        cyc -= curSegment.size();
                    } else {
                        if (cyc >= 0) {
                            return curSegment.get(cyc);
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return null;
    }

    /**
     * Get count of waypoints added to current track.
     *
     * @return count of waypoints.
     */
    public int getWaypointsCount() {
        try {

            if (this.waypoints != null) {
                return this.waypoints.size();
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * Add waypoint to current track.
     *
     * @param waypoint - waypoint to add.
     */
    public void addWaypoint(Waypoint waypoint) {
        try {

            if (this.waypoints == null) {
                this.waypoints = new ArrayList<>();
            }

            synchronized (waypoints) {
                this.waypoints.add(waypoint);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Delete waypoint from current track with selected index.
     *
     * @param index - index of waypoint to delete.
     */
    public void deleteWaypoint(int index) {
        try {

            if (this.waypoints != null && this.waypoints.size() > index) {
                this.waypoints.remove(index);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Delete waypoint from current track.
     *
     * @param waypoint - waypoint to delete.
     */
    public void deleteWaypoint(Waypoint waypoint) {
        try {

            if (this.waypoints != null) {
                synchronized (waypoints) {
                    this.waypoints.remove(waypoint);
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    public void deleteWaypoint(ArrayList<Waypoint> arrWaypoints) {
        try {

            if (this.waypoints != null) {
                synchronized (arrWaypoints) {
                    // An equal size is taken to mean removing everything, and the list is cleared
                    // without comparing elements. This also lets getWaypoints() itself be passed
                    // without removing from the list being iterated. The lock is on the argument,
                    // not on waypoints.
                    if (arrWaypoints.size() == this.waypoints.size()) {
                        this.waypoints.clear();
                    } else {
                        for (Waypoint way : arrWaypoints) {
                            this.waypoints.remove(way);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Get waypoint from current track with selected index.
     *
     * @param index - index of waypoint to return.
     * @return waypoint with selected index.
     */
    public Waypoint getWaypoint(int index) {
        Waypoint p = null;
        try {

            if (this.waypoints != null && this.waypoints.size() > index && index >= 0) {
                p = this.waypoints.get(index);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return p;
    }

    /**
     * Get waypoint from current track with selected id.
     *
     * @param index - id of waypoint to return.
     * @return waypoint with selected id.
     */
    public Waypoint getWaypointWithId(int index) {
        try {

            if (this.waypoints != null && this.waypoints.size() > 0) {
                for (Waypoint way : waypoints) {
                    if (way.getId() == index) {
                        return way;
                    }
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return null;
    }

    /**
     * Get id for new waypoint for current track.
     *
     * @return new waypoint id for current track.
     */
    public int getNewWaypointId() {
        try {

            if (this.waypoints != null && this.waypoints.size() > 0) {
                // The next id is the last waypoint's id plus one, not the highest id: ids 1, 5, 3
                // give 4. An empty track gives 1.
                return this.waypoints.get(this.waypoints.size() - 1).getId() + 1;
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 1;
    }

    /**
     * Get index for selected waypoint.
     *
     * @param way - waypoint to find.
     * @return index of selected waypoint.
     */
    public int getWaypointIndex(Waypoint way) {
        try {

            if (this.waypoints != null && this.waypoints.size() > 0) {
                return this.waypoints.indexOf(way);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return -1;
    }

    /**
     * Get waypoints from current track.
     *
     * @return waypoints from current track.
     */
    public ArrayList<Waypoint> getWaypoints() {
        return this.waypoints;
    }

    /**
     * Add waypoints to current track.
     *
     * @param arrWaypoints - waypoints to add to current track.
     */
    public void addWaypoints(ArrayList<Waypoint> arrWaypoints) {
        if (arrWaypoints != null) {
            try {

                if (this.waypoints == null) {
                    this.waypoints = new ArrayList<>();
                }
                this.waypoints.addAll(arrWaypoints);
            } catch (Exception ex) {
                new Debugger(ex, this);
            }
        }
    }

    /**
     * Fill fields moving and stop time to current track.
     */
    public void calculateTime() {
        try {

            // Both totals are rebuilt from the points. This overwrites whatever addOneSecondToTime
            // and addOneSecondToStopTime accumulated.
            this.time = 0;
            this.stopTime = 0;
            TrackPoint point, prewPoint;
            long startTime, finishTime;
            double stopSeconds = 0.0;
            for (ArrayList<TrackPoint> segment : this.segments) {
                startTime = -1;
                finishTime = -1;
                for (int i = 1; i < segment.size(); i++) {
                    point = segment.get(i);
                    prewPoint = segment.get(i - 1);
                    // An interval counts as stopped only when both ends are below 0.89. A point at
                    // exactly 0.89 is neither moving for calculateStatistic nor stopped here.
                    if (point.hasDate() && prewPoint.hasDate() && point.getSpeed() < 0.89 && prewPoint.getSpeed() < 0.89) {
                        // Intervals are summed as a double and narrowed to int once at the end.
                        // Two intervals of 1.5 s give a stopTime of 3.
                        stopSeconds += (point.getDate() - prewPoint.getDate()) / 1000.0;
                    }

                    // startTime is the segment's first dated point and finishTime its last. time
                    // then adds their span, stops included, and never the gap between segments. A
                    // one-point segment adds nothing.
                    if (startTime == -1 && prewPoint.hasDate()) {
                        startTime = prewPoint.getDate();
                    }
                    if (point.hasDate()) {
                        finishTime = point.getDate();
                    }
                }
                // A date of 0 or less counts as absent. The compound assignment's int narrowing
                // drops the fractional second here.
                if (startTime > 0 && finishTime > 0 && finishTime >= startTime) {
                    this.time += (finishTime - startTime) / 1000d;
                }
            }
            this.stopTime = (int) stopSeconds;
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Re-calculate all statistic data for current track (distance, speed, etc). Also for every point recalculate distance from start.
     */
    public void calculateStatistic() {
        try {

            // These resets must match the field initializers, including the inverted bounds and
            // altitude extremes.
            this.countOfPoints = 0;
            this.countOfMovingPoints = 0;
            this.distance = 0.0;
            this.maxSpeed = 0.0;
            this.moveAverageSpeed = 0.0;
            this.averageSpeed = 0.0;
            this.maxAltitude = -Double.MAX_VALUE;
            this.minAltitude = Double.MAX_VALUE;
            this.altitudeGain = 0.0;
            this.altitudeLost = 0.0;
            this.nortEastBoundLat = -90.0;
            this.nortEastBoundLon = -180.0;
            this.southWestBoundLat = 90.0;
            this.southWestBoundLon = 180.0;
            for (ArrayList<TrackPoint> segment : this.segments) {
                // prewPoint is reset for each segment, so distance and altitude changes never
                // bridge two segments.
                TrackPoint point, prewPoint = null;
                for (int i = 0; i < segment.size(); i++) {
                    point = segment.get(i);
                    if (i > 0) {
                        prewPoint = segment.get(i - 1);
                        double dis = GeolocationFunctions.distanceWithCoordinates(prewPoint.getCoordinate(), point.getCoordinate());
                        this.distance += dis;
                    }
                    point.setDistanceFromStart(this.distance);
                    if (this.maxSpeed < point.getSpeed()) {
                        this.maxSpeed = point.getSpeed();
                    }
                    this.countOfPoints++;
                    // Speeds are summed here and divided once at the end, unlike the running mean
                    // in addPoint. Moving and stop times are left to calculateTime.
                    this.averageSpeed += point.getSpeed();
                    if (point.getSpeed() > 0.89) {
                        this.countOfMovingPoints++;
                        this.moveAverageSpeed += point.getSpeed();
                    }
                    if (point.hasAltitude()) {
                        if (this.maxAltitude < point.getAltitude()) {
                            this.maxAltitude = point.getAltitude();
                        }
                        if (this.minAltitude > point.getAltitude()) {
                            this.minAltitude = point.getAltitude();
                        }
                        if (prewPoint != null) {
                            if (point.getAltitude() > prewPoint.getAltitude()) {
                                this.altitudeGain += (point.getAltitude() - prewPoint.getAltitude());
                            } else {
                                this.altitudeLost += (prewPoint.getAltitude() - point.getAltitude());
                            }
                        }
                    }
                    LatLng curCoordinate = point.getCoordinate();
                    if (this.nortEastBoundLat < curCoordinate.latitude) {
                        this.nortEastBoundLat = curCoordinate.latitude;
                    }
                    if (this.nortEastBoundLon < curCoordinate.longitude) {
                        this.nortEastBoundLon = curCoordinate.longitude;
                    }
                    if (this.southWestBoundLat > curCoordinate.latitude) {
                        this.southWestBoundLat = curCoordinate.latitude;
                    }
                    if (this.southWestBoundLon > curCoordinate.longitude) {
                        this.southWestBoundLon = curCoordinate.longitude;
                    }
                }
            }
            if (this.countOfPoints > 0) {
                this.averageSpeed /= this.countOfPoints;
            }
            if (this.countOfMovingPoints > 0) {
                this.moveAverageSpeed /= this.countOfMovingPoints;
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Get sensors from track.
     *
     * @return sensors from track.
     */
    public HashMap<String, Sensor> getSensors() {
        return this.sensors;
    }

    /**
     * Add sensor to track.
     *
     * @param sensor - sensor to add.
     */
    public void addSensor(Sensor sensor) {
        try {

            if (this.sensors == null) {
                this.sensors = new HashMap<>();
            }
            synchronized (sensors) {
                this.sensors.put(sensor.getType(), sensor);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Get sensor from track.
     *
     * @param type - type of sensor to return.
     * @return selected sensor from track.
     */
    public Sensor getSensor(String type) {
        try {

            if (this.sensors != null && this.sensors.size() > 0) {
                return this.sensors.get(type);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return null;
    }

    /**
     * Add sensor data to track.
     *
     * @param type  - sensor type.
     * @param value - sensor values to add.
     */
    public void addSensorValue(String type, double[] value) {
        try {

            Sensor curSensor = this.getSensor(type);
            // The first value for a type creates and registers its sensor.
            if (curSensor == null) {
                curSensor = new Sensor(type);
                this.addSensor(curSensor);
            }
            // addData runs under the sensors lock so it cannot interleave with saveRecordingTrack
            // serializing the map.
            synchronized (sensors) {
                curSensor.addData(value);
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Save current track to selected directory.
     *
     * @param trackDir - directory to save current track.
     */
    private void saveTrack(File trackDir) throws IOException {
        try {

            File file = new File(trackDir, "track.json");
            FileOutputStream fos = new FileOutputStream(file);
            // Written with plain Gson, and getBytes() uses the platform default charset.
            fos.write(new Gson().toJson(this).getBytes());
            fos.close();
        } catch (Exception ex) {
            new Debugger(ex, this);
            throw ex;
        }
    }
}
