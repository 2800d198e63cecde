/*
 * Names the distance and speed units each conversion result is tagged with.
 */
package com.fenrebex.trackkit.options.units;

public enum MeasurementUnits {
    METER,
    FEET,
    KILOMETER,
    MILE,
    METERS_PER_SECOND,
    MPH,
    KILOMETERS_PER_HOUR,
    MINUTES_PER_MILE,
    NAUTICAL_MILE,
    KNOTS

}
