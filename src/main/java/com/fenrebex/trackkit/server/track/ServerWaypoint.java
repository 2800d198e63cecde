/*
 * Holds one waypoint as plain fields with getters and setters, plus add methods for the four lists
 * of media and named values. Because a list is created only by its add method, a getter returns
 * null rather than an empty list when a waypoint never had an item of that kind, and callers must
 * check for that.
 */
package com.fenrebex.trackkit.server.track;

import java.util.ArrayList;

/**
 * The server form of a waypoint, in ServerTrack.wps. Gson writes the field names as the JSON keys.
 * The lists stay null until their first add.
 */
public class ServerWaypoint {
    /**
     * Unix seconds.
     */
    private long date = 0;
    private String title = null;
    private String description = null;
    /**
     * The coordinate in degrees and the elevation are plain doubles; an unset value reads as 0,
     * which cannot be told apart from a real 0.
     */
    private double lat = 0;
    private double lon = 0;
    private double ele = 0;
    /**
     * The local waypoint type plus one.
     */
    private int icon = 0;
    /**
     * A single sound per waypoint, not a list.
     */
    private ServerWaypointMediaItem audio = null;
    private ArrayList<ServerWaypointMediaItem> amazon_imgs = null;
    private ArrayList<ServerWaypointMediaItem> photos = null;
    /**
     * Videos are bare strings, not media items with an id and an md5.
     */
    private ArrayList<String> videos = null;
    private ArrayList<ServerWaypointField> fields = null;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getEle() {
        return ele;
    }

    public void setEle(double ele) {
        this.ele = ele;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public ServerWaypointMediaItem getAudio() {
        return audio;
    }

    public void setAudio(ServerWaypointMediaItem audio) {
        this.audio = audio;
    }

    /**
     * Each list getter returns the list itself, so adding to what it returns changes this
     * waypoint.
     */
    public ArrayList<ServerWaypointMediaItem> getAmazon_imgs() {
        return amazon_imgs;
    }

    public void addAmazonImage(ServerWaypointMediaItem image) {
        if (amazon_imgs == null) {
            amazon_imgs = new ArrayList<>();
        }
        amazon_imgs.add(image);
    }

    public ArrayList<ServerWaypointMediaItem> getPhotos() {
        return photos;
    }

    public void addPhoto(ServerWaypointMediaItem photo) {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.add(photo);
    }

    public ArrayList<String> getVideos() {
        return videos;
    }

    public void addVideo(String video) {
        if (videos == null) {
            videos = new ArrayList<>();
        }
        videos.add(video);
    }

    public ArrayList<ServerWaypointField> getFields() {
        return fields;
    }

    /**
     * Duplicates are kept: adding the same field twice stores it twice.
     */
    public void addField(ServerWaypointField field) {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        fields.add(field);
    }
}
