package com.fenrebex.trackkit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragment;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoFragment;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.io.File;

/**
 * Main screen that handles location updates, track recording statistics and the callbacks of its
 * fragments and dialogs.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate, RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler, TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate, LabelPropertiesHandler, TrackInfoHandler {

    private IMapController mapController;

    private DrawerLayout drawerLayout = null;

    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * Set once updates are requested, so stopUpdateLocation only removes a listener that was
     * registered.
     */
    private boolean locationUpdateStarted =  false;

    private View moreStatisticView, statisticView;
    private Button moreStatisticButton;
    private FrameLayout quickCamPreviewView;
    private ImageView sightImageView;
    private TextView measureLineDistance;

    private View zoomBG = null;

    private Spinner mapTypeSpinner = null;
    private TextView coordinateTextView = null;

    private TrackRecorder trackRecorder;
    private Handler zoomHandler = null;
    private Location lastLocation;
    private ActionViewFragment actionViewFragment;

    //region recording textviews
    private TextView speedTextView;
    private TextView speedUnitTextView;
    private TextView altitudeTextView;
    private TextView altitudeUnitTextView;
    private TextView distanceTextView;
    private TextView distanceUnitTextView;
    private TextView averageSpeedTextView;
    private TextView averageSpeedUnitTextView;
    private TextView maxSpeedTextView;
    private TextView maxSpeedUnitTextView;
    private TextView travelTimeTextView;
    private TextView stopTimeTextView;
    private TextView activeTimeTextView;
    //endregion

    //region last values
    private MeasurementUnitsConverterResult lastSpeedValue;
    private MeasurementUnitsConverterResult lastMaxSpeedValue;
    private MeasurementUnitsConverterResult lastAvgSpeedValue;
    private MeasurementUnitsConverterResult lastDistanceValue;
    private MeasurementUnitsConverterResult lastAltitudeValue;

    private Waypoint lastFotoWaypoint;
    //endregion

    private void setDrawerListener() {
        try {
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {}

                @Override
                public void onDrawerOpened(View drawerView) {}

                @Override
                public void onDrawerClosed(View drawerView) {}

                @Override
                public void onDrawerStateChanged(int newState) {
                    // The drawer is refreshed as soon as the user starts dragging it, so its
                    // content is current while it slides open.
                    if(newState== DrawerLayout.STATE_DRAGGING ){
                        MainActivity.this.updateDrawer();
                    }
                }
            });
        } catch (Exception e) {
            // Failures are passed to Debugger instead of being thrown to the caller.
            new Debugger(e, this);
        }
    }

    private void setTopPanelSwipeListener() {
        try {
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                private float prevValue = 0;
                private float initialValue = 0;
                // Lower bound of the panel margin, 2 dp converted to pixels, so a collapsed panel
                // still keeps a small offset.
                private int minValue = (int)LSAnimation.convertDpToPixel(2,getApplicationContext());
                private int maxValue = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            prevValue = event.getY();
                            initialValue = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin;
                            // The upper bound is read on each press because the panel's measured
                            // height is only valid after layout.
                            maxValue = moreStatisticView.getMeasuredHeight();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float delta = event.getY() - prevValue;
                            // Touch Y is relative to v, so if v itself moved since the last event
                            // the finger position shifts by that amount. Adding the margin change
                            // turns the movement into screen terms. Example: the finger moves 10
                            // px and the panel follows by 10 px, so the next getY() repeats 60 and
                            // gives delta 0, but currentValue is 10, so the total delta stays 10.
                            int currentValue = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin - (int)initialValue;
                            delta += currentValue;
                            // Re-baseline so the next move event only sees the margin change made
                            // after this one.
                            initialValue = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin;

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)moreStatisticView.getLayoutParams();
                            layoutParams.topMargin += delta;

                            if(layoutParams.topMargin>maxValue){
                                layoutParams.topMargin = maxValue;
                            } else if(layoutParams.topMargin < minValue){
                                layoutParams.topMargin = minValue;
                            }

                            moreStatisticView.setLayoutParams(layoutParams);

                            prevValue = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            int newValue = 0;
                            layoutParams = (RelativeLayout.LayoutParams)moreStatisticView.getLayoutParams();
                            // Snap to whichever end is nearer. With minValue 4 and maxValue 300
                            // the threshold is 152, so a release at 160 opens fully and one at 150
                            // collapses.
                            if(layoutParams.topMargin>= minValue + (maxValue-minValue)/2){
                                newValue = maxValue;
                                LSAnimation.rotate180Animation(moreStatisticButton,0);
                            }
                            else{
                                newValue = minValue;
                                LSAnimation.rotate0Animation(moreStatisticButton,0);
                            }

                            // The remaining distance in pixels is used as the animation duration,
                            // so a short snap finishes quickly and a long one takes proportionally
                            // longer.
                            int duration = Math.abs(layoutParams.topMargin - newValue);
                            LSAnimation.topMarginAnimation(moreStatisticView,layoutParams.topMargin,newValue,duration);
                            break;
                    }
                    // Every event is consumed; returning false on ACTION_DOWN would stop MOVE and
                    // UP from reaching this listener.
                    return true;
                }
            };
            statisticView.setOnTouchListener(onTouchListener);
            // The same listener instance, and so the same drag state, serves both views, so a drag
            // started on either moves the statistic panel.
            moreStatisticView.setOnTouchListener(onTouchListener);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Returns true only when fine location permission is held and updates were started. A
     * requestCode of -1 means do not prompt, so the call just reports false. Otherwise a
     * permission request is sent and the result arrives later under that code.
     */
    private boolean startUpdateLocation(boolean cache, int requestCode) {
        try {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                    if (mapController != null) {
                        mapController.updateLocationMarker(location);
                    }

                    updateTrack(location);
                }
                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {}
                @Override
                public void onProviderEnabled(String s) {}
                @Override
                public void onProviderDisabled(String s) {}
            };

            boolean permissionAccessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED;
            if(permissionAccessFineLocation){
                startLocationsUpdate(cache);
                return true;
            }
            else {
                if(requestCode!=-1) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                    return false;
                }
                else{
                    return false;
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
            return false;
        }
    }

    /**
     * Callers must check ACCESS_FINE_LOCATION and set locationManager and locationListener first,
     * as startUpdateLocation does.
     */
    @SuppressLint("MissingPermission")
    private void startLocationsUpdate(boolean cache) {
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS is preferred: at most one fix per 1000 ms, and only after moving 5 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListener);
            if(cache) {
                // Only on the GPS path, the cached fix is pushed through the listener, so the
                // marker, lastLocation and any running track get a position at once.
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    locationListener.onLocationChanged(lastLocation);
                }
            }
        }
        else{
            // Network location is the fallback when GPS is off; no cached fix is replayed here.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, locationListener);
        }
        locationUpdateStarted = true;
    }

    /**
     * Fixes only feed the track and statistics while recording; during pause they just move the
     * marker.
     */
    private void updateTrack(Location location) {
        try {
            if (trackRecorder != null) {
                if (trackRecorder.isRecording()) {
                    trackRecorder.newLocation(location);
                    setSpeedValue(location.getSpeed());
                    setAltitudeValue(location.getAltitude());
                    Track track = trackRecorder.getTrack();
                    setDistanceValue(track.getDistance());
                    setAverageSpeedValue(track.getAverageSpeed());
                    setMaxSpeedValue(track.getMaxSpeed());

                    if(OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES)){
                        setCoordinateValue();
                    }

                    if(OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.NAVIGATE_TO_LOCATION)){
                        mapController.moveCamera(location);
                    }

                    // The track info screen is refreshed only if it is currently shown.
                    TrackInfoFragment trackInfoFragment = (TrackInfoFragment)getSupportFragmentManager().findFragmentByTag("TrackInfoFragment");
                    if(trackInfoFragment!=null){
                        trackInfoFragment.update();
                    }
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setOptions() {
        try {
            OptionsManager optionsManager = OptionsManager.INSTANCE;

            // Zoom buttons stay visible only when enabled and not set to auto-hide. Any pending
            // hide callback is cancelled so it cannot hide them afterwards.
            if (optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_ZOOM_BUTTON) && !optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON)) {
                zoomBG.setVisibility(View.VISIBLE);
                LSAnimation.alphaAnimation(zoomBG,0,0,1,1);
                if(zoomHandler!=null){
                    zoomHandler.removeCallbacks(zoomHideRunnable);
                    zoomHandler = null;
                }
            } else {
                zoomBG.setVisibility(View.INVISIBLE);
                LSAnimation.alphaAnimation(zoomBG,0,0,0,0);
            }

            if(!optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES)){
                coordinateTextView.setText(null);
            } else{
                // setCoordinateValue reads lastLocation, so it waits until a fix has arrived.
                if(lastLocation!=null){
                    setCoordinateValue();
                }
            }

            if(mapController!=null){
                int mapTypeProgram = optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.MAP_TYPE,0);
                // The map type is changed only when it differs, to avoid resetting the map. The
                // spinner is kept in step with the stored option.
                if(mapTypeProgram!=mapController.getMapType()){
                    mapController.setMapType(getMapType(mapTypeProgram));
                    mapTypeSpinner.setSelection(mapTypeProgram);
                }
            }

            if (optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.DISABLE_AUTO_LOCK, false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }


            // Units must be reloaded before updateUnits so the redisplay uses the newly chosen
            // units.
            MeasurementUnitsConverter.INSTANCE.loadCurrentUnits();
            updateUnits();


            if(trackRecorder!=null) {
                // Applies the track interval option to the recorder in use.
                trackRecorder.intervalType = OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL,0);
            }

            if(OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE,false)) {
                sightImageView.setVisibility(View.VISIBLE);
                measureLineDistance.setVisibility(View.VISIBLE);
                updateMeasureLineValue(0,0);
            }
            else{
                sightImageView.setVisibility(View.INVISIBLE);
                measureLineDistance.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Does nothing unless updates were started, so repeated calls are harmless. Clearing the
     * manager and listener makes the next start build fresh ones.
     */
    private void stopUpdateLocation() {
        try {
            if(locationUpdateStarted && locationManager!=null) {
                locationManager.removeUpdates(locationListener);
                locationManager = null;
                locationListener = null;
                locationUpdateStarted = false;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setCoordinateValue() {
        try {
            // Latitude and longitude go on two lines with four decimals, for example 51.12345
            // shows as "51.1235°". The default locale decides the decimal separator.
            coordinateTextView.setText(String.format("%.4f°\n",lastLocation.getLatitude()) + String.format("%.4f°",lastLocation.getLongitude()));
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setSpeedValue(double value) {
        try {
            lastSpeedValue = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(value);
            speedTextView.setText(lastSpeedValue.getStringValue());
            speedUnitTextView.setText(lastSpeedValue.getMeasurementUnitStringId());
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setDistanceValue(double value) {
        try {
            lastDistanceValue = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(value);
            distanceTextView.setText(lastDistanceValue.getStringValue());
            distanceUnitTextView.setText(lastDistanceValue.getMeasurementUnitStringId());
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setAltitudeValue(double value) {
        try {
            lastAltitudeValue = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(value);
            altitudeTextView.setText(lastAltitudeValue.getStringValue());
            altitudeUnitTextView.setText(lastAltitudeValue.getMeasurementUnitStringId());
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setTimeValue(int value, int stopValue) {
        try {
            travelTimeTextView.setText(Formatter.timeIntToString(value));
            stopTimeTextView.setText(Formatter.timeIntToString(stopValue));
            // Active time is total minus stopped time, for example 3600 and 600 give 3000.
            activeTimeTextView.setText(Formatter.timeIntToString(value - stopValue));
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setAverageSpeedValue(double value) {
        try {
            lastAvgSpeedValue = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(value);
            averageSpeedTextView.setText(lastAvgSpeedValue.getStringValue());
            averageSpeedUnitTextView.setText(lastAvgSpeedValue.getMeasurementUnitStringId());
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setMaxSpeedValue(double value) {
        try {
        lastMaxSpeedValue = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(value);
        maxSpeedTextView.setText(lastMaxSpeedValue.getStringValue());
            maxSpeedUnitTextView.setText(lastMaxSpeedValue.getMeasurementUnitStringId());
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Only while recording or paused, redisplays each stored value in the current units by
     * converting its initial value again. Values not yet shown stay null and are skipped.
     */
    private void updateUnits() {
        try {
            if (trackRecorder != null && (trackRecorder.isRecording() || trackRecorder.isPause())) {
                if(lastSpeedValue!=null) {
                    setSpeedValue(lastSpeedValue.getInitialValue());
                }
                if(lastMaxSpeedValue!=null) {
                    setMaxSpeedValue(lastMaxSpeedValue.getInitialValue());
                }
                if(lastAvgSpeedValue!=null) {
                    setAverageSpeedValue(lastAvgSpeedValue.getInitialValue());
                }
                if(lastAltitudeValue!=null) {
                    setAltitudeValue(lastAltitudeValue.getInitialValue());
                }
                if(lastDistanceValue!=null) {
                    setDistanceValue(lastDistanceValue.getInitialValue());
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Without a track, distance, time, average and max speed all show zero. Speed and altitude are
     * left as they are.
     */
    private void setUnits() {
        try {
            Track mRecordTrack = this.trackRecorder.getTrack();
            if (mRecordTrack != null) {
                setDistanceValue(mRecordTrack.getDistance());
                setTimeValue(mRecordTrack.getTime(),mRecordTrack.getStopTime());
                setAverageSpeedValue(mRecordTrack.getAverageSpeed());
                setMaxSpeedValue(mRecordTrack.getMaxSpeed());
            } else {
                setDistanceValue(0);
                setTimeValue(0,0);
                setAverageSpeedValue(0);
                setMaxSpeedValue(0);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showSaveDialog() {
        try {
            SaveTrackFragment saveTrackFragment = new SaveTrackFragment(trackRecorder.getTrack().getCreateDate());
            showFragment(saveTrackFragment,"SaveTrackFragment");
        } catch (Exception e) {
            new Debugger(e,this);
        }
    }

    private void showPauseRecordingDialog() {
        try {
            actionViewFragment = new ActionViewFragment();
            // Button ids follow the order of addition: 0 delete, 1 save, 2 continue. Reordering
            // these lines changes what each button does.
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON,getString(R.string.delete_track)));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.GREEN_BUTTON,getString(R.string.save_track)));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON,getString(R.string.continue_recording)));
            actionViewFragment.setDelegate(new IActionViewDelegate() {
                @Override
                public void buttonClick(int id) {
                    switch (id) {
                        case 0:
                            // Deleting removes both the in-progress recording directory and
                            // track.json, so the discarded track is not restored later.
                            File dir = new File(LSApplication.getAppContext().getFilesDir(), "recordingTrack");
                            AdditionalFunctions.deleteDir(dir);

                            trackRecorder.clearTrack();
                            hideRecordingStatistic();

                            lastFotoWaypoint = null;
                            releaseQuickCamera();
                            hideQuickCamButton();

                            hideTrackInfoButton();

                            quickCamPreviewView.setVisibility(View.INVISIBLE);
                            hidePauseRecordingDialog();

                            File trackFile = new File(AdditionalFunctions.trackKitDirectory(),"track.json");
                            trackFile.delete();
                            break;

                        case 1:
                            showSaveDialog();
                            hidePauseRecordingDialog();
                            break;

                        case 2:
                            startRecording();
                            // Feeding the last known fix right after resuming lets the track
                            // continue from the current position without waiting for the next
                            // update.
                            if(lastLocation !=null){
                                trackRecorder.newLocation(lastLocation);
                                setCoordinateValue();
                            }
                            MainActivity.this.findViewById(R.id.rec_button).setBackgroundResource(R.drawable.button_rec_pause);
                            hidePauseRecordingDialog();
                            break;
                    }
                }

                @Override
                public void forceClose(ActionViewFragment actionViewFragment, boolean hidding) {
                    // Closing the dialog this way resumes recording the same way as the continue
                    // button.
                    if(hidding){
                        startRecording();
                        if(lastLocation !=null){
                            trackRecorder.newLocation(lastLocation);
                            setCoordinateValue();
                        }
                        MainActivity.this.findViewById(R.id.rec_button).setBackgroundResource(R.drawable.button_rec_pause);
                    }
                }
            });
            actionViewFragment.show();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

}
