/*
 * Turns tile coordinates into a tile URL on an ArcGIS map service, and supplies the name and zoom
 * bounds the auto-caching base class asks for.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

/**
 * National Geographic World Map Tile Provider
 */
public class NatGeoWorldTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/%d/%d/%d";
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
        return "NatGeo World";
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
