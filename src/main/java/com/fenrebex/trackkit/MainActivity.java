/*
 * Runs a map-centred track recorder. It builds a Google map behind a map controller, feeds
 * platform location fixes into a TrackRecorder, and shows live speed, distance, altitude and time
 * panels. It also hosts stacked fragments (track list, save dialog, waypoint and label editors,
 * options, profile, realtime tracking) and implements their handler interfaces itself. Startup
 * waits for the storage-permission decision, and a saved bundle is applied only once the map
 * reports ready, because restoreActivity needs mapController. While the activity is paused, an
 * active recording is handed to a bound TrackRecorderServiceManager and taken back on resume; the
 * manager's tag field tells serviceBound which step to run. Track saves do their file work on a
 * background thread through RxJava and return to the main thread to refresh fragments.
 */
package com.fenrebex.trackkit;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.fenrebex.trackkit.camera.CameraManager;
import com.fenrebex.trackkit.camera.CameraPreview;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.map.controller.MapController;
import com.fenrebex.trackkit.map.controller.MapControllerHandler;
import com.fenrebex.trackkit.map.controller.UpdateMapHandler;
import com.fenrebex.trackkit.map.fragment.MapFragment;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManagerHandler;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.realtimetracking.service.RealtimeTrackingService;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.RestoreTrackListInterface;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.SensorsRecorder;
import com.fenrebex.trackkit.track.recorder.SensorsRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.track.service.TrackRecorderServiceManager;
import com.fenrebex.trackkit.ui.CustomFragmentHide;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.adapters.MapTypeAdapter;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragment;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.progressdialog.ProgressDialogFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragment;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragment;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoFragment;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.track.list.TrackListFragment;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.WaypointListFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment and recorder handler callbacks land here, so they all share the fields below. The
 * handler callbacks wrap their work in try/catch and report failures through Debugger rather than
 * rethrowing, so a failing step ends that callback quietly.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate, RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler, TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate, LabelPropertiesHandler, TrackInfoHandler {

    /**
     * Public, unlike the other request codes, so it can be referenced outside this class. A grant
     * with this code goes to an open waypoint properties fragment, or else to an open label
     * properties fragment.
     */
    public final static int PERMISSIONS_REQUEST_AUDIO = 54603;


    /**
     * Request code passed by initialize, restoreActivity and myLocationButtonClick. A grant only
     * starts location updates.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 39053;

    /**
     * Request code used by the record button. A grant starts updates and then calls recButtonClick
     * again, so recording begins without a second tap.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION_START_RECORD = 0x1b04;

    /**
     * Request code used by the quick camera button. A grant calls quickCamButtonClick again to
     * open the preview.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 55724;

    /**
     * Request code used by onCreate for the old-data move. Both a grant and a final decline end in
     * initialize(null), so a saved bundle is not restored on this path. The five codes must
     * differ, because onRequestPermissionsResult tells them apart only by value.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 64763;

    /**
     * Looked up from R.id.map in initialize(). It is cast to MapFragment when the controller is
     * built, and its view's measured size gives the display centre in onWindowFocusChanged.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady. initializeMap builds the controller only while this is null, so a
     * repeated ready callback does not create a second controller.
     */
    private GoogleMap map;


    /**
     * Null until the map is ready, so most callers check for null. restoreActivity runs from
     * initializeMap only after this has been assigned, and it calls the controller without
     * checking.
     */
    private IMapController mapController;
    /**
     * Single slot shared by the pause-recording dialog and the loaded-track dialog. Each show
     * overwrites it, and hidePauseRecordingDialog hides whichever one is stored.
     */
    private ActionViewFragment actionViewFragment;
    /**
     * Set only when initialize gets a saved bundle; a fresh start leaves it null.
     * Holds a restore bundle until the map is ready, then set to null after it is applied.
     */
    private Bundle savedState;
    /**
     * Set in onPause. onResume therefore restarts location, takes back the recording and restarts
     * realtime tracking only after a real pause, not on the first resume after onCreate.
     */
    private boolean activityPaused = false;

    /**
     * Set by onBackPressed on a confirmed exit. onPause then skips starting the realtime service
     * and skips handing the recording to the recorder service.
     */
    private boolean close;

    // location
    private LocationManager locationManager;
    /**
     * Recreated by every startUpdateLocation and nulled by stopUpdateLocation, so only one
     * listener is registered at a time.
     */
    private LocationListener locationListener;
    /**
     * Latest fix, or null before the first one arrives. Photos, new waypoints, the coordinate
     * text, the my-location button and the realtime tracking delegate all read it.
     */
    private Location lastLocation;
    /**
     * True once startLocationsUpdate has registered the listener. recButtonClick and
     * myLocationButtonClick treat true as "permission already held" and skip the permission check.
     */
    private boolean locationUpdateStarted = false;

    // measurement
    private boolean measureMode;
    /**
     * Visibilities captured when measurement mode starts, in a fixed order. disableMeasureMode
     * reads them back by position, so the order of add in enableMeasureMode and of get there must
     * match. The list has 10 entries when the more-statistic views exist and 8 when they don't.
     */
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
    /**
     * Declared as an ImageView despite its name. updateDistanceMeasurement only toggles its
     * visibility.
     */
    private ImageView measureAdditionalDistance4TitleTextView;
    private Button measurementCircletoDistanceButton;
    private Button measurementDeleteCircleButton;
    private Button measurementDeleteDistanceMarkerButton;
    /**
     * Shown together with measureLineDistance when the MEASURE_LINE option is on, and hidden for
     * as long as measurement mode lasts.
     */
    private ImageView sightImageView;

    /**
     * Set by restoreActivity from the saved index keys. updateWaypointPropertiesFragment uses it
     * to choose whether the index refers to the loaded track or to the recording track.
     */
    private boolean restoredLoadedWaypoint;
    /**
     * Can hold -1 when indexOf found no match at save time. The range check in
     * updateWaypointPropertiesFragment then skips it.
     */
    private int restoredWaypointIndex;
    /**
     * Stays true for 2000 ms after the first back press. closeButtonClick sets it directly so a
     * single call exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    private Button locationButton = null;
    private TextView coordinateTextView = null;
    /**
     * Fades in on a touch of the overlay and fades out through zoomHideRunnable, unless setOptions
     * pins it visible.
     */
    private View zoomBG = null;
    private Spinner mapTypeSpinner = null;
    private DrawerLayout drawerLayout = null;

    // buttons
    private Button menuButton;
    /**
     * Shows the app name. When authorization info exists, updateDrawer adds the account e-mail
     * below it in smaller text.
     */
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
    /**
     * Its top margin moves between 2 dp (closed) and its measured height (open), by swipe in
     * setTopPanelSwipeListener or by moreStatisticButtonClick.
     */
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
    /**
     * These five results keep the raw meter values last shown. updateUnits re-converts them from
     * getInitialValue when the units option changes, without waiting for a new fix.
     */
    private MeasurementUnitsConverterResult lastSpeedValue;
    private MeasurementUnitsConverterResult lastAvgSpeedValue;
    private MeasurementUnitsConverterResult lastMaxSpeedValue;
    private MeasurementUnitsConverterResult lastDistanceValue;
    private MeasurementUnitsConverterResult lastAltitudeValue;

    // track recorder
    private TrackRecorder trackRecorder;
    /**
     * The manager bound while the activity records in the foreground. startRecording creates it
     * with tag 4, so the bind gives the recorder to the service. stopRecording unbinds and nulls
     * it.
     */
    private TrackRecorderServiceManager currentServiceManager;
    /**
     * A former loaded track kept on the map as a path while a new recording runs, set by option 1
     * of showLoadedTrackDialog. unloadTrackButtonClick clears it and the map path.
     */
    private Track pathTrack;
    /**
     * Created on first use in startRecordingSensors and reused afterwards. onPause and
     * stopRecording stop it without discarding it.
     */
    private SensorsRecorder sensorsRecorder;


    /**
     * Set from the track list for a metadata edit. editTrack and editTrackCache are set and
     * cleared together, and the save-dialog callbacks treat the dialog as an edit only when both
     * are non-null.
     */
    private Track editTrack;
    /**
     * Parcelled by onSaveInstanceState. restoreActivity reloads editTrack from its file name and
     * drops this cache when the file no longer loads.
     */
    private TrackCache editTrackCache;

    // optimization
    private Track optimizationTrack;
    /**
     * The stored cache of the track before optimization.
     * Source track whose files are copied next to the optimized track when it is saved.
     */
    private TrackCache optimizationOldTrackCache;

    // restore dialog
    private ProgressDialogFragment restoreDialogFragment;

    // camera
    private OrientationEventListener quickCameraOrientationEventListener;
    /**
     * Opened by startQuickCamera and released and nulled by releaseQuickCamera. onPause calls
     * releaseQuickCamera, so the camera is not kept while the activity is paused.
     */
    private Camera quickCamera;
    /**
     * Added to quickCamPreviewView only when the enter animation ends, and removed by
     * releaseQuickCamera.
     */
    private CameraPreview quickCameraView;
    /**
     * Its visibility is the open or closed state that quickCamButtonClick tests.
     */
    private FrameLayout quickCamPreviewView;
    /**
     * Passed to the image rotation after each quick photo, together with the EXIF orientation of
     * the file.
     * Holds 1 until the first orientation event. After that it is always 0, 90, 180 or 270.
     */
    private int quickCameraOrientation = Surface.ROTATION_90;
    /**
     * Blocks a second takePicture while one is pending. The picture callback resets it on every
     * path, including when no photo is stored.
     */
    private boolean pictureObtained;
    /**
     * The photo waypoint that later photos may join. Saving or deleting the recording sets it back
     * to null.
     */
    private Waypoint lastFotoWaypoint;

    /**
     * ObjectSaver key for a paused recording written by onSaveInstanceState. restoreActivity reads
     * it back and always clears it afterwards.
     */
    private static final String TRACK_FOR_SAVING = "trackForSaving";
    /**
     * Bundle flag holding whether the ObjectSaver write under TRACK_FOR_SAVING succeeded.
     * restoreActivity reads the saved track only when this is true.
     */
    private static final String TRACK_SAVING = "trackSaving";
    // merge tracks
    private Track mergeTrack;
    /**
     * The source track caches of a pending merge; null when no merge is in progress.
     * May be null. In that case a merge save writes only the merged track and copies no files.
     */
    private ArrayList<TrackCache> mergeBaseTrackCaches;

    /**
     * Set from a track list entry; null when the file could not be read.
     * Kept in step with loadedTrackCache: restoreActivity nulls the cache when its track file
     * fails to load.
     * loadedTrack and loadedTrackCache are set and cleared together; the dialog reads both.
     */
    private Track loadedTrack;
    private TrackCache loadedTrackCache;

    // zoom controls
    private Runnable zoomHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The fade runs only if the buttons are still shown. The listener sets INVISIBLE after
            // the 300 ms fade, so the touch handler's INVISIBLE test sees them as hidden again.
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
                        // Visibility is changed only after the alpha animation ends. Changing it
                        // earlier would cut the fade short.
                        zoomBG.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };
    /**
     * Created lazily by the first scheduler. setOptions drops it when the zoom buttons are pinned
     * visible, so no hide stays pending.
     */
    private Handler zoomHandler = null;

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // A photo is stored only while a recording track exists and a fix is known. Otherwise
            // the JPEG bytes are dropped, but the preview still restarts and the flag still resets
            // below.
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
                    // Joins the earlier photo waypoint only while it is still in the recording
                    // track (index 0 or more) and within 50 m. For example, a photo 30 m from it
                    // is added to it, while one 60 m away creates a new waypoint.
                    waypoint = lastFotoWaypoint;
                    newWaypoint = false;
                }
                else
                {
                    // A new waypoint is numbered one past the current count and takes a fresh id.
                    // With 4 waypoints it gets number 5.
                    waypoint = new Waypoint(lastCoordinate, lastLocation.getAltitude(), recordingTrack.getWaypointsCount() + 1, recordingTrack.getNewWaypointId());
                    waypoint.setType(3);
                    // Becomes the grouping target for the next photos at once, even before the
                    // image is written.
                    lastFotoWaypoint = waypoint;
                    newWaypoint = true;
                }
                // The media item id comes from the waypoint. Together with the waypoint id it
                // names the file, so waypoint 4 with item 2 gives image_4_2.jpg.
                WaypointMediaItem item = new WaypointMediaItem(waypoint.getNewMediaItemId(), null);
                waypoint.addMediaItem(item);
                // Media of the track being recorded lives in recordingTrack. The paused-recording
                // save later moves these files into the track's own directory, and the delete
                // option removes the directory.
                File dir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
                dir.mkdirs();
                File pictureFile = new File(dir, "image_" + waypoint.getId() + "_" + item.getId() + ".jpg");
                try
                {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                    item.setMd5(AdditionalFunctions.md5(new FileInputStream(pictureFile)));
                    // A new waypoint joins the track and the map only after the image was written.
                    // If the write throws, it is not added.
                    if (newWaypoint)
                    {
                        recordingTrack.addWaypoint(waypoint);
                        mapController.addWaypointToMap(waypoint);
                    }
                    // Rotates the saved file using its EXIF orientation together with the device
                    // angle captured by the orientation listener.
                    AdditionalFunctions.rotateImageFileFromOrientation(pictureFile, AdditionalFunctions.getExifOrientationAttribute(pictureFile), quickCameraOrientation);
                    Toast.makeText(getApplicationContext(), R.string.photo_added, Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    new Debugger(e, this);
                }
            }
            if (quickCamera != null)
            {
                // The platform Camera stops its preview after takePicture, so it is restarted here
                // to keep the live view running.
                quickCamera.startPreview();
            }
            pictureObtained = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Until the user declines the old-data restore for good, storage permission is settled
        // before anything else. initialize then runs either here or from
        // onRequestPermissionsResult.
        if (!OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.CANCELED_OLD_DATA_RESTORE, false))
        {
            boolean needReadExternalStoragePermission = false;
            // The flag becomes true when the write-storage permission is already granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                needReadExternalStoragePermission = true;
            }

            if (needReadExternalStoragePermission)
            {
                if (AdditionalFunctions.isOldDirectoryAvailable())
                {
                    // Old data is moved before the track list is read, so the list reflects the
                    // moved files.
                    AdditionalFunctions.moveOldDirectory();
                    LocalTrackList.INSTANCE.getTrackList();
                }
                initialize(savedInstanceState);
            }
            else
            {
                // initialize is not called on this path. When the result arrives it runs with
                // null, so this bundle is never restored.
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
            super.onPause();
            if (mapController != null)
            {
                // Lets the map controller store its cache info before the activity leaves the
                // screen.
                mapController.saveCacheInfo();
            }
            // Foreground location updates stop here. An active recording continues in the recorder
            // service after the hand-over below.
            stopUpdateLocation();



            // The camera is released on every pause. The preview view is removed from its frame at
            // the same time.
            releaseQuickCamera();
            activityPaused = true;

            // Foreground realtime updates stop. startRTService below passes the group keys to the
            // background service instead.
            RealtimeTrackingManager.INSTANCE.stopUpdate();

            stopRecordingSensors();
            // Skipped when onBackPressed confirmed an exit. Otherwise the realtime service starts
            // and an active recording moves to the recorder service.
            if (!close)
            {
                startRTService();
                if (trackRecorder != null && trackRecorder.isRecording() && currentServiceManager != null)
                {
                    // hand the recording over to the service
                    trackRecorder.mapController = null;
                    // Clearing the map controller and delegate stops the recorder from calling
                    // back into this activity's views while the service drives it. serviceBound
                    // case 2 sets them again.
                    trackRecorder.delegate = null;
                    // Tag 1 makes a later serviceBound repeat the hand-over. The hand-over also
                    // runs directly on the next line before unbinding.
                    currentServiceManager.tag = 1;
                    currentServiceManager.startRecordingToService();
                    currentServiceManager.unbindService();
                }
                close = false;
            }


            // The restore progress dialog is removed while paused. The restore delegate is cleared
            // below so it no longer hides a dialog, and onResume shows a fresh one if the list is
            // still damaged.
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
                // A -1 request code restarts updates without asking for permission again. A denied
                // permission just leaves location off.
                startUpdateLocation(false, -1);
                activityPaused = false;
                // A recording that ran in the service during the pause is claimed back. The bind
                // with tag 2 makes serviceBound stop service-side recording and reattach map and
                // delegate.
                if (trackRecorder != null && trackRecorder.isRecording())
                {
                    TrackRecorderServiceManager asm = new TrackRecorderServiceManager(this);
                    asm.tag = 2;
                    asm.bindService();
                }
                startRealtimeTracking();
            }

            // stop RT service
            stopRTService();


            // While the local track list is marked damaged, a progress dialog is shown until the
            // restore delegate fires. The restore starts only if none is already running, so a
            // resume during a restore only shows the dialog again.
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
            // The map centre point is half the map view's measured size. A 1080 × 1920 view gives
            // (540, 960).
            mapController.setDisplayCenter(new Point(mapFragment.getView().getMeasuredWidth() / 2, mapFragment.getView().getMeasuredHeight() / 2));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
            // Only a flag is stored for an active recording. The track stays in the recorder
            // service, and restoreActivity asks for it by binding with tag 3.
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
                // The save time is stored so restoreActivity reuses the cached GPS fix only within
                // 10 s of it.
                outState.putBoolean("getLocationCache", true);
                Date currentDate = new Date();
                outState.putLong("lastLocationTime", currentDate.getTime());
            }
            WaypointPropertiesFragment wpf = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
            // For an open editor of an existing waypoint, its index is saved under the
            // loaded-track key, or under the recording key while recording. The index is -1 when
            // the waypoint is not found. A new waypoint is not saved.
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
                // The measurement tool, line state, circle state and distance state are saved as
                // flag and double arrays. restoreActivity passes them back to the controller in
                // the same order.
                outState.putBoolean("circleTool", mapController.getMeasureCircleMode());
                outState.putDoubleArray("measurementState", mapController.getMeasurementState());
                outState.putDoubleArray("circleMeasurementState", mapController.getCircleMeasurementState());
                outState.putDoubleArray("distanceMeasurementState", mapController.getDistanceMeasurementState());
            }
            if (mergeTrack != null)
            {
                // A pending merge goes through ObjectSaver instead of the bundle. initialize loads
                // it and then clears it from storage.
                ObjectSaver.INSTANCE.saveObject(mergeTrack, "mergeTrack");
                ObjectSaver.INSTANCE.saveObject(mergeBaseTrackCaches, "mergeBaseTrackCaches");
            }
            if (trackRecorder != null && trackRecorder.isPause())
            {
                // A paused recording is written through ObjectSaver. The bundle keeps only whether
                // the write succeeded.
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

            // The topmost fragment is the last non-null entry in the list. The loop leaves i one
            // position below the entry it found.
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
                    // When the map fragment is on top there is nothing to close, so processed
                    // stays false and the exit path below runs.
                    if (!fragment.equals(mapFragment))
                    {
                        if (fragment instanceof OptionsFragment)
                        {
                            // Options close through closeOptionsFragment so their new values are
                            // applied to the map and UI.
                            closeOptionsFragment((OptionsFragment)fragment);
                            processed = true;
                        }
                        else
                        {
                            // Other fragments are closed through the back-button hide. The drawer
                            // unlocks only when the entry right below is the map. For [map,
                            // trackList, null], the loop finds trackList with i = 0, and
                            // frl.get(0) is the map, so the drawer unlocks.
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

            if (!processed)
            {
                // The app never exits while a track is recording or paused. A toast is shown
                // instead.
                if ((trackRecorder != null) && (trackRecorder.isRecording() || trackRecorder.isPause()))
                {
                    Toast.makeText(this, R.string.track_is_recorded, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // A second press within the 2000 ms window exits. close is set first so
                    // onPause skips the service hand-over.
                    if (doubleBackToExitPressedOnce)
                    {
                        close = true;
                        super.onBackPressed();
                    }
                    else
                    {
                        this.doubleBackToExitPressedOnce = true;
                        Toast.makeText(this, R.string.back_button_click, Toast.LENGTH_SHORT).show();

                        // Re-arms the exit confirmation. After 2000 ms without a second press, the
                        // flag goes back to false.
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
        // An open waypoint editor takes the result first. The label editor receives it only when
        // no waypoint editor is found.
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

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		//menu key opens the track menu unless the drawer is locked closed
		//---------------------------------------------------
		if(drawerLayout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED){
			// The hardware menu key opens the drawer only while the drawer isn't locked closed,
			// that is, when no fragment covers the map. Otherwise default key handling runs.
			switch(keycode) {
			case KeyEvent.KEYCODE_MENU:
				trackMenuButtonClick(null);
				return true;
			}
		}
		//---------------------------------------------------
		return super.onKeyDown(keycode, e);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// An empty result array means the request was cancelled, so each case needs a non-empty
		// array with a grant before acting.
		switch (requestCode) {
			//location permission requested by the record button
			case PERMISSIONS_REQUEST_LOCATION_START_RECORD:
				// if request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Starts updates before calling recButtonClick. locationUpdateStarted is then
					// true, so that call goes straight to the recording branch instead of asking
					// again.
					startLocationsUpdate(false);
					recButtonClick(recButton);
				}
				break;
			//location permission
			case PERMISSIONS_REQUEST_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationsUpdate(false);
				}
				break;
			//microphone permission
			case PERMISSIONS_REQUEST_AUDIO:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					WaypointPropertiesFragment waypointPropertiesFragment;
					waypointPropertiesFragment = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
					if(waypointPropertiesFragment != null){
						waypointPropertiesFragment.audioPermissionGranted();
						// The break makes the waypoint editor take precedence. The label editor is
						// told only when no waypoint editor is open.
						break;
					}
					LabelPropertiesFragment labelPropertiesFragment;
					labelPropertiesFragment = (LabelPropertiesFragment)getSupportFragmentManager().findFragmentByTag("LabelPropertiesFragment");
					if(labelPropertiesFragment != null){
						labelPropertiesFragment.audioPermissionGranted();
					}
				}
				break;
			//camera permission for a new waypoint
			case PERMISSIONS_REQUEST_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Calls the button handler again now that permission is held, so it opens the
					// preview.
					quickCamButtonClick(quickCamButton);
				}
				break;
			//storage permission to restore old data
			case PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
				// A grant moves old data if any is found and then initializes with no bundle.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (AdditionalFunctions.isOldDirectoryAvailable()) {
						AdditionalFunctions.moveOldDirectory();
						LocalTrackList.INSTANCE.getTrackList();
					}
					initialize(null);
				} else {
					// A decline shows a dialog. Recover asks for the permission again; cancel
					// stores CANCELED_OLD_DATA_RESTORE so onCreate stops asking on later starts,
					// then initializes.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle(R.string.data_recover);
					builder.setMessage(R.string.recover_data_msg);
					builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//stop application ask for old data restoration
							OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.CANCELED_OLD_DATA_RESTORE, true);
							initialize(null);
						}
					});

					builder.show();
				}
				break;
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// real time tracking handlers
	// --------------------------------------
	@Override
	public void closeReatimeTrackingFragment(RealtimeTrackingFragment rttFragment) {
		try {
			// The realtime fragment always sits over the map here, so the drawer is unlocked
			// without checking what lies below.
			hideFragment(rttFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex, this);
		}
	}

	@Override
	public void updateMarkers(RealtimeTrackingFragment rttFragment) {
		try {
			// Redraws the realtime group markers. It does nothing before the map is ready.
			if(mapController != null) mapController.updateRealtimeTrackingGroups();
		} catch (Exception ex){
			new Debugger(ex, this);
		}
	}

	@Override
	public void showMemberMarker(RealtimeTrackingFragment rttFragment, RealtimeTrackingUser member) {
		try {
			// Closes the realtime fragment first so the selected member's marker is visible on the
			// map.
			hideFragment(rttFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			if (mapController != null) {
				mapController.selectRTTMember(member);
			}
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void closeOptionsFragment(OptionsFragment optionsFragment){
		try {
			// Hides options, then re-reads every option through setOptions and pushes them to the
			// map controller. The completion callback does nothing.
			hideFragment(optionsFragment);
			setOptions();
			if (mapController != null)
			{
				mapController.updateOptions(new UpdateMapHandler() {
					@Override
					public void complete() {
						return;
					}
				});
			}
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showUserProfileFragment(OptionsFragment optionsFragment, int startView){
		try {
			// The start view chosen by the options screen is passed through unchanged.
			UserProfileFragment upf = new UserProfileFragment();
			upf.setStartView(startView);
			showFragment(upf, "UserProfileFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void clearMapCache(OptionsFragment optionsFragment) {
		try {
			if(mapController != null)
				mapController.clearMapCache();
		} catch (Exception ex) {
			new Debugger(ex, this);
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// user profile handlers
	// --------------------------------------
	@Override
	public void closeUserProfileFragment(UserProfileFragment optionsFragment){
		try {
			hideFragment(optionsFragment);
			// The profile screen can be stacked over options or the track list. The drawer
			// therefore unlocks only when lastFragment finds the map directly below the topmost
			// fragment.
			if (lastFragment())
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void userProfileFragmentClosed(UserProfileFragment optionsFragment){
		try {
			//check autorization status in options fragment
			FragmentManager fm = getSupportFragmentManager();
			// After the profile closes, the options and track list screens, if open, re-check
			// authorization so their signed-in state matches the profile result.
			OptionsFragment operationsFR = (OptionsFragment)fm.findFragmentByTag("OptionsFragment");
			if(operationsFR != null){
				operationsFR.checkAuthorization();
			}
			//check autorization status in tracklist fragment
			TrackListFragment tracklistFR = (TrackListFragment)fm.findFragmentByTag("TrackListFragment");
			if(tracklistFR != null){
				tracklistFR.checkAuthorization();
			}
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// track list handlers
	// --------------------------------------
	@Override
	public void closeTrackList(TrackListFragment trackListFragment){
		try {
			hideFragment(trackListFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void trackListPrepareTrack(TrackListFragment trackListFragment, TrackCache tc){
		try {
			// First half of a two-step load. It reads the track file and has the controller
			// prepare it. trackListDisplayPreparedTrack shows it later. If the file fails to load,
			// only the cache is set here.
			loadedTrackCache = tc;
			loadedTrack = Track.trackFromFile(tc.getFileName());
			if(loadedTrack != null){
				mapController.prepareLoadedTrack(loadedTrack, loadedTrackCache.getFileName());
			}
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void trackListDisplayPreparedTrack(TrackListFragment trackListFragment){
		try {
			// Displays the prepared track and moves the camera to its first coordinate. The
			// to-start button is hidden because the camera is now at the start.
			if(loadedTrack != null) {
				mapController.displayPreparedLoadedTrack();
				LatLng firstCoordinate = loadedTrackCache.getFirstCoordinate();
				if (firstCoordinate != null) {
					mapController.moveCamera(firstCoordinate);
					if(toStartButton.getVisibility() == View.VISIBLE)
						hideToStartButton();
				}
				showTrackInfoButton();
			}
			else
			{
				// A track that failed to load is reported through the activity context kept in
				// LSApplication, and its cache is dropped.
				AlertDialog.Builder builder = new AlertDialog.Builder(LSApplication.getActivityContext());
				builder.setMessage(R.string.track_damaged).setTitle(R.string.error_title);

				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();

				loadedTrackCache = null;
			}
			// The track list closes in both outcomes.
			closeTrackList(trackListFragment);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showUserProfileFragment(TrackListFragment trackListFragment, int startView){
		try {
			UserProfileFragment fragment = new UserProfileFragment();
			fragment.setStartView(startView);
			showFragment(fragment, "UserProfileFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showTrackSaveFragment(TrackListFragment trackListFragment, Track track, TrackCache editTrackCache){
		try {
			// Stores the edit pair that the save-dialog callbacks test. The dialog is pre-filled
			// from the track's current metadata.
			MainActivity.this.editTrack = track;
			MainActivity.this.editTrackCache = editTrackCache;
			SaveTrackFragment trackFragment = new SaveTrackFragment();
			trackFragment.setDirName(editTrackCache.getFileName());
			trackFragment.setName(track.getName());
			trackFragment.setNote(track.getNote());
			trackFragment.setTag(track.getTag());
			trackFragment.setActivity(track.getType());
			showFragment(trackFragment,"SaveTrackFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showOptimizationTrackSaveFragment(TrackListFragment trackListFragment, Track track, TrackCache oldTrackCache){
		try {
			// Stores the optimized track and its source cache. saveButtonClick writes the new
			// track and copies the source's media next to it.
			MainActivity.this.optimizationTrack = track;
			MainActivity.this.optimizationOldTrackCache = oldTrackCache;
			SaveTrackFragment trackFragment = new SaveTrackFragment();
			trackFragment.setDirName(oldTrackCache.getFileName());
			trackFragment.setName(track.getName());
			trackFragment.setNote(track.getNote());
			trackFragment.setTag(track.getTag());
			trackFragment.setActivity(track.getType());
			showFragment(trackFragment,"SaveTrackFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showMergeTrackSaveFragment(TrackListFragment trackListFragment, Track track, ArrayList<TrackCache> baseTrackCacheList){
		// Does nothing unless both the merged track and its source caches are given. The dialog
		// gets only the create date, with no pre-filled name or note.
		if(track != null && baseTrackCacheList != null) {
			try {
				MainActivity.this.mergeTrack = track;
				MainActivity.this.mergeBaseTrackCaches = baseTrackCacheList;
				SaveTrackFragment trackFragment = new SaveTrackFragment(track.getCreateDate());
				showFragment(trackFragment,"SaveTrackFragment");
			} catch (Exception ex){
				new Debugger(ex,this);
			}
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// save track fragment handlers
	// --------------------------------------
	@Override
	public void cancelButtonClick(SaveTrackFragment saveTrackFragment){
		// Cancel clears one pending save, checked in this order: edit, paused recording,
		// optimization, merge.
		try {
			//save edited track
			if(editTrack != null && editTrackCache != null){
				editTrack = null;
				editTrackCache = null;
			//save new track
			}else if(trackRecorder != null && trackRecorder.isPause()){
				// Cancelling the save of a paused recording returns to the pause dialog, so the
				// user can still delete, save or continue.
				showPauseRecordingDialog();
			//track optimization
			}else if(optimizationTrack != null){
				optimizationTrack = null;
				optimizationOldTrackCache = null;
			//merge tracks
			}else if(mergeTrack != null){
				mergeTrack = null;
				mergeBaseTrackCaches = null;
				// Also clears the merge stored through ObjectSaver, so a later start does not
				// bring it back.
				clearSavedMerge();
			}
			hideFragment(saveTrackFragment);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

    @Override
    public void saveButtonClick(final SaveTrackFragment saveTrackFragment) {
        // Runs one pending save, chosen in this priority: merge, optimization, edit, paused
        // recording. Each does file work on a new thread and observes on the main thread. onError
        // clears the same state as onCompleted, so a failed save also drops the pending task and
        // closes the dialog.
        try {
            if (mergeTrack != null) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        // Dialog values are applied to the track before saveTrack writes it.
                        mergeTrack.setName(saveTrackFragment.getName());
                        mergeTrack.setType(saveTrackFragment.getActivityType());
                        mergeTrack.setTag(saveTrackFragment.getTrackTag());
                        mergeTrack.setNote(saveTrackFragment.getNote());
                        // saveTrack returns the directory name. The new cache entry and the media
                        // copy below both use it.
                        String dirName = mergeTrack.saveTrack(saveTrackFragment.getFileName());
                        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(mergeTrack, dirName));
                        LocalTrackList.INSTANCE.saveTrackList();

                        // Copies every file except track.json from each source track's directory.
                        // The merged track's own track.json is therefore kept.
                        if (mergeBaseTrackCaches != null)
                        {
                            File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+dirName);
                            for (TrackCache tc : mergeBaseTrackCaches)
                            {
                                File inputDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+tc.getFileName());
                                if (inputDir.exists()) {
                                    for (File file : inputDir.listFiles()) {
                                        if (!file.getName().equals("track.json")) {
                                            AdditionalFunctions.copyFile(file, new File(trackDir, file.getName()));
                                        }
                                    }
                                }
                            }
                        }
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                // Runs on the main thread through observeOn, so fragment lookups
                                // and UI changes are allowed here.
                                TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("TrackListFragment");
                                if (trackListFragment != null) {
                                    trackListFragment.updateList();
                                }
                                mergeTrack = null;
                                mergeBaseTrackCaches = null;
                                clearSavedMerge();
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                mergeTrack = null;
                                mergeBaseTrackCaches = null;
                                clearSavedMerge();
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            } else if (optimizationTrack != null) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        optimizationTrack.setName(saveTrackFragment.getName());
                        optimizationTrack.setType(saveTrackFragment.getActivityType());
                        optimizationTrack.setTag(saveTrackFragment.getTrackTag());
                        optimizationTrack.setNote(saveTrackFragment.getNote());
                        // The optimized track is saved as a new entry. The old track's cache is
                        // not removed here.
                        String dirName = optimizationTrack.saveTrack(saveTrackFragment.getFileName());
                        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(optimizationTrack, dirName));
                        LocalTrackList.INSTANCE.saveTrackList();

                        // Copies the source track's media files, leaving out track.json, into the
                        // new track's directory.
                        File inputDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+optimizationOldTrackCache.getFileName());
                        if (inputDir.exists()) {
                            File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+dirName);
                            for (File file : inputDir.listFiles()) {
                                if (!file.getName().equals("track.json")) {
                                    AdditionalFunctions.copyFile(file, new File(trackDir, file.getName()));
                                }
                            }
                        }
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("TrackListFragment");
                                if (trackListFragment != null) {
                                    trackListFragment.updateList();
                                }
                                optimizationTrack = null;
                                optimizationOldTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                optimizationTrack = null;
                                optimizationOldTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            } else if (editTrack != null && editTrackCache != null) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        editTrack.setName(saveTrackFragment.getName());
                        editTrack.setType(saveTrackFragment.getActivityType());
                        editTrack.setTag(saveTrackFragment.getTrackTag());
                        editTrack.setNote(saveTrackFragment.getNote());
                        // An edit rewrites the existing directory instead of creating a new one.
                        // The cache entry is refreshed and stamped with the edit time, and no
                        // entry is added.
                        editTrack.resaveTrack(editTrackCache.getFileName());
                        editTrackCache.update(editTrack);
                        editTrackCache.setEditDate(new Date());
                        LocalTrackList.INSTANCE.saveTrackList();
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("TrackListFragment");
                                if (trackListFragment != null) {
                                    trackListFragment.updateList();
                                }
                                editTrack = null;
                                editTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                editTrack = null;
                                editTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            } else if (trackRecorder != null && trackRecorder.isPause()) {
                // The paused recording is saved as a new track. Files in recordingTrack (plain
                // files only, not subdirectories) are moved into its directory.
                final Track track = trackRecorder.getTrack();
                if (track != null) {
                    Observable.create(new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(Subscriber<? super Object> subscriber) {
                            track.setName(saveTrackFragment.getName());
                            track.setType(saveTrackFragment.getActivityType());
                            track.setTag(saveTrackFragment.getTrackTag());
                            track.setNote(saveTrackFragment.getNote());
                            String dirName = track.saveTrack(saveTrackFragment.getFileName());
                            LocalTrackList.INSTANCE.addTrackCache(new TrackCache(track, dirName));
                            File inputDir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
                            if (inputDir.exists()) {
                                File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+dirName);
                                for (File file : inputDir.listFiles()) {
                                    if (file.isFile()) {
                                        AdditionalFunctions.moveFile(file, new File(trackDir, file.getName()));
                                    }
                                }
                            }
                            // Deletes the root track.json, so checkRepairTrack no longer offers
                            // this track for recovery.
                            File file = new File(AdditionalFunctions.trackKitDirectory(), "track.json");
                            file.delete();

                            subscriber.onCompleted();
                        }
                    })
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Object>() {
                                @Override
                                public void onCompleted() {
                                    // Both outcomes clear the recorder, the recording panels, the
                                    // photo grouping target and the camera, and unlock the drawer.
                                    trackRecorder.clearTrack();
                                    hideRecordingStatistic();
                                    lastFotoWaypoint = null;
                                    releaseQuickCamera();
                                    hideQuickCamButton();
                                    hideTrackInfoButton();
                                    quickCamPreviewView.setVisibility(View.INVISIBLE);
                                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    hideFragment(saveTrackFragment);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    trackRecorder.clearTrack();
                                    hideRecordingStatistic();
                                    lastFotoWaypoint = null;
                                    releaseQuickCamera();
                                    hideQuickCamButton();
                                    hideTrackInfoButton();
                                    quickCamPreviewView.setVisibility(View.INVISIBLE);
                                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    hideFragment(saveTrackFragment);
                                }

                                @Override
                                public void onNext(Object o) {
                                }
                            });
                } else {
                    // Without a track in the recorder, nothing is saved and the dialog stays open.
                    // Only the drawer unlocks.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListMapButtonClick(WaypointListFragment waypointListFragment) {
        try {
            hideFragment(waypointListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListScrollMap(WaypointListFragment waypointListFragment, Waypoint waypoint) {
        try {
            // Selects the waypoint on the map before closing the list, so the map shows it.
            if (mapController != null)
                mapController.selectWaypoint(waypoint);
            hideFragment(waypointListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListSelectWaypoint(WaypointListFragment waypointListFragment, Waypoint waypoint) {
        try {
            showWaypointProperties(waypoint);
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListDeleteWaypoints(WaypointListFragment waypointListFragment, ArrayList<Waypoint> waypoints) {
        try {
            if (trackRecorder.isRecording()) {
                mapController.deleteRecordingTrackWaypointMarker(waypoints);
                for (Waypoint waypoint : waypoints)
                    waypoint.deleteContent("recordingTrack");
                trackRecorder.getTrack().deleteWaypoint(waypoints);
            } else {
                mapController.deleteLoadedTrackWaypointMarker(waypoints);
                String dir = "tracks/"+loadedTrackCache.getFileName();
                for (Waypoint waypoint : waypoints) {
                    waypoint.deleteContent(dir);
                }
                loadedTrack.deleteWaypoint(waypoints);
                loadedTrack.resaveTrack(loadedTrackCache.getFileName());
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void cancelButtonClick(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            // When a waypoint list is open underneath, the drawer stays locked because the list
            // still covers the map.
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // Both branches hide the editor the same way. A new waypoint was never added, so
            // nothing else is needed.
            if (waypointPropertiesFragment.isNewWaypoint()) {
                hideFragment(waypointPropertiesFragment);
            } else {
                hideFragment(waypointPropertiesFragment);
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void backButtonClick(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (waypointPropertiesFragment.isNewWaypoint()) {
                hideFragment(waypointPropertiesFragment);
            } else {
                hideFragment(waypointPropertiesFragment);
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void saveButtonClick(WaypointPropertiesFragment waypointPropertiesFragment, Waypoint waypoint) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // New waypoints always go to the recording track, because addNewWaypoint opens a
            // new-waypoint editor only while recording.
            if (waypointPropertiesFragment.isNewWaypoint()) {
                if (waypoint != null) {
                    trackRecorder.getTrack().addWaypoint(waypoint);
                    if (mapController != null)
                        mapController.addWaypointToMap(waypoint);
                }
                hideFragment(waypointPropertiesFragment);
            } else {
                // An existing waypoint is replaced at the index of the editor's original object,
                // in the loaded track (which is then saved again) or else in the recording track.
                if (loadedTrack != null) {
                    loadedTrack.getWaypoints().set(loadedTrack.getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint()), waypoint);
                    loadedTrack.resaveTrack(loadedTrackCache.getFileName());
                } else if (trackRecorder != null && trackRecorder.isRecording()) {
                    trackRecorder.getTrack().getWaypoints().set(
                            trackRecorder.getTrack().getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint()),
                            waypoint);
                }
                hideFragment(waypointPropertiesFragment);
                // The marker and any open list are refreshed after the replacement so they show
                // the edited values.
                if (mapController != null)
                    mapController.updateWaypointMarker(waypoint);
                if (waypointListFragment != null)
                    waypointListFragment.updateList();
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void deleteButtonClick(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // A new waypoint has no marker or stored data, so cancelling it only closes the
            // editor.
            if (waypointPropertiesFragment.isNewWaypoint()) {
                hideFragment(waypointPropertiesFragment);
            } else {
                if (mapController != null)
                    mapController.removeWaypointMarker(waypointPropertiesFragment.getWaypoint());
                if (loadedTrack != null) {
                    // Media files are deleted only for a loaded track. For the recording track,
                    // only the waypoint entry is removed.
                    waypointPropertiesFragment.getWaypoint().deleteContent("tracks/"+loadedTrackCache.getFileName());
                    loadedTrack.deleteWaypoint(waypointPropertiesFragment.getWaypoint());
                    loadedTrack.resaveTrack(loadedTrackCache.getFileName());
                } else if (trackRecorder != null && trackRecorder.isRecording())
                    trackRecorder.getTrack().deleteWaypoint(waypointPropertiesFragment.getWaypoint());

                hideFragment(waypointPropertiesFragment);
                if (waypointListFragment != null)
                    waypointListFragment.updateList();
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void nextWaypoint(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            if (!waypointPropertiesFragment.isNewWaypoint()) {
                Track track = null;
                if (loadedTrack != null)
                    track = loadedTrack;
                else if (trackRecorder != null && trackRecorder.isRecording())
                    track = trackRecorder.getTrack();

                if (track != null) {
                    // Moves forward with wrap-around. With 5 waypoints, index 2 gives 3, and index
                    // 4 wraps to 0. A waypoint not found (-1) gives 0.
                    int idx = track.getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint());
                    if (track.getWaypointsCount() > idx + 1)
                        ++idx;
                    else
                        idx = 0;
                    waypointPropertiesFragment.setNextWaypoint(track.getWaypoint(idx));
                }
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void previousWaypoint(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            if (!waypointPropertiesFragment.isNewWaypoint()) {
                Track track = null;
                if (loadedTrack != null)
                    track = loadedTrack;
                else if (trackRecorder.isRecording())
                    track = trackRecorder.getTrack();

                if (track != null) {
                    // Moves backward with wrap-around. Index 0 with 5 waypoints gives 4, and index
                    // 3 gives 2.
                    int idx = track.getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint());
                    if (idx - 1 >= 0)
                        --idx;
                    else
                        idx = track.getWaypointsCount() - 1;
                    waypointPropertiesFragment.setNextWaypoint(track.getWaypoint(idx));
                }
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public int waypointCount(WaypointPropertiesFragment waypointPropertiesFragment) {
        // Stays 0 for a new waypoint or when neither a loaded nor a recording track exists.
        int result = 0;
        try {
            if (!waypointPropertiesFragment.isNewWaypoint()) {
                Track track = null;
                if (loadedTrack != null)
                    track = loadedTrack;
                else if (trackRecorder != null && trackRecorder.isRecording())
                    track = trackRecorder.getTrack();

                if (track != null)
                    result = track.getWaypointsCount();
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
        return result;
    }

    @Override
    public int waypointNumber(WaypointPropertiesFragment fragment) {
        int number = 0;
        try {
            if (!fragment.isNewWaypoint()) {
                Track track = null;
                if (loadedTrack != null) {
                    track = loadedTrack;
                } else if (trackRecorder != null && trackRecorder.isRecording()) {
                    track = trackRecorder.getTrack();
                }
                if (track != null) {
                    // One-based position. A waypoint not in the track gives indexOf -1, so the
                    // result is 0.
                    number = track.getWaypoints().indexOf(fragment.getWaypoint()) + 1;
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return number;
    }

    @Override
    public void labelListMapButtonClick(LabelListFragment labelListFragment) {
        try {
            hideFragment(labelListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void labelListScrollMap(LabelListFragment labelListFragment, Label label) {
        try {
            if (mapController != null) {
                // Selects the label on the map and then closes the list so the selection is
                // visible.
                mapController.selectLabel(label);
            }
            hideFragment(labelListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void labelListSelectLabel(LabelListFragment labelListFragment, Label label) {
        try {
            showLabelProperties(label);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void labelListDeleteLabels(LabelListFragment labelListFragment, ArrayList<Label> labels) {
        try {
            if (mapController != null) {
                // Removes markers first, then each label's stored content, then the labels
                // themselves from the manager.
                mapController.deleteLabelsMarker(labels);
            }
            for (Label label: labels) {
                label.deleteContent();
            }
            LabelManager.INSTANCE.deleteLabels(labels);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void cancelButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            // The editor is hidden before the lookup. The drawer unlocks only when no label list
            // remains underneath.
            hideFragment(labelPropertiesFragment);
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void backButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            hideFragment(labelPropertiesFragment);
            // A new label was never put on the map, so only an existing label's marker and the
            // open list are refreshed.
            if (!labelPropertiesFragment.isNewLabel()) {
                if (mapController != null) {
                    mapController.updateLabelMarker(labelPropertiesFragment.getLabel());
                }
                if (labelListFragment != null) {
                    labelListFragment.updateList();
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void saveButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            hideFragment(labelPropertiesFragment);
            // Only a new label is added to the manager and the map. For an existing label this
            // callback just closes the editor and refreshes no marker.
            if (labelPropertiesFragment.isNewLabel()) {
                LabelManager.INSTANCE.addLabel(labelPropertiesFragment.getLabel());
                if (mapController != null) {
                    mapController.addLabelToMap(labelPropertiesFragment.getLabel());
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void deleteButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            hideFragment(labelPropertiesFragment);
            // A new label was never stored, so deleting it only closes the editor.
            if (!labelPropertiesFragment.isNewLabel()) {
                if (mapController != null) {
                    mapController.removeLabelMarker(labelPropertiesFragment.getLabel());
                }
                LabelManager.INSTANCE.deleteLabel(labelPropertiesFragment.getLabel());
                if (labelListFragment != null) {
                    labelListFragment.updateList();
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void backButtonClick(TrackInfoFragment trackInfoFragment) {
        try {
            hideFragment(trackInfoFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Show Label propperties
    public void showLabelProperties(Label label) {
        try {
            // Opened editable, with false marking an existing label rather than a new one.
            if (label != null) {
                LabelPropertiesFragment fragment = new LabelPropertiesFragment();
                fragment.setLabel(label, false);
                fragment.setEditable(true);
                showFragment(fragment, "LabelPropertiesFragment");
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Show Waypoint properties
    public void showWaypointProperties(Waypoint waypoint) {
        try {
            // Media directory for the editor. The recording track takes precedence over a loaded
            // track, and with neither the editor is not opened.
            if (waypoint != null) {
                String waypointDirectory = null;
                if (trackRecorder != null && trackRecorder.isRecording()) {
                    waypointDirectory = "recordingTrack";
                } else if (loadedTrack != null) {
                    waypointDirectory = "tracks/" + loadedTrackCache.getFileName();
                }
                if (waypointDirectory != null) {
                    WaypointPropertiesFragment fragment = new WaypointPropertiesFragment();
                    fragment.setWaypoint(waypoint, false);
                    fragment.setWaypointDirectory(waypointDirectory);
                    fragment.setEditable(true);
                    showFragment(fragment, "WaypointPropertiesFragment");
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Drops the merge that onSaveInstanceState wrote, so a later start does not restore it.
     */
    private void clearSavedMerge() {
        // Removes both ObjectSaver entries for the merge, keyed the same as in
        // onSaveInstanceState.
        ObjectSaver.INSTANCE.clearValue("mergeTrack");
        ObjectSaver.INSTANCE.clearValue("mergeBaseTrackCaches");
    }

    // Initialize Activity
    private void initialize(Bundle savedInstanceState) {
        try {
            // Exception handling
            setHandlerOfUncaughtException();

            // XML outlets
            setContentView(R.layout.activity_main);
            // Dialogs shown elsewhere, such as the damaged-track alert, use this stored activity
            // context.
            LSApplication.setActivityContext(this);
            setOutlets();
            initialize();
            setTouchViewListener();

            // Update drawer
            updateDrawer();

            // Keep Instance State for later restoring if exist
            if (savedInstanceState != null) {
                // The bundle waits for initializeMap. The recorder is then created in
                // restoreActivity, or fetched from the service through serviceBound.
                savedState = savedInstanceState;
            } else {
                // Create recorder and check for a track to repair
                trackRecorder = new TrackRecorder();
                // On a fresh start the map is usually not ready yet, so mapController may still be
                // null here. initializeMap assigns it to the recorder once the controller exists.
                trackRecorder.intervalType = (OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0));
                trackRecorder.mapController = mapController;
                trackRecorder.delegate = this;

                startUpdateLocation(false, PERMISSIONS_REQUEST_LOCATION);
                // Offers to recover an autosaved recording if the root track.json exists.
                checkRepairTrack();
            }

            // Restore merge task
            mergeTrack = ObjectSaver.INSTANCE.loadObject("mergeTrack", Track.class);
            // A stored merge is loaded and then cleared from storage. If the activity is recreated
            // again, onSaveInstanceState writes it anew while mergeTrack is non-null.
            mergeBaseTrackCaches = ObjectSaver.INSTANCE.loadObject("mergeBaseTrackCaches", new TypeToken<ArrayList<TrackCache>>() {});
            if (mergeTrack != null) {
                clearSavedMerge();
            }

            // Open joining to group from the intent link
            Uri jointToGroupURI = getIntent().getData();
            // A link in the launching intent can open the join-group screen. The intent data is
            // cleared so the same link doesn't reopen it.
            if (jointToGroupURI != null) {
                String groupKey = RealtimeTrackingManager.INSTANCE.getGroupKey(jointToGroupURI);
                if (groupKey != null) {
                    RealtimeTrackingFragment fragment = new RealtimeTrackingFragment();
                    fragment.opentJointToGroup(groupKey);
                    showFragment(fragment, "RTTFragment");
                    getIntent().setData(null);
                }
            }

            // Realtime tracking
            startRealtimeTracking();

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Set all states after closing the activity
    private void restoreActivity(Bundle savedInstanceState) {
        // Called once from initializeMap after mapController exists. Each step reads only the keys
        // onSaveInstanceState may have written.
        try {
            // Restore loaded waypoint index
            if (savedInstanceState.containsKey("loadedWaypointIndex")) {
                // Records which track the saved index belongs to. updateWaypointPropertiesFragment
                // applies it once the tracks are in place.
                restoredLoadedWaypoint = true;
                restoredWaypointIndex = savedInstanceState.getInt("loadedWaypointIndex");
            } else if (savedInstanceState.containsKey("recordingWaypointIndex")) {
                restoredLoadedWaypoint = false;
                restoredWaypointIndex = savedInstanceState.getInt("recordingWaypointIndex");
            }

            // Restore edit track
            if (savedInstanceState.containsKey("editTrackCache")) {
                // A cached edit is restored only if its file still loads. Otherwise the cache is
                // dropped so no stale edit remains.
                editTrackCache = savedInstanceState.getParcelable("editTrackCache");
                if (editTrackCache != null) {
                    editTrack = Track.trackFromFile(editTrackCache.getFileName());
                    if (editTrack == null) {
                        editTrackCache = null;
                    }
                }
            }

            // Restore loaded track
            if (savedInstanceState.containsKey("loadedTrackCache")) {
                loadedTrackCache = savedInstanceState.getParcelable("loadedTrackCache");
                if (loadedTrackCache != null) {
                    loadedTrack = Track.trackFromFile(loadedTrackCache.getFileName());
                    if (loadedTrack == null) {
                        loadedTrackCache = null;
                    } else {
                        // Present loaded track
                        mapController.prepareLoadedTrack(loadedTrack, loadedTrackCache.getFileName());
                        // The reloaded track is displayed again. An open track info fragment is
                        // pointed at the reloaded track and cache.
                        mapController.displayPreparedLoadedTrack();
                        TrackInfoFragment fragment = (TrackInfoFragment) getSupportFragmentManager().findFragmentByTag("TrackInfoFragment");
                        if (fragment != null) {
                            fragment.setTrack(loadedTrack);
                            fragment.setTrackCache(loadedTrackCache);
                        }
                        showTrackInfoButton();
                    }
                }
            }

            // Restore recording
            if (savedInstanceState.containsKey("TrackRecording") && savedInstanceState.getBoolean("TrackRecording")) {
                // An active recording lives in the service. Tag 3 makes serviceBound fetch the
                // recorder from it, so trackRecorder stays unset until that bind completes.
                TrackRecorderServiceManager recorderService = new TrackRecorderServiceManager(this);
                recorderService.tag = 3;
                recorderService.bindService();
            } else {
                // No recording was active, so a fresh recorder is built with the interval option
                // and wired to the map and this activity.
                trackRecorder = new TrackRecorder();
                trackRecorder.intervalType = (OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0));
                trackRecorder.mapController = mapController;
                trackRecorder.delegate = this;
                updateWaypointListFragment();
                updateWaypointPropertiesFragment();
                // Restore the track that was being saved
                if (savedInstanceState.containsKey(TRACK_SAVING) && savedInstanceState.getBoolean(TRACK_SAVING)) {
                    // A paused recording saved through ObjectSaver is brought back paused, with
                    // its statistics and map line.
                    Track track = ObjectSaver.INSTANCE.loadObject(TRACK_FOR_SAVING, Track.class);
                    if (track != null) {
                        trackRecorder.setTrack(track);
                        trackRecorder.setPause(true);
                        // Show pause dialog unless the save track dialog is shown
                        SaveTrackFragment fragment = (SaveTrackFragment) getSupportFragmentManager().findFragmentByTag("SaveTrackFragment");
                        // The pause dialog appears only when the save dialog wasn't restored, so
                        // the two dialogs don't stack.
                        if (fragment == null) {
                            showPauseRecordingDialog();
                        }
                        // Show recording track
                        showRecordingStatistic();
                        mapController.setRecordingTrack(track);
                        // Restore Units
                        setUnits();
                    }
                    // The stored track is cleared whether or not it loaded, so it is not restored
                    // twice.
                    ObjectSaver.INSTANCE.clearValue(TRACK_FOR_SAVING);
                } else {
                    // Check exist autosave track file to recovery
                    checkRepairTrack();
                }
            }

            // Restore gps status
            boolean getLocationFromCache = false;
            if (savedInstanceState.containsKey("getLocationCache") && savedInstanceState.containsKey("lastLocationTime")) {
                if (savedInstanceState.getBoolean("getLocationCache")) {
                    // The cached GPS fix is reused only when the activity comes back within 10 s.
                    // A save at t restored at t + 8 s uses it; at t + 12 s it waits for a new fix.
                    long intervalTime = new Date().getTime() - savedInstanceState.getLong("lastLocationTime");
                    if (intervalTime <= 10 * 1000) {
                        getLocationFromCache = true;
                    }
                }
            }

            if (getLocationFromCache) {
                startUpdateLocation(true, PERMISSIONS_REQUEST_LOCATION);
            } else {
                startUpdateLocation(false, PERMISSIONS_REQUEST_LOCATION);
            }

            // The three measurement states are passed to the controller in the same order they
            // were saved.
            mapController.setMeasurementState(savedInstanceState.getDoubleArray("measurementState"));  // set line measurement state
            mapController.setCircleMeasurementState(savedInstanceState.getDoubleArray("circleMeasurementState")); // set circle measurement state
            mapController.setDistanceMeasurementState(savedInstanceState.getDoubleArray("distanceMeasurementState")); // set last distance measurement state

            // Show line or circle measure tool
            boolean circleTool = savedInstanceState.getBoolean("circleTool", false);
            // Selects the circle tool (child 1) or the line tool (child 0) in both the switcher
            // and the controller.
            if (circleTool) {
                measureToolViewSwitcher.setDisplayedChild(1);
                mapController.setMeasureCircleMode(true);
            } else {
                measureToolViewSwitcher.setDisplayedChild(0);
                mapController.setMeasureCircleMode(false);
            }

            // Enable measure mode
            if (savedInstanceState.containsKey("measureMode")) {
                measureMode = savedInstanceState.getBoolean("measureMode");
                if (measureMode) {
                    // Measurement mode resumes without animation (0 ms). With the circle tool the
                    // distance panel is hidden, as in measurementModeButtonClick.
                    enableMeasureMode(0);
                    if (savedInstanceState.getBoolean("circleTool", false)) {
                        measureToolViewSwitcher.setDisplayedChild(1);
                        hideMeasureDistanceView();
                    } else {
                        measureToolViewSwitcher.setDisplayedChild(0);
                    }
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Add new waypoint
    private void addNewWaypoint(LatLng coordinate, double altitude) {
        try {
            if (coordinate != null) {
                // New waypoints are offered only while recording. The editor gets a waypoint
                // numbered one past the count, with a fresh id, marked as new.
                if (trackRecorder.isRecording()) {
                    WaypointPropertiesFragment fragment = new WaypointPropertiesFragment();
                    fragment.setWaypoint(new Waypoint(coordinate, altitude, trackRecorder.getTrack().getWaypointsCount() + 1, trackRecorder.getTrack().getNewWaypointId()), true);
                    showFragment(fragment, "WaypointPropertiesFragment");
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Add new label
    private void addNewLabel(LatLng coordinate) {
        if (coordinate != null) {
            try {
                LabelPropertiesFragment fragment = new LabelPropertiesFragment();
                // The new label takes a fresh id from LabelManager and opens marked as new.
                fragment.setLabel(new Label(coordinate, LabelManager.INSTANCE.getNewLabelId()), true);
                showFragment(fragment, "LabelPropertiesFragment");
            } catch (Exception e) {
                new Debugger(e, this);
            }
        }
    }




    // Update Waypoint List Fragment
    private void updateWaypointListFragment() {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment != null) {
                Track track;
                // The recorder's track is preferred over the loaded track for the open list.
                if (trackRecorder.getTrack() != null) {
                    track = trackRecorder.getTrack();
                } else {
                    track = loadedTrack;
                }
                waypointListFragment.setWaypointList(track.getWaypoints());
                waypointListFragment.updateList();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Update Waypoint Propperties Fragment
    private void updateWaypointPropertiesFragment() {
        try {
            WaypointPropertiesFragment waypointPropertiesFragment = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
            if (waypointPropertiesFragment != null) {
                // The saved index is used only when 0 ≤ index < count. A saved -1 or a shrunken
                // track leaves the editor's source waypoint unchanged.
                if (restoredLoadedWaypoint) {
                    if (loadedTrack != null && restoredWaypointIndex >= 0 && restoredWaypointIndex < loadedTrack.getWaypointsCount()) {
                        Waypoint waypoint = loadedTrack.getWaypoint(restoredWaypointIndex);
                        waypointPropertiesFragment.setSourceWaypoint(waypoint);
                    }
                } else if (trackRecorder.isRecording() && restoredWaypointIndex >= 0 && restoredWaypointIndex < trackRecorder.getTrack().getWaypointsCount()) {
                    Waypoint waypoint = trackRecorder.getTrack().getWaypoint(restoredWaypointIndex);
                    waypointPropertiesFragment.setSourceWaypoint(waypoint);
                }
                waypointPropertiesFragment.updateBottomView();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Update draver view
    private void updateDrawer() {
        try {
            // The clear button is disabled when nothing is shown. Its label names the loaded track
            // when there is one, otherwise the path.
            if (loadedTrack == null && pathTrack == null) {
                unloadTrackButton.setEnabled(false);
            } else {
                if (loadedTrack != null) {
                    unloadTrackButton.setText(R.string.clear_track);
                } else {
                    unloadTrackButton.setText(R.string.clear_path);
                }
                unloadTrackButton.setEnabled(true);
            }

            // The waypoint list is offered for a recorder track or a loaded track.
            if ((trackRecorder != null && trackRecorder.getTrack() != null) || loadedTrack != null) {
                waypointListButton.setEnabled(true);
            } else {
                waypointListButton.setEnabled(false);
            }

            // Profile data
            if (ServerManager.INSTANCE.isHasAuthorizationInfo()) {
                menuProfileButton.setText(null);
                Spannable spannable = new SpannableString(getString(R.string.app_name) + "\n" + ServerManager.INSTANCE.getUserInfo().getEmail());
                // Characters from offset 9 to the end of the label are drawn at 10 dip.
                spannable.setSpan(new AbsoluteSizeSpan(10, true), 9, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menuBackButton.setText(spannable);
            } else {
                menuProfileButton.setText(R.string.log_in);
                menuBackButton.setText(R.string.app_name);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // -- setup uncaught exception handler
    private void setHandlerOfUncaughtException() {
        // Installs a process-wide handler that reports through Debugger and then ends the process
        // with status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                new Debugger(e, true, null);
                System.exit(0);
            }
        });
    }

    // -- checking whether the map fragment lies right below the last fragment
    private boolean lastFragment() {
        // Defaults to true when the list is empty or nothing lies below the top. For [map,
        // options, profile] it compares options and returns false; for [map, options] it compares
        // the map and returns true.
        boolean result = true;

        try {
            List<Fragment> fragmentList = this.getSupportFragmentManager().getFragments();

            if (fragmentList != null && fragmentList.size() > 0) {
                Fragment fragment;
                int i = fragmentList.size() - 1;
                fragment = fragmentList.get(i);

                // Walks down past null entries until the topmost fragment is found. i ends one
                // below it.
                for (i = i - 1; i >= 0 && fragment == null; i--)
                    fragment = fragmentList.get(i);

                if (fragment != null && i >= 0) {
                    fragment = fragmentList.get(i); // fragment right below the last non-null one

                    if (fragment != null)
                        result = fragment.equals(mapFragment);
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }

        return result;
    }

    // -- check orientation
    private int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    // -- set touch listener of layers that placed on the map
    private void setTouchViewListener() {
        try {
            findViewById(R.id.mainActivityTouchView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Applies only when zoom buttons are enabled and set to auto-hide. A touch
                    // shows them, or cancels the pending hide if they are already visible, then
                    // schedules a hide after 3000 ms.
                    if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_ZOOM_BUTTON) && OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON)) {

                        if (zoomBG.getVisibility() == View.INVISIBLE) {
                            zoomBG.setVisibility(View.VISIBLE);
                            LSAnimation.alphaAnimation(zoomBG, 300, 0, 0f, 1f);
                        } else {
                            if (zoomHandler != null) {
                                zoomHandler.removeCallbacks(zoomHideRunnable);
                            }

                        }

                        if (zoomHandler == null) zoomHandler = new Handler();

                        zoomHandler.postDelayed(zoomHideRunnable, 3000);
                    }

                    // Returning false lets the touch carry on to the map below.
                    return false;
                }
            });

            measureContainerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consumes every touch on the measurement panel so it doesn't reach the map
                    // beneath.
                    return true;
                }
            });

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    // -- setup outlets
    private void setOutlets() {
        // Must run after setContentView; before that, findViewById returns null for every view.
        try {
            statisticView = findViewById(R.id.recordingBG);
            moreStatisticView = findViewById(R.id.recordingBGMore);
            speedTextView = (TextView) findViewById(R.id.speedTextView);
            speedUnitTextView = (TextView) findViewById(R.id.speedUnitTextView);
            distanceTextView = (TextView) findViewById(R.id.distanceTextView);
            distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);
            altitudeTextView = (TextView) findViewById(R.id.altitudeTextView);
            altitudeUnitTextView = (TextView) findViewById(R.id.altitudeUnitTextView);

            travelTimeTextView = (TextView) findViewById(R.id.timeTextView);

            averageSpeedTextView = (TextView) findViewById(R.id.averageSpeedTextView);
            averageSpeedUnitTextView = (TextView) findViewById(R.id.averageSpeedUnitTextView);

            maxSpeedTextView = (TextView) findViewById(R.id.maxSpeedTextView);
            maxSpeedUnitTextView = (TextView) findViewById(R.id.maxSpeedUnitTextView);

            activeTimeTextView = (TextView) findViewById(R.id.activeTimeTextView);
            stopTimeTextView = (TextView) findViewById(R.id.stopTimeTextView);

            moreStatisticButton = (Button) findViewById(R.id.showMoreStatisticButton);

            locationButton = (Button) findViewById(R.id.my_location_button);
            quickCamButton = (Button) findViewById(R.id.mainActivityQuickCamButton);
            quickCamPreviewView = (FrameLayout) findViewById(R.id.mainActivityCameraPreview);
            mapTypeSpinner = (Spinner) findViewById(R.id.mainActivityMapTypeSpinner);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            unloadTrackButton = (Button) findViewById(R.id.mainActivityMenuClearTrackButton);
            waypointListButton = (Button) findViewById(R.id.mainActivityMenuWaypointsButton);
            coordinateTextView = (TextView) findViewById(R.id.mainActivityCurrentCoordinateTextView);
            waypointAddButton = (Button) findViewById(R.id.mainActivityAddWaypointButton);
            toStartButton = (Button) findViewById(R.id.mainActivityToStartButton);
            zoomBG = findViewById(R.id.zoomBG);
            menuProfileButton = (Button) findViewById(R.id.mainActivityMenuProfileButton);
            menuBackButton = (Button) findViewById(R.id.mainActivityMenuBackButton);
            trackInfoButton = (Button) findViewById(R.id.mainActivitTrackInfoButton);
            menuButton = (Button) findViewById(R.id.trackMenuButton);
            recButton = (Button) findViewById(R.id.rec_button);

            measureContainerView = findViewById(R.id.measureContainerView);
            measureToolView = findViewById(R.id.measureToolView);
            measureTool2View = findViewById(R.id.measureTool2View);
            measureToolViewSwitcher = (ViewSwitcher) findViewById(R.id.measureToolSwitherView);
            measureDistanceValueView = findViewById(R.id.measureValueView);

            measurementDeleteDistanceMarkerButton = (Button) findViewById(R.id.measureDistanceDeleteButton);
            measureDistanceTextView = (TextView) findViewById(R.id.measureDistanceTextView);
            measureDistanceUnitTextView = (TextView) findViewById(R.id.measureDistanceUnitTextView);
            measureDistanceSubtitleTextView = (TextView) findViewById(R.id.measureDistanceSubtitleTextView);
            measureAdditionalDistance1TitleTextView = (TextView) findViewById(R.id.measureAdditionalDistance1TitleTextView);
            measureAdditionalDistance2TitleTextView = (TextView) findViewById(R.id.measureAdditionalDistance2TitleTextView);
            measureAdditionalDistance3TitleTextView = (TextView) findViewById(R.id.measureAdditionalDistance3TitleTextView);
            measureAdditionalDistance4TitleTextView = (ImageView) findViewById(R.id.measureAdditionalDistance4TitleTextView);
            measureAdditionalDistance1TextView = (TextView) findViewById(R.id.measureAdditionalDistance1TextView);
            measureAdditionalDistance2TextView = (TextView) findViewById(R.id.measureAdditionalDistance2TextView);
            measureAdditionalDistance3TextView = (TextView) findViewById(R.id.measureAdditionalDistance3TextView);
            measureAdditionalDistance4TextView = (TextView) findViewById(R.id.measureAdditionalDistance4TextView);

            measurementDeleteCircleButton = (Button) findViewById(R.id.measureCircleDeleteButton);
            measurementCircletoDistanceButton = (Button) findViewById(R.id.measureCircleToDistanceButton);
            measureCircleAngleTextView = (TextView) findViewById(R.id.measureCircleAngleTextView);
            measureCircleRadiusTextView = (TextView) findViewById(R.id.measureCircleRadiusTextView);
            measureCircleRadiusUnitTextView = (TextView) findViewById(R.id.measureCircleRadiusUnitTextView);

            sightImageView = (ImageView) findViewById(R.id.sightImageView);
            measureLineDistance = (TextView) findViewById(R.id.distanceMeasureLineTextView);

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    // -- initialize map
    private void initialize() {
        try {
            // Only requests the map. Everything that needs the controller waits for onMapReady.
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mView) {
                    // Order matters: initializeMap creates the controller and applies any saved
                    // bundle. The spinner is set up only when the controller exists, and
                    // setOptions runs last so it can apply the map type to it.
                    initializeMap(mView);
                    setDrawerListener();

                    if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        // The panel swipe is installed only when the map becomes ready in
                        // portrait.
                        setTopPanelSwipeListener();
                    }

                    if (mapController != null) {
                        initializeMapTypeSpinner();
                    }

                    setOptions();
                }
            });
        } catch (Exception exception) {
            new Debugger(exception, this);
        }
    }

    // -- initialize the map
    private void initializeMap(GoogleMap mView) {
        try {
            // Acts only on the first ready callback. The fragment is looked up again before the
            // controller is built on it.
            if (map == null) {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                map = mView;

                if (map == null)
                    Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
                else {
                    mapController = new MapController((MapFragment) mapFragment, map);
                    mapController.setDelegate(new MapControllerHandler() {
                        @Override
                        public void mapCameraChange(final MapController mapController) {
                            // Camera moves are ignored in measurement mode, where these buttons
                            // are hidden.
                            if (!measureMode)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (mapController != null) {
                                                boolean detectResult;

                                                // The area below the more-statistic panel (portrait)
                                                // or to the right of the statistic panel (landscape)
                                                // is passed to the detection call.
                                                if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                                    detectResult = mapController.detectMarkerPosition(moreStatisticView.getBottom(), 0);
                                                } else {
                                                    detectResult = mapController.detectMarkerPosition(0, statisticView.getRight());
                                                }

                                                // A false detection shows the location button with
                                                // an animation. A true one animates it out and sets
                                                // INVISIBLE only when the animation ends.
                                                if (!detectResult) {
                                                    if (locationButton.getVisibility() == View.INVISIBLE) {
                                                        locationButton.setVisibility(View.VISIBLE);
                                                        LSAnimation.scaleEnterButtonAnimation(locationButton, null);
                                                    }
                                                } else if (locationButton.getVisibility() == View.VISIBLE) {
                                                    LSAnimation.scaleExitButtonAnimation(locationButton, new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            locationButton.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                }

                                                // The start coordinate of a loaded track is
                                                // preferred, otherwise the recorder track's start.
                                                // The to-start button is shown or hidden from its
                                                // detection result.
                                                LatLng lastTrackCoordinate = null;

                                                if (loadedTrack != null) {
                                                    lastTrackCoordinate = loadedTrack.getStartCoordinate();
                                                } else if (trackRecorder != null && trackRecorder.getTrack() != null) {
                                                    lastTrackCoordinate = trackRecorder.getTrack().getStartCoordinate();
                                                }

                                                if (lastTrackCoordinate != null) {
                                                    if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                                        detectResult = mapController.detectCoordinatePosition(moreStatisticView.getBottom(), 0, lastTrackCoordinate);
                                                    } else {
                                                        detectResult = mapController.detectCoordinatePosition(0, statisticView.getRight(), lastTrackCoordinate);
                                                    }

                                                    if (detectResult) {
                                                        if (toStartButton.getVisibility() == View.VISIBLE) {
                                                            hideToStartButton();
                                                        }
                                                    } else if (toStartButton.getVisibility() == View.INVISIBLE) {
                                                        showToStartButton();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            new Debugger(e, this);
                                        }
                                    }
                                });

                        }

                        @Override
                        public void addNewWaypoint(LatLng coordinate) {
                            // Waypoints requested from the map get altitude 0.0.
                            MainActivity.this.addNewWaypoint(coordinate, 0.0);
                        }

                        @Override
                        public void showWaypointProperties(Waypoint waypoint) {
                            MainActivity.this.showWaypointProperties(waypoint);
                        }

                        @Override
                        public void addNewLabel(LatLng coordinate) {
                            MainActivity.this.addNewLabel(coordinate);
                        }

                        @Override
                        public void showLabelProperties(Label label) {
                            MainActivity.this.showLabelProperties(label);
                        }

                        @Override
                        public void measurementDistanceChange() {
                            updateDistanceMeasurement();
                        }

                        @Override
                        public void measurementCircleAdded() {
                            // With a circle present, the switch-to-distance button hides and the
                            // delete button turns into a text button at 8 sp.
                            measurementCircletoDistanceButton.setVisibility(View.GONE);
                            measurementDeleteCircleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            measurementDeleteCircleButton.setText(R.string.measurement_circle_msg_2);
                            measurementDeleteCircleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

                            updateCircleValue();
                        }

                        @Override
                        public void measurementCircleRemoved() {
                            // Removing the circle brings back the switch button and the icon
                            // button at 12 sp, and clears the angle and radius texts.
                            measurementCircletoDistanceButton.setVisibility(View.VISIBLE);
                            measurementDeleteCircleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.measure_circle_tool, 0, 0, 0);
                            measurementDeleteCircleButton.setText(R.string.measurement_circle_msg);
                            measurementDeleteCircleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                            measureCircleAngleTextView.setText(null);
                            measureCircleRadiusTextView.setText(null);
                            measureCircleRadiusUnitTextView.setText(null);
                        }

                        @Override
                        public void measurementCircleChanged() {
                            updateCircleValue();
                        }

                        @Override
                        public void updateMeasureLineValue(double distance, int bearging) {
                            MainActivity.this.updateMeasureLineValue(distance, bearging);
                        }
                    });

                    // The bundle is applied here because restoreActivity needs mapController. It
                    // is cleared so it is applied only once.
                    if (savedState != null) {
                        restoreActivity(savedState);
                        savedState = null;
                    }

                    // A recorder created before the map was ready gets the controller now.
                    if (trackRecorder != null) {
                        trackRecorder.mapController = mapController;
                    }
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    // -- Map type spinner initialize
    private void initializeMapTypeSpinner() {
        try {
            MapTypeAdapter adapter = new MapTypeAdapter(this, R.layout.map_type_spinner_item, getResources().getStringArray(R.array.map_type_array));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mapTypeSpinner.setAdapter(adapter);

            mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection event is skipped, so startup neither changes the map type,
                // nor rewrites the saved preference, nor closes the drawer.
                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        // The spinner position is stored in preferences, and getMapType turns it
                        // into the type given to the controller.
                        mapController.setMapType(getMapType(arg2));

                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.MAP_TYPE, arg2);
                        drawerLayout.closeDrawers();
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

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
                    // Drawer contents are refreshed when the user starts dragging it open,
                    // matching the refresh trackMenuButtonClick does before opening it.
                    if(newState== DrawerLayout.STATE_DRAGGING ){
                        MainActivity.this.updateDrawer();
                    }
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setTopPanelSwipeListener() {
        try {
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                private float prevValue = 0;
                private float initialValue = 0;
                // Lower bound for the panel's top margin: 2 dp converted to pixels.
                private int minValue = (int)LSAnimation.convertDpToPixel(2,getApplicationContext());
                private int maxValue = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            prevValue = event.getY();
                            // On touch-down the panel's current height becomes the upper bound for
                            // the margin.
                            initialValue = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin;
                            maxValue = moreStatisticView.getMeasuredHeight();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The finger movement is corrected by how far the touched view itself
                            // has moved, since touch coordinates are relative to that view. The
                            // margin is then clamped to [minValue, maxValue].
                            float delta = event.getY() - prevValue;
                            int currentValue = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin - (int)initialValue;
                            delta += currentValue;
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
                            // On release the panel snaps to the nearer end. With min 5 and max
                            // 300, the threshold is 5 + 295/2 = 152 using integer division, so a
                            // margin of 200 opens fully.
                            if(layoutParams.topMargin>= minValue + (maxValue-minValue)/2){
                                newValue = maxValue;
                                LSAnimation.rotate180Animation(moreStatisticButton,0);
                            }
                            else{
                                newValue = minValue;
                                LSAnimation.rotate0Animation(moreStatisticButton,0);
                            }

                            // The animation lasts as many milliseconds as pixels remain. A snap
                            // from 200 to 300 takes 100 ms.
                            int duration = Math.abs(layoutParams.topMargin - newValue);
                            LSAnimation.topMarginAnimation(moreStatisticView,layoutParams.topMargin,newValue,duration);
                            break;
                    }
                    return true;
                }
            };
            statisticView.setOnTouchListener(onTouchListener);
            moreStatisticView.setOnTouchListener(onTouchListener);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private boolean startUpdateLocation(boolean cache, int requestCode) {
        try {
            // Stops any earlier registration first, so only one listener stays registered.
            stopUpdateLocation();
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Each fix updates the stored location, then the map marker, then the
                    // recording through updateTrack.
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
            // Returns true only when updates started. Without permission, a request is sent with
            // the given code unless that code is -1, and false is returned; the work then resumes
            // in onRequestPermissionsResult.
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

    @SuppressLint("MissingPermission")
    private void startLocationsUpdate(boolean cache) {
        // GPS is used when enabled, otherwise the network provider. Updates come at most every
        // 1000 ms and after at least 5 m of movement. A cached last fix is pushed only on the GPS
        // path and only when asked for.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListener);
            if(cache) {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    locationListener.onLocationChanged(lastLocation);
                }
            }
        }
        else{
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, locationListener);
        }
        // The flag is set on both provider paths, so callers treat location as started either way.
        locationUpdateStarted = true;
    }

    private void updateTrack(Location location) {
        try {
            if (trackRecorder != null) {
                // Fixes change the track and panels only while recording. A paused recorder
                // ignores them.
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

                    // With NAVIGATE_TO_LOCATION on, the camera follows each recorded fix.
                    if(OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.NAVIGATE_TO_LOCATION)){
                        mapController.moveCamera(location);
                    }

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

            // Zoom buttons are pinned visible when shown without auto-hide. Any pending hide is
            // cancelled and the handler dropped. Otherwise they start hidden until a touch shows
            // them.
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
                if(lastLocation!=null){
                    setCoordinateValue();
                }
            }

            if(mapController!=null){
                int mapTypeProgram = optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.MAP_TYPE,0);
                // The map type changes only when the stored one differs from the current one. The
                // spinner is moved to the matching position.
                if(getMapType(mapTypeProgram)!=mapController.getMapType()){
                    mapController.setMapType(getMapType(mapTypeProgram));
                    mapTypeSpinner.setSelection(mapTypeProgram);
                }
            }

            // The screen stays on only while DISABLE_AUTO_LOCK is set.
            if (optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.DISABLE_AUTO_LOCK, false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }


            // Units are reloaded before updateUnits re-converts the shown values.
            MeasurementUnitsConverter.INSTANCE.loadCurrentUnits();
            updateUnits();


            if(trackRecorder!=null) {
                // An existing recorder picks up a changed interval option.
                trackRecorder.intervalType = OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL,0);
            }

            if(OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE,false)) {
                sightImageView.setVisibility(View.VISIBLE);
                measureLineDistance.setVisibility(View.VISIBLE);
                // The measure line readout restarts at 0 distance and 0°.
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

    private void stopUpdateLocation() {
        try {
            // Acts only when updates were started. Manager and listener are nulled so the next
            // start builds fresh ones.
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
            // Latitude and longitude with four decimals on two lines, so 52.123456 shows as
            // 52.1235°. The decimal separator follows the default locale of String.format.
            coordinateTextView.setText(String.format("%.4f°\n",lastLocation.getLatitude()) + String.format("%.4f°",lastLocation.getLongitude()));
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setSpeedValue(double value) {
        try {
            // Takes meters per second. The result is kept so updateUnits can re-convert it later.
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
            // Active time is total minus stop time. Total 3600 and stop 600 show 3000 as active.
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

    private void updateUnits() {
        try {
            // Applies only while recording or paused, when the panels are shown. Each stored
            // result is re-converted from its raw value.
            if (trackRecorder != null && (trackRecorder.isRecording() || trackRecorder.isPause())) {
                if(lastSpeedValue!=null) {
                    setSpeedValue(lastSpeedValue.getInitialValue().doubleValue());
                }
                if(lastMaxSpeedValue!=null) {
                    setMaxSpeedValue(lastMaxSpeedValue.getInitialValue().doubleValue());
                }
                if(lastAvgSpeedValue!=null) {
                    setAverageSpeedValue(lastAvgSpeedValue.getInitialValue().doubleValue());
                }
                if(lastAltitudeValue!=null) {
                    setAltitudeValue(lastAltitudeValue.getInitialValue().doubleValue());
                }
                if(lastDistanceValue!=null) {
                    setDistanceValue(lastDistanceValue.getInitialValue().doubleValue());
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setUnits() {
        try {
            // Fills the panels from the recorder's track, or with zeros when it has none.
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
            // The dialog gets the track's create date. saveButtonClick later finds the paused
            // recorder and saves it.
            SaveTrackFragment saveTrackFragment = new SaveTrackFragment(trackRecorder.getTrack().getCreateDate());
            showFragment(saveTrackFragment,"SaveTrackFragment");
        } catch (Exception e) {
            new Debugger(e,this);
        }
    }

    private void showPauseRecordingDialog() {
        try {
            // Button ids follow the order of addButton: 0 delete, 1 save, 2 continue.
            actionViewFragment = new ActionViewFragment();
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON,getString(R.string.delete_track)));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.GREEN_BUTTON,getString(R.string.save_track)));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON,getString(R.string.continue_recording)));
            actionViewFragment.setDelegate(new IActionViewDelegate() {
                @Override
                public void buttonClick(int id) {
                    switch (id) {
                        case 0:
                            // Delete removes the recording's media directory, clears the recorder
                            // and its UI, and deletes the autosave track.json so it isn't offered
                            // for recovery.
                            File dir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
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
                            // The save dialog opens before this dialog is hidden.
                            showSaveDialog();
                            hidePauseRecordingDialog();
                            break;

                        case 2:
                            // Continue restarts recording, feeds the last fix right away and
                            // switches the button to its pause image.
                            startRecording();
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
                    // Dismissing the dialog with hidding true also continues recording, so the
                    // recorder isn't left paused without a dialog.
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

    /////////////////
/////////////////
/////////////////
// Dialogs
    private void hidePauseRecordingDialog() {
        try {
            // Hides whichever dialog is in actionViewFragment at the time.
            actionViewFragment.hide(false, true, false);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showLoadedTrackDialog() {
        try {
            // Button ids follow the order of addButton: 0 cancel, 1 new track with the loaded
            // track as a path, 2 continue the loaded track.
            actionViewFragment = new ActionViewFragment();
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getString(R.string.cancel).toUpperCase()));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getString(R.string.new_track).toUpperCase(), getString(R.string.load_path)));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, getString(R.string.continue_recording), getString(R.string.new_segment)));
            actionViewFragment.setDelegate(new IActionViewDelegate() {
                @Override
                public void buttonClick(int button) {
                    switch (button) {
                        case 0:
                        case 3:
                            break;
                        case 1:
                            // The loaded track becomes a path. loadedTrack is cleared so
                            // recButtonClick takes its recording branch instead of reopening this
                            // dialog.
                            mapController.clearLoadedTrack();
                            mapController.setPath(loadedTrack);
                            pathTrack = loadedTrack;
                            loadedTrack = null;
                            loadedTrackCache = null;
                            recButtonClick(null);
                            break;
                        case 2:
                            // The recorder continues the loaded track. Its files other than .json
                            // are copied into recordingTrack so media follows the recording; the
                            // loaded track is then cleared and recording starts.
                            trackRecorder.setTrack(loadedTrack);
                            if (mapController != null)
                                mapController.clearLoadedTrack();
                            File currentTrackFolder = new File(AdditionalFunctions.trackKitDirectory(), "/tracks/" + loadedTrackCache.getFileName());
                            if (currentTrackFolder.exists()) {
                                File directory = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
                                directory.mkdir();
                                File[] imageFiles = currentTrackFolder.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        return !(filename.contains(".json"));
                                    }
                                });
                                for (File imageFile : imageFiles)
                                    AdditionalFunctions.copyFile(imageFile, new File(directory, imageFile.getName()));
                            }
                            loadedTrack = null;
                            loadedTrackCache = null;
                            recButtonClick(null);
                            break;
                    }
                    actionViewFragment.hide(false, true, false);
                }

                @Override
                public void forceClose(ActionViewFragment actionViewFragment, boolean backButton) {

                }
            });
            actionViewFragment.show();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /////////////////
/////////////////
/////////////////
// Recording
    private void showRecordingStatistic() {
        try {
            // In portrait the panels slide in by top margin, to 0 and to 2 dp. In landscape the
            // statistic panel slides in by left margin.
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                LSAnimation.topMarginAnimation(statisticView, statisticViewParams.topMargin, 0, 300);
                RelativeLayout.LayoutParams moreStatisticViewParams = (RelativeLayout.LayoutParams) moreStatisticView.getLayoutParams();
                LSAnimation.topMarginAnimation(moreStatisticView, moreStatisticViewParams.topMargin, (int) LSAnimation.convertDpToPixel(2, getApplicationContext()), 300);
                RelativeLayout.LayoutParams moreStatisticButtonParams = (RelativeLayout.LayoutParams) moreStatisticButton.getLayoutParams();
                moreStatisticButton.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                LSAnimation.leftMarginAnimation(statisticView, statisticViewParams.leftMargin, 0, 300);
            }
            findViewById(R.id.rec_button).setBackgroundResource(R.drawable.button_rec_pause);
            showAddWaypointButton();
            // The quick camera button appears only on devices with a camera.
            if (CameraManager.checkCameraHardware(getApplication()))
                showQuickCamButton();
            showTrackInfoButton();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideRecordingStatistic() {
        try {
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                // The panels slide out of view by their measured height plus 2 px in portrait, or
                // by width plus 1 px in landscape.
                LSAnimation.topMarginAnimation(statisticView, statisticViewParams.topMargin, -(statisticView.getMeasuredHeight() + 2), 300);
                RelativeLayout.LayoutParams moreStatisticViewParams = (RelativeLayout.LayoutParams) moreStatisticView.getLayoutParams();
                LSAnimation.topMarginAnimation(moreStatisticView, moreStatisticViewParams.topMargin, -(moreStatisticView.getMeasuredHeight() + 2), 300);
                moreStatisticButton.setSelected(false);
                moreStatisticButton.setVisibility(View.INVISIBLE);
                moreStatisticButton.clearAnimation();
            } else {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                LSAnimation.leftMarginAnimation(statisticView, statisticViewParams.leftMargin, -(statisticView.getMeasuredWidth() + 1), 300);
            }
            findViewById(R.id.rec_button).setBackgroundResource(R.drawable.button_rec_start);
            hideAddWaypoinButton();
            if (toStartButton.getVisibility() == View.VISIBLE)
                hideToStartButton();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showTrackList() {
        try {
            TrackListFragment trackListFragment = new TrackListFragment();
            showFragment(trackListFragment, "TrackListFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showOptions() {
        try {
            OptionsFragment optionsFragment = new OptionsFragment();
            showFragment(optionsFragment, "OptionsFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showAddWaypointButton() {
        try {
            waypointAddButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(waypointAddButton, null);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideAddWaypoinButton() {
        try {
            // The button is set INVISIBLE only when the exit animation ends, so a visibility check
            // meanwhile still sees VISIBLE.
            LSAnimation.scaleExitButtonAnimation(waypointAddButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    waypointAddButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showToStartButton() {
        try {
            toStartButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(toStartButton, null);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideToStartButton() {
        try {
            LSAnimation.scaleExitButtonAnimation(toStartButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toStartButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showQuickCamButton() {
        try {
            quickCamButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(quickCamButton, null);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideQuickCamButton() {
        try {
            LSAnimation.scaleExitButtonAnimation(quickCamButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    quickCamButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showTrackInfoButton() {
        try {
            trackInfoButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(trackInfoButton, null);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideTrackInfoButton() {
        try {
            LSAnimation.scaleExitButtonAnimation(trackInfoButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    trackInfoButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startQuickCamera() {
        try {
            // Any earlier camera is released before a new one is opened.
            if (quickCamera != null)
                quickCamera.release();
            quickCamera = CameraManager.getCameraInstance();
            CameraManager.setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, quickCamera);
            quickCameraView = new CameraPreview(getApplication(), quickCamera);
            quickCameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the preview takes one picture at a time. The flag blocks taps until
                    // pictureCallback resets it.
                    if (!pictureObtained) {
                        pictureObtained = true;
                        quickCamera.takePicture(null, null, pictureCallback);
                    }
                }
            });
            quickCameraOrientationEventListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int i) {
                    // Negative angles mean the orientation is unknown, so they are ignored.
                    if (i < 0)
                        return;
                    // Landscape-default devices report angles shifted by 90 degrees
                    if (getDeviceDefaultOrientation() == 2)
                        i += 270;
                    // Rounds to the nearest 90°. An angle of 100 gives 90 and 350 gives 0. On
                    // landscape-default devices 270 is added first, so 100 becomes 370 and gives
                    // 0.
                    quickCameraOrientation = Math.round(((float) i / 90)) * 90 % 360;
                    if (quickCameraOrientation == 360)
                        quickCameraOrientation = 0;
                }
            };
            quickCameraOrientationEventListener.enable();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Returns the device's natural orientation: landscape when rotation 0 or 180 comes with a
        // landscape configuration, or rotation 90 or 270 with a portrait one. The constant
        // returned for landscape is the 2 tested in the orientation listener.
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    private void releaseQuickCamera() {
        try {
            // Each part is released only if present, so repeated calls do nothing.
            if (quickCamera != null) {
                quickCamera.release();
                quickCamera = null;
            }
            if (quickCameraView != null) {
                quickCamPreviewView.removeView(quickCameraView);
                quickCameraView = null;
            }
            if (quickCameraOrientationEventListener != null) {
                quickCameraOrientationEventListener.disable();
                quickCameraOrientationEventListener = null;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startRTService() {
        try {
            // The service starts only when groups exist. The key arrays are parallel, with entry i
            // belonging to group i.
            ArrayList<RealtimeTrackingGroup> groups = RealtimeTrackingManager.INSTANCE.getUpdatedGroups();
            if (groups.size() > 0) {
                String[] publicKeys = new String[groups.size()];
                String[] secretKeys = new String[groups.size()];
                int i = 0;
                for (RealtimeTrackingGroup group : groups) {
                    publicKeys[i] = group.getPublicKey();
                    secretKeys[i] = group.getSecretKey();
                    ++i;
                }
                Intent intent = new Intent(this, RealtimeTrackingService.class);
                intent.putExtra("publicKeys", publicKeys);
                intent.putExtra("secretKeys", secretKeys);
                intent.putExtra("interval", RealtimeTrackingManager.INSTANCE.getUpdateInterval());
                this.startService(intent);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void stopRTService() {
        try {
            this.stopService(new Intent(this, RealtimeTrackingService.class));
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startRecording() {
        try {
            // The recorder starts first, then sensors. The service manager is created once with
            // tag 4; after the bind, serviceBound gives it the recorder.
            trackRecorder.startRecording();
            startRecordingSensors();
            if (currentServiceManager == null) {
                currentServiceManager = new TrackRecorderServiceManager(this);
                currentServiceManager.tag = 4;
            }
            currentServiceManager.startService(getBaseContext());
            currentServiceManager.bindService();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void stopRecording() {
        try {
            // Pauses rather than clears the track. The service is unbound and stopped, and the
            // manager dropped so the next start builds a new one.
            trackRecorder.pauseRecording();
            stopRecordingSensors();
            if (currentServiceManager != null) {
                currentServiceManager.unbindService();
                currentServiceManager.stopService();
                currentServiceManager = null;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startRecordingSensors() {
        try {
            // Runs only when RECORD_SENSORS is on. Each reading is added to the recorder's current
            // track and forwarded to an open track info fragment.
            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, false)) {
                if (sensorsRecorder == null) {
                    sensorsRecorder = new SensorsRecorder(this);
                    sensorsRecorder.setDelegate(new SensorsRecorderDelegate() {
                        @Override
                        public void newValue(String tag, double[] value) {
                            Track recordedTrack = trackRecorder.getTrack();
                            if (recordedTrack != null) {
                                recordedTrack.addSensorValue(tag, value);
                                TrackInfoFragment trackInfoFragment = (TrackInfoFragment) getSupportFragmentManager().findFragmentByTag("TrackInfoFragment");
                                if (trackInfoFragment != null)
                                    trackInfoFragment.updateSensor(tag, value);
                            }
                        }
                    });
                }
                boolean accelerometerValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.ACCELEROMETER_SENSOR, false);
                boolean gyroscopeValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.GYROSCOPE_SENSOR, false);
                boolean magneticValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MAGNETIC_SENSOR, false);
                boolean pressureValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.PRESSURE_SENSOR, false);
                boolean temperatureValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.TEMPERATURE_SENSOR, false);
                boolean humidityValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HUMIDITY_SENSOR, false);
                // The interval comes from AdditionalFunctions.sensorInterval at the stored option
                // index, which defaults to 2.
                int interval = AdditionalFunctions.sensorInterval[OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.SENSOR_INTERVAL, 2)];
                sensorsRecorder.start(accelerometerValue, gyroscopeValue, magneticValue, pressureValue, temperatureValue, humidityValue, interval);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void stopRecordingSensors() {
        try {
            if (sensorsRecorder != null)
                sensorsRecorder.stop();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showMeasureDistanceView() {
        try {
            RelativeLayout.LayoutParams measureDistanceViewParams = (RelativeLayout.LayoutParams) measureDistanceValueView.getLayoutParams();
            // Animates the distance panel's bottom margin to 0. hideMeasureDistanceView animates
            // it to the panel's height instead.
            LSAnimation.bottomMarginAnimation(measureDistanceValueView, measureDistanceViewParams.bottomMargin, 0, 300);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideMeasureDistanceView() {
        try {
            RelativeLayout.LayoutParams measureDistanceViewParams = (RelativeLayout.LayoutParams) measureDistanceValueView.getLayoutParams();
            LSAnimation.bottomMarginAnimation(measureDistanceValueView, measureDistanceViewParams.bottomMargin, measureDistanceViewParams.height, 300);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateCircleValue() {
        try {
            // The circle's angle is shown in whole degrees, and its radius is converted to the
            // chosen units.
            measureCircleAngleTextView.setText(String.format("%.0f°", mapController.getMeasurementCircleAngle()));

            MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(mapController.getMeasurementCircleRadius());
            measureCircleRadiusUnitTextView.setText(result.getMeasurementUnitString());
            measureCircleRadiusTextView.setText(result.getStringValue());
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateMeasureLineValue(double distance, int angle) {
        try {
            MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(distance);
            // Shows value, unit and whole-degree angle together. A converted value 1.2 with unit
            // km at 45 gives "1.2km (45°)".
            measureLineDistance.setText(String.format("%s%s (%d°)", result.getStringValue(), result.getMeasurementUnitString(), angle));
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void myLocationButtonClick(View view) {
        try {
            // Short-circuits: when updates already run, no permission check is made. The camera
            // moves only with a known fix.
            if (locationUpdateStarted || this.startUpdateLocation(false, PERMISSIONS_REQUEST_LOCATION)) {
                if (lastLocation != null && mapController != null) {
                    mapController.moveCamera(lastLocation);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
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
                    // Any pending hide is replaced, so the buttons stay visible for 3000 ms after
                    // the last zoom tap.
                    zoomHandler.removeCallbacks(zoomHideRunnable);
                }

                //set hide zoom buttons runnable in 3 seconds
                if (zoomHandler == null) {
                    zoomHandler = new Handler();
                }
                zoomHandler.postDelayed(zoomHideRunnable, 3000);
            }
        } catch (Exception e) {
            new Debugger(e, this);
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
            new Debugger(e, this);
        }
    }

    public void recButtonClick(View view) {
        if (trackRecorder != null) {
            try {
                if (trackRecorder.isRecording()) {
                    //stop recording
                    stopRecording();

                    // Pressing during a recording pauses it and shows the pause dialog.
                    showPauseRecordingDialog();
                } else if (locationUpdateStarted || startUpdateLocation(false, PERMISSIONS_REQUEST_LOCATION_START_RECORD)) {
                    // With a loaded track, the dialog decides whether it becomes a path or is
                    // continued.
                    if (loadedTrack != null) {
                        showLoadedTrackDialog();
                    } else {
                        //start recording
                        startRecording();

                        //first adding
                        if (lastLocation != null) {
                            // The first fix is fed right away, so the track starts at the current
                            // position.
                            trackRecorder.newLocation(lastLocation);
                        }

                        showRecordingStatistic();

                        // The panels start from the last fix, or from zero when no fix is known.
                        if (lastLocation != null) {
                            setAltitudeValue(lastLocation.getAltitude());
                            setSpeedValue(lastLocation.getSpeed());
                            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES)) {
                                setCoordinateValue();
                            }
                        } else {
                            setAltitudeValue(0);
                            setSpeedValue(0);
                        }

                        setUnits();
                    }
                }
            } catch (Exception e) {
                new Debugger(e, this);
            }
        }
    }

    public void moreStatisticButtonClick(View view) {
        try {
            int endHeight;
            if (moreStatisticButton.isSelected()) {
                //set close animation
                endHeight = (int) LSAnimation.convertDpToPixel(2.0f, this);
                // The selected state means open. Closing animates to 2 dp and opening to the
                // panel's height, starting from its current top.
                LSAnimation.rotate0Animation(moreStatisticButton, 0);
                moreStatisticButton.setSelected(false);
            } else {
                //set open animation
                endHeight = moreStatisticView.getHeight();
                LSAnimation.rotate180Animation(moreStatisticButton, 0);
                moreStatisticButton.setSelected(true);
            }
            LSAnimation.topMarginAnimation(moreStatisticView, moreStatisticView.getTop(), endHeight, 300);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void trackMenuButtonClick(View view) {
        try {
            if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                //get last fragment
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                // A drawer left locked while the map is the topmost fragment is unlocked, so the
                // menu can open.
                if (fragmentList != null && fragmentList.size() > 0) {
                    Fragment lastFragment = null;
                    //walk back from the end to find the last non-null fragment
                    for (int i = fragmentList.size() - 1; i >= 0 && lastFragment == null; i--) {
                        // Walks down from the end until a non-null fragment is found.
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

            if (drawerLayout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                //open drawer
                updateDrawer();
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void trackListButtonClick(View view) {
        try {
            showTrackList();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void unloadTrackButtonClick(View view) {
        try {
            // A loaded track is cleared first. Only when there is none is the path cleared.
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
            new Debugger(e, this);
        }
    }

    public void quickCamButtonClick(View view) {
        try {
            if (quickCamPreviewView.getVisibility() == View.INVISIBLE) {
                //scale enter
                boolean hasPermission = (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                // When permission is missing it is requested, and onRequestPermissionsResult calls
                // this handler again on grant.
                if (!hasPermission) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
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
                                    // The preview starts only after the enter animation. The null
                                    // check covers releaseQuickCamera having run in the meantime.
                                    if (quickCamera != null && quickCameraView != null) {
                                        quickCamPreviewView.addView(quickCameraView, 0);
                                        quickCamera.startPreview();
                                    }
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
                        // On exit the camera is released before the frame is hidden.
                        releaseQuickCamera();
                        quickCamPreviewView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void addWaypointButtonClick(View view) {
        try {
            // A waypoint needs a known fix, and addNewWaypoint also requires an active recording.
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
            // The start of a loaded track is preferred, otherwise the recorder track's start.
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
            new Debugger(e, this);
        }
    }

    @Override
    public void serviceBound(TrackRecorderServiceManager manager) {
        try {
            // The tag set before binding picks the step: 1 hand over to the service (onPause), 2
            // take back (onResume), 3 restore after recreation, 4 give the recorder to the service
            // (startRecording).
            switch (manager.tag) {
                case 1:
                    //hand recording over to the service
                    manager.startRecordingToService();
                    // Hands the recording to the service, then unbinds.
                    manager.unbindService();
                    break;
                case 2:
                    //take recording back from the service
                    manager.stopRecordingToService();
                    // Takes the recording back. The manager becomes current with tag 4 so a later
                    // bind hands the recorder over again.
                    this.currentServiceManager = manager;
                    this.currentServiceManager.tag = 4;
                    //update trackMapController
                    if (mapController != null) {
                        trackRecorder.mapController = this.mapController;
                        mapController.updateRecordingTrack();
                        //update lastPoint
                        TrackPoint trackPoint = trackRecorder.getTrack().getLastPoint();
                        if (trackPoint != null) {
                            // The marker is set from the track's last point, using latitude and
                            // longitude only.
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
                case 3:
                    //get track recorder from service
                    this.trackRecorder = manager.getTrackRecorderFromService();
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
                        // Map controller and delegate are attached in both branches, so the
                        // recorder calls back into this activity.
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
            new Debugger(e, this);
        }

    }

    @Override
    public void updateTrackTime() {
        try {
            // Posted to the UI thread because the recorder calls this from its own timing. Speed
            // shows 0 while the recorder reports no movement.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Track track = trackRecorder.getTrack();
                    if (track != null) {
                        setTimeValue(track.getTime(), track.getStopTime());

                        if (!trackRecorder.isMoving()) {
                            setSpeedValue(0);
                        }
                    }
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void waypointListButtonClick(View view) {
        try {
            WaypointListFragment waypointListFragment = new WaypointListFragment();
            // The recorder's track is preferred over the loaded track.
            waypointListFragment.setWaypointList(trackRecorder.getTrack() != null ? trackRecorder.getTrack().getWaypoints() : loadedTrack.getWaypoints());
            showFragment(waypointListFragment, "WaypointListFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void labelListButtonClick(View view) {
        try {
            LabelListFragment labelListFragment = new LabelListFragment();
            labelListFragment.setEditable(true);
            showFragment(labelListFragment, "LabelListFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void optionsButtonClick(View view) {
        try {
            showOptions();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void closeButtonClick(View view) {
        try {
            // Acts as the first back press, so onBackPressed exits right away unless a fragment is
            // open or a track is recording.
            doubleBackToExitPressedOnce = true;
            onBackPressed();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void realtimeTrackingButtonClick(View view) {
        try {
            RealtimeTrackingFragment rttFragment = new RealtimeTrackingFragment();
            showFragment(rttFragment, "RTTFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void menuBackButtonClick(View view) {
        try {
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void menuProfileButtonClick(View view) {
        try {
            UserProfileFragment upFragment = new UserProfileFragment();
            // The start view depends on whether authorization info exists.
            if (ServerManager.INSTANCE.isHasAuthorizationInfo()) {
                upFragment.setStartView(2);
            } else {
                upFragment.setStartView(1);
            }
            showFragment(upFragment, "UserProfileFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void trackInfoButtonClick(View view) {
        try {
            TrackInfoFragment trackInfoFragment = new TrackInfoFragment();
            // A recording track is preferred. A loaded track also passes its cache, and with
            // neither, the fragment opens without a track.
            if (trackRecorder.isRecording()) {
                trackInfoFragment.setTrack(trackRecorder.getTrack());
            } else if (loadedTrack != null) {
                trackInfoFragment.setTrack(loadedTrack);
                trackInfoFragment.setTrackCache(loadedTrackCache);
            }
            showFragment(trackInfoFragment, "TrackInfoFragment");
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measurementModeButtonClick(View view) {
        try {
            // Enables measurement with a 300 ms slide. The circle tool hides the distance panel.
            // With CLEAR_MEASUREMENT on, a circle tool whose circle isn't kept goes back to the
            // line tool.
            enableMeasureMode(300);

            if (mapController.getMeasureCircleMode()) {
                hideMeasureDistanceView();
            }

            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.CLEAR_MEASUREMENT, false)) {
                if (mapController.getMeasureCircleMode() && !mapController.isSaveCircle()) {
                    mapController.setMeasureCircleMode(false);
                    measureToolViewSwitcher.setDisplayedChild(0);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measureBackButtonClick(View view) {
        try {
            disableMeasureMode();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measureClearButtonClick(View view) {
        try {
            mapController.clearMeasurement();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measureDistanceDeleteButtonClick(View view) {
        try {
            mapController.deleteSelectedMeasurementMarker();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measureDistanceToCircleButtonClick(View view) {
        try {
            // Switches to the circle tool with leftward animations and hides the distance panel.
            mapController.setMeasureCircleMode(true);
            measureToolViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_left_next));
            measureToolViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_left));
            measureToolViewSwitcher.showNext();
            hideMeasureDistanceView();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measureCircleDeleteButtonClick(View view) {
        try {
            mapController.deleteMeasurementCircle();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void measureCircleToDistanceButtonClick(View view) {
        try {
            // Switches back to the line tool with rightward animations and refreshes the distance
            // panel.
            mapController.setMeasureCircleMode(false);
            measureToolViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_right_next));
            measureToolViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_right));
            measureToolViewSwitcher.showNext();

            updateDistanceMeasurement();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void enableMeasureMode(int animationTime) {
        try {
            // The drawer is locked while measuring. The toolbar slides in to top 0 and the
            // distance panel is moved out by its height.
            measureMode = true;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            RelativeLayout.LayoutParams measureContainerViewLayoutParams = (RelativeLayout.LayoutParams) measureContainerView.getLayoutParams();
            LSAnimation.topMarginAnimation(measureContainerView, measureContainerViewLayoutParams.topMargin, 0, animationTime);
            RelativeLayout.LayoutParams measureDistanceValueViewLayoutParams = (RelativeLayout.LayoutParams) measureDistanceValueView.getLayoutParams();
            LSAnimation.bottomMarginAnimation(measureDistanceValueView, measureDistanceValueViewLayoutParams.bottomMargin, measureDistanceValueViewLayoutParams.height, animationTime);

            // A new list on each entry, so values from an earlier session are not reused.
            measureModeReturnVisibility = new ArrayList<Integer>();

            measureModeReturnVisibility.add(locationButton.getVisibility());
            measureModeReturnVisibility.add(quickCamButton.getVisibility());
            measureModeReturnVisibility.add(trackInfoButton.getVisibility());
            // Whether these two are stored decides the list's length (10 or 8), which
            // disableMeasureMode tests.
            if (moreStatisticButton != null) {
                measureModeReturnVisibility.add(moreStatisticButton.getVisibility());
                measureModeReturnVisibility.add(moreStatisticView.getVisibility());
            }
            measureModeReturnVisibility.add(recButton.getVisibility());
            measureModeReturnVisibility.add(menuButton.getVisibility());
            measureModeReturnVisibility.add(toStartButton.getVisibility());
            measureModeReturnVisibility.add(waypointAddButton.getVisibility());
            measureModeReturnVisibility.add(statisticView.getVisibility());

            locationButton.setVisibility(View.GONE);
            quickCamButton.setVisibility(View.GONE);
            trackInfoButton.setVisibility(View.GONE);
            if (moreStatisticButton != null) {
                moreStatisticButton.setVisibility(View.GONE);
                moreStatisticView.setVisibility(View.GONE);
            }
            recButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            toStartButton.setVisibility(View.GONE);
            waypointAddButton.setVisibility(View.GONE);
            statisticView.setVisibility(View.GONE);

            mapController.setMeasureMode(measureMode);

            // The centre measure line is hidden while measuring and shown again by
            // disableMeasureMode.
            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE, false)) {
                sightImageView.setVisibility(View.INVISIBLE);
                measureLineDistance.setVisibility(View.INVISIBLE);

                if (mapController != null) {
                    mapController.setShowMeasureLine(false);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateDistanceMeasurement() {
        try {
            ArrayList<LatLng> allPoints = mapController.getAllMeasurementPoints();
            // No points: no delete icon and the panel hidden. One point: icon shown, panel hidden.
            // From two points the total of all consecutive segments is shown, so A–B 100 m and B–C
            // 50 m give 150 m, labelled 1-3.
            if (allPoints != null && allPoints.size() > 0) {
                measurementDeleteDistanceMarkerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mmode_delete_button, 0, 0, 0);

                if (allPoints.size() > 1) {
                    showMeasureDistanceView();
                    double fullDistance = 0;
                    for (int i = 1; i < allPoints.size(); i++) {
                        fullDistance += GeolocationFunctions.distanceWithCoordinates(allPoints.get(i - 1), allPoints.get(i));
                    }
                    MeasurementUnitsConverterResult fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(fullDistance);
                    measureDistanceTextView.setText(fullDistanceMUCR.getStringValue());
                    measureDistanceUnitTextView.setText(fullDistanceMUCR.getMeasurementUnitString());
                    measureDistanceSubtitleTextView.setText(String.format("%s 1-%d", getString(R.string.distance), allPoints.size()));

                    // With more than two points, the segments around the selected marker are
                    // listed with one-based labels. For 5 points, selecting index 2 shows 2-3 and
                    // 3-4; a selection at index 3 or 4 shows 3-4 and 4-5; selecting index 0 shows
                    // only 1-2.
                    if (allPoints.size() > 2) {
                        int selectedPoint = mapController.indexOfSelectedMeasurementMarker();
                        if (selectedPoint == 0) {
                            measureAdditionalDistance1TitleTextView.setText(null);
                            measureAdditionalDistance1TextView.setText(null);

                            measureAdditionalDistance2TitleTextView.setText("1-2");
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(0), allPoints.get(1)));
                            measureAdditionalDistance2TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                        } else if (selectedPoint >= allPoints.size() - 2) {
                            measureAdditionalDistance1TitleTextView.setText(String.format("%d-%d", allPoints.size() - 2, allPoints.size() - 1));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 3), allPoints.get(allPoints.size() - 2)));
                            measureAdditionalDistance1TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());

                            measureAdditionalDistance2TitleTextView.setText(String.format("%d-%d", allPoints.size() - 1, allPoints.size()));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 2), allPoints.get(allPoints.size() - 1)));
                            measureAdditionalDistance2TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                        } else {
                            measureAdditionalDistance1TitleTextView.setText(String.format("%d-%d", selectedPoint, selectedPoint + 1));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(selectedPoint - 1), allPoints.get(selectedPoint)));
                            measureAdditionalDistance1TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());

                            measureAdditionalDistance2TitleTextView.setText(String.format("%d-%d", selectedPoint + 1, selectedPoint + 2));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(selectedPoint), allPoints.get(selectedPoint + 1)));
                            measureAdditionalDistance2TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                        }
                        // Adds the closing segment from the last point back to the first, labelled
                        // 5→1 for 5 points, and the closed total. That total is the 150 m above
                        // plus C–A.
                        measureAdditionalDistance3TitleTextView.setText(String.format("%d\u21921", allPoints.size()));
                        fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 1), allPoints.get(0)));
                        measureAdditionalDistance3TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());

                        measureAdditionalDistance4TitleTextView.setVisibility(View.VISIBLE);
                        fullDistance += GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 1), allPoints.get(0));
                        fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(fullDistance);
                        measureAdditionalDistance4TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                    } else {
                        measureAdditionalDistance1TitleTextView.setText(null);
                        measureAdditionalDistance1TextView.setText(null);
                        measureAdditionalDistance2TitleTextView.setText(null);
                        measureAdditionalDistance2TextView.setText(null);
                        measureAdditionalDistance3TitleTextView.setText(null);
                        measureAdditionalDistance3TextView.setText(null);
                        measureAdditionalDistance4TitleTextView.setVisibility(View.INVISIBLE);
                        measureAdditionalDistance4TextView.setText(null);
                    }
                } else {
                    hideMeasureDistanceView();
                }
            } else {
                measurementDeleteDistanceMarkerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                hideMeasureDistanceView();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void disableMeasureMode() {
        try {

            // Leaves measurement mode and unlocks the drawer. The toolbar slides up by its height.
            measureMode = false;
            mapController.setMeasureMode(measureMode);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            RelativeLayout.LayoutParams measureContainerViewLayoutParams = (RelativeLayout.LayoutParams) measureContainerView.getLayoutParams();
            LSAnimation.topMarginAnimation(measureContainerView, measureContainerViewLayoutParams.topMargin, -measureContainerViewLayoutParams.height, 300);

            setVisibility(locationButton, measureModeReturnVisibility.get(0));
            setVisibility(quickCamButton, measureModeReturnVisibility.get(1));
            setVisibility(trackInfoButton, measureModeReturnVisibility.get(2));
            // The list's length shows whether the two more-statistic entries were saved. The
            // remaining positions shift by two accordingly.
            if (measureModeReturnVisibility.size() == 10) {
                setVisibility(moreStatisticButton, measureModeReturnVisibility.get(3));
                setVisibility(moreStatisticView, measureModeReturnVisibility.get(4));
                setVisibility(recButton, measureModeReturnVisibility.get(5));
                setVisibility(menuButton, measureModeReturnVisibility.get(6));
                setVisibility(toStartButton, measureModeReturnVisibility.get(7));
                setVisibility(waypointAddButton, measureModeReturnVisibility.get(8));
                setVisibility(statisticView, measureModeReturnVisibility.get(9));
            } else {
                setVisibility(recButton, measureModeReturnVisibility.get(3));
                setVisibility(menuButton, measureModeReturnVisibility.get(4));
                setVisibility(toStartButton, measureModeReturnVisibility.get(5));
                setVisibility(waypointAddButton, measureModeReturnVisibility.get(6));
                setVisibility(statisticView, measureModeReturnVisibility.get(7));
            }

            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE, false)) {
                sightImageView.setVisibility(View.VISIBLE);
                measureLineDistance.setVisibility(View.VISIBLE);
                updateMeasureLineValue(0, 0);

                if (mapController != null) {
                    mapController.setShowMeasureLine(true);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setVisibility(View view, int visibility) {
        try {
            // Only the three visibility constants are applied. Any other value leaves the view
            // unchanged.
            switch (visibility) {
                case View.GONE:
                    view.setVisibility(View.GONE);
                    break;
                case View.INVISIBLE:
                    view.setVisibility(View.INVISIBLE);
                    break;
                case View.VISIBLE:
                    view.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

            // Adds the fragment over R.id.content without removing any, so the map stays below.
            // The drawer is locked for every shown fragment, and the close handlers unlock it.
            transaction.add(R.id.content, fragment, tag);
            transaction.commit();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideFragment(Fragment fragment) {
        try {
            // Fragments implementing CustomFragmentHide hide themselves. Others are removed with
            // the slide animation.
            if (fragment instanceof CustomFragmentHide) {
                ((CustomFragmentHide) fragment).hide(true, true, false);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

                transaction.remove(fragment);

                transaction.commit();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideFragmentBackButton(Fragment fragment) {
        try {
            // Same as hideFragment, except CustomFragmentHide gets true as its third flag on the
            // back-button path.
            if (fragment instanceof CustomFragmentHide) {
                ((CustomFragmentHide) fragment).hide(true, true, true);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

                transaction.remove(fragment);

                transaction.commit();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startRealtimeTracking() {
        try {
            // The delegate gives the manager the latest fix. Map and open realtime screen updates
            // are posted to the UI thread.
            RealtimeTrackingManager.INSTANCE.setDelegate(new RealtimeTrackingManagerHandler() {
                @Override
                public Location getUserLocation() {
                    return lastLocation;
                }

                @Override
                public void updateMap() {
                    if (mapController != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapController.updateRealtimeTrackingGroups();
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("RTTFragment");
                                if (fragment != null) {
                                    ((RealtimeTrackingFragment) fragment).updateContent();
                                }
                            }
                        });
                    }
                }
            });

            RealtimeTrackingManager.INSTANCE.startUpdate();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void checkRepairTrack() {
        try {
            final File file = new File(AdditionalFunctions.trackKitDirectory(), "track.json");
            // The root track.json is the autosave of an unsaved recording. Cancel deletes it, so
            // the offer is not repeated on the next start.
            if (file.exists()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.track_recover);
                alertDialog.setMessage(R.string.recover_msg);
                alertDialog.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Recover loads the file, hands the track to the recorder, and restores
                        // the paused-recording dialog, statistics, map track and units.
                        Track track = Track.loadTrack(file.getAbsolutePath());
                        // The recovered track returns paused. The user then decides through the
                        // pause dialog.
                        trackRecorder.setTrack(track);
                        trackRecorder.setPause(true);
                        showPauseRecordingDialog();
                        showRecordingStatistic();
                        mapController.setRecordingTrack(track);
                        setUnits();
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        file.delete();
                    }
                });
                alertDialog.show();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private int getMapType(int mapTypeIndex) {
        int correctMapType;
        // Clamps the stored position to the table. -1 gives 1, 3 gives 4, 7 gives 9 because the
        // table skips 8, and 20 gives the last entry, 15.
        int[] mapTypeArray = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};
        if (mapTypeIndex < 0) {
            correctMapType = mapTypeArray[0];
        } else if (mapTypeIndex < mapTypeArray.length) {
            correctMapType = mapTypeArray[mapTypeIndex];
        } else {
            correctMapType = mapTypeArray[mapTypeArray.length - 1];
        }
        return correctMapType;
    }
}
