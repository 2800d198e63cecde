/*
 * Converts meter and meter-per-second values into the units chosen in preferences, and converts
 * distance and speed back. loadCurrentUnits reads three integer preferences and stores, for
 * altitude, speed and distance, a reflected static conversion method, a unit string resource id, a
 * MeasurementUnits tag and a format pattern. Each convert method invokes the stored Method and
 * wraps the input, output, unit id, tag and formatted text in a MeasurementUnitsConverterResult.
 * The constructor loads the units once, so loadCurrentUnits must be called again after the
 * preferences change. Exceptions go to Debugger, and a convert method then returns null.
 */
package com.fenrebex.trackkit.options.units;

import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.OptionsManager;

import java.lang.reflect.Method;

/**
 * Measurements units converter singleton class
 */
@SuppressWarnings({"UnusedDeclaration", "MagicNumber"})
public enum MeasurementUnitsConverter {
    // The only instance, so every caller shares the selector fields below, and a reload changes
    // the results for all of them.
    INSTANCE;

    // Static conversion chosen by loadCurrentUnits. It is invoked with this as the receiver, which
    // Method.invoke ignores for static methods.
    private Method distanceUnitSelector = null;
    // Maps a value in the chosen distance unit back to meters.
    private Method distanceUnitSelectorRevert = null;
    // Android string resource id for the unit label. It stays 0 until a load succeeds.
    private int distanceUnitStringId = 0;
    private MeasurementUnits distanceType = null;
    // String.format pattern applied to the converted value as a double.
    private String distancePattern = null;
    private Method speedUnitSelector = null;
    private Method speedUnitSelectorRevert = null;
    private int speedUnitStringId = 0;
    private MeasurementUnits speedType = null;
    private String speedPattern = null;
    // Altitude has no reverse selector, so only meters to program units is supported.
    private Method altitudeUnitSelector = null;
    private int altitudeUnitStringId = 0;
    private MeasurementUnits altitudeType = null;
    private String altitudePattern = null;

