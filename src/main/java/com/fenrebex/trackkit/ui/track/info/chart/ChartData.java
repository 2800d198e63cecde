package com.fenrebex.trackkit.ui.track.info.chart;

/**
 * One chart sample. Points of a ChartSeries are added with x rising, because the series
 * binary-searches them by x.
 */
public class ChartData {

    private double x, y;

    public ChartData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
