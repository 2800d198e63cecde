/*
 * Exercises realtime tracking from MainActivity's drawer: creating a group, joining one by key or
 * by opening a group file, showing and hiding members, leaving, handing updates to the background
 * service, and keeping row flags while scrolling. A second party's requests go straight to the
 * realtime server over HTTP through server(), whose URL comes from the trackkit.realtime.url
 * system property. RealtimeTrackingManager.INSTANCE is shared by all tests, so setUp and tearDown
 * stop its updates and setUp also empties its groups. Each test builds its own host, because some
 * first need a server-side group or a launch intent.
 */
package com.fenrebex.trackkit;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.service.RealtimeTrackingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Realtime tracking from the drawer, against the realtime server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeJobsTest {

    private final RealtimeTrackingManager manager = RealtimeTrackingManager.INSTANCE;
    private MainActivityHost host;

    @Before
    public void setUp() {
        manager.stopUpdate();
        // Group counts asserted later start from zero only because the list is emptied here.
        manager.getGroups().clear();
    }

    @After
    public void tearDown() {
        manager.stopUpdate();
    }

    /** Another person's request to the realtime server; the answer's body. */
    private static JSONObject server(String query) throws Exception {
        // Sends a GET to the server URL with the query appended and returns only the answer's body
        // object; optJSONObject gives null when there is no body.
        return new JSONObject(read(new URL(System.getProperty("trackkit.realtime.url") + "?" + query).openStream())).optJSONObject("body");
    }

    /** A group Alice made at 50.1, 8.6 (marker 2, updates every updateRate s); its key. */
    private static String alicesGroup(int updateRate) throws Exception {
        // The key comes from the public_key of the register answer; getString throws if that field
        // is missing.
        return server("action=register&name=Alice&marker=2&lat=50.1&lon=8.6&update_rate=" + updateRate).getString("public_key");
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token; an empty stream makes it throw NoSuchElementException.
        return new Scanner(in).useDelimiter("\\A").next();
    }


    private void type(int id, String text) {
        ((EditText) host.activity.findViewById(id)).setText(text);
    }

    /** Row i of a list with a header first. */
    private View row(int list, int i) {
        // getChildAt counts the views laid out on screen, so index 0 is the header and only
        // visible rows can be reached.
        return ((ListView) host.activity.findViewById(list)).getChildAt(i + 1);
    }

    private void join(String name, String key) throws Exception {
        host.menu(R.string.main_realtime_tracking);
        host.click(R.id.realtimeTrackingConnectButton);
        type(R.id.realtimeTrackingJoinNameEditText, name);
        type(R.id.realtimeTrackingJoinKeyEditText, key);
        // The fourth marker button is sent as marker 3, as joinByKey reads back from the server.
        host.click(R.id.realtimeTrackingJoinMarker4Button);
        host.click(R.id.realtimeTrackingJoinJoinButton);
        // Waiting for a count of exactly 1 relies on setUp having emptied the group list.
        host.waitFor(() -> manager.getGroupCount() == 1);
    }

    private boolean onMap(String name) {
        // Markers are matched by their title, which carries the member's name.
        return host.map.getMarkers().stream().anyMatch(marker -> name.equals(marker.getTitle()));
    }

    @Test
    public void createGroupAndShareKey() throws Exception {
        host = new MainActivityHost();
        host.menu(R.string.main_realtime_tracking);
        host.click(R.id.realtimeTrackingCreateGroupButton);
        type(R.id.realtimeTrackingCreateGroupNameEditText, "Hikers");
        host.click(R.id.realtimeTrackingCreateGroupMarker3Button);
        ((Spinner) host.activity.findViewById(R.id.realtimeTrackingCreateGroupFrequencySpinner)).setSelection(3);
        host.click(R.id.realtimeTrackingCreateCreateGroupButton);
        host.waitFor(() -> manager.getGroupCount() == 1);
        RealtimeTrackingGroup group = manager.getGroup(0);
        assertEquals(30, group.getUpdateRange());
        JSONObject body = server("action=locate&key=" + group.getGroupKey());
        assertEquals("Hikers", body.getString("name"));
        // The third marker button is stored as marker 2, one below the button's number.
        assertEquals(2, body.getInt("marker"));

        host.click(row(R.id.realtimeTrackingGroupListView, 0));
        host.click(R.id.realtimeTrackingPropertiesShareButton);
        host.click(host.withText(host.activity.getString(R.string.share_key)));
        // Sharing opens a chooser, and the mail intent it wraps travels as its EXTRA_INTENT.
        Intent mail = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(group.getGroupKey()));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // a file: Uri is refused beyond the app from targetSdk 24 on (FileUriExposedException)
        assertEquals("content", file.getScheme());
        // The shared file holds just the group key.
        assertEquals(group.getGroupKey(), read(host.activity.getContentResolver().openInputStream(file)));
    }

    @Test
    public void joinByKey() throws Exception {
        String key = alicesGroup(60);
        host = new MainActivityHost();
        join("Bob", key);
        assertEquals(key, manager.getGroup(0).getGroupKey());
        // The joiner is the first entry in members, so the group's creator is not listed there.
        JSONObject bob = server("action=locate&key=" + key).getJSONArray("members").getJSONObject(0);
        assertEquals("Bob", bob.getString("name"));
        assertEquals(3, bob.getInt("marker"));
    }

    @Test
    public void joinByOpeningGroupFile() throws Exception {
        String key = alicesGroup(60);
        // the mail app hands over the shared group.trackkitrttgroup, which holds the key
        Uri file = Uri.parse("content://mail.example/attachments/group.trackkitrttgroup");
        // The shadow content resolver answers this Uri with the key's bytes, so opening the file
        // yields the key.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(key.getBytes()));
        // Starting the activity with an ACTION_VIEW intent for the file opens the join form with
        // the key already filled in.
        host = new MainActivityHost(new Intent(Intent.ACTION_VIEW, file));
        assertEquals(key, host.text(R.id.realtimeTrackingJoinKeyEditText));
        type(R.id.realtimeTrackingJoinNameEditText, "Bob");
        // No marker is chosen here, so the join goes ahead with the form's default marker.
        host.click(R.id.realtimeTrackingJoinJoinButton);
        host.waitFor(() -> manager.getGroupCount() == 1);
        assertEquals(key, manager.getGroup(0).getGroupKey());
    }

    @Test
    public void membersOnMapAndInListHideShowLeave() throws Exception {
        String key = alicesGroup(60);
        host = new MainActivityHost();
        join("Bob", key);
        // joining locates the group at once, then every minute
        host.waitFor(() -> onMap("Alice"));

        host.click(row(R.id.realtimeTrackingGroupListView, 0));
        // The row view is kept and its show box clicked twice, which hides and then restores the
        // member's marker.
        View alice = row(R.id.realtimeTrackingPropertiesListView, 0);
        assertEquals("Alice", host.text(R.id.memberRowLeftTextView));
        host.click(alice.findViewById(R.id.memberRowShowCheckBox));
        assertFalse(onMap("Alice"));
        host.click(alice.findViewById(R.id.memberRowShowCheckBox));
        assertTrue(onMap("Alice"));
        host.click(R.id.realtimeTrackingPropertiesBackButton);
        View group = row(R.id.realtimeTrackingGroupListView, 0);
        // The group's show box hides and restores its members' markers in the same way the member
        // box does.
        host.click(group.findViewById(R.id.groupRowShowCheckBox));
        assertFalse(onMap("Alice"));
        host.click(group.findViewById(R.id.groupRowShowCheckBox));
        assertTrue(onMap("Alice"));

        host.click(group);
        host.click(R.id.realtimeTrackingPropertiesLeave);
        host.waitFor(() -> manager.getGroupCount() == 0);
        assertFalse(onMap("Alice"));
        // After leaving, the server lists no members for the group.
        assertEquals(0, server("action=locate&key=" + key).getJSONArray("members").length());
    }

    @Test
    public void backgroundHandsUpdatesToService() throws Exception {
        // An update rate of 1 s keeps the wait for the service's post short.
        String key = alicesGroup(1);
        host = new MainActivityHost();
        join("Bob", key);
        String bobsKey = manager.getGroup(0).getPublicKey();

        host.controller.pause();
        // Pausing the activity starts the service with the public keys of the joined groups, here
        // the single group's key.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertArrayEquals(new String[]{bobsKey}, started.getStringArrayExtra("publicKeys"));
        // the system runs the service, which posts the device's positions to the server
        ServiceController<RealtimeTrackingService> service = Robolectric.buildService(RealtimeTrackingService.class, started).create().startCommand(0, 1);
        host.fix(50.3, 8.9, 1);
        // Passes once the server shows the member at the latitude of the new fix.
        host.waitFor(() -> server("action=locate&key=" + key).getJSONArray("members").getJSONObject(0).getDouble("lat") == 50.3);

        host.controller.resume();
        // Resuming stops the same service component that pausing started.
        assertEquals(started.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        // Only the controller ran the service's lifecycle, so the test ends it here.
        service.destroy();
    }

    @Test
    public void scrollingGroupListKeepsShowFlags() {
        host = new MainActivityHost();
        for (int i = 0; i < 10; i++) {
            RealtimeTrackingGroup group = new RealtimeTrackingGroup("S", "P" + i, "G" + i, "Group " + i, 0, 3600, 1000L);
            // Only the first of the ten groups is marked as shown.
            group.setShow(i == 0);
            manager.getGroups().add(group);
        }
        host.menu(R.string.main_realtime_tracking);
        // rows scrolled out are filled with other groups
        for (int i = 0; i < 20; i++) {
            ((ListView) host.activity.findViewById(R.id.realtimeTrackingGroupListView)).scrollListBy(50);
            host.idle();
        }
        for (int i = 0; i < 10; i++) {
            // A recycled row must not write its old checkbox state onto the group it is bound to
            // next.
            assertEquals(i == 0, manager.getGroup(i).isShow());
        }
    }
}
