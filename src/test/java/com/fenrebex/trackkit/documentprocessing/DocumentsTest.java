/*
 * Tests of track export and import: GPX written by GPXWriter and read back by GPXParser, KML and
 * CSV text from KMLWriter and CSVWriter, each writer's behaviour on a stream that fails every
 * write, and ISO8601DateParser on time strings in several forms. Tracks come from
 * RecordedTrack.make, and the assertions depend on its start time START (2020-01-05T13:02:03Z) and
 * its waypoint data.
 */
package com.fenrebex.trackkit.documentprocessing;

import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Test
    public void gpxExportThenImportKeepsPointsTimesAndWaypoints() throws Exception {
        Track track = RecordedTrack.make(52.5);
        // A new segment with one point 600000 ms (ten minutes) after START, so the round trip must
        // keep segment breaks and point times.
        track.newSegment();
        TrackPoint point = new TrackPoint();
        point.setCoordinate(new LatLng(52.51, 13.41));
        point.setDate(RecordedTrack.START + 600000);
        point.setAltitude(45);
        track.addPoint(point);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GPXWriter().write(track, out, null);
        GPXParser parser = new GPXParser();
        parser.parse(new ByteArrayInputStream(out.toByteArray()));
        Track read = parser.getTrack();

        RecordedTrack.assertSamePoints(track, read);
        assertEquals(new Date(RecordedTrack.START), read.getCreateDate());
        // Distance is recomputed from the parsed points, so it is compared within 1e-6 rather than
        // exactly.
        assertEquals(track.getDistance(), read.getDistance(), 1e-6);
        assertEquals(1, read.getWaypointsCount());
        Waypoint waypoint = read.getWaypoint(0);
        assertEquals("Bridge", waypoint.getName());
        // The angle brackets must survive XML escaping on write and unescaping on read.
        assertEquals("old <stone> bridge", waypoint.getNote());
        assertEquals(2, waypoint.getType());
        // The waypoint was created 5 s after START.
        assertEquals(new Date(RecordedTrack.START + 5000), waypoint.getCreateDate());
        assertEquals("URL", waypoint.getURL(0).getName());
        assertEquals("http://bridge.example", waypoint.getURL(0).getValue());
        // Stored images stay out of GPX; the URL image and the video come back.
        assertEquals(2, waypoint.getMediaItemCount());
        assertEquals(WAYPOINT_MEDIA_ITEM_TYPE.URL_IMAGE, waypoint.getMediaItem(0).getType());
        assertEquals("http://img.example/b.jpg", waypoint.getMediaItem(0).getUrl());
        assertEquals("Bridge view", waypoint.getMediaItem(0).getTitle());
        assertEquals("vid42", waypoint.getMediaItem(1).getUrl());
    }

    @Test
    public void kmlAndCsvHoldCoordinatesAndIsoTimes() throws Exception {
        Track track = RecordedTrack.make(52.5);
        ByteArrayOutputStream kml = new ByteArrayOutputStream();
        new KMLWriter().write(track, kml);
        String text = kml.toString("UTF-8");
        // Each gx:track entry is a when time (START + 20 s) followed by longitude, latitude and
        // altitude, in that order.
        assertTrue(text, text.contains("<when>2020-01-05T13:02:23Z</when><gx:coord>13.4 52.501 35.0</gx:coord>"));
        // In the coordinates list each point is written as longitude,latitude,altitude with points
        // separated by spaces.
        assertTrue(text, text.contains("<coordinates>13.4,52.5,30.0 13.4,52.501,35.0 "));
        // The waypoint's time 13:02:08 is START + 5 s, the same create date the GPX test reads
        // back.
        assertTrue(text, text.contains("<TimeStamp><when>2020-01-05T13:02:08Z</when></TimeStamp>"));
        // The stored image is referenced under files/, and the URL image by its address.
        assertTrue(text, text.contains("<img src='files/image_1_1.jpg'/><img src='http://img.example/b.jpg'/>"));

        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        new CSVWriter().write(track, csv);
        // Rows end in CRLF; six rows are produced for this track.
        String[] lines = csv.toString("UTF-8").split("\r\n");
        assertEquals(6, lines.length);
        // The first field is the ISO time, then latitude and longitude; the last field is the
        // altitude, 30.0 here as in the KML.
        assertEquals("2020-01-05T13:02:03Z,52.5,13.4,0.0,30.0", lines[0]);
        // The third row is START + 40 s at latitude 52.502.
        assertEquals("2020-01-05T13:02:43Z,52.502,13.4,5.5,33.0", lines[2]);
    }

    @Test
    public void writersReportAFullDisk() {
        Track track = RecordedTrack.make(52.5);
        // Every byte written fails, so each writer fails on its first write.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        // Each writer must pass the IOException on rather than swallow it.
        assertThrows(IOException.class, () -> new GPXWriter().write(track, full, null));
        assertThrows(IOException.class, () -> new KMLWriter().write(track, full));
        assertThrows(IOException.class, () -> new CSVWriter().write(track, full));
    }

    @Test
    public void isoTimesFromOtherGpxWriters() {
        long t = RecordedTrack.START;
        assertEquals(t, ISO8601DateParser.parse("2020-01-05T13:02:03Z").getTime());
        // 15:02:03.5 at +02:00 is 13:02:03.5Z, so the result is START + 500 ms; the leading space
        // and trailing newline are ignored.
        assertEquals(t + 500, ISO8601DateParser.parse(" 2020-01-05T15:02:03.5+02:00\n").getTime());
        // An offset without a colon: 08:02:03 at -05:00 is 13:02:03Z, which is START.
        assertEquals(t, ISO8601DateParser.parse("2020-01-05T08:02:03-0500").getTime());
        // A time with no zone is read as UTC.
        assertEquals(t, ISO8601DateParser.parse("2020-01-05T13:02:03").getTime());
        assertNull(ISO8601DateParser.parse("yesterday"));
        // Formatting null gives an empty string, not an exception.
        assertEquals("", ISO8601DateParser.toString(null));
    }
}
