/*
 * A Robolectric test that opens WaypointPropertiesFragment on an existing waypoint whose photo
 * (and, for one test, sound) files already exist on disk. It drives the fragment's buttons, then
 * checks which of those files remain after cancel or save. The Host activity records what the
 * fragment passed to its handler calls. Every test must call open first, directly or through
 * deletePhotoAndRecordSound, because click and confirmDelete use the host and view fields it sets.
 */
package com.fenrebex.trackkit.ui.waypoint.properties;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.FragmentHost;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing an existing waypoint: files deleted during the edit go only on save, files added go
 * only on cancel (WaypointChangeLog, kept by WaypointPropertiesFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointChangeLogTest {

    /** Hosts the fragment as MainActivity does: a content container and the handler calls */
    public static class Host extends FragmentHost implements WaypointPropertiesHandler {
        /**
         * Null until saveButtonClick runs; the save test reads the waypoint the fragment handed
         * over from here.
         */
        Waypoint saved;
        boolean cancelled;

        public void cancelButtonClick(WaypointPropertiesFragment f) { cancelled = true; }
        public void saveButtonClick(WaypointPropertiesFragment f, Waypoint w) { saved = w; }
        public void nextWaypoint(WaypointPropertiesFragment f) {}
        public void previousWaypoint(WaypointPropertiesFragment f) {}
        public void deleteButtonClick(WaypointPropertiesFragment f) {}
        /**
         * The fragment is told it shows the first of one waypoint.
         */
        public int waypointCount(WaypointPropertiesFragment f) { return 1; }
        public int waypointNumber(WaypointPropertiesFragment f) { return 1; }
        public void backButtonClick(WaypointPropertiesFragment f) {}
    }

    private Host host;
    private View view;
    private File image;
    private File sound;

    /** Opens waypoint 7 of the recording track, with photo image_7_1.jpg and maybe a sound */
    private void open(boolean withSound) throws Exception {
        // The file names carry the waypoint number 7 and media item number 1 given below, and the
        // assertions check exactly these files.
        File dir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
        dir.mkdirs();
        Waypoint waypoint = new Waypoint(new LatLng(50, 10), 100, 1, 7);
        image = new File(dir, "image_7_1.jpg");
        // Creates an empty file, so that image.exists() is true before any edit.
        new FileOutputStream(image).close();
        waypoint.addMediaItem(new WaypointMediaItem(1, "md5"));
        // The sound File is set even without a recording, so the tests can assert on a sound
        // recorded during the edit.
        sound = new File(dir, "sound_7.m4a");
        if (withSound) {
            new FileOutputStream(sound).close();
            waypoint.setSoundMD5("md5");
        }

        host = Robolectric.buildActivity(Host.class).setup().get();
        // The sound-button clicks in the tests run with the audio-recording permission already
        // granted.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WaypointPropertiesFragment fragment = new WaypointPropertiesFragment();
        fragment.setWaypoint(waypoint, false);
        // commitNow adds the fragment synchronously, so getView on the next line already returns
        // its view.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commitNow();
        view = fragment.getView();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so its effects are in place before
        // the next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the action view that asks before deleting with its Delete button */
    private void confirmDelete() {
        // Idles first so that the ActionViewFragment opened by the delete click is added;
        // otherwise findFragmentByTag gives null and getView throws.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = host.getSupportFragmentManager().findFragmentByTag("ActionViewFragment").getView();
        // If no button carries the Delete text, find returns null and performClick throws a
        // NullPointerException.
        find((ViewGroup) sheet, host.getString(R.string.delete)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals text, or
     * null if there is none.
     */
    private static Button find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            // A nested match is searched for twice: once to test for it and once to return it.
            if (child instanceof ViewGroup && find((ViewGroup) child, text) != null) return find((ViewGroup) child, text);
        }
        return null;
    }

    /** Deletes the photo in the top gallery, then records a sound (tap to start, tap to stop) */
    private void deletePhotoAndRecordSound() throws Exception {
        open(false);
        click(R.id.labelPropertiesGalleryDeleteButton);
        confirmDelete();
        // The first tap starts a recording and the second stops it.
        click(R.id.labelPropertiesSoundButton);
        click(R.id.labelPropertiesSoundButton);
        // Mid-edit, both files are on disk. The deleted photo is not yet removed, and the new
        // recording is already written. The cancel and save tests start from this state.
        assertTrue(image.exists());
        assertTrue(sound.exists());
    }

    @Test
    public void cancelKeepsDeletedFilesAndDropsAddedOnes() throws Exception {
        deletePhotoAndRecordSound();
        click(R.id.labelPropertiesCancelButton);
        assertTrue(host.cancelled);
        assertTrue(image.exists());
        // Cancel undoes the edit on disk: the added recording goes, and the photo deleted during
        // the edit stays.
        assertFalse(sound.exists());
    }

    @Test
    public void saveDropsDeletedFilesAndKeepsAddedOnes() throws Exception {
        deletePhotoAndRecordSound();
        click(R.id.labelPropertiesSaveButton);
        // The saved waypoint no longer lists the photo but does have a sound.
        assertEquals(0, host.saved.getMediaItemCount());
        assertTrue(host.saved.isSound());
        assertFalse(image.exists());
        assertTrue(sound.exists());
    }

    @Test
    public void soundDeletedAndRecordedAgainIsKeptOnSave() throws Exception {
        open(true);
        // A long click deletes the existing sound after confirmation. The new recording then uses
        // the same file name, sound_7.m4a, so saving must not remove the file the edit deleted.
        view.findViewById(R.id.labelPropertiesSoundButton).performLongClick();
        confirmDelete();
        click(R.id.labelPropertiesSoundButton);
        click(R.id.labelPropertiesSoundButton);
        click(R.id.labelPropertiesSaveButton);
        assertTrue(host.saved.isSound());
        assertTrue(sound.exists());
    }
}
