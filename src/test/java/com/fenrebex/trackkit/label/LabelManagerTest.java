package com.fenrebex.trackkit.label;

import android.os.Bundle;
import android.os.Parcel;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LabelManagerTest {

    /** What the app does when it starts: read labels/labelList.llist. */
    private static void reload() throws Exception {
        Method load = LabelManager.class.getDeclaredMethod("loadLabelList");
        load.setAccessible(true);
        load.invoke(LabelManager.INSTANCE);
    }

    @Test
    public void labelsSavedReloadedAndDeletedWithTheirFiles() throws Exception {
        LabelManager manager = LabelManager.INSTANCE;
        reload(); // no list file in this test's fresh directory
        Label hut = new Label(new LatLng(47.3, 11.2), manager.getNewLabelId());
        hut.setName("Hut");
        hut.setType(7);
        hut.addImage("123.jpg");
        hut.setAudioRecord(true);
        manager.addLabel(hut);
        manager.addLabel(new Label(new LatLng(47.4, 11.3), manager.getNewLabelId()));
        File dir = new File(AdditionalFunctions.trackKitDirectory(), "labels/1");
        dir.mkdirs();
        new File(dir, "123.jpg").createNewFile();

        reload();
        assertEquals(2, manager.getLabelsCount());
        Label read = manager.getLabel(0);
        assertEquals("Hut", read.getName());
        assertEquals(new LatLng(47.3, 11.2), read.getCoordinate());
        assertEquals(hut.getCreateDate().getTime() / 1000, read.getCreateDate().getTime() / 1000);
        assertEquals("123.jpg", read.getImage(0));
        assertTrue(read.isAudioRecord());
        assertEquals(2, manager.getLabel(1).getLabelId());
        assertEquals(1, manager.getLabel(1).getType());
        assertEquals(3, manager.getNewLabelId());

        // A new label not yet in the list is kept through the screen's saved state.
        Bundle state = new Bundle();
        state.putParcelable("label", read);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(Label.class.getClassLoader());
        Label copy = restored.getParcelable("label");
        assertEquals("123.jpg", copy.getImage(0));
        assertEquals(7, copy.getType());

        manager.deleteLabel(0);
        assertFalse(dir.exists());
        reload();
        assertEquals(1, manager.getLabelsCount());
    }
}
