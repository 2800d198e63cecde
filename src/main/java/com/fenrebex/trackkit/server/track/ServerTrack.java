/*
 * Converts an app Track into the upload form and writes it as a zipped JSON file. The constructor
 * copies summary values into a ServerTrackMetadata, flattens every point of every segment into
 * string arrays, and turns waypoints and their media into ServerWaypoint entries with numbered
 * file names. saveZip then serializes the whole object with Gson and packs the JSON into
 * track.zip. On the way in, speeds are multiplied by 3.6 and millisecond times are divided into
 * seconds.
 */
package com.fenrebex.trackkit.server.track;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.track.Sensor;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServerTrack {

    /**
     * The server id of the copy this upload replaces; null for a new track.
     */
    private Integer id = null;
    private String name = null;
    /**
     * One inner list per segment and one String[] per point, in the order latitude, longitude,
     * altitude, time in seconds, speed in km/h, distance from start. It stays null when the track
     * has no points, and Gson leaves null fields out of the JSON by default.
     */
    private ArrayList<ArrayList<String[]>> track = null;
    private ArrayList<ServerWaypoint> wps = null;
    public ServerTrackMetadata metadata = null;
    /**
     * Set only when the track reports a non-empty sensor map; otherwise it stays null.
     */
    private Collection<Sensor> sensors;

    /**
     * Any exception thrown partway is passed to Debugger and swallowed. The object then keeps
     * whatever fields were filled before the failure, and the rest stay at their defaults.
     */
    public ServerTrack(Track track) {
        try {
            this.name = track.getName();
            this.metadata = new ServerTrackMetadata();
            this.metadata.setDescription(track.getNote());
            this.metadata.setActivity(track.getType());
            this.metadata.setAlt_gain(track.getAltitudeGain());
            this.metadata.setAlt_lose(track.getAltitudeLost());
            // The factor 3.6 turns m/s into km/h, matching the km/h units of the metadata fields;
            // for example, 5 m/s becomes 18 km/h.
            this.metadata.setAvg_speed(track.getAverageSpeed() * 3.6);
            this.metadata.setAvg_speed_move(track.getMoveAverageSpeed() * 3.6);
            // Converts milliseconds to whole seconds, the Unix-timestamp unit of creation_date.
            this.metadata.setCreation_date(track.getCreateDate().getTime() / 1000);
            this.metadata.setFirst_point(track.getStartCoordinate());
            this.metadata.setFull_time(track.getTime());
            // The last and middle points are optional. When one is absent, the metadata keeps its
            // default (0, 0) for it.
            if (track.getLastPoint() != null)
                this.metadata.setLast_point(track.getLastPoint().getCoordinate());
            this.metadata.setLength(track.getDistance());
            this.metadata.setMax_alt(track.getMaxAltitude());
            this.metadata.setMax_speed(track.getMaxSpeed() * 3.6);
            TrackPoint midp = track.getMiddlePoint();
            if (midp != null)
                this.metadata.setMid_point(midp.getCoordinate());
            this.metadata.setMin_alt(track.getMinAltitude());
            this.metadata.setNe_bound(new LatLng(track.getNortEastBoundLat(), track.getNortEastBoundLon()));
            this.metadata.setSw_bound(new LatLng(track.getSouthWestBoundLat(), track.getSouthWestBoundLon()));
            this.metadata.setStop_time(track.getStopTime());
            this.metadata.setTags(track.getTag());
            // Segments are built only when there is at least one point, so an empty track keeps
            // track null rather than an empty list.
            if (track.getCountOfPoints() > 0) {
                this.track = new ArrayList<>();
                for (ArrayList<TrackPoint> segment : track.getSegments()) {
                    ArrayList<String[]> tpsegment = new ArrayList<>();
                    for (TrackPoint tp : segment) {
                        // Time is divided by 1000 to give seconds, and speed is multiplied by 3.6
                        // to give km/h; a point moving at 10 m/s is stored as "36.0".
                        String[] ptp = new String[]{
                                String.valueOf(tp.getCoordinate().latitude),
                                String.valueOf(tp.getCoordinate().longitude),
                                String.valueOf(tp.getAltitude()),
                                String.valueOf(tp.getDate() / 1000),
                                String.valueOf(tp.getSpeed() * 3.6),
                                String.valueOf(tp.getDistanceFromStart())
                        };
                        tpsegment.add(ptp);
                    }
                    this.track.add(tpsegment);
                }
            }
            // Counts uploaded images and linked image URLs across all waypoints for
            // metadata.img_count. YouTube items are not counted.
            int imgcount = 0;
            if (track.getWaypointsCount() > 0) {
                this.wps = new ArrayList<>();
                // A 1-based waypoint index used in generated file names, so the second waypoint's
                // audio becomes "audio_2.m4a".
                int wp_it = 1;
                for (Waypoint wp : track.getWaypoints()) {
                    ServerWaypoint sw = new ServerWaypoint();
                    sw.setDate(wp.getCreateDate().getTime() / 1000);
                    sw.setDescription(wp.getNote());
                    sw.setTitle(wp.getName());
                    sw.setLat(wp.getCoordinate().latitude);
                    sw.setLon(wp.getCoordinate().longitude);
                    sw.setEle(wp.getAltitude());
                    // The server icon number is one more than the app's waypoint type, so type 0
                    // is sent as icon 1.
                    sw.setIcon(wp.getType() + 1);
                    if (wp.isSound()) {
                        // Only the generated file name and the MD5 are sent for audio, with a null
                        // title.
                        sw.setAudio(new ServerWaypointMediaItem(String.format("audio_%d.m4a", wp_it), null, wp.getSoundMD5()));
                    }
                    if (wp.getMediaItemCount() > 0) {
                        // A 1-based counter over IMAGE items within this waypoint only. URL images
                        // and videos don't advance it, so if items 1 and 3 are images and item 2
                        // is a URL image, the files are img_N_1.jpg and img_N_2.jpg.
                        int it = 1;
                        for (WaypointMediaItem wmi : wp.getMediaItems()) {
                            switch (wmi.getType()) {
                                case IMAGE:
                                    sw.addAmazonImage(new ServerWaypointMediaItem(
                                            String.format("img_%d_%d.jpg", wp_it, it),
                                            wmi.getTitle(),
                                            wmi.getMd5()));
                                    it++;
                                    imgcount++;
                                    break;
                                // A linked image keeps its URL in place of a file name. It counts
                                // toward img_count but not toward the file counter.
                                case URL_IMAGE:
                                    sw.addPhoto(new ServerWaypointMediaItem(wmi.getUrl(), wmi.getTitle()));
                                    imgcount++;
                                    break;
                                // Videos are sent as URLs only and affect neither counter.
                                case YOUTUBE:
                                    sw.addVideo(wmi.getUrl());
                                    break;
                            }
                        }
                    }

                    if (wp.getURLCount() > 0) {
                        for (ServerWaypointField wwf : wp.getURLs()) {
                            sw.addField(wwf);
                        }
                    }
                    this.wps.add(sw);
                    wp_it++;
                }
                // Reached only when the track has waypoints; otherwise img_count keeps its default
                // of 0.
                metadata.setImg_count(imgcount);
            }
            HashMap<String, Sensor> cntsrs = track.getSensors();
            if (cntsrs != null)
                if (cntsrs.size() > 0)
                    sensors = cntsrs.values();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Writes this object as UTF-8 JSON to serverTrack.json in working_folder, then copies that
     * file into track.zip as the single entry "track.json", replacing both files if they already
     * exist. Returns a ServerSendFile for the zip, or null if any step throws, after passing the
     * exception to Debugger.
     */
    public ServerSendFile saveZip(File working_folder) {
        ServerSendFile result = null;
        try {
            // The result of mkdirs is ignored. If the folder can't be created, the
            // FileOutputStream below throws and the method returns null.
            working_folder.mkdirs();
            File zip_file = new File(working_folder, "track.zip");
            File json_file = new File(working_folder, "serverTrack.json");
            try (OutputStream out = new FileOutputStream(json_file);
                 JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"))) {
                Gson gson = new Gson();
                // The JSON must be fully written and closed before the next block reads it back.
                // The end of this try-with-resources block ensures that.
                gson.toJson(this, this.getClass(), writer);
                writer.close();
            }
            // Copies in 64 KiB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[65536];
            int length;
            try (FileInputStream fis = new FileInputStream(json_file);
                 FileOutputStream fos = new FileOutputStream(zip_file);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {
                ZipEntry ze = new ZipEntry("track.json");
                zos.putNextEntry(ze);
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                zos.close();
            }
            // Reached only if both files were written without an exception.
            result = new ServerSendFile(zip_file, "track.zip", null);
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return result;
    }

    public Collection<Sensor> getSensors() {
        return sensors;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Once an id is set, Gson includes it in the JSON; while it is unset it stays null and is
     * omitted.
     */
    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<ArrayList<String[]>> getTrack() {
        return track;
    }

    public ArrayList<ServerWaypoint> getWps() {
        return wps;
    }
}
