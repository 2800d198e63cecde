/*
 * Checks that TrackPointsReducer.reduce, with tolerance 10, keeps the ends and the corner of an
 * L-shaped path and drops the two midpoints that bend off it by about 5 m.
 */
package com.fenrebex.trackkit.track;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackPointsReducerTest {

    @Test
    public void dropsPointsCloserThanToleranceToTheLine() {
        // North, then east from a corner; the legs bend by about 5 m halfway.
        double[][] fixes = {{52.5, 13.4}, {52.501, 13.40007}, {52.502, 13.4},
                {52.50204, 13.4015}, {52.502, 13.403}};
        ArrayList<TrackPoint> points = new ArrayList<>();
        for (double[] fix : fixes) {
            TrackPoint point = new TrackPoint();
            point.setCoordinate(new LatLng(fix[0], fix[1]));
            points.add(point);
        }
        // 0.00007 degrees of longitude at latitude 52.5 is about 4.7 m and 0.00004 degrees of
        // latitude is about 4.4 m, both under 10. The corner lies far from the line from the first
        // point to the last, so it stays. The kept entries are the same objects as in the input.
        ArrayList<TrackPoint> reduced = new TrackPointsReducer().reduce(10, points);
        assertEquals(3, reduced.size());
        assertEquals(points.get(0), reduced.get(0));
        assertEquals(points.get(2), reduced.get(1));
        assertEquals(points.get(4), reduced.get(2));
    }
}
