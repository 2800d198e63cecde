/*
 * Builds the tile URL from the format string and names the map for the tile-provider base class.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

/**
 * MapQuest Tile Provider
 */
public class MapQuestTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://otile1.mqcdn.com/tiles/1.0.0/map/%d/%d/%d.png";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // Order is zoom, x, y.
            url=new URL(String.format(FORMAT,z,x,y));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        // Null when the URL cannot be built, after the failure has been logged.
        return  url;
    }

    @Override
    public String getMapName() {
        return "MapQuest";
    }

    @Override
    public int getMapMinZoomLevel() {
        return 18;
    }

    @Override
    public int getMapMaxZoomLevel() {
        return 0;
    }
}
