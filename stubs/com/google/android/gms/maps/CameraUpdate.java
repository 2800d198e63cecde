/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Made by CameraUpdateFactory, applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new target (null keeps the current one) and zoom (NaN keeps the current one). */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
