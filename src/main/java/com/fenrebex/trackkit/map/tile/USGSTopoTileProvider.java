/*
 * Builds topo tile URLs from an object-storage bucket for the auto-caching base class, and reports
 * the map name and zoom bounds.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

/**
 * USGS Topo Tile Provider
 */
public class USGSTopoTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://s3-us-west-1.amazonaws.com/caltopo/topo/%d/%d/%d.png";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // Zoom, x, y order: x=3, y=5, z=4 gives 4/3/5.png; on failure the exception goes to
            // Debugger and null is returned.
            url=new URL(String.format(FORMAT,z,x,y));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return  url;

    }

    @Override
    public String getMapName() {
        return "USGSTopo";
    }

    @Override
    public int getMapMinZoomLevel() {
        return 16;
    }

    @Override
    public int getMapMaxZoomLevel() {
        return 0;
    }
}