    /**
     * Private constructor
     */
    private MeasurementUnitsConverter() {
        try {
            // Loading here means the first use of INSTANCE reads OptionsManager. If loading
            // throws, the unset selectors stay null, and the convert methods catch the resulting
            // exception and return null.
            loadCurrentUnits();
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Convert meters to program distance units
     *
     * @param meters value in meters
     * @return @see MeasurementUnitsConverterResult
     */
    public MeasurementUnitsConverterResult convertDistanceMetersToProgramUnits(Number meters) {
        MeasurementUnitsConverterResult result = null;
        try {
            // With MILE selected, 1609.34 m gives 1.0, which "%.3f" formats as "1.000" using the
            // default locale's decimal separator.
            Number res = (Number) this.distanceUnitSelector.invoke(this, meters);
            result = new MeasurementUnitsConverterResult(meters, res, this.distanceUnitStringId, this.distanceType, String.format(this.distancePattern, res.doubleValue()));
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return result;
    }

    /**
     * Convert program distance units to meters
     *
     * @param pu value in program distance units
     * @return @see MeasurementUnitsConverterResult
     */
    public MeasurementUnitsConverterResult convertDistanceProgramUnitsToMeters(Number pu) {
        MeasurementUnitsConverterResult result = null;
        try {
            Number res = (Number) this.distanceUnitSelectorRevert.invoke(this, pu);
            // The output is always labelled meters and rounded by "%.0f", whatever the program
            // unit. For example, 1.5 km gives 1500.0 and the text "1500".
            result = new MeasurementUnitsConverterResult(pu, res, R.string.m, MeasurementUnits.METER, String.format("%.0f", res.doubleValue()));
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return result;
    }

    /**
     * Convert m/s to program speed units
     *
     * @param pu value in meters per second
     * @return @see MeasurementUnitsConverterResult
     */
    public MeasurementUnitsConverterResult convertSpeedMetersPerSecondToProgramUnits(Number pu) {
        MeasurementUnitsConverterResult result = null;
        try {
            Number res = (Number) this.speedUnitSelector.invoke(this, pu);
            // Minutes per mile divides by the speed, so 0 m/s yields Infinity (or -Infinity for
            // -0.0). It is replaced with 0 so the text reads "0.0" instead of "Infinity".
            if (Double.isInfinite(res.doubleValue())) {
                res = 0d;
            }
            // With KILOMETERS_PER_HOUR, 10 m/s gives 36.0 and the text "36.0".
            result = new MeasurementUnitsConverterResult(pu, res, this.speedUnitStringId, this.speedType, String.format(this.speedPattern, res.doubleValue()));
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return result;
    }

    /**
     * Convert program speed units to meters per second
     *
     * @param pu value in program speed units
     * @return @see MeasurementUnitsConverterResult
     */
    public MeasurementUnitsConverterResult convertSpeedProgramUnitsToMeters(Number pu) {
        MeasurementUnitsConverterResult result = null;
        try {
            // The result is labelled m/s and rounded to a whole number. For example, 36 km/h gives
            // 10.0 and the text "10".
            Number res = (Number) this.speedUnitSelectorRevert.invoke(this, pu);
            result = new MeasurementUnitsConverterResult(pu, res, R.string.m_s, MeasurementUnits.METERS_PER_SECOND, String.format("%.0f", res.doubleValue()));
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return result;
    }

    /**
     * Convert meters to program altitude units
     *
     * @param meters value in meters
     * @return @see MeasurementUnitsConverterResult
     */
    public MeasurementUnitsConverterResult convertAltitudeMetersToProgramUnits(Number meters) {
        MeasurementUnitsConverterResult result = null;

        try {

            // With FEET, 100 m gives 328.08399 and the text "328".
            Number res = (Number) this.altitudeUnitSelector.invoke(this, meters);
            result = new MeasurementUnitsConverterResult(meters, res, this.altitudeUnitStringId, this.altitudeType, String.format(this.altitudePattern, res.doubleValue()));

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return result;
    }

    /**
     * Load values by default units set in preferences
     */
    public void loadCurrentUnits() {
        try {

            OptionsManager mgr = OptionsManager.INSTANCE;
            // Altitude preference: 0 selects feet, and any other value selects meters.
            switch (mgr.getIntValue(OptionsManager.PREFERENCES_VALUES.ALTITUDE_UNIT)) {
                case 0: {
                    // getMethod finds only public methods, by exact name and a single Number
                    // parameter. A renamed converter throws NoSuchMethodException, which aborts
                    // the speed and distance switches that follow.
                    altitudeUnitSelector = this.getClass().getMethod("metersToFeets", Number.class);
                    altitudeUnitStringId = R.string.ft;
                    altitudeType = MeasurementUnits.FEET;
                    altitudePattern = "%.0f";
                    break;
                }

                default: {
                    altitudeUnitSelector = this.getClass().getMethod("metersToMeters", Number.class);
                    altitudeUnitStringId = R.string.m;
                    altitudeType = MeasurementUnits.METER;
                    altitudePattern = "%.0f";
                }
            }

            // Speed preference: 0 is mph, 1 is km/h, 2 is minutes per mile and 4 is knots. Any
            // other value, including 3, falls to m/s.
            switch (mgr.getIntValue(OptionsManager.PREFERENCES_VALUES.SPEED_UNIT)) {
                case 0: {
                    speedUnitSelector = this.getClass().getMethod("metersPerSecondToMPH", Number.class);
                    speedUnitSelectorRevert = this.getClass().getMethod("MPHTometersPerSecond", Number.class);
                    speedUnitStringId = R.string.mph;
                    speedType = MeasurementUnits.MPH;
                    speedPattern = "%.1f";
                    break;
                }
                case 1: {
                    speedUnitSelector = this.getClass().getMethod("metersPerSecondToKilometersPerHour", Number.class);
                    speedUnitSelectorRevert = this.getClass().getMethod("kilometersPerHourToMetersPerSecond", Number.class);
                    speedUnitStringId = R.string.km_h;
                    speedType = MeasurementUnits.KILOMETERS_PER_HOUR;
                    speedPattern = "%.1f";
                    break;
                }
                case 2: {
                    // Pace and speed are reciprocals scaled by the same constant, so both
                    // directions use 26.8224 / x. For example, 4 m/s gives 6.7056, shown as "6.7",
                    // and 6.7056 maps back to 4.0.
                    speedUnitSelector = this.getClass().getMethod("metersPerSecondToMinutePerMile", Number.class);
                    speedUnitSelectorRevert = this.getClass().getMethod("minutePerMileToMetersPerSecond", Number.class);
                    speedUnitStringId = R.string.min_mile;
                    speedType = MeasurementUnits.MINUTES_PER_MILE;
                    speedPattern = "%.1f";
                    break;
                }
                case 4: {
                    speedUnitSelector = this.getClass().getMethod("metersPerSecondToKnots", Number.class);
                    speedUnitSelectorRevert = this.getClass().getMethod("knotsToMetersPerSecond", Number.class);
                    speedUnitStringId = R.string.kn;
                    speedType = MeasurementUnits.KNOTS;
                    speedPattern = "%.1f";
                    break;
                }

                default: {
                    // The identity serves both directions, and "%.0f" drops the fraction, so 2.7
                    // m/s shows as "3".
                    speedUnitSelector = this.getClass().getMethod("metersPerSecondToMetersPerSecond", Number.class);
                    speedUnitSelectorRevert = this.getClass().getMethod("metersPerSecondToMetersPerSecond", Number.class);
                    speedUnitStringId = R.string.m_s;
                    speedType = MeasurementUnits.METERS_PER_SECOND;
                    speedPattern = "%.0f";
                }
            }

            // Distance preference: 0 is miles, 1 is feet, 2 is kilometers and 4 is nautical miles.
            // Any other value, including 3, falls to meters.
            switch (mgr.getIntValue(OptionsManager.PREFERENCES_VALUES.DISTANCE_UNIT)) {
                case 2: {
                    distanceUnitSelector = this.getClass().getMethod("metersToKilometers", Number.class);
                    distanceUnitSelectorRevert = this.getClass().getMethod("kilometersToMeters", Number.class);
                    distanceUnitStringId = R.string.km;
                    distanceType = MeasurementUnits.KILOMETER;
                    // Three decimals keep meter-level detail, so 1234 m gives 1.234 and the text
                    // "1.234".
                    distancePattern = "%.3f";
                    break;
                }
                case 1: {
                    distanceUnitSelector = this.getClass().getMethod("metersToFeets", Number.class);
                    distanceUnitSelectorRevert = this.getClass().getMethod("feetsToMeters", Number.class);
                    distanceUnitStringId = R.string.ft;
                    distanceType = MeasurementUnits.FEET;
                    distancePattern = "%.0f";
                    break;
                }
                case 0: {
                    distanceUnitSelector = this.getClass().getMethod("metersToMile", Number.class);
                    distanceUnitSelectorRevert = this.getClass().getMethod("mileToMeters", Number.class);
                    distanceUnitStringId = R.string.mi;
                    distanceType = MeasurementUnits.MILE;
                    distancePattern = "%.3f";
                    break;
                }
                case 4: {
                    distanceUnitSelector = this.getClass().getMethod("metersToNauticalMile", Number.class);
                    distanceUnitSelectorRevert = this.getClass().getMethod("nauticalMileToMeters", Number.class);
                    distanceUnitStringId = R.string.nm;
                    distanceType = MeasurementUnits.NAUTICAL_MILE;
                    distancePattern = "%.3f";
                    break;
                }
                default: {
                    distanceUnitSelector = this.getClass().getMethod("metersToMeters", Number.class);
                    distanceUnitSelectorRevert = this.getClass().getMethod("metersToMeters", Number.class);
                    distanceUnitStringId = R.string.m;
                    distanceType = MeasurementUnits.METER;
                    distancePattern = "%.0f";
                }

            }
        } catch (Exception ex) {
            // An exception here skips the remaining switches. Those quantities keep their previous
            // selectors, or null on the first load.
            new Debugger(ex, this);
        }

    }

    //===========================distance units=====================================
    public static Number metersToMile(Number meters) {
        // Converters must stay public with one Number parameter, because loadCurrentUnits finds
        // them by name. For example, 3218.68 m gives 2.0 mi.
        return meters.doubleValue() / 1609.34;
    }

    public static Number metersToKilometers(Number meters) {
        return meters.doubleValue() / 1000;
    }

    public static Number metersToMeters(Number meters) {
        // Returns the same Number object unchanged instead of a Double. The callers only read
        // doubleValue, so formatting still works.
        return meters;
    }

    public static Number metersToFeets(Number meters) {
        // Shared by the altitude FEET setting and the distance FEET setting. For example, 10 m
        // gives 32.808399 ft.
        return meters.doubleValue() * 3.2808399;
    }

    public static Number metersToNauticalMile(Number meters) {
        // 3704 m gives 2.0 nautical miles.
        return meters.doubleValue() / 1852;
    }

    public static Number mileToMeters(Number meters) {
        // The parameter holds miles here, so 2 gives 3218.68 m.
        return meters.doubleValue() * 1609.34;
    }

    public static Number kilometersToMeters(Number meters) {
        // 1.5 gives 1500.0 m.
        return meters.doubleValue() * 1000;
    }

    public static Number feetsToMeters(Number meters) {
        // 328.08399 ft gives 100.0 m.
        return meters.doubleValue() / 3.2808399;
    }

    public static Number nauticalMileToMeters(Number meters) {
        // 2 nautical miles gives 3704.0 m.
        return meters.doubleValue() * 1852;
    }

    //=====================================speed units ============================================
    public static Number metersPerSecondToKilometersPerHour(Number meters) {
        // 10 m/s gives 36.0 km/h.
        return meters.doubleValue() * 3.6;
    }

    public static Number metersPerSecondToMPH(Number meters) {
        // 10 m/s gives 22.3693629 mph.
        return meters.doubleValue() * 2.23693629;
    }

    public static Number metersPerSecondToMetersPerSecond(Number meters) {
        // Used as both the forward and the reverse selector for the default m/s setting.
        return meters;
    }

    public static Number metersPerSecondToMinutePerMile(Number meters) {
        // A speed of 0 returns Infinity, which convertSpeedMetersPerSecondToProgramUnits replaces
        // with 0.
        return 26.8224 / meters.doubleValue();
    }

    public static Number metersPerSecondToKnots(Number meters) {
        // 5.14 m/s gives 10.0 knots, using the same 0.514 factor that knotsToMetersPerSecond
        // multiplies by.
        return meters.doubleValue() / 0.514;
    }

    //=====================================revert speed units ====================================
    public static Number kilometersPerHourToMetersPerSecond(Number meters) {
        // 36 km/h gives 10.0 m/s.
        return meters.doubleValue() / 3.6;
    }

    public static Number MPHTometersPerSecond(Number meters) {
        // 22.3693629 mph gives 10.0 m/s, the inverse of metersPerSecondToMPH.
        return meters.doubleValue() / 2.23693629;
    }

    public static Number minutePerMileToMetersPerSecond(Number meters) {
        // Uses the same formula as the forward pace conversion, so 6.7056 min/mile gives 4.0 m/s.
        return 26.8224 / meters.doubleValue();
    }

    public static Number knotsToMetersPerSecond(Number meters) {
        // 10 knots gives 5.14 m/s.
        return meters.doubleValue() * 0.514;
    }
}
