/*
 * Drives the options screen reached from MainActivity's drawer and checks what the main screen,
 * the map and track info show once it closes. Each test builds a new MainActivityHost after setUp
 * clears OptionsManager's cached preferences field by reflection. That step is needed because
 * INSTANCE is static and keeps its field across tests run in one sandbox. select changes a spinner
 * and then idles the host, so the selection is handled before the next step.
 */
package com.fenrebex.trackkit;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.OptionsManager.PREFERENCES_VALUES;
import com.fenrebex.trackkit.server.ServerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The options jobs, from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {

    private MainActivityHost host;

    /** A fresh install: OptionsManager reads this test's (empty) preferences, not an earlier test's. */
    @Before
    public void setUp() throws Exception {
        Field preferences = OptionsManager.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(OptionsManager.INSTANCE, null);
        host = new MainActivityHost();
    }

    private void select(int spinner, int position) {
        ((Spinner) host.activity.findViewById(spinner)).setSelection(position);
        // Spinner selection listeners are called through a posted message, so without the idle the
        // chosen option would not be stored yet.
        host.idle();
    }

    @Test
    public void optionsChangeUnitsIntervalsLineAndBoxesWhenClosed() {
        // This fix and the next are 0.001° of latitude apart, about 111 m, so the recorded line
        // has two points before the interval changes.
        host.fix(46.5, 6.6, 5);
        host.click(R.id.rec_button);
        host.fix(46.501, 6.6, 5);
        assertEquals("mph", host.text(R.id.speedUnitTextView));
        host.menu(R.string.main_options);
        select(R.id.optionsSpeedUnitSpinner, 1); // km/h
        select(R.id.optionsDistanceUnitSpinner, 3); // m
        select(R.id.optionsAltitudeUnitSpinner, 1); // m
        select(R.id.optionsTrackIntervalSpinner, 7); // 100 m
        select(R.id.optionsSensorIntervalSpinner, 0); // 1 s
        host.click(R.id.optionsLineWidthRadioButton5);
        host.click(R.id.optionsSolidColor2RadioButton);
        host.click(R.id.optionsShowCoordinateCheckBox);
        host.click(R.id.optionsFastLineCheckBox);
        // The 2 is only the fallback, so reading 0 proves the sensor interval was stored at once.
        // The speed label still saying mph shows that the main screen keeps its old units until
        // the options close.
        assertEquals(0, OptionsManager.INSTANCE.getIntValue(PREFERENCES_VALUES.SENSOR_INTERVAL, 2));
        assertFalse(OptionsManager.INSTANCE.getBooleanValue(PREFERENCES_VALUES.SHOW_COORDINATES));
        assertEquals("mph", host.text(R.id.speedUnitTextView));

        host.click(R.id.optionsBackButton);
        assertEquals("km/h", host.text(R.id.speedUnitTextView));
        assertEquals("m", host.text(R.id.distanceUnitTextView));
        // Show-coordinates now reads false, so the coordinate text stays empty.
        assertEquals("", host.text(R.id.mainActivityCurrentCoordinateTextView));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.distanceMeasureLineTextView).getVisibility());
        // Polyline 0 is the track recorded above; its width follows the fifth line-width button.
        assertEquals(5, host.map.getPolylines().get(0).getWidth(), 1e-6);
        assertEquals(android.graphics.Color.argb(255, 236, 27, 35), host.map.getPolylines().get(0).getColor());
        // the 100 m interval drops a fix 11 m on
        host.fix(46.5011, 6.6, 5);
        // Only the two fixes from before the change remain, because the new one falls inside the
        // 100 m interval.
        assertEquals(2, host.map.getPolylines().get(0).getPoints().size());

        host.click(R.id.mainActivitTrackInfoButton);
        // Track info opened after closing also uses the new units, both in its statistics and in
        // its chart titles.
        assertTrue(host.text(R.id.trackInfoMaxSpeedTextView).endsWith("km/h"));
        assertEquals(host.activity.getString(R.string.speed) + ", km/h", host.text(R.id.trackInfoChartSpeedTitleTextView));
        assertEquals(host.activity.getString(R.string.distance) + ", m", host.text(R.id.trackInfoChartDistanceTitleTextView));
    }

    @Test
    public void profileButtonOpensLogInWhenLoggedOut() {
        // Logs out first so the result does not depend on a session left by another test.
        ServerManager.INSTANCE.logOut();
        host.menu(R.string.main_options);
        host.click(R.id.optionsUserProfileButton);
        assertEquals(R.id.userProfileLogInView, ((ViewFlipper) host.activity.findViewById(R.id.userProfileViewFlipper)).getCurrentView().getId());
    }

    /** Boxes the map reads as unticked until set show unticked on a fresh install. */
    @Test
    public void freshBoxesShowWhatTheMapDoes() {
        host.menu(R.string.main_options);
        assertFalse(((CheckBox) host.activity.findViewById(R.id.optionsRetinaTilesCheckBox)).isChecked());
        assertFalse(((CheckBox) host.activity.findViewById(R.id.optionsInvertGradientCheckBox)).isChecked());
        assertFalse(((CheckBox) host.activity.findViewById(R.id.optionsClearMeasurementCheckBox)).isChecked());
        host.click(R.id.optionsBackButton);
        // an unticked "clear measurement" keeps the circle tool when measuring again
        host.menu(R.string.main_measurement);
        host.click(host.withText(host.activity.getString(R.string.main_to_circle)));
        host.click(host.withText(host.activity.getString(R.string.main_back)));
        host.menu(R.string.main_measurement);
        // Child 1 of the switcher is the circle tool chosen before going back, which the unticked
        // box keeps.
        assertEquals(1, ((android.widget.ViewSwitcher) host.activity.findViewById(R.id.measureToolSwitherView)).getDisplayedChild());
    }
}
