package com.fenrebex.trackkit.server.track;

/**
 * A media entry of a server waypoint. Uploaded files have an id (their file name in the upload,
 * also the key into the downloaded track's resources) and an md5; URL images have a src.
 */
public class ServerWaypointMediaItem {
    private String id = null;
    private String title = null;
    private String md5 = null;
    private String src = null;

    public ServerWaypointMediaItem(String id, String title, String md5) {
        this.id = id;
        this.title = title;
        this.md5 = md5;
    }

    public ServerWaypointMediaItem(String src, String title) {
        this.src = src;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMd5() {
        return md5;
    }

    public String getSrc() {
        return src;
    }
}
