/*
 * Controls TrackRecorderService from the app side: it starts and stops the service, binds through
 * the application context, and forwards recording commands once the binding has connected. The
 * expected order is startService, bindService, wait for the delegate's serviceBound callback, then
 * setTrackRecorderToService and startRecordingToService; stopRecordingToService and stopService
 * reverse it. Two flags separate having asked to bind (registered) from holding a live service
 * reference (bound), and forwarding methods do nothing while not bound. Each method catches its
 * errors and hands them to Debugger instead of throwing.
 */
package com.fenrebex.trackkit.track.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;

public class TrackRecorderServiceManager {
    public int tag;
    private TrackRecorderService trackRecorderService;
    /**
     * True from onServiceConnected until unbindService or onServiceDisconnected; every forwarding
     * call checks it before touching trackRecorderService.
     */
    private boolean trackRecorderServiceBound = false;
    /**
     * True from the bindService call until unbindService, even before the connection arrives; it
     * guards against unbinding a connection that was never registered.
     */
    private boolean trackRecorderServiceRegistered = false;
    private ITrackRecorderManagerDelegate delegate;

    public TrackRecorderServiceManager(ITrackRecorderManagerDelegate delegate) {
        try {
            this.delegate = delegate;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /*
    * The ServiceConnection class with callback methods is used to bind
    * this manager to the Service.
    * */
    private ServiceConnection trackRecorderServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // We've bound to the trackRecorderService, cast the IBinder and get the service instance
                TrackRecorderService.LocalBinder binder = (TrackRecorderService.LocalBinder) service;
                trackRecorderService = binder.getService();
                // The flag is set before the delegate is told, so the delegate can call the
                // forwarding methods right away.
                trackRecorderServiceBound = true;

                if (delegate != null) {
                    delegate.serviceBound(TrackRecorderServiceManager.this);
                }
            } catch (Exception e) {
                // Here this is the connection object, not the manager.
                new Debugger(e, this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            try {
                // Android calls this when the service's process dies, not after unbindService,
                // which is why unbindService resets the flag itself.
                trackRecorderServiceBound = false;
                trackRecorderService = null;
            } catch (Exception e) {
                new Debugger(e, this);
            }
        }
    };

    public void startService(Context context) {
        try {
            Intent intent = new Intent(context, TrackRecorderService.class);
            // A started service stays alive without any binding; with START_NOT_STICKY, Android
            // does not restart it after killing it.
            context.startService(intent);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void bindService() {
        try {
            Context context = LSApplication.getAppContext();
            // The flags lack BIND_AUTO_CREATE, so binding does not create the service;
            // onServiceConnected fires only once the service exists, for example after
            // startService.
            context.bindService(new Intent(context, TrackRecorderService.class), trackRecorderServiceConnection, Context.BIND_NOT_FOREGROUND);
            // Set right after the request, whatever bindService returns, because the connection is
            // registered from this point.
            trackRecorderServiceRegistered = true;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void unbindService() {
        try {
            if (trackRecorderServiceRegistered) {
                // Cleared before the call, so the flag stays false even if unbindService throws.
                trackRecorderServiceRegistered = false;
                Context context = LSApplication.getAppContext();
                context.unbindService(trackRecorderServiceConnection);
                // onServiceDisconnected is not called for an explicit unbind, so the flag is reset
                // here; the service reference is kept but unused behind the false flag.
                trackRecorderServiceBound = false;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void stopService() {
        try {
            if (trackRecorderServiceRegistered) {
                // Android keeps a bound service alive, so stopService alone would not destroy it
                // while this manager still holds the binding.
                unbindService();
            }

            Context context = LSApplication.getAppContext();
            Intent intent = new Intent(context, TrackRecorderService.class);
            context.stopService(intent);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void setTrackRecorderToService(TrackRecorder trackRecorder) {
        try {
            // Silently does nothing when the binding has not connected yet.
            if (trackRecorderServiceBound) {
                trackRecorderService.setTrackRecorder(trackRecorder);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Returns null when not bound or on error. As a side effect, the service stops location and
     * sensor updates before returning its recorder.
     */
    public TrackRecorder getTrackRecorderFromService() {
        TrackRecorder trackRecorder = null;
        try {
            if (trackRecorderServiceBound) {
                trackRecorder = trackRecorderService.getTrackRecorder();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return trackRecorder;
    }

    public void startRecordingToService() {
        try {
            if (trackRecorderServiceBound) {
                // The notification goes up before GPS starts, so the service is in the foreground
                // while it records.
                trackRecorderService.showStatusBarIcon();
                trackRecorderService.startUpdateLocation();
                // Sensors are recorded only when the overall sensor option is on; each sensor
                // switch defaults to off.
                if(OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, false)) {
                    boolean isAccelerometerOn = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.ACCELEROMETER_SENSOR, false);
                    boolean isGyroscopeOn = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.GYROSCOPE_SENSOR, false);
                    boolean isMagneticOn = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MAGNETIC_SENSOR, false);
                    boolean isPressureOn = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.PRESSURE_SENSOR, false);
                    boolean isTemperatureOn = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.TEMPERATURE_SENSOR, false);
                    boolean isHumidityOn = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HUMIDITY_SENSOR, false);
                    // The stored option, default 2, is an index into
                    // AdditionalFunctions.sensorInterval rather than an interval. If this line
                    // throws, the notification and GPS updates are already running and sensors are
                    // not started.
                    int interval = AdditionalFunctions.sensorInterval[OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.SENSOR_INTERVAL, 2)];

                    trackRecorderService.startRecordingSensors(isAccelerometerOn, isGyroscopeOn, isMagneticOn, isPressureOn, isTemperatureOn, isHumidityOn, interval);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void stopRecordingToService() {
        try {
            if (trackRecorderServiceBound) {
                // Reverses startRecordingToService; the recorder reference stays in the service.
                trackRecorderService.hideStatusBarIcon();
                trackRecorderService.stopUpdateLocation();
                trackRecorderService.stopRecordingSensors();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
}
