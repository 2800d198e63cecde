/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlay of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tile overlay on a GoogleMap. It holds the tiles its TileProvider gave, keyed "zoom/x/y"; the
 * map asks for the visible ones whenever its camera moves and when the cache is cleared.
 */
public final class TileOverlay {

    private final List<TileOverlay> map;
    private final Runnable reload;
    private final TileProvider tileProvider;
    private final float zIndex;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();

    /** Made by GoogleMap.addTileOverlay; map is the map's list of overlays, reload asks again. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map, Runnable reload) {
        this.map = map;
        this.reload = reload;
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
    }

    /** Called by the map off the main thread: asks the provider for a tile not held yet. */
    public void loadTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (tiles.containsKey(key) || !map.contains(this)) {
            return;
        }
        Tile tile = tileProvider.getTile(x, y, zoom);
        if (tile != null) {
            tiles.put(key, tile);
        }
    }

    /** Drops the tiles held, so the visible ones are asked for again. */
    public void clearTileCache() {
        tiles.clear();
        reload.run();
    }

    public void remove() {
        map.remove(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** The tiles held, keyed "zoom/x/y". */
    public Map<String, Tile> getTiles() {
        return Collections.unmodifiableMap(tiles);
    }
}
