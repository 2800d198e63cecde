/*
 * Checks Track on the track from RecordedTrack. The first test saves it as JSON and reads back its
 * points, create date, waypoint fields and media items, and also reloads the recording autosave.
 * The second test checks the statistics derived from the points, once as built and again after
 * setSegments recomputes them. The third test checks that DateTypeAdapter parses several text
 * forms of one date and null, and that its output reads back with and without it.
 */
package com.fenrebex.trackkit.track;

import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * The Earth radius of 6371 km × π / 180 × 0.001 gives 111.195 m.
     */
    private static final double STEP = 111.195; // metres per 0.001 degree of latitude

    @Test
    public void recordedTrackSavedToJsonAndReadBack() {
        Track track = RecordedTrack.make(52.5);
        // The argument is the file name to save under, and trackFromFile reads that file back as a
        // Track.
        Track read = Track.trackFromFile(track.saveTrack("05_01_2020_13_02_03"));
        assertNotNull(read);
        RecordedTrack.assertSamePoints(track, read);
        assertEquals(5.5, read.getSegments().get(0).get(3).getSpeed(), 1e-6);
        // Compared in whole seconds, the precision of the text date forms in the third test.
        assertEquals(track.getCreateDate().getTime() / 1000, read.getCreateDate().getTime() / 1000);
        Waypoint waypoint = read.getWaypoint(0);
        assertEquals("Bridge", waypoint.getName());
        assertEquals(new Date(RecordedTrack.START + 5000), waypoint.getCreateDate());
        assertEquals("http://bridge.example", waypoint.getURL(0).getValue());
        assertEquals(WAYPOINT_MEDIA_ITEM_TYPE.IMAGE, waypoint.getMediaItem(0).getType());
        assertEquals("md5a", waypoint.getMediaItem(0).getMd5());
        assertEquals("Bridge view", waypoint.getMediaItem(1).getTitle());
        // Id 3 is the third item added in make, the video entry.
        assertEquals("vid42", waypoint.getMediaItemWithId(3).getUrl());
        // The recording autosave is found where recovery looks for it.
        assertEquals(6, Track.loadTrack(track.saveRecordingTrack()).getCountOfPoints());
    }

    @Test
    public void lengthAndStatisticsOfRecordedTrack() {
        Track track = RecordedTrack.make(52.5);
        for (int pass = 0; pass < 2; pass++) {
            // Six fixes make five steps, and the fourth point (index 3) lies three steps from the
            // start.
            assertEquals(5 * STEP, track.getDistance(), 0.5);
            assertEquals(3 * STEP, track.getSegments().get(0).get(3).getDistanceFromStart(), 0.5);
            assertEquals(5.5, track.getMaxSpeed(), 1e-6);
            // The average counts all six fixes, (0 + 5 × 5.5) / 6 = 4.583 m/s. The moving average
            // leaves out the standing first fix.
            assertEquals(5 * 5.5 / 6, track.getAverageSpeed(), 1e-6);
            assertEquals(5.5, track.getMoveAverageSpeed(), 1e-6);
            assertEquals(12, track.getAltitudeGain(), 1e-9);
            assertEquals(4, track.getAltitudeLost(), 1e-9);
            assertEquals(40, track.getMaxAltitude(), 1e-9);
            assertEquals(30, track.getMinAltitude(), 1e-9);
            // 5 intervals × 20 s.
            assertEquals(100, track.getTime());
            // The northernmost fix is 52.5 + 5 × 0.001.
            assertEquals(52.505, track.getNortEastBoundLat(), 1e-9);
            // Setting the segments recomputes everything from the points.
            track.setSegments(track.getSegments());
        }
    }

    @Test
    public void datesInTrackJsonFromAnyGsonForm() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        // The deprecated constructor counts the year from 1900 and the month from 0, in the local
        // time zone, because the text forms carry no zone.
        long expected = new Date(120, 0, 5, 13, 2, 3).getTime();
        // The forms differ in the comma after the year, a narrow no-break space (U+202F) before
        // PM, and a 24-hour clock.
        String[] forms = {"Jan 5, 2020 1:02:03 PM", "Jan 5, 2020, 1:02:03 PM",
                "Jan 5, 2020, 1:02:03\u202fPM", "Jan 5, 2020 13:02:03"};
        for (String form : forms) {
            assertEquals(form, expected, gson.fromJson("\"" + form + "\"", Date.class).getTime());
        }
        assertNull(gson.fromJson("null", Date.class));
        Date now = new Date(RecordedTrack.START);
        // A date written by the adapter must read back both through the adapter and through a
        // plain Gson.
        assertEquals(now, gson.fromJson(gson.toJson(now), Date.class));
        assertEquals(now, new Gson().fromJson(gson.toJson(now), Date.class));
    }
}
