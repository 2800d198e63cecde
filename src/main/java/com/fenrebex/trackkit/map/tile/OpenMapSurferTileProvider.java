/*
 * Turns tile coordinates into a roads-layer tile URL, and supplies the name and zoom bounds used
 * by the auto-caching base class.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

/**
 * OpenMapSurfer Tile Provider
 */
public class OpenMapSurferTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://korona.geog.uni-heidelberg.de/tiles/roads/x=%d&y=%d&z=%d";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // Coordinates go into query-style parameters in x, y, z order, so x=3, y=5, z=4 gives
            // x=3&y=5&z=4.
            url=new URL(String.format(FORMAT,x,y,z));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return  url;

    }

    @Override
    public String getMapName() {
        return "OpenMapSurfer";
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
