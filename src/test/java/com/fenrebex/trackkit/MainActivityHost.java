package com.fenrebex.trackkit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrebex.trackkit.track.service.TrackRecorderService;
import com.fenrebex.trackkit.ui.waypoint.imagegallery.TouchImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests that run a job from MainActivity as a person would: permissions
 * granted, the recorder service bindable, MainActivity built to resumed with its map, location
 * fixes, taps, and waiting for the main looper.
 */
public class MainActivityHost {

    public final ActivityController<MainActivity> controller;
    /** The activity shown; a new one once Android recreated it (see takePhoto). */
    public MainActivity activity;
    public GoogleMap map;

    public MainActivityHost() {
        this(null);
    }

    /** MainActivity started by this intent (null: the launcher's). */
    public MainActivityHost(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the system binds TrackRecorderService as a device would
        TrackRecorderService service = Robolectric.buildService(TrackRecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecorderService.class), service.onBind(null));
        // a device with a back camera and a camera app
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the roots of the first test's directories in a static cache
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // what the device's player reads from a recording: 3 seconds of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        findMap();
    }

    private void findMap() {
        idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        idle();
    }

    /** A second passes and the screen is drawn, as on a device: drawing moves the drawer on. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void fix(double latitude, double longitude) {
        fix(latitude, longitude, 0);
    }

    public void fix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(372);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Waits, bounded, for work on other threads (files, servers) to reach the main thread. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown view with this text drawn on top (the latest dialog first), e.g. a dialog's button. */
    public View withText(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text, null) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), text, null);
    }

    private static View find(View view, String text, View found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            found = view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = find(((ViewGroup) view).getChildAt(i), text, found);
        return found;
    }

    /** Opens the drawer with the Menu button and taps its entry. */
    public void menu(int item) {
        menu(activity.getString(item));
    }

    public void menu(String text) {
        click(R.id.trackMenuButton);
        click(withText(text));
    }

    public void click(View view) {
        view.performClick();
        idle();
    }

    public void click(int id) {
        click(activity.findViewById(id));
    }

    /** A finger put down on the view at (x, y), moved by dx (0: a tap) in 50 ms and lifted. */
    public void touch(View view, float x, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, x + dx * Math.max(0, i - 1) / 5, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * Answers the camera app's intent as a camera would: a JPEG written to its EXTRA_OUTPUT.
     * recreated: meanwhile Android recreated the activity behind the camera app (a rotation, low
     * memory), and the photo comes back to the new one.
     */
    public void takePhoto(int width, int height, boolean recreated) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // the FileProvider's "files" path is the app's external files directory
        String path = ((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().substring("/files/".length());
        try (OutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), path))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (recreated) {
            activity = controller.recreate().get();
            findMap();
            shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        } else {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        }
        idle();
    }

    /** Answers the gallery's pick intent with a new picture, whose path MediaStore gives as DATA. */
    public void pickPhoto(int width, int height) throws Exception {
        final File picture = new File(activity.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{picture.getAbsolutePath()});
                return cursor;
            }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle();
    }

    /** Presses the button with this text on the shown action sheet (ActionViewFragment). */
    public void actionButton(String text) {
        click(find(this.<Fragment>fragment("ActionViewFragment").getView(), text, null));
    }

    /** On a label's or waypoint's properties (the same screen): a photo from the camera app. */
    public void addPhoto(boolean recreated) throws Exception {
        click(R.id.labelPropertiesAddFotoButton);
        click(withText("Camera"));
        takePhoto(400, 300, recreated);
    }

    /** On a label's or waypoint's properties: icon 10, this URL, a camera and a gallery photo, a sound; saved. */
    public void editProperties(String url) throws Exception {
        click(R.id.labelPropertiesIconMenuButton);
        float cell = activity.getResources().getDisplayMetrics().density * 44;
        touch(activity.findViewById(R.id.markIconsContainer), cell * 2.5f, cell * 1.5f, 0); // row 1, column 2
        assertEquals(R.drawable.icon_10, background(R.id.labelPropertiesIconView));
        activity.findViewById(R.id.labelPropertiesURLEditText).requestFocus();
        type(R.id.labelPropertiesURLEditText, url);
        activity.findViewById(R.id.labelPropertiesNameEditText).requestFocus();
        addPhoto(false);
        click(R.id.labelPropertiesGalleryAddFoto);
        click(withText("Gallery"));
        pickPhoto(300, 400);
        assertEquals("1 from 2", text(R.id.labelPropertiesGalleryImageCountTextVIew));
        click(R.id.labelPropertiesSoundButton);
        assertEquals("Recording audio…", text(R.id.labelPropertiesSoundDateTextView));
        click(R.id.labelPropertiesSoundButton);
        click(R.id.labelPropertiesSaveButton);
    }

    /** The properties editProperties saved, opened again: both photos, the URL's link, the sound plays. */
    public void assertEditedProperties(String url) {
        assertEquals("1 from 2", text(R.id.labelPropertiesGalleryImageCountTextVIew));
        assertEquals("00:00:03", text(R.id.labelPropertiesSoundTimeTextView));
        click(R.id.labelPropertiesURLLinkButton);
        assertEquals("http://" + url, shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.labelPropertiesSoundButton);
        assertEquals(R.drawable.stop_record, background(R.id.labelPropertiesSoundButton));
        idle(); idle(); idle();
        assertEquals(R.drawable.play_sound, background(R.id.labelPropertiesSoundButton));
    }

    /**
     * On a new label's or waypoint's properties: two landscape photos, saved, the marker with this
     * title tapped; in the gallery the second photo is turned upright and deleted.
     */
    public void galleryRotatesAndDeletes(String title) throws Exception {
        addPhoto(false);
        addPhoto(true); // the screen was recreated while the camera app was open
        click(R.id.labelPropertiesSaveButton);
        map.performMarkerClick(marker(title, 0));
        idle();

        // a tap on the photo opens the gallery; a swipe shows the next one
        touch(activity.findViewById(R.id.labelPropertiesTouchImageView1), 100, 30, 0);
        assertEquals("1 from 2", text(R.id.imageGalleryTitleTextView));
        touch(activity.findViewById(R.id.imageGalleryImageView1), 300, 400, -250);
        assertEquals("2 from 2", text(R.id.imageGalleryTitleTextView));
        TouchImageView photo = (TouchImageView) activity.findViewById(R.id.imageGalleryImageView2);
        waitFor(() -> photo.getDrawable() != null);
        click(R.id.imageGalleryRotateButton); // a landscape photo turns upright
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() > ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        click(R.id.imageGalleryDeleteButton);
        actionButton("Delete");
        assertEquals("1 from 1", text(R.id.imageGalleryTitleTextView));
        click(R.id.imageGalleryBackButton);
        assertNull(activity.findViewById(R.id.imageGalleryTitleTextView));
        assertEquals("1 from 1", text(R.id.labelPropertiesGalleryImageCountTextVIew));
    }

    /** The index-th map marker with this title ("Waypoint", "Label"), or null. */
    public Marker marker(String title, int index) {
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()) && index-- == 0)
                return marker;
        return null;
    }

    public int markers(String title) {
        int count = 0;
        while (marker(title, count) != null)
            count++;
        return count;
    }

    public void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    /** The drawable resource a view's background was made from. */
    public int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    public boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** A shown row of the waypoint or label list. */
    public View row(int position) {
        return ((ViewGroup) activity.findViewById(R.id.waypointListView)).getChildAt(position);
    }

    /** The names in the shown rows of the waypoint or label list. */
    public String rowNames() {
        String names = "";
        for (int i = 0; row(i) != null; i++)
            names += " " + ((TextView) row(i).findViewById(R.id.waypointListRowMiddleTextView)).getText();
        return names.trim();
    }

    /** The files the app keeps in this folder of its directory, sorted by name. */
    public static String files(String folder) {
        String[] names = new File(AdditionalFunctions.trackKitDirectory(), folder).list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /** The fragment MainActivity shows under this tag (fragments name their own tags). */
    @SuppressWarnings("unchecked")
    public <T> T fragment(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
