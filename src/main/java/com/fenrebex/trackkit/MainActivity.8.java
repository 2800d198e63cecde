package com.fenrebex.trackkit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.camera.CameraPreview;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.track.service.TrackRecorderServiceManager;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragment;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoFragment;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.WaypointListFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import java.util.List;

/**
 * This activity is the single delegate for the recorder, the service manager and every fragment it
 * opens.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate, RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler, TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate, LabelPropertiesHandler, TrackInfoHandler {

    private boolean doubleBackToExitPressedOnce = false;

    private DrawerLayout drawerLayout = null;
    private IMapController mapController;
    private SupportMapFragment mapFragment;
    private Button toStartButton;

    private View moreStatisticView;
    private Button moreStatisticButton;
    private TextView measureLineDistance;
    private TextView measureCircleAngleTextView;
    private TextView measureCircleRadiusTextView;
    private TextView measureCircleRadiusUnitTextView;
    private FrameLayout quickCamPreviewView;
    private ViewSwitcher measureToolViewSwitcher;

    /**
     * This may be null. The readers shown here check it before use.
     */
    private Location lastLocation;
    private boolean locationUpdateStarted = false;
    private TrackRecorder trackRecorder;
    /**
     * This holds the manager after recording has been taken back from the service, and it is
     * retagged to 4.
     */
    private TrackRecorderServiceManager currentServiceManager;
    private Handler zoomHandler = null;
    private Track pathTrack;
    private Track loadedTrack;
    private TrackCache loadedTrackCache;
    private CameraPreview quickCameraView;
    private Camera quickCamera;

    private void updateCircleValue() {
        try {
            // "%.0f" rounds the angle to whole degrees, for example 47.6 becomes "48°".
            measureCircleAngleTextView.setText(String.format("%.0f°", mapController.getMeasurementCircleAngle()));

            // The radius arrives in meters and is shown in the units chosen in the options, with
            // the unit in its own view.
            MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(mapController.getMeasurementCircleRadius());
            measureCircleRadiusUnitTextView.setText(result.getMeasurementUnitString());
            measureCircleRadiusTextView.setText(result.getStringValue());
        } catch (Exception e) {
            // Exceptions stop at every UI entry point and are handed to Debugger, so none
            // propagate out of a callback. The instance itself is not kept.
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void updateMeasureLineValue(double distance, int angle) {
        try {
            MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(distance);
            // Value and unit are joined with no space, for example "1.2" and "km" with angle 45
            // gives "1.2km (45°)".
            measureLineDistance.setText(String.format("%s%s (%d°)", result.getStringValue(), result.getMeasurementUnitString(), angle));
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void myLocationButtonClick(View view) {
        try {
            // The short circuit means startUpdateLocation is called only while updates are not yet
            // running, and its result decides whether the camera moves.
            if (locationUpdateStarted || this.startUpdateLocation(false, 39053)) {
                if (lastLocation != null && mapController != null) {
                    mapController.moveCamera(lastLocation);
                }
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void zoomIn(View view) {
        try {
            if (mapController != null) {
                mapController.zoomIn();
            }

            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON)) {
                //cancel hide zoom buttons runnable
                if (zoomHandler != null) {
                    // The pending hide is removed before posting again, so repeated taps restart
                    // the 3 second countdown instead of stacking hides.
                    zoomHandler.removeCallbacks(zoomHideRunnable);
                }

                //set hide zoom buttons runnable in 3 seconds
                if (zoomHandler == null) {
                    // The Handler is created lazily on the first zoom tap, and it is bound to the
                    // UI thread that runs click handlers.
                    zoomHandler = new Handler();
                }
                zoomHandler.postDelayed(zoomHideRunnable, 3000);
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void zoomOut(View view) {
        try {
            if (mapController != null) {
                mapController.zoomOut();
            }

            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON)) {
                //cancel hide zoom buttons runnable
                if (zoomHandler != null) {
                    zoomHandler.removeCallbacks(zoomHideRunnable);
                }

                //set hide zoom buttons runnable in 3 seconds
                if (zoomHandler == null) {
                    zoomHandler = new Handler();
                }
                zoomHandler.postDelayed(zoomHideRunnable, 3000);
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void recButtonClick(View view) {
        // Taps do nothing until a recorder exists. Case 3 of serviceBound is where one is obtained
        // or created.
        if (trackRecorder != null) {
            try {
                if (trackRecorder.isRecording()) {
                    //stop recording
                    stopRecording();

                    showPauseRecordingDialog();
                } else if (locationUpdateStarted || startUpdateLocation(false, 0x1B04)) {
                    // When a loaded track is shown, a dialog is raised instead of starting a new
                    // recording.
                    if (loadedTrack != null) {
                        showLoadedTrackDialog();
                    } else {
                        //start recording
                        startRecording();

                        //first adding
                        if (lastLocation != null) {
                            // The last known fix seeds the new track, so it starts at the current
                            // position without waiting for the next update.
                            trackRecorder.newLocation(lastLocation);
                        }

                        showRecordingStatistic();

                        if (lastLocation != null) {
                            setAltitudeValue(lastLocation.getAltitude());
                            setSpeedValue(lastLocation.getSpeed());
                            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES)) {
                                setCoordinateValue();
                            }
                        } else {
                            // Without a fix the statistics start from zero rather than keeping
                            // stale values.
                            setAltitudeValue(0);
                            setSpeedValue(0);
                        }

                        setUnits();
                    }
                }
            } catch (Exception e) {
                Debugger debugger = new Debugger(e, this);
            }
        }
    }

    public void moreStatisticButtonClick(View view) {
        try {
            int endHeight;
            // The button's selected state is the open/closed flag for the statistics panel, and it
            // is toggled together with the arrow rotation.
            if (moreStatisticButton.isSelected()) {
                //set close animation
                endHeight = (int) LSAnimation.convertDpToPixel(2.0f, this);
                LSAnimation.rotate0Animation(moreStatisticButton, 0);
                moreStatisticButton.setSelected(false);
            } else {
                //set open animation
                endHeight = moreStatisticView.getHeight();
                LSAnimation.rotate180Animation(moreStatisticButton, 0);
                moreStatisticButton.setSelected(true);
            }
            // The panel animates from its current top, so a tap during a running animation
            // continues from where it is.
            LSAnimation.topMarginAnimation(moreStatisticView, moreStatisticView.getTop(), endHeight, 300);
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void trackMenuButtonClick(View view) {
        try {
            // The drawer stays locked closed while another fragment covers the map, and it is
            // unlocked only when the map fragment is on top.
            if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                //get last fragment
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                if (fragmentList != null && fragmentList.size() > 0) {
                    Fragment lastFragment = null;
                    //walk back from the end to find the last non-null fragment
                    for (int i = fragmentList.size() - 1; i >= 0 && lastFragment == null; i--) {
                        lastFragment = fragmentList.get(i);
                    }
                    if (lastFragment != null) {
                        if (lastFragment.equals(mapFragment)) {
                            //MapView is top fragment, so show drawer
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                    }
                }
            }

            // The lock mode is read again so that an unlock made just above opens the drawer on
            // the same tap.
            if (drawerLayout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                //open drawer
                updateDrawer();
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void trackListButtonClick(View view) {
        try {
            showTrackList();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void unloadTrackButtonClick(View view) {
        try {
            // Only one track is cleared per tap, and a loaded track takes precedence over the
            // path. Its cache is cleared together with it.
            if (loadedTrack != null) {
                loadedTrack = null;
                loadedTrackCache = null;
                mapController.clearLoadedTrack();
            } else if (pathTrack != null) {
                pathTrack = null;
                mapController.clearPath();
            }
            drawerLayout.closeDrawers();
            if (toStartButton.getVisibility() == View.VISIBLE) {
                hideToStartButton();
            }
            hideTrackInfoButton();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void quickCamButtonClick(View view) {
        try {
            // INVISIBLE serves as the closed state, and any other visibility is treated as open.
            if (quickCamPreviewView.getVisibility() == View.INVISIBLE) {
                //scale enter
                boolean hasPermission = (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    // Only the permission request happens on this tap. The camera is not opened
                    // and the preview stays hidden.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 55724);
                } else {
                    startQuickCamera();
                    quickCamPreviewView.setVisibility(View.VISIBLE);
                    LSAnimation.scaleEnterTopRightAnimation(quickCamPreviewView, 200, 0, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The preview is attached and started only after the scale
                                    // animation ends. Index 0 puts it beneath the container's
                                    // other children.
                                    quickCamPreviewView.addView(quickCameraView, 0);
                                    quickCamera.startPreview();
                                }
                            });
                        }
                    });

                }

            } else {
                //scale exit
                LSAnimation.scaleExitTopRightAnimation(quickCamPreviewView, 200, 0, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The camera is released only once the shrink animation ends, so the
                        // preview stays visible while it animates out.
                        releaseQuickCamera();
                        quickCamPreviewView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void addWaypointButtonClick(View view) {
        try {
            // Without a known fix no waypoint is added.
            if (lastLocation != null) {
                addNewWaypoint(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), lastLocation.getAltitude());
            }
        } catch (Exception exception) {
            new Debugger(exception, this);
        }
    }

    public void toStartButtonClick(View view) {
        try {
            LatLng startCoordinate = null;
            // A loaded track's start is preferred over the recording's start. The button is hidden
            // only when a start coordinate was found.
            if (loadedTrack != null) {
                startCoordinate = loadedTrack.getStartCoordinate();
            } else if (trackRecorder.getTrack() != null) {
                startCoordinate = trackRecorder.getTrack().getStartCoordinate();
            }
            if (startCoordinate != null) {
                mapController.moveCamera(startCoordinate);
                this.hideToStartButton();
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    @Override
    public void serviceBound(TrackRecorderServiceManager manager) {
        try {
            // The tag says why the service was bound. 1 hands recording over to the service, 2 and
            // 3 take it back, and 4 pushes this activity's recorder into the service. Cases 2 and
            // 3 retag the kept manager to 4, so its later binding runs the push branch.
            switch (manager.tag) {
                case 1:
                    //hand recording over to the service
                    manager.startRecordingToService();
                    manager.unbindService();
                    break;
                case 2:
                    //take recording back from the service
                    manager.stopRecordingToService();
                    this.currentServiceManager = manager;
                    this.currentServiceManager.tag = 4;
                    //update trackMapController
                    if (mapController != null) {
                        // The recorder draws through mapController, so it must point at this
                        // activity's controller before the recording track is redrawn.
                        trackRecorder.mapController = this.mapController;
                        mapController.updateRecordingTrack();
                        //update lastPoint
                        TrackPoint trackPoint = trackRecorder.getTrack().getLastPoint();
                        if (trackPoint != null) {
                            // The provider string is only a label. Only latitude and longitude are
                            // copied from the point, so the other fields of this Location stay at
                            // their defaults.
                            Location location = new Location("TrackPoint");
                            location.setLatitude(trackPoint.getCoordinate().latitude);
                            location.setLongitude(trackPoint.getCoordinate().longitude);
                            mapController.updateLocationMarker(location);
                        }
                    }
                    trackRecorder.delegate = this;
                    this.startRecordingSensors();
                    this.updateWaypointListFragment();
                    this.updateWaypointPropertiesFragment();
                    break;
                // The delegate and mapController are assigned after the if/else so they also reach
                // the freshly created recorder, not only one taken from the service.
                case 3:
                    //get track recorder from service
                    this.trackRecorder = manager.getTrackRecorderFromService();
                    // With no recorder in the service, a new one is built from the saved interval
                    // option and the service is stopped, since it holds nothing to resume.
                    if (this.trackRecorder == null) {
                        //no track recorder in the service
                        this.trackRecorder = new TrackRecorder();
                        this.trackRecorder.intervalType = OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0);
                        manager.unbindService();
                        manager.stopService();
                    } else {
                        //track recorder found

                        //update track map controller
                        if (mapController != null) {
                            mapController.setRecordingTrack(this.trackRecorder.getTrack());
                            //update lastPoint
                            TrackPoint trackPoint = trackRecorder.getTrack().getLastPoint();
                            if (trackPoint != null) {
                                Location location = new Location("TrackPoint");
                                location.setLatitude(trackPoint.getCoordinate().latitude);
                                location.setLongitude(trackPoint.getCoordinate().longitude);
                                mapController.updateLocationMarker(location);
                            }
                        }
                        //show statistics
                        this.showRecordingStatistic();
                        this.setUnits();
                        TrackInfoFragment trackInfoFragment = (TrackInfoFragment) getSupportFragmentManager().findFragmentByTag("TrackInfoFragment");
                        if (trackInfoFragment != null) {
                            trackInfoFragment.setTrack(this.trackRecorder.getTrack());
                        }
                        this.startRecordingSensors();
                        this.updateWaypointListFragment();
                        this.updateWaypointPropertiesFragment();
                        //stop recording in the service
                        manager.stopRecordingToService();
                        this.currentServiceManager = manager;
                        this.currentServiceManager.tag = 4;
                    }
                    //set listeners
                    //update trackMapController
                    if (mapController != null) {
                        this.trackRecorder.mapController = this.mapController;
                    }
                    //set recorder delegate
                    this.trackRecorder.delegate = this;
                    break;
                case 4:

                    manager.setTrackRecorderToService(this.trackRecorder);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }

    }

    @Override
    public void updateTrackTime() {
        try {
            // The text views are updated inside runOnUiThread, so this callback may be invoked
            // from any thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Track track = trackRecorder.getTrack();
                    if (track != null) {
                        setTimeValue(track.getTime(), track.getStopTime());

                        // With no movement no new location comes in to reset the speed, so it is
                        // forced to zero here.
                        if (!trackRecorder.isMoving()) {
                            setSpeedValue(0);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void waypointListButtonClick(View view) {
        try {
            WaypointListFragment waypointListFragment = new WaypointListFragment();
            // The recorded track's waypoints are used when the recorder has a track, and otherwise
            // the loaded track's waypoints are used.
            waypointListFragment.setWaypointList(trackRecorder.getTrack() != null ? trackRecorder.getTrack().getWaypoints() : loadedTrack.getWaypoints());
            showFragment(waypointListFragment, "WaypointListFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void labelListButtonClick(View view) {
        try {
            LabelListFragment labelListFragment = new LabelListFragment();
            labelListFragment.setEditable(true);
            showFragment(labelListFragment, "LabelListFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void optionsButtonClick(View view) {
        try {
            showOptions();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void closeButtonClick(View view) {
        try {
            // The flag is set before onBackPressed, so that call already sees it as true.
            doubleBackToExitPressedOnce = true;
            onBackPressed();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void realtimeTrackingButtonClick(View view) {
        try {
            RealtimeTrackingFragment rttFragment = new RealtimeTrackingFragment();
            showFragment(rttFragment, "RTTFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void menuBackButtonClick(View view) {
        try {
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void menuProfileButtonClick(View view) {
        try {
            UserProfileFragment upFragment = new UserProfileFragment();
            // Start view 2 is used when authorization info is stored, and 1 otherwise.
            if (ServerManager.INSTANCE.isHasAuthorizationInfo()) {
                upFragment.setStartView(2);
            } else {
                upFragment.setStartView(1);
            }
            showFragment(upFragment, "UserProfileFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void trackInfoButtonClick(View view) {
        try {
            TrackInfoFragment trackInfoFragment = new TrackInfoFragment();
            // An active recording takes precedence over a loaded track, and only the loaded track
            // comes with a cache. With neither, the fragment is shown without a track.
            if (trackRecorder.isRecording()) {
                trackInfoFragment.setTrack(trackRecorder.getTrack());
            } else if (loadedTrack != null) {
                trackInfoFragment.setTrack(loadedTrack);
                trackInfoFragment.setTrackCache(loadedTrackCache);
            }
            showFragment(trackInfoFragment, "TrackInfoFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void measurementModeButtonClick(View view) {
        try {
            enableMeasureMode(300);

            // In circle mode the distance view is hidden.
            if (mapController.getMeasureCircleMode()) {
                hideMeasureDistanceView();
            }

            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.CLEAR_MEASUREMENT)) {
                // With CLEAR_MEASUREMENT on, an unsaved circle is dropped back to distance mode,
                // and the switcher is reset to child 0 to match.
                if (mapController.getMeasureCircleMode() && !mapController.isSaveCircle()) {
                    mapController.setMeasureCircleMode(false);
                    measureToolViewSwitcher.setDisplayedChild(0);
                }
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void measureBackButtonClick(View view) {
        try {
            disableMeasureMode();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void measureClearButtonClick(View view) {
        try {
            mapController.clearMeasurement();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void measureDistanceDeleteButtonClick(View view) {
        try {
            mapController.deleteSelectedMeasurementMarker();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void measureDistanceToCircleButtonClick(View view) {
        try {
            mapController.setMeasureCircleMode(true);
            // The slide animations must be set before showNext for the switch to animate.
            measureToolViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_left_next));
            measureToolViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_left));
            measureToolViewSwitcher.showNext();
            hideMeasureDistanceView();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    public void measureCircleDeleteButtonClick(View view) {
        try {
            mapController.deleteMeasurementCircle();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }


}
