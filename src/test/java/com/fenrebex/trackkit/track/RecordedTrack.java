/*
 * Builds a Track the way recording does, one GPS fix at a time through addPoint, and compares two
 * tracks point by point. make gives TrackTest and LocalTrackListTest the same known track. Its
 * distances, speeds, altitudes and times are chosen so those tests can assert exact statistics.
 * assertSamePoints checks a saved-and-read track against the one it came from.
 */
package com.fenrebex.trackkit.track;

import android.location.Location;

import com.fenrebex.trackkit.server.track.ServerWaypointField;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** A track recorded as the recorder does it: GPS fixes through Track.addPoint(Location, moving). */
public class RecordedTrack {

    /**
     * A fixed start time makes the saved names and the dates checked in TrackTest repeatable.
     */
    public static final long START = 1578229323000L; // 2020-01-05T13:02:03Z
    /**
     * The altitude steps are +5, −2, +7, 0, −2, giving a gain of 12 m and a loss of 4 m. The
     * maximum is 40 m and the minimum 30 m.
     */
    public static final double[] ALTITUDES = {30, 35, 33, 40, 40, 38};

    /** Six fixes 0.001 degrees (111.2 m) apart going north, 20 s apart, and one waypoint. */
    public static Track make(double startLat) {
        Track track = new Track();
        for (int i = 0; i < ALTITUDES.length; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(startLat + i * 0.001);
            fix.setLongitude(13.4);
            fix.setAltitude(ALTITUDES[i]);
            // Speed above 0.89 m/s counts as moving, so the first fix at 0 is standing and the
            // other five at 5.5 m/s are moving.
            fix.setSpeed(i == 0 ? 0f : 5.5f);
            fix.setTime(START + i * 20000L);
            track.addPoint(fix, fix.getSpeed() > 0.89);
        }
        // Run after the last point so the track time covers all fixes: 5 × 20 s = 100 s.
        track.calculateTime();
        Waypoint waypoint = new Waypoint(new LatLng(startLat, 13.4), 31, 1, track.getNewWaypointId());
        waypoint.setName("Bridge");
        waypoint.setNote("old <stone> bridge");
        waypoint.setType(2);
        waypoint.setCreateDate(new Date(START + 5000));
        waypoint.addURL(new ServerWaypointField("URL", "http://bridge.example"));
        // The two-argument constructor gives an item of type IMAGE, as TrackTest checks. Items get
        // ids 1, 2 and 3 from getNewMediaItemId in this order.
        waypoint.addMediaItem(new WaypointMediaItem(waypoint.getNewMediaItemId(), "md5a"));
        waypoint.addMediaItem(new WaypointMediaItem(waypoint.getNewMediaItemId(), null,
                WAYPOINT_MEDIA_ITEM_TYPE.URL_IMAGE, "http://img.example/b.jpg", "Bridge view"));
        waypoint.addMediaItem(new WaypointMediaItem(waypoint.getNewMediaItemId(), null,
                WAYPOINT_MEDIA_ITEM_TYPE.YOUTUBE, "vid42", null));
        track.addWaypoint(waypoint);
        return track;
    }

    /** Same points in the same segments: coordinates, times and altitudes. */
    public static void assertSamePoints(Track expected, Track actual) {
        // The point counts are compared first, so a mismatch fails before the segment loops index
        // past the end.
        assertEquals(expected.getCountOfPoints(), actual.getCountOfPoints());
        int s = 0;
        for (ArrayList<TrackPoint> segment : expected.getSegments()) {
            // s walks the actual segments in step with the expected ones, so both tracks must
            // split their points the same way.
            ArrayList<TrackPoint> other = actual.getSegments().get(s++);
            assertEquals(segment.size(), other.size());
            for (int i = 0; i < segment.size(); i++) {
                assertEquals(segment.get(i).getCoordinate(), other.get(i).getCoordinate());
                assertEquals(segment.get(i).getDate(), other.get(i).getDate());
                assertEquals(segment.get(i).getAltitude(), other.get(i).getAltitude(), 1e-9);
            }
        }
    }
}
