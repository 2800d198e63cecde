/*
 * Checks the split bars of ChartView on a 999.8 m walk. The whole track set at once must give the
 * same bars as a track that gets its last fix after setTrack, followed by update. Distance code 2
 * (kilometres) and speed code 3 (which falls back to m/s) are stored and reloaded into the
 * converter first, so the bar values are plain m/s.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

import android.location.Location;

import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.OptionsManager.PREFERENCES_VALUES;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.track.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

    /** Fix i of a walk north, 37.03 m apart: 2 m/s up to fix 12, then 6 m/s. */
    private static void addFix(Track track, int i) {
        Location fix = new Location("gps");
        // 0.000333 degrees × 111.195 km per degree = 37.03 m, and 27 gaps make 999.8 m.
        fix.setLatitude(52.5 + i * 0.000333);
        fix.setLongitude(13.4);
        fix.setSpeed(i <= 12 ? 2f : 6f);
        fix.setTime(1578229323000L + i * 10000L);
        track.addPoint(fix, true);
    }

    private static void assertBars(ChartView chart) {
        assertEquals(50, chart.getSplitWidth(), 1e-9); // 1 km / 40 rounded to 0.05 km
        // The four arrays below are indexed like this list of scales.
        assertEquals(Arrays.asList(1, 2, 4, 8), chart.getSplitsScale());
        assertEquals(20, chart.getBarCount());
        // At every scale the fastest bar is 6 m/s. At the finest scale, index 0, the slowest bar
        // holds only 2 m/s fixes.
        assertEquals(6, chart.getMaxSplitValue()[0], 1e-9);
        assertEquals(2, chart.getMinSplitValue()[0], 1e-9);
        assertEquals(6, chart.getMaxSplitValue()[3], 1e-9);
    }

    @Test
    public void barChartSplitsTheTrackAndFollowsItWhileRecording() {
        OptionsManager.INSTANCE.setIntValue(PREFERENCES_VALUES.DISTANCE_UNIT, 2);
        OptionsManager.INSTANCE.setIntValue(PREFERENCES_VALUES.SPEED_UNIT, 3);
        MeasurementUnitsConverter.INSTANCE.loadCurrentUnits();
        Track track = new Track();
        for (int i = 0; i < 28; i++) addFix(track, i);
        ChartView loaded = new ChartView(RuntimeEnvironment.getApplication());
        loaded.setTrack(track); // 999.8 m
        assertBars(loaded);
        // Scale index 3 groups 8 splits of 50 m, which is 400 m per bar, and 999.8 / 400 rounds up
        // to 3 bars.
        loaded.setSelectedSplitScale(3);
        assertEquals(3, loaded.getBarCount());

        Track recording = new Track();
        for (int i = 0; i < 27; i++) addFix(recording, i);
        ChartView live = new ChartView(RuntimeEnvironment.getApplication());
        live.setTrack(recording);
        // The last fix arrives after setTrack, so the bars only match the full track once update
        // picks it up.
        addFix(recording, 27);
        live.update();
        assertBars(live);
    }
}
