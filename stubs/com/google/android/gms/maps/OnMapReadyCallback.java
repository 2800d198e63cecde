/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Maps (play-services-maps,
 * which needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps;

/** Receives the GoogleMap of a SupportMapFragment once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
