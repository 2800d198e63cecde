/*
 * Exercises the track server jobs from the track list. It uploads local tracks with media, lists
 * them on the server tab, toggles private and public, shares a link, downloads and updates a local
 * copy, resends an edited one, deletes, switches accounts and reports a track that cannot be
 * loaded. It extends StandInRequests for result, await() and the logIn handler. setUp loads the
 * local list and broadcasts connectivity so the app counts as online. It then builds the host,
 * logs out and logs in to a newly registered account, blocking on await() until the server
 * answers. Rows on the server tab follow ServerManager.INSTANCE.tracks, so their indices are
 * looked up in that list.
 */
package com.fenrebex.trackkit;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.server.track.ServerListTrack;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.waypoint.Waypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server track jobs on the track list's server tab, against the track server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTrackJobsTest extends StandInRequests {

    private MainActivityHost host;

    @Before
    public void setUp() throws Exception {
        LocalTrackList.INSTANCE.getTrackList();
        // online: the system's sticky connectivity broadcast reaches each receiver registered
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host = new MainActivityHost();
        // Logging out first clears any authorization left by an earlier test.
        ServerManager.INSTANCE.logOut();
        ServerManager.INSTANCE.requestAuthorization(register(), "secret1", logIn);
        // await() returns "ok" only from the handler's success. An error yields the error code's
        // name and a timeout yields null, and both fail here.
        assertEquals("ok", await());
    }

    /** A new account's email, its password secret1. */
    private String register() throws Exception {
        // Eight characters of a random UUID make each email new, so repeated registrations during
        // one server run do not collide.
        String email = "t" + UUID.randomUUID().toString().substring(0, 8) + "@tracks.example";
        register("Tom", email, "secret1");
        return email;
    }

    /** A saved local track whose waypoint has a photo and a sound. */
    private TrackCache localTrack(String name, double lat) throws Exception {
        Track track = RecordedTrack.make(lat);
        track.setName(name);
        // Setting the sound checksum before saving gives the waypoint a sound entry, whose file is
        // written below.
        track.getWaypoint(0).setSoundMD5("md5s");
        String dir = track.saveTrack(name);
        Waypoint waypoint = track.getWaypoint(0);
        File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + dir);
        // Writes an 8×8 RGB image with javax.imageio, which works because the tests run on the
        // JVM. The file name joins the waypoint id and the first media item's id, the same pattern
        // the download check looks for.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                new File(trackDir, "image_" + waypoint.getId() + "_" + waypoint.getMediaItem(0).getId() + ".jpg"));
        // Three known bytes let the downloaded sound be compared byte for byte.
        Files.write(new File(trackDir, "sound_" + waypoint.getId() + ".m4a").toPath(), new byte[]{4, 5, 6});
        TrackCache cache = new TrackCache(track, dir);
        LocalTrackList.INSTANCE.addTrackCache(cache);
        return cache;
    }

    private View row(int index) {
        // Indexes the views laid out on screen, which covers every row while the lists hold at
        // most three tracks.
        return ((ListView) host.activity.findViewById(R.id.trackListListView)).getChildAt(index);
    }

    private void clickInRow(int index, int id) {
        host.click(row(index).findViewById(id));
    }

    private ServerListTrack serverTrack(int id) {
        return ServerManager.INSTANCE.getServerTrackWithServerID(id);
    }

    private int background(View view) {
        // Returns the resource id the background was created from, so it can be compared with
        // R.drawable ids to tell the button's state.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void uploadListLockShareDownloadUpdateAndDelete() throws Exception {
        final TrackCache a = localTrack("Alps", 46.5);
        localTrack("Bay", 47.5);
        localTrack("Cape", 48.5);
        host.menu(R.string.main_track_list);
        for (int i = 0; i < 3; i++) {
            final TrackCache cache = LocalTrackList.INSTANCE.getTrackCache(i);
            clickInRow(i, R.id.localTrackRowUploadButton);
            // Each upload is awaited until the server list holds a track with the cache's server
            // id, and only then does the next one start.
            host.waitFor(() -> serverTrack(cache.getServerId()) != null);
        }
        // in step with the server: the row's button goes to the server list
        assertEquals(R.drawable.t_gotoserverlist, background(row(0).findViewById(R.id.localTrackRowUploadButton)));

        host.click(R.id.serverTracksButton);
        assertEquals(3, ((ListView) host.activity.findViewById(R.id.trackListListView)).getCount());
        // The server tab's order follows ServerManager's list, so the row index of Alps is looked
        // up there.
        int ia = ServerManager.INSTANCE.tracks.indexOf(serverTrack(a.getServerId()));
        assertEquals("Alps", ((TextView) row(ia).findViewById(R.id.serverTrackRowTopTextView)).getText().toString());

        // private and public again
        clickInRow(ia, R.id.serverTrackRowLockButton);
        // getAccess false means private, which the row shows with the private-on drawable.
        host.waitFor(() -> !serverTrack(a.getServerId()).getAccess());
        assertEquals(R.drawable.t_private_on, background(row(ia).findViewById(R.id.serverTrackRowLockButton)));
        clickInRow(ia, R.id.serverTrackRowLockButton);
        host.waitFor(() -> serverTrack(a.getServerId()).getAccess());

        // share its link
        clickInRow(ia, R.id.serverTrackRowShareButton);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        // The link is the share address with the server id and .gpx appended.
        assertEquals("http://share.example/maps_s3/index.php?track=" + a.getServerId() + ".gpx",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // download into a local track with its media, after its local copy was deleted
        final int id = a.getServerId();
        host.click(R.id.localTracksButton);
        // Row 0 is Alps, the first track added.
        clickInRow(0, R.id.localTrackRowDeleteButton);
        host.click(R.id.serverTracksButton);
        clickInRow(ia, R.id.serverTrackRowDownloadButton);
        // Downloading creates a new local cache that carries the server id.
        host.waitFor(() -> LocalTrackList.INSTANCE.getTrackCacheWithServerID(id) != null);
        TrackCache copy = LocalTrackList.INSTANCE.getTrackCacheWithServerID(id);
        Waypoint waypoint = Track.trackFromFile(copy.getFileName()).getWaypoint(0);
        File copyDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + copy.getFileName());
        File photo = new File(copyDir, "image_" + waypoint.getId() + "_" + waypoint.getMediaItem(0).getId() + ".jpg");
        File sound = new File(copyDir, "sound_" + waypoint.getId() + ".m4a");
        assertEquals("Alps", copy.getName());
        assertTrue(photo.exists());
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(sound.toPath()));
        // With the local copy in step, the download button is hidden.
        assertEquals(View.INVISIBLE, row(ia).findViewById(R.id.serverTrackRowDownloadButton).getVisibility());

        // update a local copy that differs from the server's
        copy.setEditDate(new Date(0));
        sound.delete();
        host.click(R.id.localTracksButton);
        host.click(R.id.serverTracksButton);
        assertEquals(R.drawable.t_update, background(row(ia).findViewById(R.id.serverTrackRowDownloadButton)));
        clickInRow(ia, R.id.serverTrackRowDownloadButton);
        host.waitFor(() -> sound.exists());
        // After the update, the copy's edit date equals the server's edition date.
        host.waitFor(() -> copy.getEditDate().equals(serverTrack(id).getEdition_date()));
        assertTrue(photo.exists());
        // The update reuses the existing cache object instead of adding a second one.
        assertEquals(copy, LocalTrackList.INSTANCE.getTrackCacheWithServerID(id));

        // edit the local copy, then send it in place of the server's
        host.click(R.id.localTracksButton);
        // The downloaded copy was appended to the list, so its row index is looked up.
        int ic = LocalTrackList.INSTANCE.indexOfTrack(copy);
        clickInRow(ic, R.id.localTrackRowMoreButton);
        clickInRow(ic, R.id.localTrackRowEditButton);
        host.waitFor(() -> host.activity.findViewById(R.id.nameEditText) != null);
        ((TextView) host.activity.findViewById(R.id.nameEditText)).setText("Alpine");
        host.click(R.id.saveTrackDialogOkButton);
        host.waitFor(() -> "Alpine".equals(copy.getName()));
        // The rename makes the copy newer than the server's, so its upload button shows update.
        assertEquals(R.drawable.t_update, background(row(ic).findViewById(R.id.localTrackRowUploadButton)));
        clickInRow(ic, R.id.localTrackRowUploadButton);
        host.waitFor(() -> serverTrack(id) != null && "Alpine".equals(serverTrack(id).getName()));
        // the server has the track before its answer reaches the app
        host.waitFor(() -> background(row(ic).findViewById(R.id.localTrackRowUploadButton)) == R.drawable.t_gotoserverlist);
        // There are still three server tracks, so the upload replaced the existing one instead of
        // adding another.
        assertEquals(3, ServerManager.INSTANCE.tracks.size());
        host.click(R.id.serverTracksButton);
        ia = ServerManager.INSTANCE.tracks.indexOf(serverTrack(id));
        assertEquals("Alpine", ((TextView) row(ia).findViewById(R.id.serverTrackRowTopTextView)).getText().toString());

        // delete one, then the others through delete mode and select all
        clickInRow(ia, R.id.serverTrackRowDeleteButton);
        host.waitFor(() -> ServerManager.INSTANCE.tracks.size() == 2);
        host.click(R.id.trackListMenuButton);
        host.click(R.id.trackListDeleteTracksButton);
        host.click(R.id.trackListSelectAllButton);
        host.click(R.id.trackListDeleteButton);
        // After the single delete leaves two, delete mode with select all removes the rest.
        host.waitFor(() -> ServerManager.INSTANCE.tracks.isEmpty());
        host.click(R.id.trackListRefreshServerListButton);
        // The refresh must bring back a list that is present and still empty.
        host.waitFor(() -> ServerManager.INSTANCE.tracks != null && ServerManager.INSTANCE.tracks.isEmpty());
        assertEquals(0, ((ListView) host.activity.findViewById(R.id.trackListListView)).getCount());
    }

    @Test
    public void anotherAccountSeesOnlyItsOwnTracks() throws Exception {
        final TrackCache a = localTrack("Alps", 46.5);
        host.menu(R.string.main_track_list);
        clickInRow(0, R.id.localTrackRowUploadButton);
        host.waitFor(() -> serverTrack(a.getServerId()) != null);
        // Returns to the map, where the profile button is reached.
        host.click(R.id.trackListMapButton);

        // log out on the profile, then log in with another account from the track list
        host.click(R.id.mainActivityMenuProfileButton);
        host.click(R.id.userProfileViewLogOutButton);
        // Confirms the log-out dialog through its button text.
        host.click(host.withText(host.activity.getString(R.string.log_out)));
        host.click(R.id.userProfileOkButton);
        host.menu(R.string.main_track_list);
        host.click(R.id.serverTracksButton);
        host.click(R.id.trackListLoginButton);
        ((TextView) host.activity.findViewById(R.id.userProfileLogInViewEmailEditText)).setText(register());
        ((TextView) host.activity.findViewById(R.id.userProfileLogInViewPasswordEditText)).setText("secret1");
        host.click(R.id.userProfileLogInViewLogInButton);
        host.waitFor(() -> ServerManager.INSTANCE.isHasAuthorizationInfo());
        host.click(R.id.userProfileOkButton);
        // The second account's server list loads empty, even though the first account uploaded a
        // track.
        host.waitFor(() -> ServerManager.INSTANCE.tracks != null && ServerManager.INSTANCE.tracks.isEmpty());
        assertEquals(0, ((ListView) host.activity.findViewById(R.id.trackListListView)).getCount());
    }

    @Test
    public void uploadOfADamagedTrackSaysItCannotLoadIt() throws Exception {
        TrackCache a = localTrack("Alps", 46.5);
        // Without track.json the upload cannot read the track.
        new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + a.getFileName() + "/track.json").delete();
        host.menu(R.string.main_track_list);
        clickInRow(0, R.id.localTrackRowUploadButton);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Idling lets the dialog finish showing before its message is read.
        host.idle();
        assertEquals(host.activity.getString(R.string.cant_load_tracks), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server id stays -1, so nothing was uploaded.
        assertEquals(-1, a.getServerId());
    }
}
