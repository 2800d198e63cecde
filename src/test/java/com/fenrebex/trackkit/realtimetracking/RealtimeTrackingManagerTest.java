/*
 * Drives the RealtimeTrackingManager singleton through create and join requests and through saving
 * and reloading its group list. Each request reports to the Answer callback, which writes its
 * outcome into the inherited result field. The inherited await() then returns that outcome. The
 * singleton keeps its groups between tests, so setUp stops updates, drops the delegate and clears
 * the groups before every test.
 */
package com.fenrebex.trackkit.realtimetracking;

import android.location.Location;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.StandInRequests;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingJoinGroupHandler;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingPoint;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Against the realtime server stand-in started by StandInsListener. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTrackingManagerTest extends StandInRequests {

    /**
     * This is the one shared instance, so whatever a test leaves in it is still there for the next
     * test unless setUp clears it.
     */
    private final RealtimeTrackingManager manager = RealtimeTrackingManager.INSTANCE;

    /** The callback of create, join and disconnect: result "ok" or the error message. */
    private class Answer implements RealtimeTrackingCreateGroupHandler, RealtimeTrackingJoinGroupHandler, RealtimeTrackingDisconnectGroupHandler {
        @Override
        public void successful() {
            // The value written here is what the test reads back through await().
            result = "ok";
        }

        @Override
        public void error(String errorMessage) {
            result = errorMessage;
        }
    }

    private final Answer answer = new Answer();

    @Before
    public void setUp() {
        // Stops any periodic update left over from an earlier test before the groups it would
        // touch are cleared.
        manager.stopUpdate();
        manager.setDelegate(null);
        manager.getGroups().clear();
    }

    /**
     * Every request takes a position. The bearing is fixed at 90 so that only the coordinates
     * change between calls.
     */
    private static Location location(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(90);
        return location;
    }

    @Test
    public void joinUnknownGroupRefused() throws Exception {
        // The group key is unknown, so the refusal message comes back through error().
        manager.requestJoinToGroup("nosuchgroup", location(1, 2), "Bob", 0, answer);
        assertEquals("Can't join the group: The group doesn't exist", await());
        // A refused join adds no group.
        assertEquals(0, manager.getGroupCount());

        // a refusal with status 200 is reported as the error alone, not followed by a success
        manager.requestCreateNewGroup(location(1, 2), "Alice", 0, 60, answer);
        assertEquals("ok", await());
        // The key exists this time, but the name is null, which makes the server refuse. The count
        // stays at 1, the group created just before.
        manager.requestJoinToGroup(manager.getGroup(0).getGroupKey(), location(1, 2), null, 0, answer);
        assertEquals("Can't join the group: Error: name is missing", await());
        assertEquals(1, manager.getGroupCount());
    }

    @Test
    public void groupListSavedAndReloaded() throws Exception {
        // The group is later found by the third argument, "G". The assertions show that the sixth
        // argument, 30, is the update range.
        RealtimeTrackingGroup group = new RealtimeTrackingGroup("S", "P", "G", "Hikers", 2, 30, 1000L);
        // The member is found later by its second argument, "K". Its marker is 4.
        RealtimeTrackingUser user = new RealtimeTrackingUser("Bob", "K", 4);
        user.addPoint(new RealtimeTrackingPoint(new LatLng(1.5, 2.5), 45, 1234567L));
        // The show flag here and the update-location flag on the group are set to false so the
        // final assertions prove that both survive the save and reload.
        user.setShow(false);
        group.addMember(user);
        group.setUpdateLocation(false);
        manager.getGroups().add(group);
        manager.saveGroupList();
        // the list holds the secret keys, so other users may not change it
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(new File(AdditionalFunctions.trackKitDirectory(), "RTGroupList.list").toPath());
        assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE));

        manager.getGroups().clear();
        // getGroupList is private. It is called through reflection so the cleared singleton
        // rereads the file that saveGroupList just wrote.
        Method getGroupList = RealtimeTrackingManager.class.getDeclaredMethod("getGroupList");
        getGroupList.setAccessible(true);
        getGroupList.invoke(manager);

        RealtimeTrackingGroup loaded = manager.getGroup("G");
        assertNotNull(loaded);
        assertEquals("Hikers", loaded.getName());
        assertEquals(30, loaded.getUpdateRange());
        assertFalse(loaded.isUpdateLocation());
        RealtimeTrackingUser member = loaded.getMember("K");
        assertEquals(4, member.getMarker());
        assertFalse(member.isShow());
        // The last point must come back with the same coordinate and date it was saved with.
        assertEquals(new LatLng(1.5, 2.5), member.getLastPoint().getCoordinate());
        assertEquals(1234567L, member.getLastPoint().getDate());
    }
}
