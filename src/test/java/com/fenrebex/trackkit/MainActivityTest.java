/*
 * Drives MainActivity under Robolectric the way a user would, then checks the map, the text views
 * and the shared singletons for the result. Most tests call launch() to get a MainActivityHost.
 * They then feed location fixes, clicks and menu choices through it and read markers, polylines,
 * circles and camera state back from its map. The @Before method puts the shared options, track
 * list and labels into a known state first. The last two tests build the activity directly so they
 * can control permissions during start-up.
 */
package com.fenrebex.trackkit;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenrebex.stubs.TileServer;
import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Sensor;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main-screen jobs, each started from MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by launch(), and each call replaces all three, so a test that relaunches reads the new
     * activity and map. They stay null in the tests that build MainActivity themselves.
     */
    private MainActivityHost host;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void singletons() {
        // the singletons outlive the test: state this test relies on is set here
        LocalTrackList.INSTANCE.getTrackList();
        // The point-count and text assertions below rely on these values. SHOW_COORDINATES true is
        // what fills the coordinate text view checked in recordPauseAndSaveIntoTrackList.
        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0);
        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.MAP_TYPE, 0);
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, false);
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.LABEL_AS_WAYPOINT, false);
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES, true);
        // Deletes every stored label, so longPressAddsLabel can read the new label at index 0.
        LabelManager.INSTANCE.deleteLabels(new ArrayList<>(LabelManager.INSTANCE.getLabels()));
    }

    private void launch() {
        host = new MainActivityHost();
        activity = host.activity;
        map = host.map;
    }

    @Test
    public void locationFixMovesMarkerAndButtonsMoveCamera() {
        launch();
        // Two fixes about 0.001° apart: the map holds one marker, and it must sit at the second
        // fix.
        host.fix(46.5, 6.6);
        host.fix(46.501, 6.601);
        Marker marker = map.getMarkers().get(0);
        assertEquals(46.501, marker.getPosition().latitude, 1e-4);

        // The camera is first moved far away to (10, 10), so the next assertion proves the
        // my-location button recentres on the last fix.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(10, 10)));
        host.click(activity.findViewById(R.id.my_location_button));
        assertEquals(46.501, map.getCameraPosition().target.latitude, 1e-4);

        // Worked case: from zoom z, one click on child 0 gives z+1, and two clicks on child 1 give
        // z+1-1-1 = z-1. So child 0 zooms in and child 1 zooms out, one level per click.
        float zoom = map.getCameraPosition().zoom;
        ViewGroup zoomButtons = (ViewGroup) activity.findViewById(R.id.zoomBG);
        host.click(zoomButtons.getChildAt(0));
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 1e-6);
        host.click(zoomButtons.getChildAt(1));
        host.click(zoomButtons.getChildAt(1));
        assertEquals(zoom - 1, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void recordPauseAndSaveIntoTrackList() throws Exception {
        launch();
        // The third argument is the speed in m/s. The fix taken before recording starts becomes
        // the first polyline point, so one fix before and two after give 3 points.
        host.fix(46.5, 6.6, 5);
        host.click(activity.findViewById(R.id.rec_button));
        host.fix(46.501, 6.6, 5);
        host.fix(46.502, 6.6, 5);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // Expected strings come from the same converter the screen uses, so the checks hold
        // whatever units the options select. Max speed equals current speed because every fix
        // reports 5.
        MeasurementUnitsConverterResult speed = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(5);
        assertEquals(speed.getStringValue(), host.text(R.id.speedTextView));
        assertEquals(activity.getString(speed.getMeasurementUnitStringId()), host.text(R.id.speedUnitTextView));
        assertEquals(speed.getStringValue(), host.text(R.id.maxSpeedTextView));
        assertEquals(MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(372).getStringValue(), host.text(R.id.altitudeTextView));
        assertEquals("46.5020°\n6.6000°", host.text(R.id.mainActivityCurrentCoordinateTextView));
        // The points share a longitude and are 0.002° of latitude apart, roughly 222 m. Using the
        // same distance function as the app keeps the rounding identical.
        double metres = GeolocationFunctions.distanceWithCoordinates(new LatLng(46.5, 6.6), new LatLng(46.502, 6.6));
        assertEquals(MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(metres).getStringValue(), host.text(R.id.distanceTextView));

        // A second click on the record button pauses recording and opens a dialog with save,
        // continue and delete. Choosing save leads to the name dialog.
        host.click(activity.findViewById(R.id.rec_button));
        host.click(host.withText(activity.getString(R.string.save_track)));
        ((TextView) activity.findViewById(R.id.nameEditText)).setText("Morning walk");
        host.click(activity.findViewById(R.id.saveTrackDialogOkButton));
        // Saving finishes asynchronously, so waitFor polls until the track is listed, and then
        // until the recording line is cleared from the map.
        host.waitFor(() -> LocalTrackList.INSTANCE.getTracksCount() == 1);
        assertEquals("Morning walk", LocalTrackList.INSTANCE.getTrackCache(0).getName());
        host.waitFor(() -> map.getPolylines().isEmpty());
    }

    @Test
    public void pauseDialogContinuesAndDeletes() throws Exception {
        launch();
        host.fix(46.5, 6.6);
        host.click(activity.findViewById(R.id.rec_button));
        // Recording is started and paused at once, then continued. One fix before and one after
        // give a 2-point polyline.
        host.click(activity.findViewById(R.id.rec_button));
        host.click(host.withText(activity.getString(R.string.continue_recording)));
        host.fix(46.501, 6.6);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());

        // A media file is placed in the recording folder, so the delete choice can be checked to
        // remove the recording's files and not only its line.
        File photo = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack/image_1_1.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        host.click(activity.findViewById(R.id.rec_button));
        host.click(host.withText(activity.getString(R.string.delete_track)));
        assertFalse(photo.exists());
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void serviceRecordsInTheBackgroundWithNoPointLost() {
        launch();
        host.fix(46.5, 6.6);
        host.click(activity.findViewById(R.id.rec_button));
        // pause().stop() sends the activity to the background while two fixes arrive. After
        // start().resume() the polyline must hold all 1+2+1 = 4 points.
        host.controller.pause().stop();
        host.idle();
        host.fix(46.501, 6.6);
        host.fix(46.502, 6.6);
        host.controller.start().resume();
        host.idle();
        host.fix(46.503, 6.6);
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void waypointPhotoAndSensorsGoIntoTheRecordedTrack() throws Exception {
        launch();
        // Sensor recording and the accelerometer are switched on after launch but before the
        // record click.
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, true);
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.ACCELEROMETER_SENSOR, true);
        // the device has a camera and an accelerometer
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        host.fix(46.5, 6.6);
        host.click(activity.findViewById(R.id.rec_button));
        // This event is one standard gravity along z. The last assertion expects the first stored
        // sample of Sensor.TYPES[0] to read 1.0 at index 3.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.80665f}).build());

        host.click(activity.findViewById(R.id.mainActivityAddWaypointButton));
        ((TextView) activity.findViewById(R.id.labelPropertiesNameEditText)).setText("Bridge");
        host.click(activity.findViewById(R.id.labelPropertiesSaveButton));
        // Markers are counted by title because the map also holds the location marker.
        assertEquals(1, markersTitled("Waypoint"));

        View quickCam = activity.findViewById(R.id.mainActivityQuickCamButton);
        // With the camera feature declared above, the quick camera button is expected to be shown.
        assertEquals(View.VISIBLE, quickCam.getVisibility());
        host.click(quickCam);
        // Clicking the preview's first child takes the photo, which adds a second waypoint marker.
        host.click(((ViewGroup) activity.findViewById(R.id.mainActivityCameraPreview)).getChildAt(0));
        assertEquals(2, markersTitled("Waypoint"));

        host.click(activity.findViewById(R.id.rec_button));
        host.click(host.withText(activity.getString(R.string.save_track)));
        host.click(activity.findViewById(R.id.saveTrackDialogOkButton));
        host.waitFor(() -> LocalTrackList.INSTANCE.getTracksCount() == 1);
        // The track's file name is the folder under tracks/. It is used both to reload the track
        // and to find the photo, named image_<waypointId>_<mediaId>.jpg.
        String dir = LocalTrackList.INSTANCE.getTrackCache(0).getFileName();
        Track track = Track.trackFromFile(dir);
        // Waypoints reload in the order they were added: the named one at index 0 and the photo at
        // index 1.
        assertEquals("Bridge", track.getWaypoint(0).getName());
        Waypoint photo = track.getWaypoint(1);
        assertEquals(3, photo.getType());
        assertTrue(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + dir + "/image_" + photo.getId() + "_"
                + photo.getMediaItem(0).getId() + ".jpg").exists());
        assertEquals(1.0, track.getSensor(Sensor.TYPES[0]).getRawData().get(0)[3], 0.01);
    }

    @Test
    public void mapTypeSpinnerLoadsCachedTilesAndOptionsClearTheCache() throws Exception {
        TileServer server = TileServer.start(0);
        // These JVM-wide proxy properties send tile downloads to the local TileServer instead of
        // the network. Because every test in the JVM sees them, the finally block clears them and
        // stops the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            launch();
            ((Spinner) activity.findViewById(R.id.mainActivityMapTypeSpinner)).setSelection(4); // OpenStreetMap
            host.idle();
            // Choosing that entry sets the base map to none and adds one tile overlay. awaitTiles
            // waits up to 10000 ms. The server's request count and the cache folder then show that
            // tiles were fetched and stored.
            assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
            assertEquals(1, map.getTileOverlays().size());
            assertTrue(map.awaitTiles(10000));
            assertTrue(server.getRequestCount() > 0);
            File cache = new File(AdditionalFunctions.trackKitDirectory(), "map/cache/OpenStreetMap");
            assertTrue(cache.exists());

            // Options menu, then the clear-cache button, then the confirm choice must delete the
            // whole cache folder.
            host.menu(R.string.main_options);
            host.click(activity.findViewById(R.id.optionsClearCacheButton));
            host.click(host.withText(activity.getString(R.string.clear_map_cache)));
            assertFalse(cache.exists());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void measurementModeMeasuresDistanceAndCircle() {
        launch();
        host.menu(R.string.main_measurement);
        // Measurement mode hides the record button; the back choice at the end must show it again.
        assertEquals(View.GONE, activity.findViewById(R.id.rec_button).getVisibility());
        // The points are 0.01° of latitude apart, about 1.1 km.
        LatLng a = new LatLng(46.5, 6.6), b = new LatLng(46.51, 6.6);
        map.performClick(a);
        map.performClick(b);
        host.idle();
        assertEquals(MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(
                GeolocationFunctions.distanceWithCoordinates(a, b)).getStringValue(), host.text(R.id.measureDistanceTextView));
        // The delete button removes one of the two points, leaving one marker; clear removes them
        // all.
        host.click(activity.findViewById(R.id.measureDistanceDeleteButton));
        assertEquals(1, map.getMarkers().size());
        host.click(host.withText(activity.getString(R.string.main_clear)));
        assertEquals(0, map.getMarkers().size());

        // The circle tool is child 1 of the switcher. A single click places a circle, and the
        // radius text must match that circle's own radius after conversion.
        host.click(host.withText(activity.getString(R.string.main_to_circle)));
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.measureToolSwitherView)).getDisplayedChild());
        map.performClick(a);
        host.idle();
        assertEquals("90°", host.text(R.id.measureCircleAngleTextView));
        assertEquals(MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(
                map.getCircles().get(0).getRadius()).getStringValue(), host.text(R.id.measureCircleRadiusTextView));
        host.click(activity.findViewById(R.id.measureCircleDeleteButton));
        assertTrue(map.getCircles().isEmpty());

        host.click(host.withText(activity.getString(R.string.main_back)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rec_button).getVisibility());
    }

    @Test
    public void longPressAddsLabel() {
        launch();
        // A long press opens the label properties form for that spot. Saving stores the label and
        // adds one marker titled "Label".
        map.performLongClick(new LatLng(46.5, 6.6));
        host.idle();
        ((TextView) activity.findViewById(R.id.labelPropertiesNameEditText)).setText("Spring");
        host.click(activity.findViewById(R.id.labelPropertiesSaveButton));
        assertEquals("Spring", LabelManager.INSTANCE.getLabel(0).getName());
        assertEquals(1, markersTitled("Label"));
    }

    @Test
    public void drawerOpensBackClosesTopFragmentAndDoubleBackExits() {
        launch();
        host.click(activity.findViewById(R.id.trackMenuButton));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        host.click(host.withText(activity.getString(R.string.main_labels)));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LabelListFragment") != null);

        // The first back press closes only the top fragment. The second does not finish the
        // activity, and only the third does, so leaving takes two presses once no fragment is
        // open.
        activity.onBackPressed();
        host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LabelListFragment") == null);
        activity.onBackPressed();
        host.idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unfinishedRecordingIsRecoveredAndSaved() throws Exception {
        // A recording is saved as unfinished before the activity starts, so launch finds it and
        // asks whether to restore it.
        Track recorded = RecordedTrack.make(46.5);
        recorded.saveRecordingTrack();
        // with a file where the tracks folder goes, saving fails: nothing is listed, and the recording is kept
        File tracks = new File(AdditionalFunctions.trackKitDirectory(), "tracks");
        // createNewFile returns false if anything already exists at that path, so this also checks
        // that no tracks folder is left from an earlier test.
        assertTrue(tracks.createNewFile());
        launch();
        // The positive button of the restore prompt accepts the recovery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        host.click(host.withText(activity.getString(R.string.save_track)));
        host.click(activity.findViewById(R.id.saveTrackDialogOkButton));
        // Save fails here, so no listed track can be waited for; the test waits for the save
        // dialog to close instead.
        host.waitFor(() -> activity.findViewById(R.id.saveTrackDialogOkButton) == null);
        assertEquals(0, LocalTrackList.INSTANCE.getTracksCount());
        assertTrue(new File(AdditionalFunctions.trackKitDirectory(), "track.json").exists());
        // Removing the blocking file lets the second launch save normally.
        assertTrue(tracks.delete());

        // Relaunching finds the same recording again, which shows the failed save did not discard
        // it. The line and distance must match the recorded track.
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(recorded.getDistance()).getStringValue(), host.text(R.id.distanceTextView));

        host.click(host.withText(activity.getString(R.string.save_track)));
        host.click(activity.findViewById(R.id.saveTrackDialogOkButton));
        host.waitFor(() -> LocalTrackList.INSTANCE.getTracksCount() == 1);
        // Reloading the saved file confirms all six points were written.
        assertEquals(6, Track.trackFromFile(LocalTrackList.INSTANCE.getTrackCache(0).getFileName()).getCountOfPoints());
    }

    @Test
    public void storageDeniedAndRestoreCancelledStillOpensTheMap() {
        // The cleared restore flag keeps an earlier test's choice from changing which dialogs this
        // start-up shows.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.CANCELED_OLD_DATA_RESTORE, false);
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is delivered by calling the callback directly, since Robolectric shows no
        // system permission dialog.
        bare.onRequestPermissionsResult(64763, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The negative button cancels; idling runs the posted work. A non-null record button
        // proves the main layout still loaded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bare.findViewById(R.id.rec_button));
    }

    @Test
    public void locationGrantedAfterAskingKeepsOneListener() {
        // Storage is granted, so start-up goes on to the location request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause(); // the permission dialog covers the screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is granted and its result delivered while the activity is paused, then it
        // resumes. Both steps may start location updates, yet exactly one listener must remain
        // registered.
        controller.get().onRequestPermissionsResult(39053, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
    }

    /**
     * Counts map markers whose title equals the given text. title.equals is called on the non-null
     * argument, so a marker without a title counts as no match.
     */
    private int markersTitled(String title) {
        int count = 0;
        for (Marker marker : map.getMarkers()) {
            count += title.equals(marker.getTitle()) ? 1 : 0;
        }
        return count;
    }
}
