package com.fenrebex.trackkit.ui.track.info.chart;

/**
 * One split of the bar chart: its start and end distance from the track start in meters and its
 * mean speed in m/s.
 */
public class Segment {

    private double startDistance, endDistance, value;

    public Segment(double startDistance, double endDistance, double value) {
        this.startDistance = startDistance;
        this.endDistance = endDistance;
        this.value = value;
    }

    public double getStartDistance() {
        return startDistance;
    }

    public double getEndDistance() {
        return endDistance;
    }

    public double getValue() {
        return value;
    }
}
