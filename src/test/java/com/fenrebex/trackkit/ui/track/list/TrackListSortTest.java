/*
 * Puts three tracks into the LocalTrackList singleton, shows TrackListFragment in Host, and drives
 * the sort menu by clicks. After each pick it reads the row titles in list order. Track B has
 * neither a create date nor a tag, and every order must still list it. The picks run on one
 * fragment in sequence, so each expected order depends on the picks before it. Picking type 4
 * twice in a row reverses the order.
 */
package com.fenrebex.trackkit.ui.track.list;

import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrebex.trackkit.FragmentHost;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackListSortTest {

    /** Hosts the list as MainActivity does, with its delegate calls. */
    public static class Host extends FragmentHost implements TrackListDelegate {
        /**
         * The fragment calls these delegate methods, but the test only looks at the row order, so
         * they do nothing.
         */
        public void showUserProfileFragment(TrackListFragment f, int profileID) {}
        public void showMergeTrackSaveFragment(TrackListFragment f, Track track, ArrayList<TrackCache> trackIDs) {}
        public void showTrackSaveFragment(TrackListFragment f, Track originalTrack, TrackCache track) {}
        public void trackListPrepareTrack(TrackListFragment f, TrackCache track) {}
        public void trackListDisplayPreparedTrack(TrackListFragment f) {}
        public void showOptimizationTrackSaveFragment(TrackListFragment f, Track originalTrack, TrackCache track) {}
        public void closeTrackList(TrackListFragment f) {}
    }

    /**
     * The two fixes lie km / 111.195 degrees apart in latitude, which gives a track length of km
     * kilometres.
     */
    private static TrackCache cache(String name, Date date, int time, double km, String tag, int type) {
        Track track = new Track();
        for (int i = 0; i < 2; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(52 + i * km / 111.195);
            track.addPoint(fix, false);
        }
        track.setName(name);
        track.setCreateDate(date);
        track.setTime(time);
        track.setTag(tag);
        track.setType(type);
        return new TrackCache(track, name);
    }

    /**
     * Opens the menu, idles so it appears, and picks a row. It idles again so the list redraws,
     * then joins the top-line text of every row.
     */
    private String sortBy(Host host, ListView list, int sortType) {
        host.findViewById(R.id.trackListSortButton).performClick();
        shadowOf(getMainLooper()).idle();
        // the sort menu lists the types bottom-up, from type 5 at row 0; row n has id 11 * (n + 1)
        host.findViewById(11 * (6 - sortType)).performClick();
        shadowOf(getMainLooper()).idle();
        String names = "";
        for (int i = 0; i < list.getCount(); i++) {
            names += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.localTrackRowTopTextView)).getText();
        }
        return names;
    }

    @Test
    public void sortOrdersKeepImportedTracksWithoutDateOrTag() {
        LocalTrackList.INSTANCE.getTrackList(); // fresh directory: an empty list
        LocalTrackList.INSTANCE.addTrackCache(cache("A", new Date(3000), 100, 0.5, "b", 6));
        LocalTrackList.INSTANCE.addTrackCache(cache("B", null, 300, 0.9, null, 3)); // imported GPX
        LocalTrackList.INSTANCE.addTrackCache(cache("C", new Date(1000), 200, 0.1, "a", 1));
        // The activity is built after the three caches are added, so the fragment lists all three.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the fragment at once, so its views exist for the lookups that follow.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, new TrackListFragment()).commitNow();
        ListView list = host.findViewById(R.id.trackListListView);

        assertEquals("BCA", sortBy(host, list, 1));
        assertEquals("ACB", sortBy(host, list, 2));
        assertEquals("CAB", sortBy(host, list, 3));
        assertEquals("CBA", sortBy(host, list, 5));
        // Type 4 is picked here right after type 5, so this is the first of the two picks that
        // show reversal.
        assertEquals("BCA", sortBy(host, list, 4));
        assertEquals("ACB", sortBy(host, list, 4)); // the same type again reverses
        assertEquals("ABC", sortBy(host, list, 0));
    }
}
