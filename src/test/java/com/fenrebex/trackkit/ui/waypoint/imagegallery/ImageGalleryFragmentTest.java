/*
 * Shows ImageGalleryFragment over three photos of one waypoint, written as files, and feeds it
 * made-up touch gestures. A drag while zoomed in by a double tap keeps the same photo. The same
 * drag after zooming out swipes to the next photo. A single tap slides the top panel up. Each
 * gesture is a series of MotionEvents sharing the down time of its ACTION_DOWN. The main looper is
 * advanced by fake time between gestures so delayed tap and animation callbacks run.
 */
package com.fenrebex.trackkit.ui.waypoint.imagegallery;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryFragmentTest {

    /**
     * Set on each ACTION_DOWN and reused by the later events of the same gesture.
     */
    private long downTime;

    private void touch(View view, int action, float x, long after) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // Every event lies at y 400 with no meta state, and its event time is after milliseconds
        // past the down time.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, 400, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the MotionEvent pool once dispatched.
        event.recycle();
    }

    /** A finger moved across the photo in 50 ms */
    private void drag(View view, float fromX, float toX) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, 0);
        // Five moves 10 ms apart at even steps. For 300 → 50 they land at 250, 200, 150, 100 and
        // 50.
        for (int i = 1; i <= 5; i++) touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, i * 10);
        touch(view, MotionEvent.ACTION_UP, toX, 50);
        // Lets the swipe or pan settle before the title is read.
        idle(400);
    }

    private void doubleTap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 200, 0);
        touch(view, MotionEvent.ACTION_UP, 200, 20);
        // The second tap starts 100 ms after the first, inside Android's 300 ms double-tap
        // timeout.
        idle(100);
        touch(view, MotionEvent.ACTION_DOWN, 200, 0);
        touch(view, MotionEvent.ACTION_UP, 200, 20);
        // Waits past the double-tap timeout so the next touch starts a new gesture.
        idle(400);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void swipeShowsNextPhotoUnlessZoomedAndTapTogglesPanels() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content);
        activity.setContentView(content);
        // Sets the activity context held by LSApplication before the gallery is shown. The test
        // never adds the fragment to the activity itself.
        LSApplication.setActivityContext(activity);

        Waypoint waypoint = new Waypoint(new LatLng(50, 10), 100, 1, 7);
        // Files are named image_<waypoint id>_<item id>.jpg in the recordingTrack folder, matching
        // waypoint 7 and items 1 to 3.
        File dir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
        dir.mkdirs();
        for (int id = 1; id <= 3; id++) {
            FileOutputStream out = new FileOutputStream(new File(dir, "image_7_" + id + ".jpg"));
            // The content is PNG even though the name ends in .jpg. Android's bitmap decoding goes
            // by the content.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // All three items share the same md5 string and differ only by id.
            waypoint.addMediaItem(new WaypointMediaItem(id, "md5"));
        }
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        waypoints.add(waypoint);
        ImageGalleryFragment gallery = new ImageGalleryFragment();
        gallery.setItems(waypoints);
        gallery.show(0);
        // Lets the shown fragment create its view before getView is called.
        idle(100);

        View view = gallery.getView();
        TextView title = (TextView) view.findViewById(R.id.imageGalleryTitleTextView);
        View photo = view.findViewById(R.id.imageGalleryImageView1);
        assertEquals("1 from 3", title.getText().toString());

        // zoomed in, a drag moves the photo
        doubleTap(photo);
        // A 250 px leftward drag, the same one used as the swipe below.
        drag(photo, 300, 50);
        assertEquals("1 from 3", title.getText().toString());

        // zoomed out again, the same drag is a swipe to the next photo
        doubleTap(photo);
        drag(photo, 300, 50);
        assertEquals("2 from 3", title.getText().toString());

        // a single tap reaches the click listener, which slides the panels away
        touch(photo, MotionEvent.ACTION_DOWN, 200, 0);
        touch(photo, MotionEvent.ACTION_UP, 200, 20);
        idle(400);
        View top = view.findViewById(R.id.imageGalleryTopView);
        // The top panel's margin becomes −40 dp in pixels, so the panel has moved up out of view.
        assertEquals((int) LSAnimation.convertDpToPixel(-40, activity), ((ViewGroup.MarginLayoutParams) top.getLayoutParams()).topMargin);
    }
}
