/*
 * Callbacks that a WaypointListFragment sends to its host: opening one waypoint, deleting a batch
 * of waypoints, pressing the map button, and scrolling the map to a single waypoint.
 */
package com.fenrebex.trackkit.ui.waypoint.list;

import com.fenrebex.trackkit.waypoint.Waypoint;

import java.util.ArrayList;

public interface IWaypointListDelegate {

    public void waypointListSelectWaypoint(WaypointListFragment list, Waypoint waypoint);

    public void waypointListDeleteWaypoints(WaypointListFragment list, ArrayList<Waypoint> waypointies);

    public void waypointListMapButtonClick(WaypointListFragment list);

    public void waypointListScrollMap(WaypointListFragment list, Waypoint waypoint);

}
