/*
 * Builds World Topo tile URLs on an ArcGIS service over HTTPS, and reports the map name and zoom
 * bounds for the auto-caching base class.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

/**
 * USGS Tile Provider
 */
public class USGSTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="https://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/%d/%d/%d";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // The order is zoom, y, x, so the row comes before the column: x=3, y=5, z=4 gives
            // tile/4/5/3.
            url=new URL(String.format(FORMAT,z,y,x));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return  url;

    }

    @Override
    public String getMapName() {
        return "USGS";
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
