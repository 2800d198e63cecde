/*
 * Supplies OpenCycleMap tiles to the caching base class for zooms 0 through 18, with files cached
 * under the "CycleMap" folder.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

public class CycleTileProvider extends AutoCacheTileProvider {

    private final String FORMAT = "http://c.tile.opencyclemap.org/cycle/%d/%d/%d.png";

    @Override
    public String getMapName() {
        return "CycleMap";
    }

    @Override
    protected URL getTileUrl(int x, int y, int zoom) {

        URL url = null;

        try {
            // Path order is zoom, column x, row y, unlike the ArcGIS provider.
            url = new URL(String.format(FORMAT, zoom, x, y));

        } catch (Exception e) {
            new Debugger(e, this);
        }

        return url;
    }

    @Override
    public int getMapMaxZoomLevel() {
        return 0;
    }

    @Override
    public int getMapMinZoomLevel() {
        return 18;
    }
}
