/*
 * Represents one entry of a server track list, keeping dates and access as strings in server form
 * and converting them in the getters and setters. Dates are written and read as "yyyy-MM-dd
 * HH:mm:ss" in UTC and access as "public" or "private". The activity is a lower-cased string that
 * getActivityType maps back to an index into AdditionalFunctions.activityTypes, the reverse of
 * ServerTrackMetadata.setActivity.
 */
package com.fenrebex.trackkit.server.track;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class ServerListTrack {

    private int id;
    private String name;
    private String activity;
    private String access;
    private double avg_speed;
    private int avg_time;
    /**
     * Kept as text in "yyyy-MM-dd HH:mm:ss" UTC form; getDate and setDate convert it.
     */
    private String date;

    private String description;

    private double first_point_lat;
    private double first_point_lon;

    private String tags;
    private double length;
    private String edition_date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * Scans activityTypes in order and returns the first index whose lower-cased resource string
     * equals activity. For example, if activity equals the lower-cased text of entry 3, the loop
     * stops there and returns 3. activity itself is not lower-cased, so it must already match in
     * case. A null or unmatched activity yields 0, which looks the same as a match at index 0.
     */
    public int getActivityType() {
        int at = 0;
        if (activity != null) {
            for (int i = 0; i < AdditionalFunctions.activityTypes.length; i++) {
                String s = activity;
                // activity names are stored as the lower-cased string resource of the type
                String typeName = LSApplication.getAppContext().getString(AdditionalFunctions.activityTypes[i]).toLowerCase();
                if (s.equals(typeName)) {
                    at = i;
                    break;
                }
            }
        }
        return at;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    /**
     * Returns true only for the exact string "public"; "private" or any other value gives false.
     * access must be set before this is called.
     */
    public boolean getAccess() {
        return access.equals("public");
    }

    public void setAccess(boolean access) {
        this.access = access ? "public" : "private";
    }

    public double getAvg_speed() {
        return avg_speed;
    }

    public void setAvg_speed(double avg_speed) {
        this.avg_speed = avg_speed;
    }

    public int getAvg_time() {
        return avg_time;
    }

    public void setAvg_time(int avg_time) {
        this.avg_time = avg_time;
    }

    /**
     * Parses the stored text as UTC in "yyyy-MM-dd HH:mm:ss" form. If the text is null or
     * malformed, the exception goes to Debugger and null is returned, so callers must handle a
     * null Date.
     */
    public Date getDate() {
        Date result;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(new SimpleTimeZone(0, "UTC"));
            result = format.parse(date);
        } catch (Exception e) {
            result = null;
            new Debugger(e, this);
        }
        return result;
    }

    /**
     * Formats in UTC to whole seconds, so a Date with a 750 ms fraction comes back from getDate
     * without it.
     */
    public void setDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        this.date = format.format(date);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds a new LatLng on each call. If the coordinate was never set, both fields are 0 and the
     * result is (0, 0).
     */
    public LatLng getStartCoordinate() {
        return new LatLng(first_point_lat, first_point_lon);
    }

    public void setStartCoordinate(LatLng start_coordinate) {
        this.first_point_lat = start_coordinate.latitude;
        this.first_point_lon = start_coordinate.longitude;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    /**
     * Same UTC parse as getDate, applied to edition_date, with null returned on failure.
     */
    public Date getEdition_date() {
        Date result;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(new SimpleTimeZone(0, "UTC"));
            result = format.parse(edition_date);
        } catch (Exception e) {
            result = null;
            new Debugger(e, this);
        }
        return result;
    }

    /**
     * Same second-precision UTC formatting as setDate.
     */
    public void setEdition_date(Date edition_date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        this.edition_date = format.format(edition_date);
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
