/*
 * Robolectric tests that drive the main activity through MainActivityHost to work with waypoints:
 * the waypoint list with its swipe menu and delete mode, the properties screen with save, cancel
 * and delete, the photo gallery, and a YouTube item on a loaded track. Each test gets a new host
 * from setUp. recordWaypoints is the shared way to start recording and add named waypoints, and
 * later row names, marker counts and camera targets are checked against those names. Files left
 * for the recording track are checked through MainActivityHost.files.
 */
package com.fenrebex.trackkit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrebex.stubs.TileServer;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.ui.waypoint.list.row.WaypointListRow;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WaypointJobsTest {

    /**
     * Replaced before every test by setUp; its activity, controller and map are what every step
     * acts on.
     */
    private MainActivityHost host;

    @Before
    public void setUp() {
        host = new MainActivityHost();
    }

    /** Starts recording with the rec button and adds waypoints with the add button, named. */
    private void recordWaypoints(String... names) {
        // A fix is given before recording starts, and each waypoint gets its own fix 0.001 degrees
        // further north: Spring at 50.001, Bridge at 50.002, Hut at 50.003.
        host.fix(50, 10, 1);
        host.click(R.id.rec_button);
        for (int i = 0; i < names.length; i++) {
            host.fix(50 + 0.001 * (i + 1), 10, 1);
            // The add button opens the properties screen, where the name is typed and saved, which
            // adds one row and one "Waypoint" marker.
            host.click(R.id.mainActivityAddWaypointButton);
            host.type(R.id.labelPropertiesNameEditText, names[i]);
            host.click(R.id.labelPropertiesSaveButton);
        }
    }

    @Test
    public void listShowsTheWaypointsMapsOneAndDeletesOneAndSeveral() throws Exception {
        recordWaypoints("Spring", "Bridge", "Hut");
        // while recording, a long press adds a waypoint where labels are set to be waypoints
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.LABEL_AS_WAYPOINT, true);
        // Added last, so the list order becomes Spring Bridge Hut Peak.
        host.map.performLongClick(new LatLng(50.01, 10));
        // Idles the looper so the properties screen is open before its name field is typed into.
        host.idle();
        host.type(R.id.labelPropertiesNameEditText, "Peak");
        host.click(R.id.labelPropertiesSaveButton);
        host.menu(R.string.main_waypoints);
        assertEquals("Spring Bridge Hut Peak", host.rowNames());
        // Each waypoint has one marker titled "Waypoint", so the marker count follows the row
        // count through the deletes below.
        assertEquals(4, host.markers("Waypoint"));

        // a right swipe shows the row's map and delete buttons; map goes to the waypoint
        host.touch(host.row(1), 100, 30, 300);
        // The swipe is checked through the row's own state before its map button is used.
        assertTrue(((WaypointListRow) host.row(1)).isAdditionalMenuShow());
        host.click(host.row(1).findViewById(R.id.waypointListRowMapButton));
        // The map button closes the list fragment.
        assertNull(host.fragment("WaypointListFragment"));
        // Row 1 is Bridge, recorded at latitude 50.002 by recordWaypoints, so the camera centres
        // there.
        assertEquals(new LatLng(50.002, 10), host.map.getCameraPosition().target);

        // The list is reopened because the map button closed it.
        host.menu(R.string.main_waypoints);
        host.touch(host.row(0), 100, 30, 300);
        host.click(host.row(0).findViewById(R.id.waypointListRowDeleteButton));
        assertEquals("Bridge Hut Peak", host.rowNames());
        assertEquals(3, host.markers("Waypoint"));

        // In delete mode the checked rows 0 and 2 of "Bridge Hut Peak" are Bridge and Peak,
        // leaving only Hut.
        host.click(R.id.waypointListDeleteModeButton);
        host.click(host.row(0).findViewById(R.id.waypointListDeleteCheckBox));
        host.click(host.row(2).findViewById(R.id.waypointListDeleteCheckBox));
        host.click(R.id.waypointListDeleteButton);
        assertEquals("Hut", host.rowNames());
        assertEquals(1, host.markers("Waypoint"));
    }

    @Test
    public void propertiesEditNameNoteIconUrlPhotosAndSoundSaveCancelAndDelete() throws Exception {
        recordWaypoints("Spring", "Bridge", "Hut");
        // a marker tap opens the waypoint; next and previous go round the track's waypoints
        host.map.performMarkerClick(host.marker("Waypoint", 0));
        host.idle();
        // The first marker is the first of the track's three waypoints.
        assertEquals("1 from 3", host.text(R.id.labelPropertiesWaypointsNumTextView));
        // Previous from the first waypoint wraps to the last one (Hut), and next from the last
        // wraps back to the first (Spring).
        host.click(R.id.labelPropertiesPreviousWaypointButton);
        assertEquals("Hut", host.text(R.id.labelPropertiesNameEditText));
        host.click(R.id.labelPropertiesNextButton);
        assertEquals("Spring", host.text(R.id.labelPropertiesNameEditText));
        // Save stays hidden until a field changes; typing the note shows it.
        assertFalse(host.shown(R.id.labelPropertiesSaveButton));

        host.type(R.id.labelPropertiesNoteEditText, "cold water");
        assertTrue(host.shown(R.id.labelPropertiesSaveButton));
        // After this helper the properties fragment is closed and the first marker's icon resource
        // is icon_10.
        host.editProperties("spring.example");
        assertNull(host.fragment("WaypointPropertiesFragment"));
        assertEquals(R.drawable.icon_10, host.marker("Waypoint", 0).getIcon().getResourceId());

        // the list shows it with note, sound and photos; a tap opens it as saved, and it plays
        host.menu(R.string.main_waypoints);
        // A touch with last argument 0 opens the row's waypoint instead of swiping it.
        host.touch(host.row(0), 100, 30, 0);
        assertEquals("cold water", host.text(R.id.labelPropertiesNoteEditText));
        host.assertEditedProperties("spring.example");
        // Waypoint 1's two photos and its sound are kept in the recording track's folder as
        // image_1_n and sound_1.
        assertEquals("[image_1_1.jpg, image_1_2.jpg, sound_1.m4a]", MainActivityHost.files("recordingTrack"));

        // cancel drops the edit and the photo it took; delete removes the waypoint and its files
        host.type(R.id.labelPropertiesNameEditText, "Well");
        // The extra photo is taken while the edit is open.
        host.addPhoto(false);
        host.click(R.id.labelPropertiesCancelButton);
        assertEquals("Spring Bridge Hut", host.rowNames());
        // The file list is unchanged after cancel, so the photo taken during the cancelled edit is
        // gone.
        assertEquals("[image_1_1.jpg, image_1_2.jpg, sound_1.m4a]", MainActivityHost.files("recordingTrack"));
        host.touch(host.row(0), 100, 30, 0);
        host.type(R.id.labelPropertiesNameEditText, "Well");
        host.click(R.id.labelPropertiesSaveButton);
        assertEquals("Well Bridge Hut", host.rowNames());
        host.touch(host.row(0), 100, 30, 0);
        // Delete asks for confirmation, answered by the "Delete" action button.
        host.click(R.id.labelPropertiesDeleteButton);
        host.actionButton("Delete");
        assertEquals("Bridge Hut", host.rowNames());
        assertEquals(2, host.markers("Waypoint"));
        // Deleting the waypoint also removed all its files.
        assertEquals("[]", MainActivityHost.files("recordingTrack"));
    }

    @Test
    public void galleryShowsTheWaypointsPhotosRotatesAndDeletesOne() throws Exception {
        host.fix(50, 10, 1);
        host.click(R.id.rec_button);
        // The add button opens the properties screen that the gallery helper works in.
        host.click(R.id.mainActivityAddWaypointButton);
        host.galleryRotatesAndDeletes("Waypoint");
        // the gallery left the activity's fragments alone: a rotation recreates the map
        host.activity = host.controller.recreate().get();
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentById(R.id.map));
        host.click(R.id.labelPropertiesSaveButton);
        // After the gallery's rotate and delete, one image file is left.
        assertEquals("[image_1_1.jpg]", MainActivityHost.files("recordingTrack"));
    }

    @Test
    public void youTubeItemOfALoadedTrackOpensInThePlayer() throws Exception {
        // a track downloaded with a YouTube video on its waypoint, opened from the track list
        LocalTrackList.INSTANCE.getTrackList();
        // RecordedTrack.make builds the test track; saving it as "walk" gives the cache its stored
        // copy.
        Track track = RecordedTrack.make(50);
        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(track, track.saveTrack("walk")));
        // Port 0 lets the system pick a free port; the thumbnail property points to it and is
        // cleared in the finally block so no later test sees it.
        TileServer thumbnails = TileServer.start(0);
        System.setProperty("trackkit.youtube.thumbnails", "http://127.0.0.1:" + thumbnails.getPort() + "/vi/");
        try {
            host.menu(R.string.main_track_list);
            host.touch(host.activity.findViewById(R.id.localTrackRowSwipeView), 50, 20, 0);
            // The track loads asynchronously, so the test waits until its waypoint marker exists.
            host.waitFor(() -> host.marker("Waypoint", 0) != null);
            host.map.performMarkerClick(host.marker("Waypoint", 0));
            host.idle();
            assertEquals("Bridge", host.text(R.id.labelPropertiesNameEditText));

            // its thumbnail shows in the top gallery; a tap plays it in the gallery's player
            host.click(R.id.labelPropertiesGalleryPreviousButton);
            ImageView top = (ImageView) host.activity.findViewById(R.id.labelPropertiesTouchImageView2);
            // The thumbnail loads from the local server, so the test waits until the image view
            // has a drawable.
            host.waitFor(() -> top.getDrawable() != null);
            assertEquals("3 from 3", host.text(R.id.labelPropertiesGalleryImageCountTextVIew));
            host.touch(top, 100, 30, 0);
            assertEquals("3 from 3", host.text(R.id.imageGalleryTitleTextView));
            assertTrue(host.shown(R.id.imageGalleryVideoView));
            // The click view's parent is the gallery container, and child order in it is the
            // drawing order checked below.
            ViewGroup gallery = (ViewGroup) host.activity.findViewById(R.id.imageGalleryVideoClickView).getParent();
            View clickView = gallery.findViewById(R.id.imageGalleryVideoClickView);
            host.touch(clickView, 100, 30, 0);
            // playing, taps go to the player; paused, they reach the click view on top again
            assertEquals(gallery.indexOfChild(gallery.findViewById(R.id.imageGalleryPorogessBar)) - 1, gallery.indexOfChild(clickView));
            host.touch(clickView, 100, 30, 0);
            // Paused, the click view is the last child again, on top of the rest.
            assertEquals(gallery.getChildCount() - 1, gallery.indexOfChild(clickView));
        } finally {
            System.clearProperty("trackkit.youtube.thumbnails");
            thumbnails.stop();
        }
    }
}
