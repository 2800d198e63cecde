/*
 * Stand-in for com.google.android.gms.maps.model.TileProvider of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

/** Gives the map its tile images; called off the main thread. */
public interface TileProvider {

    /** The tile at x, y (from the top left) and zoom, or null when there is none. */
    Tile getTile(int x, int y, int zoom);
}
