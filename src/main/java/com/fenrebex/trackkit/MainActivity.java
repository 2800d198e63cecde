package com.fenrebex.trackkit;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.camera.CameraPreview;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.RestoreTrackListInterface;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.SensorsRecorder;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.track.service.TrackRecorderServiceManager;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragment;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.progressdialog.ProgressDialogFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Host screen for the map, recording, measurement and quick camera; it implements the delegate and
 * handler interfaces of the fragments and the recorder it shows.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate, RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler, TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate, LabelPropertiesHandler, TrackInfoHandler {

    /**
     * Request codes must stay distinct so permission results can be told apart, and below 65536,
     * since FragmentActivity rejects codes that use the upper 16 bits.
     */
    public final static int PERMISSIONS_REQUEST_AUDIO = 54603;


    private static final int PERMISSIONS_REQUEST_LOCATION = 39053;

    private static final int PERMISSIONS_REQUEST_LOCATION_START_RECORD = 0x1b04;

    private static final int PERMISSIONS_REQUEST_CAMERA = 55724;

    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 64763;

    private SupportMapFragment mapFragment;
    private GoogleMap map;


    private IMapController mapController;
    private ActionViewFragment actionViewFragment;
    private Bundle savedState;
    /**
     * Set in onPause so that onResume restarts location, service binding and realtime tracking
     * only after a real pause, not on the first resume after onCreate.
     */
    private boolean activityPaused = false;

    /**
     * Set only by a confirmed double back press; while true, onPause skips starting the realtime
     * service and handing the recording to the service.
     */
    private boolean close;

    // location
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location lastLocation;
    private boolean locationUpdateStarted = false;

    // measurement
    private boolean measureMode;
    private ArrayList<Integer> measureModeReturnVisibility;
    private View measureContainerView;
    private View measureToolView;
    private View measureTool2View;
    private ViewSwitcher measureToolViewSwitcher;
    private View measureDistanceValueView;
    private TextView measureDistanceTextView;
    private TextView measureDistanceUnitTextView;
    private TextView measureDistanceSubtitleTextView;
    private TextView measureLineDistance;
    private TextView measureCircleRadiusTextView;
    private TextView measureCircleRadiusUnitTextView;
    private TextView measureCircleAngleTextView;
    private TextView measureAdditionalDistance1TextView;
    private TextView measureAdditionalDistance1TitleTextView;
    private TextView measureAdditionalDistance2TextView;
    private TextView measureAdditionalDistance2TitleTextView;
    private TextView measureAdditionalDistance3TextView;
    private TextView measureAdditionalDistance3TitleTextView;
    private TextView measureAdditionalDistance4TextView;
    private ImageView measureAdditionalDistance4TitleTextView;
    private Button measurementCircletoDistanceButton;
    private Button measurementDeleteCircleButton;
    private Button measurementDeleteDistanceMarkerButton;
    private ImageView sightImageView;

    private boolean restoredLoadedWaypoint;
    private int restoredWaypointIndex;
    private boolean doubleBackToExitPressedOnce = false;

    private Button locationButton = null;
    private TextView coordinateTextView = null;
    private View zoomBG = null;
    private Spinner mapTypeSpinner = null;
    private DrawerLayout drawerLayout = null;

    // buttons
    private Button menuButton;
    private Button menuBackButton;
    private Button menuProfileButton;
    private Button recButton;
    private Button quickCamButton;
    private Button toStartButton;
    private Button trackInfoButton;
    private Button unloadTrackButton;
    private Button waypointAddButton;
    private Button waypointListButton;
    private Button moreStatisticButton;

    // statistic
    private View statisticView;
    private View moreStatisticView;
    private TextView speedTextView;
    private TextView speedUnitTextView;
    private TextView averageSpeedTextView;
    private TextView averageSpeedUnitTextView;
    private TextView maxSpeedTextView;
    private TextView maxSpeedUnitTextView;
    private TextView distanceTextView;
    private TextView distanceUnitTextView;
    private TextView altitudeTextView;
    private TextView altitudeUnitTextView;
    private TextView activeTimeTextView;
    private TextView stopTimeTextView;
    private TextView travelTimeTextView;
    private MeasurementUnitsConverterResult lastSpeedValue;
    private MeasurementUnitsConverterResult lastAvgSpeedValue;
    private MeasurementUnitsConverterResult lastMaxSpeedValue;
    private MeasurementUnitsConverterResult lastDistanceValue;
    private MeasurementUnitsConverterResult lastAltitudeValue;

    // track recorder
    private TrackRecorder trackRecorder;
    private TrackRecorderServiceManager currentServiceManager;
    private Track pathTrack;
    private SensorsRecorder sensorsRecorder;


    private Track editTrack;
    private TrackCache editTrackCache;

    // optimization
    private Track optimizationTrack;
    private TrackCache optimizationOldTrackCache;

    // restore dialog
    private ProgressDialogFragment restoreDialogFragment;

    // camera
    private OrientationEventListener quickCameraOrientationEventListener;
    private Camera quickCamera;
    private CameraPreview quickCameraView;
    private FrameLayout quickCamPreviewView;
    /**
     * Passed to the image rotation after each quick photo, together with the EXIF orientation of
     * the file.
     */
    private int quickCameraOrientation = Surface.ROTATION_90;
    private boolean pictureObtained;
    private Waypoint lastFotoWaypoint;

    private static final String TRACK_FOR_SAVING = "trackForSaving";
    private static final String TRACK_SAVING = "trackSaving";
    // merge tracks
    private Track mergeTrack;
    private ArrayList<TrackCache> mergeBaseTrackCaches;

    private Track loadedTrack;
    private TrackCache loadedTrackCache;

    // zoom controls
    private Runnable zoomHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (zoomBG.getVisibility() == View.VISIBLE)
            {
                LSAnimation.alphaAnimation(zoomBG, 300, 0, 1.0f, 0.0f, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // INVISIBLE rather than GONE, so the controls keep their place in the
                        // layout.
                        zoomBG.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };
    private Handler zoomHandler = null;

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // A photo is dropped when nothing is recording or no location fix exists yet, but the
            // preview restart and flag reset below still run.
            Track recordingTrack = trackRecorder.getTrack();
            if (recordingTrack != null && lastLocation != null)
            {
                LatLng lastCoordinate = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                Waypoint waypoint;
                boolean newWaypoint;
                // photos taken within 50 m of the last photo waypoint are added to it when grouping is enabled
                if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.GROUP_FOTO_WAYPOINTS)
                        && lastFotoWaypoint != null
                        && recordingTrack.getWaypointIndex(lastFotoWaypoint) >= 0
                        && GeolocationFunctions.distanceWithCoordinates(lastFotoWaypoint.getCoordinate(), lastCoordinate) <= 50.0)
                {
                    waypoint = lastFotoWaypoint;
                    newWaypoint = false;
                }
                else
                {
                    // A new photo waypoint is numbered one past the current waypoint count, so
                    // with 4 waypoints it becomes number 5.
                    waypoint = new Waypoint(lastCoordinate, lastLocation.getAltitude(), recordingTrack.getWaypointsCount() + 1, recordingTrack.getNewWaypointId());
                    waypoint.setType(3);
                    lastFotoWaypoint = waypoint;
                    newWaypoint = true;
                }
                WaypointMediaItem item = new WaypointMediaItem(waypoint.getNewMediaItemId(), null);
                waypoint.addMediaItem(item);
                File dir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
                dir.mkdirs();
                // Combines waypoint and media ids, so waypoint 7 with item 2 writes image_7_2.jpg
                // into the recordingTrack folder.
                File pictureFile = new File(dir, "image_" + waypoint.getId() + "_" + item.getId() + ".jpg");
                try
                {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                    item.setMd5(AdditionalFunctions.md5(new FileInputStream(pictureFile)));
                    // A new waypoint is added to the track and map only after its file is written,
                    // so a failed write adds no new waypoint.
                    if (newWaypoint)
                    {
                        recordingTrack.addWaypoint(waypoint);
                        mapController.addWaypointToMap(waypoint);
                    }
                    AdditionalFunctions.rotateImageFileFromOrientation(pictureFile, AdditionalFunctions.getExifOrientationAttribute(pictureFile), quickCameraOrientation);
                    Toast.makeText(getApplicationContext(), R.string.photo_added, Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    // Here this is the picture callback, not the activity.
                    new Debugger(e, this);
                }
            }
            // The Camera API stops the preview after takePicture, so it is restarted for the next
            // shot.
            if (quickCamera != null)
            {
                quickCamera.startPreview();
            }
            // Cleared last so another picture can be requested once this one is handled.
            pictureObtained = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Until old data restore has been cancelled, write access to external storage is needed
        // before initialize runs; without it only the permission request is made here.
        if (!OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.CANCELED_OLD_DATA_RESTORE, false))
        {
            boolean needReadExternalStoragePermission = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                needReadExternalStoragePermission = true;
            }

            if (needReadExternalStoragePermission)
            {
                if (AdditionalFunctions.isOldDirectoryAvailable())
                {
                    // The track list is read again after the old directory is moved, so the moved
                    // tracks are picked up.
                    AdditionalFunctions.moveOldDirectory();
                    LocalTrackList.INSTANCE.getTrackList();
                }
                initialize(savedInstanceState);
            }
            else
            {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
            }
        }
        else
        {
            initialize(savedInstanceState);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            // The order is save map cache, stop location and camera, mark paused, then stop
            // realtime updates and sensors.
            super.onPause();
            if (mapController != null)
            {
                mapController.saveCacheInfo();
            }
            stopUpdateLocation();



            releaseQuickCamera();
            activityPaused = true;

            RealtimeTrackingManager.INSTANCE.stopUpdate();

            stopRecordingSensors();
            if (!close)
            {
                // While a recording runs, the service keeps it alive after the activity is left.
                startRTService();
                if (trackRecorder != null && trackRecorder.isRecording() && currentServiceManager != null)
                {
                    // hand the recording over to the service
                    trackRecorder.mapController = null;
                    trackRecorder.delegate = null;
                    // Tag 1 marks the binding that hands over; onResume uses tag 2 for the binding
                    // that takes it back.
                    currentServiceManager.tag = 1;
                    currentServiceManager.startRecordingToService();
                    currentServiceManager.unbindService();
                }
                close = false;
            }


            if (restoreDialogFragment != null)
            {
                if (restoreDialogFragment != null)
                {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(restoreDialogFragment);
                    ft.commit();
                    restoreDialogFragment = null;
                }
                restoreDialogFragment = null;
            }
            // Cleared so a restore that ends while paused does not reach the removed dialog.
            LocalTrackList.INSTANCE.restoreDelegate = null;
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    protected void onResume()
    {
        try {
            super.onResume();
            if (activityPaused)
            {
                startUpdateLocation(false, -1);
                activityPaused = false;
                if (trackRecorder != null && trackRecorder.isRecording())
                {
                    TrackRecorderServiceManager asm = new TrackRecorderServiceManager(this);
                    asm.tag = 2;
                    // A fresh manager binds to the service to pick up the recording handed over in
                    // onPause.
                    asm.bindService();
                }
                startRealtimeTracking();
            }

            // stop RT service
            stopRTService();


            // The restore is started only if none is running, but the progress dialog is shown on
            // each resume while the list is damaged; restoreEnd hides it.
            if (LocalTrackList.INSTANCE.damaged) {
                LocalTrackList.INSTANCE.restoreDelegate = new RestoreTrackListInterface() {
                    @Override
                    public void restoreEnd() {
                        if (restoreDialogFragment != null) {
                            restoreDialogFragment.hide();
                            restoreDialogFragment = null;
                        }
                    }
                };
                if (!LocalTrackList.INSTANCE.restoring) {
                    LocalTrackList.INSTANCE.restoreTrackList();
                }
                restoreDialogFragment = new ProgressDialogFragment();
                restoreDialogFragment.show();
                restoreDialogFragment.setTitle(getString(R.string.restore_track_list));
                restoreDialogFragment.setInfinityMode();
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mapController != null)
        {
            // Window focus comes after layout, so the measured size is known; a 1080 x 1920 map
            // view gives a centre of (540, 960).
            mapController.setDisplayCenter(new Point(mapFragment.getView().getMeasuredWidth() / 2, mapFragment.getView().getMeasuredHeight() / 2));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // Only state that is present is written, so a missing key on restore means the value
            // was absent or false.
            super.onSaveInstanceState(outState);
            if (trackRecorder != null && trackRecorder.isRecording())
            {
                outState.putBoolean("TrackRecording", true);
            }
            if (editTrackCache != null)
            {
                outState.putParcelable("editTrackCache", editTrackCache);
            }
            if (loadedTrackCache != null)
            {
                outState.putParcelable("loadedTrackCache", loadedTrackCache);
            }
            if (lastLocation != null)
            {
                outState.putBoolean("getLocationCache", true);
                Date currentDate = new Date();
                // Stores the time of saving, not the time of the fix itself.
                outState.putLong("lastLocationTime", currentDate.getTime());
            }
            WaypointPropertiesFragment wpf = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
            // The index is -1 when the waypoint is not in the list; a loaded track wins over the
            // recording track.
            if (wpf != null && !wpf.isNewWaypoint())
            {
                if (loadedTrack != null)
                {
                    int index = loadedTrack.getWaypoints().indexOf(wpf.getWaypoint());
                    outState.putInt("loadedWaypointIndex", index);
                }
                else if (trackRecorder != null && trackRecorder.isRecording())
                {
                    int index = trackRecorder.getTrack().getWaypoints().indexOf(wpf.getWaypoint());
                    outState.putInt("recordingWaypointIndex", index);
                }
            }
            if (measureMode)
            {
                outState.putBoolean("measureMode", measureMode);
            }
            if (mapController != null)
            {
                outState.putBoolean("circleTool", mapController.getMeasureCircleMode());
                outState.putDoubleArray("measurementState", mapController.getMeasurementState());
                outState.putDoubleArray("circleMeasurementState", mapController.getCircleMeasurementState());
                outState.putDoubleArray("distanceMeasurementState", mapController.getDistanceMeasurementState());
            }
            // The merge state is written through ObjectSaver instead of the bundle, under fixed
            // names.
            if (mergeTrack != null)
            {
                ObjectSaver.INSTANCE.saveObject(mergeTrack, "mergeTrack");
                ObjectSaver.INSTANCE.saveObject(mergeBaseTrackCaches, "mergeBaseTrackCaches");
            }
            if (trackRecorder != null && trackRecorder.isPause())
            {
                // A paused recording is written to storage, and the bundle only records whether
                // that write succeeded.
                boolean result = ObjectSaver.INSTANCE.saveObject(trackRecorder.getTrack(), TRACK_FOR_SAVING);
                outState.putBoolean(TRACK_SAVING, result);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }

    }

    @Override
    public void onBackPressed()
    {
        try
        {
            boolean processed = false;

            // Scans from the end of the list for the topmost fragment that is not null.
            List<Fragment> frl = getSupportFragmentManager().getFragments();
            if (frl != null && frl.size() > 0)
            {
                // get last fragment
                int i = frl.size() - 1;
                Fragment fragment = frl.get(i);
                i--;
                while ((i >= 0) && (fragment == null))
                {
                    fragment = frl.get(i);
                    i--;
                }
                if (fragment != null)
                {
                    // The map fragment is the base layer; any fragment above it consumes the back
                    // press.
                    if (!fragment.equals(mapFragment))
                    {
                        if (fragment instanceof OptionsFragment)
                        {
                            closeOptionsFragment((OptionsFragment)fragment);
                            processed = true;
                        }
                        else
                        {
                            // Other fragments are closed through their back button, and the drawer
                            // is unlocked once the map fragment is next in the list.
                            hideFragmentBackButton(fragment);
                            processed = true;
                            // get previous fragment
                            if (i >= 0)
                            {
                                fragment = frl.get(i);
                                if (fragment != null)
                                {
                                    if (fragment.equals(mapFragment))
                                    {
                                        // unlock drawer
                                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    }
                                }
                            }
                        }

                    }
                }
            }

            // With nothing to close, a recording or paused track blocks leaving; otherwise two
            // presses within 2000 ms are needed to exit.
            if (!processed)
            {
                if ((trackRecorder != null) && (trackRecorder.isRecording() || trackRecorder.isPause()))
                {
                    Toast.makeText(this, R.string.track_is_recorded, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (doubleBackToExitPressedOnce)
                    {
                        // Set before super so that onPause, which runs while finishing, skips the
                        // service handoff.
                        close = true;
                        super.onBackPressed();
                    }
                    else
                    {
                        this.doubleBackToExitPressedOnce = true;
                        Toast.makeText(this, R.string.back_button_click, Toast.LENGTH_SHORT).show();

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                doubleBackToExitPressedOnce = false;
                            }
                        }, 2000);
                    }
                }
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go to an open waypoint properties fragment first, otherwise to a label
        // properties fragment; with neither open the result is dropped.
        WaypointPropertiesFragment fragment = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
        if (fragment != null)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            LabelPropertiesFragment newFragment = (LabelPropertiesFragment)getSupportFragmentManager().findFragmentByTag("LabelPropertiesFragment");
            if (newFragment != null)
            {
                newFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
