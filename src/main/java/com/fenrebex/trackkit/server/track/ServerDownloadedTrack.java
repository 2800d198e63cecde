/*
 * Holds a track as received from the server: the track body, a map of resources keyed by string,
 * and status and error strings. The class has only getters and no constructor logic, so each field
 * stays null unless it is written from outside these methods.
 */
package com.fenrebex.trackkit.server.track;

import java.util.HashMap;

public class ServerDownloadedTrack {
    private ServerTrack track_data = null;
    private HashMap<String, ServerResources> resources = null;
    private String status = null;
    private String errors = null;

    public ServerTrack getTrack_data() {
        return track_data;
    }

    public HashMap<String, ServerResources> getResources() {
        return resources;
    }

    public String getStatus() {
        return status;
    }

    public String getErrors() {
        return errors;
    }
}
