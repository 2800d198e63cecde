/*
 * Builds satellite tile URLs for the auto-caching base class, adding the device's default locale
 * as the language parameter, and reports the map name and zoom bounds.
 */
package com.fenrebex.trackkit.map.tile;

import com.fenrebex.trackkit.debug.Debugger;

import java.net.URL;
import java.util.Locale;

/**
 * Yandex Satellite Tile Provider
 */
public class YandexSatelliteTileProvider extends AutoCacheTileProvider {
    private final String FORMAT ="http://sat00.maps.yandex.net/tiles?l=sat&x=%d&y=%d&z=%d&lang=%s";
    @Override
    protected URL getTileUrl(int x, int y, int z) {
        URL url=null;
        try {
            // Locale.toString joins language and country with an underscore, e.g. en_US, so x=3,
            // y=5, z=4 ends in z=4&lang=en_US.
            url=new URL(String.format(FORMAT,x,y,z,Locale.getDefault().toString()));
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return  url;

    }

    @Override
    public String getMapName() {
        return "YandexSatellite";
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
