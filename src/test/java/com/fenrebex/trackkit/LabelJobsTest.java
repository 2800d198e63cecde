/*
 * Exercises the label jobs from the main screen: making labels by long presses on the map,
 * listing, opening and deleting them, editing every property, and the photo gallery. Each check of
 * what was saved calls LabelManager's own loading method by reflection, so the test reads the
 * labels back from the label list file as a fresh start would. MainActivityHost supplies the taps,
 * touches, photos and waits. The tests share the LabelManager singleton, which is why setUp
 * reloads it before building the activity.
 */
package com.fenrebex.trackkit;

import android.media.MediaPlayer;

import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.ui.label.list.row.LabelListRow;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LabelJobsTest {

    private MainActivityHost host;

    /** What the app does when it starts: LabelManager reads labels/labelList.llist. */
    private static void loadLabels() throws Exception {
        // getDeclaredMethod finds the no-argument method whatever its access, and setAccessible
        // lets invoke call it from outside the class.
        Method load = LabelManager.class.getDeclaredMethod("loadLabelList");
        load.setAccessible(true);
        load.invoke(LabelManager.INSTANCE);
    }

    @Before
    public void setUp() throws Exception {
        loadLabels(); // none in this test's fresh directory
        // The tests expect a long press to open the label properties screen, so this option is
        // held false before the activity starts.
        OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.LABEL_AS_WAYPOINT, false);
        host = new MainActivityHost();
    }

    /** Long presses on the map and saves a label with each name. */
    private void addLabels(String... names) {
        for (int i = 0; i < names.length; i++) {
            // Each label gets its own spot, latitude 47 + 0.01 × i: 47, 47.01, 47.02 and so on, at
            // longitude 11.
            host.map.performLongClick(new LatLng(47 + 0.01 * i, 11));
            // Lets the properties screen open before its name field is looked up.
            host.idle();
            host.type(R.id.labelPropertiesNameEditText, names[i]);
            host.click(R.id.labelPropertiesSaveButton);
        }
    }

    @Test
    public void listShowsTheLabelsMapsOneAndDeletesOneAndSeveral() throws Exception {
        addLabels("Hut", "Lake", "Cave", "Pass");
        host.menu(R.string.main_labels);
        // The list shows labels in the order they were added, and each one has a marker titled
        // "Label".
        assertEquals("Hut Lake Cave Pass", host.rowNames());
        assertEquals(4, host.markers("Label"));

        // a right swipe shows the row's map and delete buttons; map goes to the label
        host.touch(host.row(1), 100, 30, 300);
        assertTrue(((LabelListRow) host.row(1)).isAdditionalMenuShow());
        host.click(host.row(1).findViewById(R.id.waypointListRowMapButton));
        assertNull(host.fragment("LabelListFragment"));
        // Row 1 is the second label added, so the map centres on 47 + 0.01 × 1 = 47.01, 11, and
        // the list fragment is gone.
        assertEquals(new LatLng(47.01, 11), host.map.getCameraPosition().target);

        host.menu(R.string.main_labels);
        host.touch(host.row(0), 100, 30, 300);
        // Deleting row 0, the first label, leaves three rows and three markers.
        host.click(host.row(0).findViewById(R.id.waypointListRowDeleteButton));
        assertEquals("Lake Cave Pass", host.rowNames());
        assertEquals(3, host.markers("Label"));

        // a row opens its label; a new name is kept when leaving with back
        host.touch(host.row(0), 100, 30, 0);
        host.type(R.id.labelPropertiesNameEditText, "Tarn");
        host.click(R.id.labelPropertiesBackButton);
        assertEquals("Tarn Cave Pass", host.rowNames());

        // In delete mode, rows 0 and 2 are ticked and removed together, leaving the middle of the
        // three.
        host.click(R.id.waypointListDeleteModeButton);
        host.click(host.row(0).findViewById(R.id.waypointListDeleteCheckBox));
        host.click(host.row(2).findViewById(R.id.waypointListDeleteCheckBox));
        host.click(R.id.waypointListDeleteButton);
        assertEquals("Cave", host.rowNames());
        assertEquals(1, host.markers("Label"));
        // Reloading from the file shows that the deletion was saved, not just taken off the
        // screen.
        loadLabels();
        assertEquals("Cave", LabelManager.INSTANCE.getLabel(0).getName());
        assertEquals(1, LabelManager.INSTANCE.getLabelsCount());
    }

    @Test
    public void propertiesEditNameNoteIconUrlPhotosAndSoundKeptAcrossARestart() throws Exception {
        // a long press makes a new label
        host.map.performLongClick(new LatLng(47, 11));
        host.idle();
        host.type(R.id.labelPropertiesNameEditText, "Hut");
        host.type(R.id.labelPropertiesNoteEditText, "open in summer");
        host.editProperties("hut.example");
        addLabels("Lake");
        // The first label's directory, labels/1, holds the three files editProperties added: the
        // camera photo, the gallery photo and the recording.
        assertEquals(3, new File(AdditionalFunctions.trackKitDirectory(), "labels/1").list().length);
        // cancel drops a new label with the files it got
        host.map.performLongClick(new LatLng(47.1, 11));
        host.idle();
        // The photo gives the unsaved label its own files, so cancelling has something to clean
        // up.
        host.addPhoto(false);
        host.click(R.id.labelPropertiesCancelButton);
        // Only the first label's directory and the list file remain; the second label has no
        // files, and the cancelled one's directory was removed.
        assertEquals("[1, labelList.llist]", MainActivityHost.files("labels"));

        // after a restart the labels are on the map as saved
        host.controller.pause().stop().destroy();
        loadLabels();
        host = new MainActivityHost();
        assertEquals(2, host.markers("Label"));
        assertEquals(R.drawable.icon_10, host.marker("Label", 0).getIcon().getResourceId());
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from now on, so the player used for playback can be
        // checked after the recording is deleted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host.map.performMarkerClick(host.marker("Label", 0));
        host.idle();
        assertEquals("Hut", host.text(R.id.labelPropertiesNameEditText));
        assertEquals("open in summer", host.text(R.id.labelPropertiesNoteEditText));
        host.assertEditedProperties("hut.example");
        // a recording deleted while it plays stops playing
        host.click(R.id.labelPropertiesSoundButton);
        host.activity.findViewById(R.id.labelPropertiesSoundButton).performLongClick();
        host.idle();
        host.actionButton("Delete");
        // Three idles advance the clock three seconds, the length the host gives every recording,
        // before the button and the player are checked.
        host.idle(); host.idle(); host.idle();
        assertEquals(R.drawable.sound_button, host.background(R.id.labelPropertiesSoundButton));
        // The first player created, the one that was playing, must have been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Next and previous step between the saved labels, from the first to the second and back.
        host.click(R.id.labelPropertiesNextButton);
        assertEquals("Lake", host.text(R.id.labelPropertiesNameEditText));
        host.click(R.id.labelPropertiesPreviousWaypointButton);
        assertEquals("Hut", host.text(R.id.labelPropertiesNameEditText));

        // an existing label is changed in place and kept when leaving with back
        host.type(R.id.labelPropertiesNoteEditText, "open all year");
        host.click(R.id.labelPropertiesBackButton);
        // Leaving with back saved the changed note in place, as the reloaded first label shows.
        loadLabels();
        assertEquals("open all year", LabelManager.INSTANCE.getLabel(0).getNote());

        // delete removes it with its files
        host.map.performMarkerClick(host.marker("Label", 0));
        host.idle();
        host.click(R.id.labelPropertiesDeleteButton);
        host.actionButton("Delete");
        // Deleting the label removes its marker and its directory, leaving only the list file.
        assertEquals(1, host.markers("Label"));
        assertEquals("[labelList.llist]", MainActivityHost.files("labels"));
    }

    @Test
    public void galleryShowsTheLabelsPhotosRotatesAndDeletesOne() throws Exception {
        host.map.performLongClick(new LatLng(47, 11));
        host.idle();
        // Adds two photos, saves, reopens the label from its marker and deletes one photo in the
        // gallery.
        host.galleryRotatesAndDeletes("Label");
        host.click(R.id.labelPropertiesBackButton);
        // One of the two photo files remains in the label's directory.
        assertEquals(1, new File(AdditionalFunctions.trackKitDirectory(), "labels/1").list().length);
        loadLabels();
        // The saved image count matches what is left on disk.
        assertEquals(1, LabelManager.INSTANCE.getLabel(0).getImageCount());
    }
}
