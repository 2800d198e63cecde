package com.fenrebex.trackkit.waypoint;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    @Test
    public void deleteContentRemovesRecordedSoundAndImages() throws Exception {
        Waypoint waypoint = new Waypoint(new LatLng(52.5, 13.4), 30, 1, 3);
        waypoint.setSoundMD5("md5s");
        waypoint.addMediaItem(new WaypointMediaItem(waypoint.getNewMediaItemId(), "md5i"));
        File dir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
        dir.mkdirs();
        File sound = new File(dir, "sound_3.m4a"), image = new File(dir, "image_3_1.jpg");
        sound.createNewFile();
        image.createNewFile();
        waypoint.deleteContent("recordingTrack");
        assertFalse(sound.exists());
        assertFalse(image.exists());
    }
}
