package com.fenrebex.trackkit.map.projection;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/**
 * The Yandex map types draw on the ellipsoidal Mercator: coordinates shown on them are fixed
 * with coordinateFix and brought back with coordinateUnFix.
 */
public class ProjectionConverterTest {

    @Test
    public void fixMovesLatitudeAndUnfixBringsItBack() {
        for (LatLng point : new LatLng[] {new LatLng(55.7558, 37.6173), new LatLng(-33.8688, 151.2093)}) {
            LatLng fixed = ProjectionConverter.coordinateFix(point);
            // about 0.18 degrees (~20 km) toward the equator at these latitudes, longitude untouched
            assertEquals(-Math.signum(point.latitude) * 0.18, fixed.latitude - point.latitude, 0.03);
            assertEquals(point.longitude, fixed.longitude, 1e-9);

            LatLng back = ProjectionConverter.coordinateUnFix(fixed);
            assertEquals(point.latitude, back.latitude, 1e-7);
            assertEquals(point.longitude, back.longitude, 1e-9);
        }
    }
}
