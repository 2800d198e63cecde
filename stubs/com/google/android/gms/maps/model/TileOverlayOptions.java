/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlayOptions of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

/** What GoogleMap.addTileOverlay makes a tile overlay from; setters chain. */
public final class TileOverlayOptions {

    private TileProvider tileProvider;
    private float zIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
