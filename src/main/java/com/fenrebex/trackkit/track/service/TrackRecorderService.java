/*
 * Keeps a track recording alive in the background: a bound Android service that holds the current
 * TrackRecorder and feeds it GPS fixes and sensor readings. Clients bind through LocalBinder, hand
 * over a recorder with setTrackRecorder, then call showStatusBarIcon, startUpdateLocation and
 * startRecordingSensors; the stop methods and onDestroy undo them. The location listener and the
 * sensor delegate both write into whichever trackRecorder the field holds when a value arrives, so
 * the recorder should be set before updates start. Most methods catch their own exceptions and log
 * them through printError, so callers see failures only as null or false results.
 */
package com.fenrebex.trackkit.track.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.fenrebex.trackkit.MainActivity;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.LogWriter;
import com.fenrebex.trackkit.realtimetracking.service.RealtimeTrackingService;
import com.fenrebex.trackkit.track.recorder.SensorsRecorder;
import com.fenrebex.trackkit.track.recorder.SensorsRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;

import java.util.Date;

public class TrackRecorderService extends Service {

    /**
     * One binder per service instance; every bind gets this same object, which hands back this
     * service.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Creation time in milliseconds since the epoch, set once in onCreate and not changed
     * afterwards.
     */
    public long id;
    /**
     * Set by the manager through setTrackRecorder and read by the location listener and sensor
     * delegate; null until then.
     */
    private TrackRecorder trackRecorder;
    /**
     * Starts true and is false only between startUpdateLocation and stopUpdateLocation; the
     * listener checks it so that a fix delivered after a stop is ignored.
     */
    private boolean updateLocationStoped = true;
    /**
     * Non-null only while a listener is registered; stopUpdateLocation treats null as nothing to
     * remove.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Created on the first startRecordingSensors call and kept for the life of the service, so
     * later starts reuse it.
     */
    private SensorsRecorder sensorsRecorder;

