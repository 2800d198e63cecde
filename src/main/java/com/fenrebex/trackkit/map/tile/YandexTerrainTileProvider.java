package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;
import java.util.Locale;

/**
 * Yandex terrain Tile Provider
 */
public class YandexTerrainTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://vec04.maps.yandex.net/tiles?l=map&v=2.26.0&x=%d&y=%d&z=%d&lang=%s&scale=%f";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // Scale is the screen density through %f, with six decimals and a dot as the
            // separator, e.g. density 2 gives scale=2.000000. Failure reading the app context also
            // yields null.
            url=new URL(String.format(Locale.US,FORMAT,x,y,z,Locale.getDefault().toString(), LSApplication.getAppContext().getResources().getDisplayMetrics().density));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return  url;
    }

    @Override
    public String getMapName() {
        return "YandexTerrain";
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
