/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Only the members the app uses.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a drawable resource or a bitmap. Nothing is drawn. */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource, or 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null for a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
