package com.fenrebex.trackkit.track.recorder;

public interface SensorsRecorderDelegate {

    /**
     * values[0] is wall-clock seconds; the remaining entries are the sensor readings.
     */
    void newValue(String suffix, double[] values);
}
