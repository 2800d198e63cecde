/*
 * Turns one Track into a KML 2.2 document by streaming elements through a single XmlSerializer.
 * write creates the serializer and stores it in a field that every private helper writes to, so
 * the helpers only work while write is running; the field is null before the first call and again
 * after a successful one. After the kml root and Document, write emits a Waypoints folder (only if
 * the track has waypoints) and then a Tracks folder. That folder holds two Placemarks per segment:
 * a gx:Track of timed points and a hidden LineString of the same points. Each waypoint becomes a
 * Placemark with a timestamp, a LookAt, a Point and an HTML description.
 */
package com.fenrebex.trackkit.documentprocessing;

import android.util.Xml;

import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/*
 *              A PRIMITIVE KML WRITER
 *
 * This writer writes tracks and waypoints to a KML 2.2 formatted file. It
 * does so without schema validation.
 */

public class KMLWriter {

    /*                      C L A S S   V A R I A B L E S                 */

    private XmlSerializer writer = null;

    /*                          W R I T E                                 */

    public void write(final Track track, final OutputStream outputStream) throws IOException {

        // Exceptions go to Debugger and are rethrown here, so a failed write reaches the caller.
        // Because each helper has its own catch, writing carries on with the next segment or
        // waypoint after a failure, and an output error is met again when endDocument flushes.
        try {
            // A fresh serializer is made on every call and bound to the caller's stream as UTF-8;
            // the stream itself is never closed here.
            writer = Xml.newSerializer();
            writer.setOutput(outputStream, "UTF-8");
            writer.startDocument("UTF-8", null);
            writer.startTag(null,"kml");
            // Attributes are written with a null namespace, so these xmlns declarations go out as
            // literal text; the gx:Track and gx:coord elements below depend on the gx prefix being
            // declared here.
            writer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
            writer.attribute(null, "xmlns:gx", "http://www.google.com/kml/ext/2.2");
            writer.attribute(null, "xmlns:kml", "http://www.opengis.net/kml/2.2");
            writer.startTag(null,"Document");
            // A null track name leaves out the name element entirely; text() escapes any markup
            // characters in the name.
            if(track.getName() != null) {
                writer.startTag(null, "name");
                writer.text(track.getName());
                writer.endTag(null, "name");
            }
            // The Waypoints folder is written before the Tracks folder, so it comes first in the
            // Document.
            writeWaypoints(track);
            writeTrack(track);
            writer.endTag(null,"Document");
            writer.endTag(null,"kml");
            writer.endDocument();
            // The field is cleared only on the success path; if an exception escapes, it still
            // holds the used serializer until the next write replaces it.
            writer = null;
        } catch (Exception e) {
            new Debugger(e, this);
            throw e;
        }

    }

    /*                   W R I T E   A   T R A C K                         */

