package com.fenrebex.trackkit.track.merge;

import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackMergeManagerTest {

    private Track merged;

    @Test
    public void mergesTwoSavedTracks() throws Exception {
        ArrayList<TrackCache> caches = new ArrayList<>();
        for (double lat : new double[]{52.5, 48.1}) {
            Track track = RecordedTrack.make(lat);
            caches.add(new TrackCache(track, track.saveTrack("merge")));
        }
        TrackMergeManager.INSTANCE.delegate = new TrackMergeManagerDelegate() {
            public void mergeProgressChange(int progress) {
            }

            public void mergeComplete(Track track, ArrayList<TrackCache> baseTrackCaches) {
                merged = track;
            }

            public void mergeCanceled() {
            }
        };
        assertTrue(TrackMergeManager.INSTANCE.mergeTracks(caches, 2));
        for (int i = 0; i < 500 && merged == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(merged);
        assertEquals(12, merged.getCountOfPoints());
        assertEquals(2, merged.getWaypointsCount());
        // No distance or time is counted between the two tracks.
        assertEquals(10 * 111.195, merged.getDistance(), 1);
        assertEquals(200, merged.getTime());
        assertEquals(52.505, merged.getNortEastBoundLat(), 1e-9);
        assertEquals(48.1, merged.getSouthWestBoundLat(), 1e-9);
    }
}
