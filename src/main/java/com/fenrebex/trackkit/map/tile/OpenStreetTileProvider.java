/*
 * Builds OpenStreetMap tile URLs for the auto-caching base class, and reports this map's name and
 * zoom bounds.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

/**
 * OpenStreet Tile Provider
 */
public class OpenStreetTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://tile.openstreetmap.org/%d/%d/%d.png";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // Filled as zoom, x, y: x=3, y=5, z=4 gives 4/3/5.png; a malformed URL is passed to
            // Debugger and null is returned.
            url=new URL(String.format(FORMAT,z,x,y));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return  url;
    }

    @Override
    public String getMapName() {
        return "OpenStreetMap";
    }

    @Override
    public int getMapMinZoomLevel() {
        return 19;
    }

    @Override
    public int getMapMaxZoomLevel() {
        return 0;
    }
}
