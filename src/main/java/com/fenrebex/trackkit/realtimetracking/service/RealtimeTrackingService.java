/*
 * Runs as a foreground service that regularly uploads the device's latest GPS fix to a realtime
 * tracking server for groups given as paired key arrays. onStartCommand checks the keys, then
 * startUpdate registers a GPS listener that only stores each fix in lastLocation. It also starts a
 * Timer whose task posts that fix with a blocking HTTP client. The listener runs at about half the
 * upload interval so a recent fix is usually ready. onDestroy removes the notification, the
 * listener and the timer.
 */
package com.fenrebex.trackkit.realtimetracking.service;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.fenrebex.trackkit.MainActivity;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.LogWriter;
import com.fenrebex.trackkit.track.service.TrackRecorderService;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

public class RealtimeTrackingService extends Service {

    /**
     * Parallel to secretKeys: entry i of each belongs to the same group, and both are joined in
     * the same order for the upload.
     */
    private String[] publicKeys = null;
    private String[] secretKeys = null;
    /**
     * Seconds between uploads; halving it also sets the GPS update interval.
     */
    private int interval = 5;
    private Timer updateLocationTimer = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Written by the location listener and read by the timer task; it stays null until the first
     * fix, which holds back uploads.
     */
    private Location lastLocation = null;
    /**
     * Synchronous client, so post blocks the Timer thread until the request finishes.
     */
    private SyncHttpClient syncClient = new SyncHttpClient();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        publicKeys = intent.getStringArrayExtra("publicKeys");
        secretKeys = intent.getStringArrayExtra("secretKeys");
        interval = intent.getIntExtra("interval", 5);
        if (publicKeys.length == 0 || publicKeys.length != secretKeys.length) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startUpdate();
        showStatusBarIcon();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the notification, unregisters GPS updates and cancels the timer so no further
        // uploads are scheduled.
        hideStatusBarIcon();
        stopUpdateLocation();
        if (updateLocationTimer != null) {
            updateLocationTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only drops the foreground notification; the listener and timer keep running until the
        // service is destroyed.
        hideStatusBarIcon();
    }

    /**
     * Builds the ongoing notification and enters the foreground with it; from API 26 a
     * notification channel must exist first, so one is created on each call. Failures are logged
     * and the service keeps running without the foreground notification.
     */
    private void showStatusBarIcon() {
        try {
            Context context = getBaseContext();
            NotificationCompat.Builder builder = null;
            if (Build.VERSION.SDK_INT < 26) {
                builder = new NotificationCompat.Builder(this);
            } else {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "lws_channel";
                NotificationChannel mChannel = new NotificationChannel(channelId, "TrackKit", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(this, channelId);
            }
            builder.setSmallIcon(R.drawable.ic_stat_name);
            builder.setContentTitle("TrackKit");
            builder.setOngoing(true);
            String text = getString(R.string.rtt_is_running);
            // The text is fixed when the notification is built and does not change if recording
            // starts or stops later.
            if (isRecordingServiceRunning(context)) {
                text += " | " + getString(R.string.track_is_recorded);
            }
            builder.setContentText(text);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            builder.setContentIntent(pIntent);
            Notification notif = builder.build();
            startForeground(46905, notif);
        } catch (Exception ex) {
            printError(ex);
        }
    }

    private void hideStatusBarIcon() {
        try {
            stopForeground(true);
        } catch (Exception ex) {
            printError(ex);
        }
    }

    /**
     * Scans the running services for TrackRecorderService by class name.
     */
    private boolean isRecordingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackRecorderService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startUpdate() {
        try {
            // GPS runs at half the upload interval, at least one second. Example: interval 5 gives
            // 5 / 2 = 2, so 2000 ms; interval 1 gives 0, raised to 1000 ms.
            int updateLocationInterval = interval / 2;
            if (updateLocationInterval < 1) {
                updateLocationInterval = 1;
            }
            startUpdateLocation(updateLocationInterval * 1000);
            // Cancels any earlier timer so a repeated start does not leave two upload loops.
            if (updateLocationTimer != null) {
                updateLocationTimer.cancel();
            }
            updateLocationTimer = new Timer();
            // The first upload attempt runs at once, then every interval seconds; because post
            // blocks, slow requests delay later runs, and fixed-rate scheduling then runs those
            // back to back to catch up.
            updateLocationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateLocation();
                }
            }, 0, interval * 1000);
        } catch (Exception e) {
            printError(e);
        }
    }

    private void updateLocation() {
        try {
            // Nothing is sent until a fix has arrived.
            if (lastLocation != null) {
                RequestParams params = new RequestParams();
                if (publicKeys != null) {
                    // Keys are joined with | in array order, so keys a and b become a|b and line
                    // up by position with the joined secret keys.
                    StringBuilder publicKey = new StringBuilder();
                    for (String key : publicKeys) {
                        if (publicKey.length() != 0) {
                            publicKey.append("|");
                        }
                        publicKey.append(key);
                    }
                    params.put("public_key", publicKey.toString());
                }
                if (secretKeys != null) {
                    StringBuilder secretKey = new StringBuilder();
                    for (String key : secretKeys) {
                        if (secretKey.length() != 0) {
                            secretKey.append("|");
                        }
                        secretKey.append(key);
                    }
                    params.put("secret_key", secretKey.toString());
                }
                params.put("lat", lastLocation.getLatitude());
                params.put("lon", lastLocation.getLongitude());
                if (lastLocation.hasSpeed()) {
                    // Location speed is in metres per second; multiplying by 3.6 gives km/h, so 10
                    // m/s is sent as 36.
                    params.put("speed", lastLocation.getSpeed() * 3.6);
                }
                if (lastLocation.hasBearing()) {
                    // Heading is sent only when the fix carries a bearing.
                    params.put("heading", lastLocation.getBearing());
                }
                // The server URL comes from the trackkit.realtime.url system property, with a
                // built-in default. Both response callbacks are empty, so the result is not
                // checked and a failed upload is not retried.
                syncClient.post(System.getProperty("trackkit.realtime.url", "https://realtime.locations.example:8080") + "?action=update", params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }
                });
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Replaces any earlier listener, then asks for GPS fixes with a minimum time of interval ms
     * and a minimum distance of 50 m between updates. Without fine location permission nothing is
     * requested, lastLocation stays null and no upload is ever sent.
     */
    private void startUpdateLocation(int interval) {
        try {
            stopUpdateLocation();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        lastLocation = location;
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
            boolean hasAccessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasAccessFineLocation) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 50, locationListener);
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Clearing both references makes a later call a no-op until a new listener is registered.
     */
    private void stopUpdateLocation() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationManager = null;
                locationListener = null;
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Each caught exception in this service goes to LogWriter instead of propagating.
     */
    private void printError(Exception e) {
        LogWriter.writeText(e);
    }
}
