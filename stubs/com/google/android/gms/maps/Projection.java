/*
 * Stand-in for com.google.android.gms.maps.Projection of Google Maps (play-services-maps, which
 * needs Google Play services on the device). Converts between LatLng and screen points by Web
 * Mercator for the map view's size and the camera of the moment it was taken (no tilt, no
 * bearing): at zoom z the world is 256 * 2^z px wide, with the camera target in the view's centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final int TILE_SIZE = 256;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.worldSize = TILE_SIZE * Math.pow(2, zoom);
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    /** Longitude to world pixels, 0 at -180. */
    double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    /** Latitude to world pixels, 0 at the top (about 85.05 N). */
    double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private LatLng fromWorld(double x, double y) {
        y = Math.max(0, Math.min(worldSize, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, x / worldSize * 360.0 - 180.0);
    }

    /** World pixel of the view's left edge. */
    double left() {
        return centerX - width / 2.0;
    }

    /** World pixel of the view's top edge. */
    double top() {
        return centerY - height / 2.0;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(left() + point.x, top() + point.y);
    }

    /** The point nearest to the camera target among the world's copies side by side. */
    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - centerX;
        x -= Math.rint(x / worldSize) * worldSize;
        return new Point((int) Math.round(x + width / 2.0),
                (int) Math.round(worldY(location.latitude) - top()));
    }

    /** The view's corners; when the view is wider than the world, every longitude is in it. */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromWorld(left(), top() + height);
        LatLng northeast = fromWorld(left() + width, top());
        if (width >= worldSize) {
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
