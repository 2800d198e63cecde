/*
 * Runs local track jobs through MainActivity: listing saved tracks and loading one onto the map,
 * the track info statistics and charts, editing and deleting, merging and optimizing, and
 * exporting, sharing and importing. Tracks made by RecordedTrack.make are saved to disk and added
 * to LocalTrackList.INSTANCE before the list is opened, and the list shows them in the order
 * added. setUp reloads the list, builds a new host and logs out, so only local tracks appear.
 * Helpers read row names through the adapter, build multi-touch events, pick items in file dialogs
 * and step through the More menu of a row.
 */
package com.fenrebex.trackkit;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.RecordedTrack;
import com.fenrebex.trackkit.track.Sensor;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.ui.track.info.chart.ChartView;
import com.fenrebex.trackkit.ui.track.list.row.TrackListRow;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track jobs from the drawer's track list, each run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    private MainActivityHost host;

    @Before
    public void setUp() {
        LocalTrackList.INSTANCE.getTrackList(); // fresh directory: an empty list
        host = new MainActivityHost();
        ServerManager.INSTANCE.logOut(); // local tracks only: no server list loads behind the jobs
    }

    /** A track recorded at this latitude, saved as the app saves one. */
    private static Track saved(String name, double lat) {
        Track track = RecordedTrack.make(lat);
        track.setName(name);
        // saveTrack returns the folder name that the cache points to. The folder keeps the track's
        // original name, which is why the edited track is later read back as "A".
        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(track, track.saveTrack(name)));
        return track;
    }

    private ListView openList() {
        host.menu(R.string.main_track_list);
        return (ListView) host.activity.findViewById(R.id.trackListListView);
    }

    private String rows(ListView list) {
        String names = "";
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so every track
            // is listed, not only those laid out on screen. Each name ends with ";", and an empty
            // list gives "".
            names += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.localTrackRowTopTextView)).getText() + ";";
        }
        return names;
    }

    private static MotionEvent fingers(int action, float... xs) {
        // One pointer per x value, with ids 0, 1, … in order and every pointer at y = 10.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 10;
        }
        // Times, meta and button state, device id, edge flags, source and flags are all 0, and
        // both precisions are 1; the pointer count is the number of x values.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void listShowsTracksTappedOneGoesOnTheMapToStartAndUnload() throws Exception {
        saved("Morning", 52.5);
        saved("Evening", 48.1);
        ListView list = openList();
        assertEquals("Morning;Evening;", rows(list));

        // Tapping the second row, Evening at 48.1°, loads that track.
        host.touch(list.getChildAt(1).findViewById(R.id.localTrackRowSwipeView), 5, 5, 0);
        host.waitFor(() -> host.activity.findViewById(R.id.mainActivitTrackInfoButton).isShown());
        assertEquals(1, host.map.getPolylines().size());
        // The camera centres on the track's first point.
        assertEquals(new LatLng(48.1, 13.4), host.map.getCameraPosition().target);
        // The list fragment is removed once a track is loaded.
        assertNull(host.activity.getSupportFragmentManager().findFragmentByTag("TrackListFragment"));

        host.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, 2), 12)); // the user pans away
        // Idling lets the app react to the camera move and show the to-start button.
        host.idle();
        assertTrue(host.activity.findViewById(R.id.mainActivityToStartButton).isShown());
        host.click(R.id.mainActivityToStartButton);
        assertEquals(new LatLng(48.1, 13.4), host.map.getCameraPosition().target);

        host.menu(R.string.clear_track);
        // Clearing removes the track's line from the map.
        assertTrue(host.map.getPolylines().isEmpty());
    }

    private void show(String name) throws Exception {
        ListView list = openList();
        // Only rows laid out on screen are searched, which is enough for the few tracks these
        // tests save.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.localTrackRowTopTextView)).getText().toString().equals(name))
                host.touch(list.getChildAt(i).findViewById(R.id.localTrackRowSwipeView), 5, 5, 0);
        }
        host.waitFor(() -> host.activity.findViewById(R.id.mainActivitTrackInfoButton).isShown());
    }

    @Test
    public void trackInfoShowsStatisticsChartsAndSensorCharts() throws Exception {
        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.DISTANCE_UNIT, 2);
        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.SPEED_UNIT, 1);
        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.ALTITUDE_UNIT, 1);
        // The converter is reloaded after the options change; the statistics below are checked in
        // these units.
        MeasurementUnitsConverter.INSTANCE.loadCurrentUnits();
        Track track = RecordedTrack.make(52.5);
        track.setName("Ride");
        Calendar start = Calendar.getInstance();
        // Calendar months start at 0. Milliseconds are left as they are, and the division by 1000
        // below drops them.
        start.set(2020, 0, 5, 14, 0, 0); // 2 pm local time
        for (int i = 0; i < 6; i++) {
            // Readings are 20 s apart in whole seconds, from 0 s to 100 s after the start.
            double t = start.getTimeInMillis() / 1000 + i * 20;
            // Type 0 readings carry the time and then three values, the first rising by 0.1 from
            // 0. Type 3 readings carry the time and one value that falls by 1 from 1013.
            track.addSensorValue(Sensor.TYPES[0], new double[]{t, 0.1 * i, -9.8, 0.3});
            track.addSensorValue(Sensor.TYPES[3], new double[]{t, 1013 - i});
        }
        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(track, track.saveTrack("ride")));
        show("Ride");
        host.click(R.id.mainActivitTrackInfoButton);
        assertEquals("Ride", host.text(R.id.trackInfoTitleTextView));
        // Six fixes about 111.2 m apart make five gaps, so 5 × 111.2 ≈ 556 m, shown as 0.556 km.
        assertEquals("0.556km", host.text(R.id.trackInfoDistanceTextView));
        // 100 s written as hours, minutes and seconds.
        assertEquals("00:01:40", host.text(R.id.trackInfoTimeTextView));
        assertEquals("19.8km/h", host.text(R.id.trackInfoMaxSpeedTextView));
        assertEquals("12m", host.text(R.id.trackInfoAltitudeGainTextView));
        ChartView chart = host.activity.findViewById(R.id.trackInfoChartView);
        // Before any zoom, the chart spans the whole track's distance.
        assertEquals(track.getDistance(), chart.getDistanceWidth(), 1e-9); // the whole track
        assertEquals(40, chart.getMaxAltitude());
        // two fingers spread apart zoom in on the middle of the track
        float w = chart.getWidth();
        chart.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, w * 0.15f));
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits puts the second finger down.
        chart.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * 0.15f, w * 0.85f));
        chart.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, w * 0.05f, w * 0.95f));
        // The fingers go from 0.7·w apart to 0.9·w and then to w, all centred at 0.5·w. That zooms
        // by about 1/0.7 ≈ 1.43 around the middle and moves the start distance above 0.
        chart.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 0, w));
        Canvas chartCanvas = new Canvas(Bitmap.createBitmap((int) w, chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(chartCanvas);
        // the altitude curve (30..40 m high) starts on the line from the first fix (30 m) to the
        // second (35 m, 111.2 m on)
        double from = chart.getStartDistance();
        assertTrue(from > 0 && from < 111);
        // Path 1 is read as the altitude curve, and the y of its first point is where the curve
        // starts.
        float startY = shadowOf(shadowOf(chartCanvas).getDrawnPath(1)).getPoints().get(0).getY();
        // The altitude at distance d is 30 + 5·d/111.195, scaled over the 10 m range and flipped
        // because y grows downward. For d = 55.6 that gives 32.5 m, a quarter of the way up, so y
        // ≈ 0.75 of the height.
        assertEquals((1 - 5 * from / 111.195 / 10) * chart.getHeight(), startY, 0.5);
        host.click(R.id.trackInfoSegmentsButton);
        // The segments button switches the chart to bars.
        assertTrue(chart.isSplitChart() && chart.getBarCount() > 0);

        // the sensor charts: their values from the first reading on, and the time axis on a 24-hour clock
        View sensors = host.activity.findViewById(R.id.trackInfoSensorsChartView);
        assertTrue(sensors.isShown());
        assertNotNull(host.withText("Pressure=1013.00 ")); // the second chart: barometer
        Canvas canvas = new Canvas(Bitmap.createBitmap(sensors.getWidth(), sensors.getHeight(), Bitmap.Config.ARGB_8888));
        sensors.draw(canvas);
        String drawn = "";
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            drawn += shadowOf(canvas).getDrawnTextEvent(i).text + ";";
        // Passing drawn as the message prints every drawn label on failure. X=0.00 is the value of
        // the first reading, and 14:01:00 falls 60 s into the 0–100 s span of readings.
        assertTrue(drawn, drawn.contains("X=0.00 ;") && drawn.contains(";14:01:00;"));
    }

    @Test
    public void editResavesAndDeleteOneAndSeveral() throws Exception {
        saved("A", 52.5);
        saved("B", 48.1);
        saved("C", 45.0);
        saved("D", 44.0);
        ListView list = openList();
        View row = list.getChildAt(0);
        host.click(row.findViewById(R.id.localTrackRowMoreButton));
        host.click(row.findViewById(R.id.localTrackRowEditButton));
        host.waitFor(() -> host.activity.findViewById(R.id.nameEditText) != null);
        ((EditText) host.activity.findViewById(R.id.nameEditText)).setText("Alpine");
        ((EditText) host.activity.findViewById(R.id.tagEditText)).setText("hills");
        ((EditText) host.activity.findViewById(R.id.noteEditText)).setText("windy");
        ((Spinner) host.activity.findViewById(R.id.typeSpinner)).setSelection(3);
        host.click(R.id.saveTrackDialogOkButton);
        // Saving finishes later, so the test waits for the renamed row.
        host.waitFor(() -> rows(list).equals("Alpine;B;C;D;"));
        // More and its menu stay in step: the next tap opens the menu
        host.click(list.getChildAt(0).findViewById(R.id.localTrackRowMoreButton));
        // A single tap on More opens the menu, so the edit did not leave the row thinking its menu
        // was already open.
        assertTrue(((TrackListRow) list.getChildAt(0)).isAdditionalMenuShow());
        Track edited = Track.trackFromFile("A");
        // The type is 3, the spinner position chosen above.
        assertEquals("Alpine hills windy 3", edited.getName() + " " + edited.getTag() + " " + edited.getNote() + " " + edited.getType());

        row = list.getChildAt(1);
        host.click(row.findViewById(R.id.localTrackRowMoreButton));
        host.click(row.findViewById(R.id.localTrackRowDeleteButton));
        assertEquals("Alpine;C;D;", rows(list));
        // Deleting a track also removes its folder.
        assertFalse(new File(AdditionalFunctions.trackKitDirectory(), "tracks/B").exists());

        host.click(R.id.trackListSortButton); // by activity type: C, D, Alpine
        host.click(host.withText(host.activity.getString(R.string.sort_type_5).toUpperCase()));
        host.click(R.id.trackListMenuButton);
        host.click(R.id.trackListDeleteTracksButton);
        // After the type sort, C and D are the first two rows.
        host.click(list.getChildAt(0).findViewById(R.id.localTrackRowDeleteCheckBox));
        host.click(list.getChildAt(1).findViewById(R.id.localTrackRowDeleteCheckBox));
        host.click(R.id.trackListDeleteButton);
        assertEquals("Alpine;", rows(list));
        LocalTrackList.INSTANCE.getTrackList(); // as saved
        // Reloaded from disk, only one track remains, so the deletions were saved.
        assertEquals(1, LocalTrackList.INSTANCE.getTracksCount());
    }

    private void saveAs(String name) {
        ((EditText) host.activity.findViewById(R.id.nameEditText)).setText(name);
        host.click(R.id.saveTrackDialogOkButton);
    }

    private void optimize(ListView list, int row, int tolerance, int saveAs) {
        // The row view is found once and then used for both taps.
        View view = list.getChildAt(row);
        host.click(view.findViewById(R.id.localTrackRowMoreButton));
        host.click(view.findViewById(R.id.localTrackRowOptimizeButton));
        // The first click answers the tolerance dialog and the second chooses between a new track
        // and rewriting in place; both match the button text in upper case.
        host.click(host.withText(host.activity.getString(tolerance).toUpperCase()));
        host.click(host.withText(host.activity.getString(saveAs).toUpperCase()));
    }

    @Test
    public void mergeTracksAndOptimizeAsNewAndInPlace() throws Exception {
        saved("North", 52.5);
        saved("South", 48.1);
        saved("East", 45.0);
        ListView list = openList();
        host.click(R.id.trackListMenuButton);
        host.click(R.id.trackListMergeButton);
        for (int i = 0; i < 3; i++)
            host.click(list.getChildAt(i).findViewById(R.id.localTrackRowDeleteCheckBox));
        host.click(R.id.trackListMergeCompleateButton);
        host.waitFor(() -> host.activity.findViewById(R.id.nameEditText) != null);
        host.controller.pause().saveInstanceState(new Bundle()).resume(); // the app goes to the background and back
        // The save dialog survives the restore, so the name can still be typed.
        saveAs("All");
        host.waitFor(() -> rows(list).equals("North;South;East;All;"));
        Track merged = Track.trackFromFile(LocalTrackList.INSTANCE.getTrackCache(3).getFileName());
        // Three tracks of six points each give 18.
        assertEquals(18, merged.getCountOfPoints());

        optimize(list, 0, R.string.optimization2, R.string.new_track); // 10 m
        host.waitFor(() -> host.activity.findViewById(R.id.nameEditText) != null);
        saveAs("North light");
        host.waitFor(() -> rows(list).equals("North;South;East;All;North light;"));
        // six fixes on a straight line keep their two ends
        assertEquals(2, Track.trackFromFile(LocalTrackList.INSTANCE.getTrackCache(4).getFileName()).getCountOfPoints());
        // Optimizing into a new track leaves the source untouched.
        assertEquals(6, Track.trackFromFile("North").getCountOfPoints());

        optimize(list, 1, R.string.optimization1, R.string.rewrite); // 2 m, in place
        host.waitFor(() -> Track.trackFromFile("South").getCountOfPoints() == 2);
        // Rewriting in place adds no track, so there are still five.
        assertEquals(5, LocalTrackList.INSTANCE.getTracksCount());

        // started afresh, a recording is saved as itself, not as the finished merge
        host = new MainActivityHost();
        // The two fixes are about 111 m apart; the rec button first starts the recording and then
        // stops it.
        host.fix(46.5, 6.6);
        host.click(R.id.rec_button);
        host.fix(46.501, 6.6);
        host.click(R.id.rec_button);
        host.click(host.withText(host.activity.getString(R.string.save_track)));
        saveAs("Walk");
        host.waitFor(() -> LocalTrackList.INSTANCE.getTracksCount() == 6);
        // The sixth cache holds the two recorded points, not the merge's 18.
        assertEquals(2, Track.trackFromFile(LocalTrackList.INSTANCE.getTrackCache(5).getFileName()).getCountOfPoints());
    }

    /** Taps the entry with this name in the latest file dialog. */
    private void pick(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared as strings with the name, so a name that is not listed clicks
            // nothing.
            if (name.equals(items.getAdapter().getItem(i)))
                items.performItemClick(null, i, i);
        }
        // Idling lets the click's effects run before the caller checks them.
        host.idle();
    }

    private void share(ListView list, String format, int action) {
        // Always works on the first row.
        View row = list.getChildAt(0);
        host.click(row.findViewById(R.id.localTrackRowMoreButton));
        host.click(row.findViewById(R.id.localTrackRowShareButton));
        host.click(host.withText(format));
        host.click(host.withText(host.activity.getString(action).toUpperCase()));
    }

    @Test
    public void exportShareAndImport() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File exports = new File(storage, "Exports");
        // Exports is created so that the file dialog lists it as a target.
        exports.mkdirs();
        saved("Walk", 52.5);
        ListView list = openList();
        String[] formats = {"GPX", "KML/KMZ", "CSV"};
        // "Walk" exists after the first export, so the later exports go to Walk_1 and Walk_2.
        String[] written = {"Walk/track.gpx", "Walk_1/track.kmz", "Walk_2/track.csv"};
        for (int i = 0; i < 3; i++) {
            share(list, formats[i], R.string.export_track);
            pick("Exports");
            // The positive button confirms the chosen folder.
            host.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            // each export has named its folder before the next one looks for a free name
            File file = new File(exports, written[i]);
            host.waitFor(() -> file.length() > 0);
        }
        assertEquals(6, Files.readAllLines(new File(exports, "Walk_2/track.csv").toPath()).size());

        share(list, "GPX", R.string.send_track_by_email);
        // Waits until an activity start is recorded; peeking leaves it in place for the read
        // below.
        host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme()); // file:// throws FileUriExposedException on a device
        InputStream attachment = host.activity.getContentResolver().openInputStream(uri);
        // The attachment holds track points, so it is GPX.
        assertTrue(new Scanner(attachment).useDelimiter("\\A").next().contains("<trkpt"));

        // A minimal GPX file with two points one minute apart, written to the storage root, where
        // the import dialog lists it.
        Files.write(new File(storage, "hike.gpx").toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Hike</name><trkseg>"
                + "<trkpt lat=\"47.0\" lon=\"11.0\"><ele>900</ele><time>2021-06-01T08:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"11.0\"><ele>910</ele><time>2021-06-01T08:01:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>").getBytes());
        // into an empty list: the "no saved tracks" message goes
        host.click(list.getChildAt(0).findViewById(R.id.localTrackRowMoreButton));
        host.click(list.getChildAt(0).findViewById(R.id.localTrackRowDeleteButton));
        // Deleting the only track shows the empty-list message.
        assertTrue(host.shown(R.id.trackListMessageListTextView));
        host.click(R.id.trackListMenuButton);
        host.click(R.id.trackListImportButton);
        pick("hike.gpx");
        assertEquals("Hike;", rows(list));
        assertFalse(host.shown(R.id.trackListMessageListTextView));
        // The imported track keeps both of its points.
        assertEquals(2, Track.trackFromFile(LocalTrackList.INSTANCE.getTrackCache(0).getFileName()).getCountOfPoints());
    }
}
