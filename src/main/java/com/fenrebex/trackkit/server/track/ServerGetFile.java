/*
 * Pairs a waypoint media item with its waypoint and a file kind (image or sound), as a mutable
 * value object with plain getters and setters.
 */
package com.fenrebex.trackkit.server.track;

import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

public class ServerGetFile {

    public enum ServerGetFileType {
        IMAGE, SOUND
    }

    private WaypointMediaItem waypointMediaItem = null;
    private Waypoint waypoint = null;
    /**
     * The IMAGE default never survives construction. The only constructor assigns type from its
     * argument, even when that argument is null.
     */
    private ServerGetFileType type = ServerGetFileType.IMAGE;


    /**
     * Stores the three arguments as given. None of them is checked, so any may be null.
     */
    public ServerGetFile(WaypointMediaItem object, Waypoint waypoint, ServerGetFileType type) {
        this.waypointMediaItem = object;
        this.waypoint = waypoint;
        this.type = type;
    }
    public WaypointMediaItem getWaypointMediaItem() {
        return waypointMediaItem;
    }

    public void setWaypointMediaItem(WaypointMediaItem waypointMediaItem) {
        this.waypointMediaItem = waypointMediaItem;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    public ServerGetFileType getType() {
        return type;
    }

    public void setType(ServerGetFileType type) {
        this.type = type;
    }
}
