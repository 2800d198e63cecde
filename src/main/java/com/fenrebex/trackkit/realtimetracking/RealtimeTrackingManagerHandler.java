/*
 * Callback through which a caller supplies the user's current Location and is asked to redraw its
 * map.
 */
package com.fenrebex.trackkit.realtimetracking;

import android.location.Location;

public interface RealtimeTrackingManagerHandler {
    Location getUserLocation();
    void updateMap();
}
