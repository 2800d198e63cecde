package com.fenrebex.trackkit.realtimetracking;

import android.location.Location;

import com.fenrebex.trackkit.StandInRequests;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingJoinGroupHandler;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingPoint;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingBody;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingResponse;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Against the realtime server stand-in started by StandInsListener. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTrackingManagerTest extends StandInRequests {

    private final RealtimeTrackingManager manager = RealtimeTrackingManager.INSTANCE;

    /** The callback of create, join and disconnect: result "ok" or the error message. */
    private class Answer implements RealtimeTrackingCreateGroupHandler, RealtimeTrackingJoinGroupHandler, RealtimeTrackingDisconnectGroupHandler {
        @Override
        public void successful() {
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
        manager.stopUpdate();
        manager.setDelegate(null);
        manager.getGroups().clear();
    }

    private static Location location(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(90);
        return location;
    }

    private RealtimeTrackingBody locate(String key) {
        final RealtimeTrackingResponse[] response = new RealtimeTrackingResponse[1];
        manager.requestUpdateGroup(new ArrayList<>(Collections.singletonList(key)), false, new RealtimeTrackingUpdateGroupHandler() {
            @Override
            public void successful(RealtimeTrackingResponse r) {
                response[0] = r;
            }

            @Override
            public void error(String errorMessage) {
            }
        });
        return response[0].body[0];
    }

    @Test
    public void createJoinPostLocateLeave() throws Exception {
        manager.requestCreateNewGroup(null, "Alice", 1, 5, answer);
        assertEquals("ok", await());
        RealtimeTrackingGroup alice = manager.getGroup(0);
        String key = alice.getGroupKey();
        assertEquals(alice.getPublicKey(), key);

        manager.requestJoinToGroup(key, null, "Bob", 3, answer);
        assertEquals("ok", await());
        RealtimeTrackingGroup bob = manager.getGroup(1);
        assertEquals(key, bob.getGroupKey());
        assertNotEquals(key, bob.getPublicKey());
        assertEquals(5, bob.getUpdateRange());

        // One timer tick: the device's position goes to both groups, then both are located
        final Object mapUpdated = new Object();
        final boolean[] updated = {false};
        manager.setDelegate(new RealtimeTrackingManagerHandler() {
            @Override
            public Location getUserLocation() {
                return location(50.1, 8.6);
            }

            @Override
            public void updateMap() {
                synchronized (mapUpdated) {
                    updated[0] = true;
                    mapUpdated.notifyAll();
                }
            }
        });
        manager.startUpdate();
        synchronized (mapUpdated) {
            if (!updated[0]) {
                mapUpdated.wait(10000);
            }
        }
        manager.stopUpdate();
        assertTrue(updated[0]);
        // Alice sees Bob, not herself
        assertEquals(1, alice.getMembersCount());
        RealtimeTrackingUser member = alice.getMembers().get(0);
        assertEquals("Bob", member.getName());
        assertEquals(3, member.getMarker());
        assertEquals(new LatLng(50.1, 8.6), member.getLastPoint().getCoordinate());
        assertTrue(Math.abs(System.currentTimeMillis() - member.getLastPoint().getDate()) < 60000);

        // Bob moves; one key is answered with a single body: Alice, and Bob among the members
        ArrayList<String> bobKeys = new ArrayList<>(Collections.singletonList(bob.getPublicKey()));
        manager.requestUpdateLocation(location(50.2, 8.7), bobKeys, new ArrayList<>(Collections.singletonList(bob.getSecretKey())), null);
        RealtimeTrackingBody body = locate(key);
        assertEquals("Alice", body.getName());
        assertEquals(1, body.getMarker());
        assertEquals(new LatLng(50.1, 8.6), body.getLocation());
        assertEquals(90.0, Double.parseDouble(body.getHeading()), 0);
        assertEquals(1, body.getMemebers().length);
        assertEquals(bob.getPublicKey(), body.getMemebers()[0].getKey());
        assertEquals(new LatLng(50.2, 8.7), body.getMemebers()[0].getLocation());

        // Bob leaves, then Alice closes the group
        manager.requestDisconnect(bob.getPublicKey(), bob.getSecretKey(), key, answer);
        assertEquals("ok", await());
        assertEquals(0, locate(key).getMemebers().length);
        manager.requestDisconnect(alice.getPublicKey(), alice.getSecretKey(), key, answer);
        assertEquals("ok", await());
        assertEquals("Error: key not exists", locate(key).getError());
    }

    @Test
    public void joinUnknownGroupRefused() throws Exception {
        manager.requestJoinToGroup("nosuchgroup", location(1, 2), "Bob", 0, answer);
        assertEquals("Can't join the group: The group doesn't exist", await());
        assertEquals(0, manager.getGroupCount());
    }

    @Test
    public void groupListSavedAndReloaded() throws Exception {
        RealtimeTrackingGroup group = new RealtimeTrackingGroup("S", "P", "G", "Hikers", 2, 30, 1000L);
        RealtimeTrackingUser user = new RealtimeTrackingUser("Bob", "K", 4);
        user.addPoint(new RealtimeTrackingPoint(new LatLng(1.5, 2.5), 45, 1234567L));
        user.setShow(false);
        group.addMember(user);
        group.setUpdateLocation(false);
        manager.getGroups().add(group);
        manager.saveGroupList();

        manager.getGroups().clear();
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
        assertEquals(new LatLng(1.5, 2.5), member.getLastPoint().getCoordinate());
        assertEquals(1234567L, member.getLastPoint().getDate());
    }
}