    private void writeTrack(Track track) {

        try {
            // The folder's name and description are fixed strings, and visibility 1 with open 1
            // asks viewers to show it expanded.
            writer.startTag(null, "Folder");
            writer.startTag(null, "name");
            writer.text("Tracks");
            writer.endTag(null, "name");
            writer.startTag(null, "description");
            writer.text("A list of tracks");
            writer.endTag(null, "description");
            writer.startTag(null, "visibility");
            writer.text("1");
            writer.endTag(null, "visibility");
            writer.startTag(null, "open");
            writer.text("1");
            writer.endTag(null, "open");
            writeSegments(track);
            writer.endTag(null,"Folder");
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*               W R I T E   T R A C K   S E G M E N T S               */

    private void writeSegments(Track track) {

        try {
            // Numbering starts at 1, so the first segment is named "Segment 1"; both Placemarks of
            // a segment get the same name.
            int segNum = 1;
            ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
            for(ArrayList<TrackPoint> segment : segments) {

                // track times
                writer.startTag(null, "Placemark");
                writer.startTag(null, "name");
                writer.text("Segment " + segNum);
                writer.endTag(null, "name");
                writer.startTag(null, "visibility");
                writer.text("1");
                writer.endTag(null, "visibility");
                writer.startTag(null, "open");
                writer.text("1");
                writer.endTag(null, "open");
                // For each point, a when element is followed by a gx:coord, so every segment
                // yields equal numbers of timestamps and coordinates.
                writer.startTag(null, "gx:Track");

                // write each point of the segment
                for(TrackPoint trackPoint : segment) {
                    writer.startTag(null,"when");
                    writer.text(ISO8601DateParser.toString(new Date(trackPoint.getDate())));
                    writer.endTag(null,"when");
                    writer.startTag(null,"gx:coord");
                    // The coordinate is space-separated with longitude first; a point at latitude
                    // 59.9, longitude 10.5, altitude 12.0 gives "10.5 59.9 12.0".
                    writer.text(trackPoint.getCoordinate().longitude + " " + trackPoint.getCoordinate().latitude + " " + trackPoint.getAltitude());
                    writer.endTag(null,"gx:coord");
                }
                writer.endTag(null, "gx:Track");
                writer.endTag(null, "Placemark");

                // track locations
                writer.startTag(null, "Placemark");
                writer.startTag(null, "name");
                writer.text("Segment " + segNum);
                writer.endTag(null, "name");
                writer.startTag(null, "visibility");
                // Visibility 0 hides this LineString copy by default, so only the timed gx:Track
                // shows when the file is first opened.
                writer.text("0");
                writer.endTag(null, "visibility");
                writer.startTag(null, "open");
                writer.text("0");
                writer.endTag(null, "open");
                writer.startTag(null, "LineString");

                // tessellate
                writer.startTag(null, "extrude");
                writer.text("true");
                writer.endTag(null, "extrude");
                writer.startTag(null, "tessellate");
                writer.text("true");
                writer.endTag(null, "tessellate");
                writer.startTag(null, "altitudeMode");
                writer.text("clampToGround");
                writer.endTag(null, "altitudeMode");

                // coordinates
                writer.startTag(null,"coordinates");
                StringBuilder builder = new StringBuilder();
                for(TrackPoint trackPoint : segment) {
                    // Each point adds a comma-separated tuple and a trailing space; two points
                    // give "10.5,59.9,12.0 10.6,59.8,13.0 ". An empty segment gives empty
                    // coordinates text.
                    builder.append(trackPoint.getCoordinate().longitude + "," + trackPoint.getCoordinate().latitude + "," + trackPoint.getAltitude() + " ");
                }
                writer.text(builder.toString());
                writer.endTag(null,"coordinates");

                // end tags
                writer.endTag(null, "LineString");
                writer.endTag(null, "Placemark");
                segNum++;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*                          W R I T E   W A Y P O I N T S             */

    private void writeWaypoints(Track track) {

        try {
            // When the count is zero, no Waypoints folder is written at all, not even an empty
            // one.
            if (track.getWaypointsCount() > 0) {
                writer.startTag(null, "Folder");
                writer.startTag(null, "name");
                writer.text("Waypoints");
                writer.endTag(null, "name");
                writer.startTag(null, "description");
                writer.text("A list of waypoints");
                writer.endTag(null, "description");
                writer.startTag(null, "visibility");
                writer.text("1");
                writer.endTag(null, "visibility");
                writer.startTag(null, "open");
                // Open 0 lists the folder collapsed, unlike the Tracks folder.
                writer.text("0");
                writer.endTag(null, "open");
                ArrayList<Waypoint> waypoints = track.getWaypoints();
                for (Waypoint waypoint : waypoints) {
                    writeWaypoint(waypoint);
                }
                writer.endTag(null, "Folder");
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*                   W R I T E   A   W A Y  P O I N T                  */

    private void writeWaypoint(Waypoint waypoint) {

        try {
            writer.startTag(null,"Placemark");
            if(waypoint.getName() != null) {
                writer.startTag(null, "name");
                writer.text(waypoint.getName());
                writer.endTag(null, "name");
            }
            writer.startTag(null,"visibility");
            writer.text("1");
            writer.endTag(null,"visibility");
            writer.startTag(null,"open");
            writer.text("0");
            writer.endTag(null,"open");
            writer.startTag(null,"TimeStamp");
            writer.startTag(null,"when");
            // The waypoint's creation date is passed straight to the formatter, whereas track
            // points are first wrapped with new Date from their getDate value.
            writer.text(ISO8601DateParser.toString(waypoint.getCreateDate()));
            writer.endTag(null,"when");
            writer.endTag(null,"TimeStamp");
            // The LookAt repeats the waypoint's own longitude, latitude and altitude, so a viewer
            // centres on the point itself.
            writer.startTag(null,"LookAt");
            writer.startTag(null,"longitude");
            writer.text(String.valueOf(waypoint.getCoordinate().longitude));
            writer.endTag(null,"longitude");
            writer.startTag(null,"latitude");
            writer.text(String.valueOf(waypoint.getCoordinate().latitude));
            writer.endTag(null,"latitude");
            writer.startTag(null,"altitude");
            writer.text(String.valueOf(waypoint.getAltitude()));
            writer.endTag(null,"altitude");
            writer.endTag(null,"LookAt");
            writer.startTag(null, "Point");
            writer.startTag(null,"coordinates");
            // Point coordinates are comma-separated in longitude, latitude, altitude order, the
            // same order as the LineString tuples.
            writer.text(String.valueOf(waypoint.getCoordinate().longitude) + "," + String.valueOf(waypoint.getCoordinate().latitude) + "," + String.valueOf(waypoint.getAltitude()));
            writer.endTag(null, "coordinates");
            writer.endTag(null, "Point");

            // waypoint description
            writeWaypointDescription(waypoint);

            writer.endTag(null,"Placemark");
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /*                   W R I T E   W A Y  P O I N T  D E S C           */

    private void writeWaypointDescription(Waypoint waypoint) {

        try {

            // A description element is written for every waypoint, even one with no note and no
            // images; it then holds an empty CDATA section.
            writer.startTag(null,"description");
            // The text is built as HTML: the note first, then one img tag for each image media
            // item, in list order.
            StringBuilder builder = new StringBuilder();
            if(waypoint.getNote() != null) {
                builder.append(waypoint.getNote());
            }
            if(waypoint.getMediaItemCount() > 0) {
                for(WaypointMediaItem mediaItem : waypoint.getMediaItems()) {
                    switch(mediaItem.getType()) {
                        // Only URL_IMAGE and IMAGE items add output; any other media type matches
                        // no case and is passed over.
                        case URL_IMAGE:
                            builder.append("<img src='");
                            builder.append(mediaItem.getUrl());
                            builder.append("'/>");
                            break;
                        // Stored images get a relative path built from the two ids; waypoint 7
                        // with media item 3 gives files/image_7_3.jpg.
                        case IMAGE:
                            builder.append("<img src='");
                            builder.append("files/image_");
                            builder.append(waypoint.getId());
                            builder.append("_");
                            builder.append(mediaItem.getId());
                            builder.append(".jpg");
                            builder.append("'/>");
                            break;
                    }
                }
            }
            // A CDATA section keeps the img tags as raw markup instead of escaping them.
            writer.cdsect(builder.toString());
            writer.endTag(null,"description");
        } catch(Exception e) {
            new Debugger(e, this);
        }

    }
}
