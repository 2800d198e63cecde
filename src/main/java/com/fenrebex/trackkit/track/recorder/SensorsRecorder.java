/*
 * Listens to the chosen device sensors and forwards throttled readings to a delegate. start
 * registers this listener for each requested sensor the device has, at normal delay.
 * onSensorChanged forwards a reading only when the interval has passed since the last forwarded
 * reading of that kind, or when any component moved by at least a per-sensor threshold; that
 * reading then becomes the new baseline. Forwarded arrays start with wall-clock seconds followed
 * by the values, with accelerometer values expressed in g. stop unregisters everything at once.
 */
package com.fenrebex.trackkit.track.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.fenrebex.trackkit.debug.Debugger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SensorsRecorder implements SensorEventListener {

    private SensorManager sensorManager;
    private SensorsRecorderDelegate delegate;
    /**
     * Keyed by Android sensor type and holding only sensors actually registered; stop uses its
     * size to decide whether there is anything to unregister.
     */
    private Map<Integer, Sensor> sensors;

    /**
     * Baselines of the last forwarded reading for each sensor, in raw units, with timestamps in
     * event nanoseconds. They start at zero and are not reset by start or stop.
     */
    private long accelerometerLastTimestamp;
    private double accelerometerLastXValue;
    private double accelerometerLastYValue;
    private double accelerometerLastZValue;

    private long gyroscopeLastTimestamp;
    private double gyroscopeLastXValue;
    private double gyroscopeLastYValue;
    private double gyroscopeLastZValue;

    private long magneticLastTimestamp;
    private double magneticLastXValue;
    private double magneticLastYValue;
    private double magneticLastZValue;

    private long pressureLastTimestamp;
    private double pressureLastValue;

    private long temperatureLastTimestamp;
    private double temperatureLastValue;

    private long humidityLastTimestamp;
    private double humidityLastValue;

    /**
     * In nanoseconds so it can be compared directly with SensorEvent.timestamp.
     */
    private long interval;

    /**
     * Standard gravity in m/s², used to turn accelerometer readings into g.
     */
    private final double G = 9.80665;

    public SensorsRecorder(Context context) {
        super();
        // May be null if the service is unavailable; start and stop both check for that.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(
            boolean accelerometer,
            boolean gyroscope,
            boolean magnetic,
            boolean pressuse,
            boolean temperature,
            boolean humidity,
            int intervalInSeconds
    ) {
        try {
            // The long literal keeps the product in long arithmetic: 3 seconds gives
            // 3,000,000,000, which is above the int maximum of 2,147,483,647.
            this.interval = 1000000000L * intervalInSeconds;
            if (sensorManager != null) {
                // On a restart, stop unregisters every sensor and empties the existing map so it
                // can be reused; the first call creates the map.
                if (sensors != null && sensors.size() > 0) {
                    stop();
                }else {
                    sensors = new HashMap<>();
                }
                Sensor sensor;
                if (accelerometer) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // Sensors the device lacks are skipped silently and never enter the map.
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        sensors.put(Sensor.TYPE_ACCELEROMETER, sensor);
                    }
                }
                if (gyroscope) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        sensors.put(Sensor.TYPE_GYROSCOPE, sensor);
                    }
                }
                if (magnetic) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        sensors.put(Sensor.TYPE_MAGNETIC_FIELD, sensor);
                    }
                }
                if (pressuse) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        sensors.put(Sensor.TYPE_PRESSURE, sensor);
                    }
                }
                if (temperature) {
                    int type;
                    // API 14 and later use the ambient sensor, older versions the plain
                    // temperature type; the map key follows whichever type was used, and
                    // onSensorChanged handles both.
                    if (Build.VERSION.SDK_INT >= 14) {
                        type = Sensor.TYPE_AMBIENT_TEMPERATURE;
                    } else {
                        type = Sensor.TYPE_TEMPERATURE;
                    }
                    sensor = sensorManager.getDefaultSensor(type);
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        sensors.put(type, sensor);
                    }
                }
                if (humidity) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        sensors.put(Sensor.TYPE_RELATIVE_HUMIDITY, sensor);
                    }
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void stop() {
        try {
            if (sensorManager != null && sensors != null && sensors.size() > 0) {
                // A single call removes this listener from every registered sensor.
                sensorManager.unregisterListener(this);
                // An empty map makes later stop calls do nothing until start registers sensors
                // again.
                sensors.clear();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            int type = event.sensor.getType();
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Thresholds apply to raw m/s² values before the division by G, e.g. X moving
                    // from 0.2 to 0.8 (a change of 0.6) forwards the reading even inside the
                    // interval.
                    if (
                            event.timestamp - accelerometerLastTimestamp > interval ||
                                    Math.abs(accelerometerLastXValue - event.values[0]) >= 0.5 ||
                                    Math.abs(accelerometerLastYValue - event.values[1]) >= 0.5 ||
                                    Math.abs(accelerometerLastZValue - event.values[2]) >= 0.5
                    ) {
                        if (delegate != null) {
                            // The first element is the current wall-clock time in seconds from
                            // Date, not the event timestamp; an axis reading of 9.80665 becomes
                            // 1.0.
                            double[] values = new double[] {
                                    (double) new Date().getTime() * 0.001,
                                    event.values[0]/G,
                                    event.values[1]/G,
                                    event.values[2]/G
                            };
                            // The name passed on comes from the track Sensor class's TYPES array,
                            // with index 0 for the accelerometer through 5 for humidity.
                            delegate.newValue(
                                    com.fenrebex.trackkit.track.Sensor.TYPES[0],
                                    values
                            );
                        }
                        // Baselines advance even without a delegate, so readings taken while none
                        // is set still reset the throttle.
                        accelerometerLastXValue = event.values[0];
                        accelerometerLastYValue = event.values[1];
                        accelerometerLastZValue = event.values[2];
                        accelerometerLastTimestamp = event.timestamp;
                    }
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    // Android reports gyroscope values in rad/s; each axis must move by 0.1 to
                    // bypass the interval.
                    if (
                            event.timestamp - gyroscopeLastTimestamp > interval ||
                                    Math.abs(gyroscopeLastXValue - event.values[0]) >= 0.1 ||
                                    Math.abs(gyroscopeLastYValue - event.values[1]) >= 0.1 ||
                                    Math.abs(gyroscopeLastZValue - event.values[2]) >= 0.1
                    ) {
                        if (delegate != null) {
                            double[] values = new double[] {
                                    (double) new Date().getTime() * 0.001,
                                    event.values[0],
                                    event.values[1],
                                    event.values[2]
                            };
                            delegate.newValue(
                                    com.fenrebex.trackkit.track.Sensor.TYPES[1],
                                    values
                            );
                        }
                        gyroscopeLastXValue = event.values[0];
                        gyroscopeLastYValue = event.values[1];
                        gyroscopeLastZValue = event.values[2];
                        gyroscopeLastTimestamp = event.timestamp;
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Android reports magnetic field in µT; each axis must move by 2 to bypass the
                    // interval.
                    if (
                            event.timestamp - magneticLastTimestamp > interval ||
                                    Math.abs(magneticLastXValue - event.values[0]) >= 2 ||
                                    Math.abs(magneticLastYValue - event.values[1]) >= 2 ||
                                    Math.abs(magneticLastZValue - event.values[2]) >= 2
                    ) {
                        if (delegate != null) {
                            double[] values = new double[] {
                                    (double) new Date().getTime() * 0.001,
                                    event.values[0],
                                    event.values[1],
                                    event.values[2]
                            };
                            delegate.newValue(
                                    com.fenrebex.trackkit.track.Sensor.TYPES[2],
                                    values
                            );
                        }
                        magneticLastXValue = event.values[0];
                        magneticLastYValue = event.values[1];
                        magneticLastZValue = event.values[2];
                        magneticLastTimestamp = event.timestamp;
                    }
                    break;
                case Sensor.TYPE_PRESSURE:
                    // Pressure has one value (hPa on Android), with a change threshold of 0.25.
                    if (
                            event.timestamp - pressureLastTimestamp > interval ||
                                    Math.abs(pressureLastValue - event.values[0]) >= 0.25
                    ) {
                        if (delegate != null) {
                            double[] values = new double[] {
                                    (double) new Date().getTime() * 0.001,
                                    event.values[0]
                            };
                            delegate.newValue(
                                    com.fenrebex.trackkit.track.Sensor.TYPES[3],
                                    values
                            );
                        }
                        pressureLastValue = event.values[0];
                        pressureLastTimestamp = event.timestamp;
                    }
                    break;
                // Both temperature types share one baseline and forward under TYPES[4].
                case Sensor.TYPE_AMBIENT_TEMPERATURE: //API Level 14
                case Sensor.TYPE_TEMPERATURE:
                    if (
                            event.timestamp - temperatureLastTimestamp > interval  ||
                                    Math.abs(temperatureLastValue - event.values[0]) >= 0.1
                    ) {
                        if (delegate != null) {
                            double[] values = new double[] {
                                    (double) new Date().getTime() * 0.001,
                                    event.values[0]
                            };
                            delegate.newValue(
                                    com.fenrebex.trackkit.track.Sensor.TYPES[4],
                                    values
                            );
                        }
                        temperatureLastValue = event.values[0];
                        temperatureLastTimestamp = event.timestamp;
                    }
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    // Relative humidity is a percentage, with a change threshold of 0.1.
                    if (
                            event.timestamp - humidityLastTimestamp > interval  ||
                                    Math.abs(humidityLastValue - event.values[0]) >= 0.1
                    ) {
                        if (delegate != null) {
                            double[] values = new double[] {
                                    (double) new Date().getTime() * 0.001,
                                    event.values[0]
                            };
                            delegate.newValue(
                                    com.fenrebex.trackkit.track.Sensor.TYPES[5],
                                    values
                            );
                        }
                        humidityLastValue = event.values[0];
                        humidityLastTimestamp = event.timestamp;
                    }
                    break;
                // Readings from any other sensor type are ignored.
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions go to Debugger instead of propagating out of the sensor callback.
            new Debugger(e, this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * With a null delegate, readings are still throttled and baselines still updated, but nothing
     * is forwarded.
     */
    public void setDelegate(SensorsRecorderDelegate delegate) {
        this.delegate = delegate;
    }
}
