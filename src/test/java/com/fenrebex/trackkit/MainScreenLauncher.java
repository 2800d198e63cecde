/*
 * Renders MainActivity's first screen to a PNG under Robolectric's native graphics, so real pixels
 * are drawn. The runtime permissions are granted before the activity is built, so the activity has
 * them from its first lifecycle call. One GPS fix then goes through the shadow LocationManager,
 * and the main looper runs before the capture. The decor view is drawn into an ARGB bitmap and
 * compressed to a file whose absolute path is printed. Nothing is asserted, so a thrown exception
 * is the test's only way to fail.
 */
package com.fenrebex.trackkit;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a person would on a device, with Robolectric as the host: permissions
 * granted, MainActivity built to resumed, one location fix. Saves the screen to
 * target/screens/main.png. Run: mvn -B -o test -Dtest=MainScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncher {

    @Test
    public void start() throws Exception {
        // Sends app log output to standard out so it shows in the console of the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has a laid-out size when it is drawn below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5197);
        fix.setLongitude(6.6323);
        fix.setAltitude(372);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs what the fix queued on the main looper and moves the fake clock one second on, so
        // delayed callbacks inside that second also run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // The relative path resolves against the working directory; without mkdirs the stream
        // would fail when target/screens does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
