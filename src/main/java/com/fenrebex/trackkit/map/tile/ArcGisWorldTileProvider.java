/*
 * Supplies ArcGIS World Topo tiles to the caching base class, which asks for a URL only on cache
 * misses and stores files under the "ArcGis World" folder.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;

public class ArcGisWorldTileProvider extends AutoCacheTileProvider {

    private final String FORMAT = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile" +
            "/%d/%d/%d";

    @Override
    protected URL getTileUrl(int x, int y, int zoom) {

        URL url = null;

        try {
            // This service takes zoom, then row y, then column x.
            url = new URL(String.format(FORMAT, zoom, y, x));

        } catch (Exception e) {
            new Debugger(e, this);
        }
        return url;
    }

    @Override
    public String getMapName() {
        return "ArcGis World";
    }

    @Override
    public int getMapMaxZoomLevel() {
        return 0;
    }

    @Override
    public int getMapMinZoomLevel() {
        return 19;
    }
}
