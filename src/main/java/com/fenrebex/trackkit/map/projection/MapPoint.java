package com.fenrebex.trackkit.map.projection;

/**
 * A point in projected (Mercator) metres.
 */
public class MapPoint {

    public double x;
    public double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
