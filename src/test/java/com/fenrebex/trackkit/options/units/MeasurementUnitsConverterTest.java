/*
 * Checks that MeasurementUnitsConverter picks its distance, speed and altitude units from three
 * integer preferences and converts metre values into them and back. Every test goes through units,
 * which writes the three codes into the shared OptionsManager singleton and then reloads the
 * shared converter singleton. Each test therefore replaces the units left by the one before. The
 * assertions show what the codes mean: distance 0 gives miles and 2 gives kilometres, speed 1
 * gives km/h, and altitude 1 gives metres. Codes 3 fall back to metres and m/s.
 */
package com.fenrebex.trackkit.options.units;

import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.OptionsManager.PREFERENCES_VALUES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeasurementUnitsConverterTest {

    /**
     * Both objects are singletons, so the preferences must be written before loadCurrentUnits
     * runs. Without that reload the converter keeps whatever units it loaded last.
     */
    private MeasurementUnitsConverter units(int distance, int speed, int altitude) {
        OptionsManager.INSTANCE.setIntValue(PREFERENCES_VALUES.DISTANCE_UNIT, distance);
        OptionsManager.INSTANCE.setIntValue(PREFERENCES_VALUES.SPEED_UNIT, speed);
        OptionsManager.INSTANCE.setIntValue(PREFERENCES_VALUES.ALTITUDE_UNIT, altitude);
        MeasurementUnitsConverter converter = MeasurementUnitsConverter.INSTANCE;
        converter.loadCurrentUnits();
        return converter;
    }

    @Test
    public void imperialUnitsFromPreferences() {
        MeasurementUnitsConverter c = units(0, 0, 0);
        MeasurementUnitsConverterResult d = c.convertDistanceMetersToProgramUnits(5000);
        // 5000 m / 1609.344 m per mile = 3.107 mi.
        assertEquals(3.107, d.getValue().doubleValue(), 0.001);
        assertEquals(R.string.mi, d.getMeasurementUnitStringId());
        // 10 m/s × 3600 s / 1609.344 m = 22.37 mph.
        assertEquals(22.4, c.convertSpeedMetersPerSecondToProgramUnits(10).getValue().doubleValue(), 0.1);
        // 100 m / 0.3048 m per foot = 328.08 ft, and the string form shows it with no decimals.
        assertEquals("328", c.convertAltitudeMetersToProgramUnits(100).getStringValue());
    }

    @Test
    public void metricUnitsAndBackToMeters() {
        MeasurementUnitsConverter c = units(2, 1, 1);
        // Kilometres are shown with three decimals: 2500 m becomes "2.500".
        assertEquals("2.500", c.convertDistanceMetersToProgramUnits(2500).getStringValue());
        assertEquals(2000, c.convertDistanceProgramUnitsToMeters(2).getValue().doubleValue(), 1e-9);
        // 10 m/s × 3.6 = 36 km/h, and the next assertion divides back by 3.6.
        assertEquals(36, c.convertSpeedMetersPerSecondToProgramUnits(10).getValue().doubleValue(), 1e-9);
        assertEquals(10, c.convertSpeedProgramUnitsToMeters(36).getValue().doubleValue(), 1e-9);
        assertEquals(R.string.m, c.convertAltitudeMetersToProgramUnits(100).getMeasurementUnitStringId());
    }

    @Test
    public void minutesPerMileShowZeroForStandingStill() {
        MeasurementUnitsConverter c = units(0, 2, 0);
        // A speed of zero gives 0 minutes per mile rather than the result of dividing by zero.
        assertEquals(0, c.convertSpeedMetersPerSecondToProgramUnits(0).getValue().doubleValue(), 0);
        // 1609.344 m in 600 s is ten minutes per mile
        assertEquals(10, c.convertSpeedMetersPerSecondToProgramUnits(1609.344 / 600).getValue().doubleValue(), 1e-6);
    }

    @Test
    public void nauticalAndKnotsAndUnknownCodeFallsBackToMeters() {
        MeasurementUnitsConverter c = units(4, 4, 1);
        // 1852 m is one nautical mile, and 1852 m per 3600 s is one knot.
        assertEquals(1, c.convertDistanceMetersToProgramUnits(1852).getValue().doubleValue(), 1e-3);
        assertEquals(1, c.convertSpeedMetersPerSecondToProgramUnits(1852 / 3600.0).getValue().doubleValue(), 1e-3);
        // Distance and speed code 3 are not matched, so both fall back to metres and m/s.
        c = units(3, 3, 1);
        assertEquals(R.string.m, c.convertDistanceMetersToProgramUnits(10).getMeasurementUnitStringId());
        assertEquals(R.string.m_s, c.convertSpeedMetersPerSecondToProgramUnits(10).getMeasurementUnitStringId());
    }
}
