/*
 * Plain container for a track's summary values in the units the server uses. Coordinates are
 * stored as two-element [latitude, longitude] arrays and exposed as LatLng. The coordinate setters
 * ignore null, so a point that is never supplied stays at its default (0, 0). setActivity converts
 * an activity index into the same lower-cased resource string that ServerListTrack.getActivityType
 * maps back to an index.
 */
package com.fenrebex.trackkit.server.track;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;

public class ServerTrackMetadata {
    private long creation_date = 0; //UNIX Timestamp, seconds since January 1 1970
    /**
     * ServerTrack never sets this field, so uploads built there send 0.
     */
    private long edition_date = 0;
    private double length = 0;
    /**
     * Each coordinate array is allocated once with length 2 and updated in place by its setter.
     * Index 0 holds latitude and index 1 longitude.
     */
    private double[] first_point = new double[2]; //latlon
    private double[] mid_point = new double[2]; //latlon
    private double[] last_point = new double[2]; //latlon
    private double[] ne_bound = new double[2]; //latlon
    private double[] sw_bound = new double[2]; //latlon
    private int full_time = 0;
    private int stop_time = 0;
    private double max_speed = 0; //km/h
    private double avg_speed = 0; //km/h
    private double avg_speed_move = 0; //km/h
    private double max_alt = 0;
    private double min_alt = 0;
    private double alt_gain = 0;
    private double alt_lose = 0;

    private String description = null;
    private String tags = null;
    private String activity = null;
    /**
     * Count of uploaded and linked images. ServerTrack fills it only when the track has waypoints.
     */
    private int img_count = 0;

    public long getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(long creation_date) {
        this.creation_date = creation_date;
    }

    public long getEdition_date() {
        return edition_date;
    }

    public void setEdition_date(long edition_date) {
        this.edition_date = edition_date;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    /**
     * Builds a new LatLng from the array on each call.
     */
    public LatLng getFirst_point() {
        return new LatLng(first_point[0], first_point[1]);
    }

    /**
     * A null point is ignored and the previous value is kept, so a missing coordinate reads back
     * as (0, 0) unless it was set earlier.
     */
    public void setFirst_point(LatLng point) {
        if (point != null) {
            this.first_point[0] = point.latitude;
            this.first_point[1] = point.longitude;
        }
    }

    public LatLng getMid_point() {
        return new LatLng(mid_point[0], mid_point[1]);
    }

    /**
     * Uses the same null-ignoring rule as setFirst_point.
     */
    public void setMid_point(LatLng point) {
        if (point != null) {
            this.mid_point[0] = point.latitude;
            this.mid_point[1] = point.longitude;
        }
    }

    public LatLng getLast_point() {
        return new LatLng(last_point[0], last_point[1]);
    }

    /**
     * Uses the same null-ignoring rule as setFirst_point.
     */
    public void setLast_point(LatLng point) {
        if (point != null) {
            this.last_point[0] = point.latitude;
            this.last_point[1] = point.longitude;
        }
    }

    public LatLng getNe_bound() {
        return new LatLng(ne_bound[0], ne_bound[1]);
    }

    /**
     * Uses the same null-ignoring rule as setFirst_point.
     */
    public void setNe_bound(LatLng point) {
        if (point != null) {
            this.ne_bound[0] = point.latitude;
            this.ne_bound[1] = point.longitude;
        }
    }

    public LatLng getSw_bound() {
        return new LatLng(sw_bound[0], sw_bound[1]);
    }

    /**
     * Uses the same null-ignoring rule as setFirst_point.
     */
    public void setSw_bound(LatLng point) {
        if (point != null) {
            this.sw_bound[0] = point.latitude;
            this.sw_bound[1] = point.longitude;
        }
    }

    public int getFull_time() {
        return full_time;
    }

    public void setFull_time(int full_time) {
        this.full_time = full_time;
    }

    public int getStop_time() {
        return stop_time;
    }

    public void setStop_time(int stop_time) {
        this.stop_time = stop_time;
    }

    public double getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(double max_speed) {
        this.max_speed = max_speed;
    }

    public double getAvg_speed() {
        return avg_speed;
    }

    public void setAvg_speed(double avg_speed) {
        this.avg_speed = avg_speed;
    }

    public double getAvg_speed_move() {
        return avg_speed_move;
    }

    public void setAvg_speed_move(double avg_speed_move) {
        this.avg_speed_move = avg_speed_move;
    }

    public double getMax_alt() {
        return max_alt;
    }

    public void setMax_alt(double max_alt) {
        this.max_alt = max_alt;
    }

    public double getMin_alt() {
        return min_alt;
    }

    public void setMin_alt(double min_alt) {
        this.min_alt = min_alt;
    }

    public double getAlt_gain() {
        return alt_gain;
    }

    public void setAlt_gain(double alt_gain) {
        this.alt_gain = alt_gain;
    }

    public double getAlt_lose() {
        return alt_lose;
    }

    public void setAlt_lose(double alt_lose) {
        this.alt_lose = alt_lose;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * activity must be a valid index into AdditionalFunctions.activityTypes; an index outside the
     * array throws. The stored value is that entry's string resource in lower case, so index 2
     * gives the lower-cased text of activityTypes[2].
     */
    public void setActivity(int activity) {
        this.activity = LSApplication.getAppContext().getString(AdditionalFunctions.activityTypes[activity]).toLowerCase();
    }
    public int getImg_count() {
        return img_count;
    }

    public void setImg_count(int img_count) {
        this.img_count = img_count;
    }
}