    @Override
    public void onCreate() {
        super.onCreate();
        this.id = new Date().getTime();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /*
            If we get killed, after returning from here, do not restart
        */
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No intent check: every client gets mBinder, so all of them share this one service
        // instance.
        IBinder result = null;
        try {
            result = mBinder;
        } catch (Exception e) {
            printError(e);
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean result = false;
        try {
            result = super.onUnbind(intent);
        } catch (Exception e) {
            printError(e);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        try {
            // Sensors and GPS are stopped before the notification goes, so no listener outlives
            // the service.
            stopRecordingSensors();
            stopUpdateLocation();
            hideStatusBarIcon();
            super.onDestroy();
        } catch (Exception e) {
            printError(e);
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only drops the foreground notification; location and sensor listeners keep running until
        // stopped or until onDestroy.
        hideStatusBarIcon();
    }

    /*
    setter/getter methods
    */
    public void setTrackRecorder(TrackRecorder trackRecorder) {
        try {
            this.trackRecorder = trackRecorder;
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Not a plain getter: it stops the sensor recorder and location updates first, then returns
     * the same TrackRecorder reference the field holds, not a copy. The notification stays shown;
     * hideStatusBarIcon must be called separately.
     */
    public TrackRecorder getTrackRecorder() {
        TrackRecorder sessionCopy = null;
        try {
            if (sensorsRecorder != null) {
                sensorsRecorder.stop();
            }
            stopUpdateLocation();
            sessionCopy = trackRecorder;
        } catch (Exception e) {
            printError(e);
        }
        return sessionCopy;
    }

    /**
     * Builds an ongoing notification and passes it to startForeground, which keeps the service
     * running while the app is in the background.
     */
    public void showStatusBarIcon() {
        try {
            Context context = getBaseContext();

            NotificationCompat.Builder mBuilder;
            // Before Android O the builder needs no channel; from O on a channel is required, and
            // creating one that already exists with the same id has no effect, so repeat calls are
            // harmless.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(TrackRecorderService.this);
            } else {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "lws_channel";
                NotificationChannel mChannel = new NotificationChannel(channelId, "TrackKit", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
                mBuilder = new NotificationCompat.Builder(TrackRecorderService.this, channelId);
            }

            mBuilder.setSmallIcon(R.drawable.ic_stat_name);
            mBuilder.setContentTitle("TrackKit");
            mBuilder.setOngoing(true);
            String contentText = getString(R.string.track_is_recorded);
            // The running check happens once, when the notification is built; the text is not
            // updated if the realtime service starts or stops later.
            if (isRTTServiceRunning(context)) {
                contentText += " | " + getString(R.string.rtt_is_running);
            }
            mBuilder.setContentText(contentText);
            // Creates an explicit intent
            Intent resultIntent = new Intent(context, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);

            Notification notif = mBuilder.build();
            // The id is fixed, so a second call replaces the existing notification instead of
            // adding another.
            startForeground(46905, notif);
        } catch (Exception e) {
            printError(e);
        }
    }

    public void hideStatusBarIcon() {
        try {
            // Passing true also removes the notification posted by showStatusBarIcon.
            stopForeground(true);
        } catch (Exception e) {
            printError(e);
        }
    }

    private boolean isRTTServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service and matches on the fully qualified class name of
        // RealtimeTrackingService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RealtimeTrackingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*
    UpdateLocation methods
    */
    public void startUpdateLocation() {
        try {
            // The flag is cleared before the listener exists, so the first fix delivered is
            // already accepted.
            updateLocationStoped = false;

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    try {
                        // Fixes are kept only while updates are on and the recorder reports it is
                        // recording; a fix arriving before setTrackRecorder meets a null recorder,
                        // and the catch below logs it and drops the fix.
                        if (!updateLocationStoped && trackRecorder.isRecording()) {
                            trackRecorder.newLocation(location);
                        }
                    } catch (Exception e) {
                        printError(e);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // Register the listener with the Location Manager to receive location updates
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Without fine location permission the listener is built and the flag cleared, but
            // nothing is registered, so no fixes arrive and no error is logged.
            if (isPermissionGranted) {
                // GPS provider only, with at most one update per 1000 ms and only after the device
                // moves at least 10 metres.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    public void stopUpdateLocation() {
        try {
            // The flag is set first, so a fix already on its way to the listener is ignored.
            updateLocationStoped = true;
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                // Nulling both fields makes a second stop call a no-op.
                locationManager = null;
                locationListener = null;
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    public void startRecordingSensors(boolean accelerometerSensorOn, boolean gyroscopeSensorOn, boolean magneticSensorOn, boolean pressureSensorOn, boolean temperatureSensorOn, boolean humiditySensorOn, int interval) {
        try {
            if (sensorsRecorder == null) {
                sensorsRecorder = new SensorsRecorder(this);
                // The delegate reads trackRecorder on every value, so values go to whichever
                // recorder is current when they arrive and are dropped while it is null.
                sensorsRecorder.setDelegate(new SensorsRecorderDelegate() {
                    @Override
                    public void newValue(String sensorId, double[] aValue) {
                        if (trackRecorder != null) {
                            trackRecorder.getTrack().addSensorValue(sensorId, aValue);
                        }
                    }
                });
            }
            // Runs on every call, even when the recorder already exists, with the sensor switches
            // and interval passed in.
            sensorsRecorder.start(accelerometerSensorOn, gyroscopeSensorOn, magneticSensorOn, pressureSensorOn, temperatureSensorOn, humiditySensorOn, interval);

        } catch (Exception e) {
            printError(e);
        }
    }

    public void stopRecordingSensors() {
        try {
            if (sensorsRecorder != null) {
                sensorsRecorder.stop();
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    private void printError(Exception error) {
        // All service errors end here and are written to the debug log instead of being rethrown.
        LogWriter.writeText(error);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package, such as the manager, can reach the
         * service through the binder.
         */
        TrackRecorderService getService() {
            // Return this instance of the service so clients can call public methods
            return TrackRecorderService.this;
        }
    }
}
