package com.fenrebex.trackkit;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrebex.trackkit.track.service.TrackRecorderService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests that run a job from MainActivity as a person would: permissions
 * granted, the recorder service bindable, MainActivity built to resumed with its map, location
 * fixes, taps, and waiting for the main looper.
 */
public class MainActivityHost {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public GoogleMap map;

    public MainActivityHost() {
        this(null);
    }

    /** MainActivity started by this intent (null: the launcher's). */
    public MainActivityHost(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the app dirs it first saw in a static cache; each test has fresh ones
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the system binds TrackRecorderService as a device would
        TrackRecorderService service = Robolectric.buildService(TrackRecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecorderService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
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

    /** Opens the drawer menu and picks an item. */
    public void menu(int item) {
        click(R.id.trackMenuButton);
        click(withText(activity.getString(item)));
    }

    public void click(View view) {
        view.performClick();
        idle();
    }

    public void click(int id) {
        click(activity.findViewById(id));
    }
}
