/*
 * Checks that ChartSeries keeps its y bounds from the points it holds and that it finds and
 * interpolates y values by x.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ChartSeriesTest {

    @Test
    public void boundsCoverAllPointsEvenWhenAllAreNegative() {
        // e.g. a temperature series below zero
        ChartSeries series = new ChartSeries();
        // With every value negative, the maximum is the largest point, −1, and not zero.
        series.addPoint(new ChartData(0, -3));
        series.addPoints(Arrays.asList(new ChartData(10, -1), new ChartData(20, -7)));
        assertEquals(-1, series.getMaxValue(), 0);
        assertEquals(-7, series.getMinValue(), 0);
    }

    @Test
    public void lookupInterpolatesBetweenPointsAndGivesZeroOutside() {
        ChartSeries series = new ChartSeries();
        series.addPoints(Arrays.asList(new ChartData(0, 50), new ChartData(10, 100), new ChartData(20, 200)));
        // 15 maps to the first point at or past it, index 2. An exact x, 10, gives its own index,
        // and an x beyond the last point gives −1.
        assertEquals(2, series.indexOfPointX(15));
        assertEquals(1, series.indexOfPointX(10));
        assertEquals(-1, series.indexOfPointX(21));
        // 15 is halfway from (10, 100) to (20, 200), so y is 150. An x before the first point
        // gives 0.
        assertEquals(150, series.yWithX(15), 1e-9);
        assertEquals(50, series.yWithX(0), 0);
        assertEquals(0, series.yWithX(-1), 0);
    }
}
