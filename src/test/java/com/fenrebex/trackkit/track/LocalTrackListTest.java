/*
 * Saves two recorded tracks into the LocalTrackList singleton and checks that the list file
 * reloads them. It then truncates that file, checks that the reload marks the list damaged, and
 * checks that restoreTrackList rebuilds the list from the saved track files. The restore runs
 * while restoring is true, so the test polls that flag and idles the main looper between polls.
 */
package com.fenrebex.trackkit.track;

import com.fenrebex.trackkit.AdditionalFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalTrackListTest {

    @Test
    public void listSavedRestoredAndRebuiltWhenDamaged() throws Exception {
        LocalTrackList list = LocalTrackList.INSTANCE;
        list.getTrackList(); // no list file in this test's fresh directory: an empty list
        // The flag is reset here so the assertFalse after the reload tests that reload alone.
        list.damaged = false;
        for (double lat : new double[]{52.5, 48.1}) {
            Track track = RecordedTrack.make(lat);
            track.setName("Run " + lat);
            // saveTrack returns the file name it used. The second save of "run" comes back as
            // "run_1", as the assertion below shows.
            list.addTrackCache(new TrackCache(track, track.saveTrack("run")));
        }
        list.getTrackList();
        assertFalse(list.damaged);
        assertEquals(2, list.getTracksCount());
        assertEquals("run_1", list.getTrackCache(1).getFileName());
        assertEquals("Run 48.1", list.getTrackCache(1).getName());

        File file = new File(AdditionalFunctions.trackKitDirectory(), "tracks/tracksList.trklist");
        // Opening and closing the stream leaves the list file empty, and the next getTrackList
        // treats that as damaged.
        new FileOutputStream(file).close();
        list.getTrackList();
        assertTrue(list.damaged);
        list.restoreDelegate = null;
        list.restoreTrackList();
        // Polls for up to 500 × 10 ms = 5 s. Each pass idles the main looper so callbacks posted
        // by the restore can run.
        for (int i = 0; i < 500 && list.restoring; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(list.damaged);
        assertTrue(list.getTrackListManager().restored);
        assertEquals(2, list.getTracksCount());
        // A rebuilt track's length is recomputed from its points: five 0.001-degree steps ×
        // 111.195 m = 556 m.
        assertEquals(5 * 111.195, list.getTrackCacheWithServerID(-1).getDistance(), 0.5);
        // Reloading after the restore still gives two tracks, so the restore wrote a readable list
        // file.
        list.getTrackList();
        assertEquals(2, list.getTracksCount());
    }
}
