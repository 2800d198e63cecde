package com.fenrebex.trackkit.documentprocessing;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.server.track.ServerWaypointField;
import com.fenrebex.trackkit.track.Sensor;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

/*
 *              A PRIMITIVE GPX WRITER
 *
 * This writer writes tracks and waypoints to a GPX 1.1 formatted file. It
 * does so without schema validation.
 */

public class GPXWriter {

    /*                      C L A S S   V A R I A B L E S                 */

    private final String creator = "Track Kit, Example Works";

    /**
     * Holds the serializer only while write runs. Every helper below writes through it, so one
     * instance can handle only one write call at a time.
     */
    private XmlSerializer writer = null;

    private String waypointsImagePrefix = null;

    /*                          W R I T E                                 */

    public void write(final Track track, final OutputStream outputStream, final String waypointsImagePrefix) throws IOException {

        // Each method catches its own exceptions and passes them to Debugger; this one rethrows,
        // so a failed write reaches the caller. Because each nested method has its own catch, a
        // failure inside one point or waypoint lets the enclosing loop go on with the next, and
        // an output error is met again when endDocument flushes.
        try {
            this.waypointsImagePrefix = waypointsImagePrefix;
            writer = Xml.newSerializer();
            writer.setOutput(outputStream, "UTF-8");
            writer.startDocument("UTF-8", null);
            writer.startTag(null, "gpx");
            // These are written as plain attribute names because no prefixes are registered with
            // the serializer. The xsi declaration is what lets the xsi:schemaLocation name
            // resolve.
            writer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            writer.attribute(null, "version", "1.1");
            writer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
            writer.attribute(null, "creator", creator);
            writer.attribute(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
            // GPX 1.1 places wpt elements before trk inside gpx, so waypoints have to be written
            // first.
            writeWaypoints(track);
            writeTrack(track);
            HashMap<String, Sensor> sensors = track.getSensors();
            if(sensors != null && sensors.size() > 0) {
                writer.startTag(null, "json_sensors");
                // Only the map values are serialised, as a JSON array; the map keys are not
                // written. The whole block is skipped when the map is null or empty.
                Type type = new TypeToken<Collection<Sensor>>(){}.getType();
                String json = new Gson().toJson(sensors.values(), type);
                // CDATA keeps the quotes and angle brackets in the JSON unescaped.
                writer.cdsect(json);
                writer.endTag(null, "json_sensors");
            }
            writer.endTag(null, "gpx");
            // endDocument closes any open tags and flushes the output. The stream itself is left
            // open for the caller to close.
            writer.endDocument();
            writer = null;
        } catch (Exception e) {
            new Debugger(e, this);
            throw e;
        }

    }

    /*                   W R I T E   A   T R A C K                         */

    private void writeTrack(Track track) {

        try {
            writer.startTag(null, "trk");
            // Name and note go in CDATA so markup characters in user text need no escaping. A null
            // value leaves the element out.
            if (track.getName() != null) {
                writer.startTag(null, "name");
                writer.cdsect(track.getName());
                writer.endTag(null, "name");
            }
            if (track.getNote() != null) {
                writer.startTag(null, "desc");
                writer.cdsect(track.getNote());
                writer.endTag(null, "desc");
            }
            writeSegments(track);
            writer.endTag(null, "trk");
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*               W R I T E   T R A C K   S E G M E N T S               */

    private void writeSegments(Track track) {

        try {
            ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
            for (ArrayList<TrackPoint> segment : segments) {
                // Each inner list becomes one trkseg. An empty list still produces an empty
                // trkseg.
                writer.startTag(null, "trkseg");
                for (TrackPoint trackPoint : segment) {
                    writeTrackPoint(trackPoint);
                }
                writer.endTag(null, "trkseg");
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*               W R I T E   A   T R A C K   P O I N T                 */

    private void writeTrackPoint(TrackPoint trackPoint) {

        try {
            writer.startTag(null, "trkpt");
            writer.attribute(null, "lat", String.valueOf(trackPoint.getCoordinate().latitude));
            writer.attribute(null, "lon", String.valueOf(trackPoint.getCoordinate().longitude));
            writer.startTag(null, "ele");
            writer.text(String.valueOf(trackPoint.getAltitude()));
            writer.endTag(null, "ele");
            writer.startTag(null, "time");
            // getDate holds epoch milliseconds, which are wrapped in a Date for ISO 8601
            // formatting.
            writer.text(ISO8601DateParser.toString(new Date(trackPoint.getDate())));
            writer.endTag(null, "time");
            writer.startTag(null, "speed");
            writer.text(String.valueOf(trackPoint.getSpeed()));
            writer.endTag(null, "speed");
            // speed and dist follow time as extra children of trkpt.
            writer.startTag(null, "dist");
            writer.text(String.valueOf(trackPoint.getDistanceFromStart()));
            writer.endTag(null, "dist");
            writer.endTag(null, "trkpt");
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*                   W R I T E   W A Y  P O I N T S                    */

    private void writeWaypoints(Track track) {

        try {
            if (track.getWaypointsCount() > 0) {
                // Numbering starts at 1 and rises with list order.
                int waypointNum = 1;
                ArrayList<Waypoint> waypoints = track.getWaypoints();
                for (Waypoint waypoint : waypoints) {
                    writeWaypoint(waypoint, waypointNum);
                    waypointNum++;
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*                   W R I T E   A   W A Y  P O I N T                  */

    private void writeWaypoint(Waypoint waypoint, int waypointNum) {

        try {
            // Children follow the GPX wpt order: ele, time, name, desc, then extensions last.
            writer.startTag(null, "wpt");
            writer.attribute(null, "lat", String.valueOf(waypoint.getCoordinate().latitude));
            writer.attribute(null, "lon", String.valueOf(waypoint.getCoordinate().longitude));
            writer.startTag(null, "ele");
            writer.text(String.valueOf(waypoint.getAltitude()));
            writer.endTag(null, "ele");
            writer.startTag(null, "time");
            writer.text(ISO8601DateParser.toString(waypoint.getCreateDate()));
            writer.endTag(null, "time");
            if (waypoint.getName() != null) {
                writer.startTag(null, "name");
                writer.cdsect(waypoint.getName());
                writer.endTag(null, "name");
            }
            if (waypoint.getNote() != null) {
                writer.startTag(null, "desc");
                writer.cdsect(waypoint.getNote());
                writer.endTag(null, "desc");
            }
            writeWaypointExtension(waypoint, waypointNum);
            writer.endTag(null, "wpt");
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*            W R I T E   A   W A Y  P O I N T  E X T E N S I O N      */

    private void writeWaypointExtension(Waypoint waypoint, int waypointNum) {

        try {
            writer.startTag(null, "extensions");
            writer.startTag(null, "type");
            // One is added to the stored type, so a stored 0 is written as "1".
            writer.text(String.valueOf(waypoint.getType() + 1));
            writer.endTag(null, "type");
            if (waypoint.getMediaItemCount() > 0) {
                for (WaypointMediaItem mediaItem : waypoint.getMediaItems()) {
                    // Only URL_IMAGE and YOUTUBE items are written here; other media types are
                    // skipped.
                    switch (mediaItem.getType()) {

                        case URL_IMAGE:
                            writer.startTag(null, "url");
                            if (mediaItem.getTitle() != null) {
                                // The title attribute is left out when it is null.
                                writer.attribute(null, "title", mediaItem.getTitle());
                            }
                            writer.cdsect(mediaItem.getUrl());
                            writer.endTag(null, "url");
                            break;
                        case YOUTUBE:
                            writer.startTag(null, "youtube");
                            writer.cdsect(mediaItem.getUrl());
                            writer.endTag(null, "youtube");
                            break;
                    }
                }
            }
            // Each URL entry becomes a field element, with its name and value each held in CDATA.
            if (waypoint.getURLCount() > 0) {
                for (ServerWaypointField waypointField : waypoint.getURLs()) {
                    writer.startTag(null, "field");
                    writer.startTag(null, "name");
                    if (waypointField.getName() != null) {
                        writer.cdsect(waypointField.getName());
                    }
                    writer.endTag(null, "name");
                    writer.startTag(null, "value");
                    if (waypointField.getValue() != null) {
                        writer.cdsect(waypointField.getValue());
                    }
                    writer.endTag(null, "value");
                    writer.endTag(null, "field");
                }
            }
            writer.endTag(null, "extensions");
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }
}
