package com.fenrebex.trackkit.server;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.StandInRequests;
import com.fenrebex.trackkit.internet.FileLoader;
import com.fenrebex.trackkit.internet.FileLoaderHandler;
import com.fenrebex.trackkit.server.track.ServerDownloadedTrack;
import com.fenrebex.trackkit.server.track.ServerListTrack;
import com.fenrebex.trackkit.server.track.ServerSendFile;
import com.fenrebex.trackkit.server.track.ServerTrack;
import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Against the account/track server stand-in started by StandInsListener. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest extends StandInRequests {

    private final ServerManager server = ServerManager.INSTANCE;

    @Before
    public void setUp() {
        LSApplication.setActivityContext(RuntimeEnvironment.getApplication());
    }

    private final ServerManagerChangePasswordHandler changePassword = new ServerManagerChangePasswordHandler() {
        @Override
        public void successful() {
            result = "ok";
        }

        @Override
        public void error(CHANGE_PASSWORD_ERRORS code, String message) {
            result = code.name();
        }
    };

    private final ServerManagerTrackListHandler list = new ServerManagerTrackListHandler() {
        @Override
        public void successful() {
            result = "ok";
        }

        @Override
        public void error(TRACK_LIST_ERRORS code, String message) {
            result = code.name();
        }
    };

    @Test
    public void registerLogInProfileAndPassword() throws Exception {
        register("Ann", "ann@servermanager.example", "secret1");
        server.requestAuthorization("ann@servermanager.example", "wrong1", logIn);
        assertEquals("WRONG_CREDENTIALS", await());
        server.requestAuthorization("ann@servermanager.example", "secret1", logIn);
        assertEquals("ok", await());

        server.requestUserInfo(new ServerManagerUserInfoRequestHandler() {
            @Override
            public void successful() {
                result = "ok";
            }

            @Override
            public void error(USER_INFO_ERRORS code, String message) {
                result = code.name();
            }
        });
        assertEquals("ok", await());
        assertEquals("Ann", server.getUserInfo().getName());
        assertEquals("ann@servermanager.example", server.getUserInfo().getEmail());
        assertEquals("secret1", server.getUserInfo().getPassword());

        server.requestChangePassword("wrong1", "secret2", changePassword);
        assertEquals("WRONG_CREDENTIALS", await());
        server.requestChangePassword("secret1", "secret2", changePassword);
        assertEquals("ok", await());
        assertEquals("secret2", server.getUserInfo().getPassword());
        server.requestAuthorization("ann@servermanager.example", "secret1", logIn);
        assertEquals("WRONG_CREDENTIALS", await());
        server.requestAuthorization("ann@servermanager.example", "secret2", logIn);
        assertEquals("ok", await());
    }

    @Test
    public void uploadListLockDownloadAndDeleteTrack() throws Exception {
        register("Tom", "tom@servermanager.example", "secret1");
        server.requestAuthorization("tom@servermanager.example", "secret1", logIn);
        assertEquals("ok", await());

        // A saved track whose waypoint has a photo and a sound, uploaded as TrackListFragment does
        Track saved = RecordedTrack.make(52.5);
        saved.getWaypoint(0).setSoundMD5("md5s");
        String dir = saved.saveTrack("upload");
        Waypoint waypoint = saved.getWaypoint(0);
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        byte[] sound = {4, 5, 6, 7};
        File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + dir);
        File photoFile = new File(trackDir, "image_" + waypoint.getId() + "_" + waypoint.getMediaItem(0).getId() + ".jpg");
        File soundFile = new File(trackDir, "sound_" + waypoint.getId() + ".m4a");
        Files.write(photoFile.toPath(), photo);
        Files.write(soundFile.toPath(), sound);

        Track track = Track.trackFromFile(dir);
        ServerTrack serverTrack = new ServerTrack(track);
        serverTrack.metadata.setEdition_date(1600000000L);
        ArrayList<ServerSendFile> files = new ArrayList<>();
        files.add(serverTrack.saveZip(new File(AdditionalFunctions.trackKitDirectory(), "uploadingTrack")));
        files.add(new ServerSendFile(photoFile, "img_1_1.jpg", "md5a"));
        files.add(new ServerSendFile(soundFile, "audio_1.m4a", "md5s"));
        server.requestSendTrack(files, new ServerManagerSendTrackHandler() {
            @Override
            public void successful(int id) {
                result = String.valueOf(id);
            }

            @Override
            public void progressUpdate(int progress) {
            }

            @Override
            public void canceled() {
                result = "canceled";
            }

            @Override
            public void error(SEND_TRACK_ERRORS code, String message) {
                result = code.name();
            }
        });
        int id = Integer.parseInt(await());

        server.requestTrackList(list);
        assertEquals("ok", await());
        ServerListTrack listed = server.getServerTrackWithServerID(id);
        assertEquals(1, server.tracks.size());
        assertEquals(saved.getName(), listed.getName());
        assertTrue(listed.getAccess());
        assertEquals(track.getTime(), listed.getAvg_time());
        assertEquals(1600000000000L, listed.getEdition_date().getTime());
        assertEquals(track.getCreateDate().getTime() / 1000, listed.getDate().getTime() / 1000);

        server.requestChangeAccess(new ServerManagerChangeAccessHandler() {
            @Override
            public void successful() {
                result = "ok";
            }

            @Override
            public void error(CHANGE_ACCESS_ERRORS code, String message) {
                result = code.name();
            }
        }, id, false);
        assertEquals("ok", await());
        server.requestTrackList(list);
        assertEquals("ok", await());
        assertFalse(server.getServerTrackWithServerID(id).getAccess());

        // Download: the track from get_track, its media through FileLoader, as TrackListFragment does
        final ServerDownloadedTrack[] downloaded = new ServerDownloadedTrack[1];
        server.requestGetTrack(id, new ServerManagerGetTrackHandler() {
            @Override
            public void successful(ServerDownloadedTrack track) {
                downloaded[0] = track;
                result = "ok";
            }

            @Override
            public void progressUpdate(int percent) {
            }

            @Override
            public void canceled() {
                result = "canceled";
            }

            @Override
            public void error(GET_TRACK_ERRORS code, String message) {
                result = code.name();
            }
        });
        assertEquals("ok", await());
        Track copy = Track.trackFromServerTrack(downloaded[0]);
        String copyDir = copy.saveTrack("download");
        RecordedTrack.assertSamePoints(saved, copy);
        Waypoint copyWaypoint = copy.getWaypoint(0);
        assertEquals("Bridge", copyWaypoint.getName());
        WaypointMediaItem copyPhoto = copyWaypoint.getMediaItem(0);
        File copyPhotoFile = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + copyDir + "/image_" + copyWaypoint.getId() + "_" + copyPhoto.getId() + ".jpg");
        File copySoundFile = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + copyDir + "/sound_" + copyWaypoint.getId() + ".m4a");
        FileLoader loader = new FileLoader(new FileLoaderHandler() {
            @Override
            public void compleat(File outputFile) {
                result = "ok";
            }

            @Override
            public void canceled() {
                result = "canceled";
            }

            @Override
            public void error(Exception exception) {
                result = exception.toString();
            }

            @Override
            public void progressChange(Integer progress) {
            }
        });
        loader.load(new URL(copyPhoto.getUrl()), copyPhotoFile);
        assertEquals("ok", await());
        loader.load(new URL(copyWaypoint.getSoundLoadUrl()), copySoundFile);
        assertEquals("ok", await());
        assertArrayEquals(photo, Files.readAllBytes(copyPhotoFile.toPath()));
        assertArrayEquals(sound, Files.readAllBytes(copySoundFile.toPath()));

        ArrayList<ServerListTrack> toDelete = new ArrayList<>(server.tracks);
        server.requestDeleteTrack(toDelete, new ServerManagerDeleteHandler() {
            @Override
            public void successful() {
                result = "ok";
            }

            @Override
            public void error(DELETE_ERRORS code, String message) {
                result = code.name();
            }
        });
        assertEquals("ok", await());
        server.requestTrackList(list);
        assertEquals("ok", await());
        assertEquals(0, server.tracks.size());
    }
}
