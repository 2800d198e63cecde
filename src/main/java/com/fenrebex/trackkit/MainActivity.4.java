package com.fenrebex.trackkit;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.Button;
import android.widget.ViewSwitcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.track.service.TrackRecorderServiceManager;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragment;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoFragment;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.WaypointListFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main map screen and the delegate for recording, track list, waypoint, label, options, realtime
 * tracking and profile fragments. Every handler catches its own exceptions and passes them to
 * Debugger, so a failing step ends that handler without ending the activity.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate, RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler, TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate, LabelPropertiesHandler, TrackInfoHandler {

    /**
     * Set only when initialize gets a saved bundle; a fresh start leaves it null.
     */
    private Bundle savedState;

    private DrawerLayout drawerLayout = null;

    /**
     * Restored from ObjectSaver in initialize and cleared there, so a saved merge is picked up
     * once.
     */
    private Track mergeTrack;
    private ArrayList<TrackCache> mergeBaseTrackCaches;

    private IMapController mapController;

    private TrackRecorder trackRecorder;
    /**
     * Kept in step with loadedTrackCache: restoreActivity nulls the cache when its track file
     * fails to load.
     */
    private Track loadedTrack;
    private TrackCache loadedTrackCache;
    private Track editTrack;
    private TrackCache editTrackCache;

    private Track pathTrack;

    /**
     * True when restoredWaypointIndex points into the loaded track, false when it points into the
     * recording track.
     */
    private boolean restoredLoadedWaypoint;
    private int restoredWaypointIndex;

    private boolean measureMode;
    private ViewSwitcher measureToolViewSwitcher;

    private Button menuBackButton;
    private Button menuProfileButton;
    private Button unloadTrackButton;
    private Button waypointListButton;


    @Override
    public int waypointNumber(WaypointPropertiesFragment fragment) {
        // Stays 0 for a new waypoint, when no track is found, or when the waypoint is not in the
        // list (indexOf gives -1, plus 1).
        int number = 0;
        try {
            if (!fragment.isNewWaypoint()) {
                Track track = null;
                // The loaded track wins over a track being recorded; showWaypointProperties checks
                // them in the opposite order.
                if (loadedTrack != null) {
                    track = loadedTrack;
                } else if (trackRecorder != null && trackRecorder.isRecording()) {
                    track = trackRecorder.getTrack();
                }
                if (track != null) {
                    // One-based position: the first waypoint in the list gets 1.
                    number = track.getWaypoints().indexOf(fragment.getWaypoint()) + 1;
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return number;
    }

    @Override
    public void labelListMapButtonClick(LabelListFragment labelListFragment) {
        try {
            hideFragment(labelListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void labelListScrollMap(LabelListFragment labelListFragment, Label label) {
        try {
            if (mapController != null) {
                mapController.selectLabel(label);
            }
            hideFragment(labelListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void labelListSelectLabel(LabelListFragment labelListFragment, Label label) {
        try {
            showLabelProperties(label);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void labelListDeleteLabels(LabelListFragment labelListFragment, ArrayList<Label> labels) {
        try {
            // Markers are removed before the labels are deleted from LabelManager.
            if (mapController != null) {
                mapController.deleteLabelsMarker(labels);
            }
            for (Label label: labels) {
                label.deleteContent();
            }
            LabelManager.INSTANCE.deleteLabels(labels);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void cancelButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            hideFragment(labelPropertiesFragment);
            // While the label list is still open beneath, the drawer stays locked; it is unlocked
            // only when no list fragment is found.
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void backButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            hideFragment(labelPropertiesFragment);
            // A new label was never put on the map, so only an existing label's marker is
            // refreshed.
            if (!labelPropertiesFragment.isNewLabel()) {
                if (mapController != null) {
                    mapController.updateLabelMarker(labelPropertiesFragment.getLabel());
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void saveButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            hideFragment(labelPropertiesFragment);
            // Only a new label is added to LabelManager and the map; an existing label is not
            // added again.
            if (labelPropertiesFragment.isNewLabel()) {
                LabelManager.INSTANCE.addLabel(labelPropertiesFragment.getLabel());
                if (mapController != null) {
                    mapController.addLabelToMap(labelPropertiesFragment.getLabel());
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void deleteButtonClick(LabelPropertiesFragment labelPropertiesFragment) {
        try {
            LabelListFragment labelListFragment = (LabelListFragment) getSupportFragmentManager().findFragmentByTag("LabelListFragment");
            if (labelListFragment == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            hideFragment(labelPropertiesFragment);
            // A new label was never stored, so there is nothing to remove; for an existing one the
            // marker goes first, then the stored label, then the open list is refreshed.
            if (!labelPropertiesFragment.isNewLabel()) {
                if (mapController != null) {
                    mapController.removeLabelMarker(labelPropertiesFragment.getLabel());
                }
                LabelManager.INSTANCE.deleteLabel(labelPropertiesFragment.getLabel());
                if (labelListFragment != null) {
                    labelListFragment.updateList();
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void backButtonClick(TrackInfoFragment trackInfoFragment) {
        try {
            hideFragment(trackInfoFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Show Label propperties
    public void showLabelProperties(Label label) {
        try {
            // A null label does nothing. Labels opened here are existing ones (isNew false) and
            // can be edited.
            if (label != null) {
                LabelPropertiesFragment fragment = new LabelPropertiesFragment();
                fragment.setLabel(label, false);
                fragment.setEditable(true);
                showFragment(fragment, "LabelPropertiesFragment");
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Show Waypoint properties
    public void showWaypointProperties(Waypoint waypoint) {
        try {
            if (waypoint != null) {
                String waypointDirectory = null;
                // A running recording wins over a loaded track; with neither, no fragment is
                // shown.
                if (trackRecorder != null && trackRecorder.isRecording()) {
                    waypointDirectory = "recordingTrack";
                } else if (loadedTrack != null) {
                    // Waypoints of a loaded track live under "tracks/" plus its file name; the
                    // recording track uses its own folder.
                    waypointDirectory = "tracks/" + loadedTrackCache.getFileName();
                }
                if (waypointDirectory != null) {
                    WaypointPropertiesFragment fragment = new WaypointPropertiesFragment();
                    fragment.setWaypoint(waypoint, false);
                    fragment.setWaypointDirectory(waypointDirectory);
                    fragment.setEditable(true);
                    showFragment(fragment, "WaypointPropertiesFragment");
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Initialize Activity
    private void initialize(Bundle savedInstanceState) {
        // Sets up the view and, on a fresh start, the recorder. A recreated activity only keeps
        // the bundle here and leaves track and recorder state to restoreActivity.
        try {
            // Exception handling
            setHandlerOfUncaughtException();

            // XML outlets
            setContentView(R.layout.activity_main);
            LSApplication.setActivityContext(this);
            setOutlets();
            initialize();
            setTouchViewListener();

            // Update drawer
            updateDrawer();

            // Keep Instance State for later restoring if exist
            if (savedInstanceState != null) {
                savedState = savedInstanceState;
            } else {
                // Create recorder and check for a track to repair
                trackRecorder = new TrackRecorder();
                trackRecorder.intervalType = (OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0));
                trackRecorder.mapController = mapController;
                trackRecorder.delegate = this;

                startUpdateLocation(false, 39053);
                checkRepairTrack();
            }

            // Restore merge task
            mergeTrack = ObjectSaver.INSTANCE.loadObject("mergeTrack", Track.class);
            // The merge base list is generic, so a TypeToken keeps its element type for loading.
            mergeBaseTrackCaches = ObjectSaver.INSTANCE.loadObject("mergeBaseTrackCaches", new TypeToken<ArrayList<TrackCache>>() {});
            // Both saved values are cleared once a merge track is found, so the merge is restored
            // only once.
            if (mergeTrack != null) {
                ObjectSaver.INSTANCE.clearValue("mergeTrack");
                ObjectSaver.INSTANCE.clearValue("mergeBaseTrackCaches");
            }

            // Open joining to group from the intent link
            Uri jointToGroupURI = getIntent().getData();
            if (jointToGroupURI != null) {
                String groupKey = RealtimeTrackingManager.INSTANCE.getGroupKey(jointToGroupURI);
                if (groupKey != null) {
                    RealtimeTrackingFragment fragment = new RealtimeTrackingFragment();
                    fragment.opentJointToGroup(groupKey);
                    showFragment(fragment, "RTTFragment");
                    // Clearing the data keeps the same intent from opening the join dialog again.
                    getIntent().setData(null);
                }
            }

            // Realtime tracking
            startRealtimeTracking();

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Set all states after closing the activity
    private void restoreActivity(Bundle savedInstanceState) {
        // Expects a non-null bundle with mapController and measureToolViewSwitcher already set up,
        // as both are used without null checks.
        try {
            // Restore loaded waypoint index
            if (savedInstanceState.containsKey("loadedWaypointIndex")) {
                restoredLoadedWaypoint = true;
                restoredWaypointIndex = savedInstanceState.getInt("loadedWaypointIndex");
            } else if (savedInstanceState.containsKey("recordingWaypointIndex")) {
                restoredLoadedWaypoint = false;
                restoredWaypointIndex = savedInstanceState.getInt("recordingWaypointIndex");
            }

            // Restore edit track
            if (savedInstanceState.containsKey("editTrackCache")) {
                editTrackCache = savedInstanceState.getParcelable("editTrackCache");
                if (editTrackCache != null) {
                    editTrack = Track.trackFromFile(editTrackCache.getFileName());
                    // If the track file no longer loads, the cache is dropped too, so the pair
                    // never holds a cache without a track.
                    if (editTrack == null) {
                        editTrackCache = null;
                    }
                }
            }

            // Restore loaded track
            if (savedInstanceState.containsKey("loadedTrackCache")) {
                loadedTrackCache = savedInstanceState.getParcelable("loadedTrackCache");
                if (loadedTrackCache != null) {
                    loadedTrack = Track.trackFromFile(loadedTrackCache.getFileName());
                    if (loadedTrack == null) {
                        loadedTrackCache = null;
                    } else {
                        // Present loaded track
                        mapController.prepareLoadedTrack(loadedTrack, loadedTrackCache.getFileName());
                        mapController.displayPreparedLoadedTrack();
                        TrackInfoFragment fragment = (TrackInfoFragment) getSupportFragmentManager().findFragmentByTag("TrackInfoFragment");
                        if (fragment != null) {
                            fragment.setTrack(loadedTrack);
                            fragment.setTrackCache(loadedTrackCache);
                        }
                        showTrackInfoButton();
                    }
                }
            }

            // Restore recording
            if (savedInstanceState.containsKey("TrackRecording") && savedInstanceState.getBoolean("TrackRecording")) {
                // While recording, the running recorder is reached by binding to its service
                // instead of creating a new one here.
                TrackRecorderServiceManager recorderService = new TrackRecorderServiceManager(this);
                recorderService.tag = 3;
                recorderService.bindService();
            } else {
                trackRecorder = new TrackRecorder();
                trackRecorder.intervalType = (OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0));
                trackRecorder.mapController = mapController;
                trackRecorder.delegate = this;
                // The waypoint fragments are refreshed only after the new recorder exists, since
                // both read trackRecorder.
                updateWaypointListFragment();
                updateWaypointPropertiesFragment();
                // Restore the track that was being saved
                if (savedInstanceState.containsKey("trackSaving") && savedInstanceState.getBoolean("trackSaving")) {
                    Track track = ObjectSaver.INSTANCE.loadObject("trackForSaving", Track.class);
                    if (track != null) {
                        trackRecorder.setTrack(track);
                        // A track restored while it was being saved comes back paused, not
                        // recording.
                        trackRecorder.setPause(true);
                        // Show pause dialog unless the save track dialog is shown
                        SaveTrackFragment fragment = (SaveTrackFragment) getSupportFragmentManager().findFragmentByTag("SaveTrackFragment");
                        if (fragment == null) {
                            showPauseRecordingDialog();
                        }
                        // Show recording track
                        showRecordingStatistic();
                        mapController.setRecordingTrack(track);
                        // Restore Units
                        setUnits();
                    }
                    // Cleared whether or not the track loaded, so an old save is not picked up
                    // next time.
                    ObjectSaver.INSTANCE.clearValue("trackForSaving");
                } else {
                    // Check exist autosave track file to recovery
                    checkRepairTrack();
                }
            }

            // Restore gps status
            boolean getLocationFromCache = false;
            if (savedInstanceState.containsKey("getLocationCache") && savedInstanceState.containsKey("lastLocationTime")) {
                if (savedInstanceState.getBoolean("getLocationCache")) {
                    // The cached fix is reused only if it is at most 10 s (10,000 ms) old: saved
                    // 8,000 ms ago is reused, 12,000 ms is not.
                    long intervalTime = new Date().getTime() - savedInstanceState.getLong("lastLocationTime");
                    if (intervalTime <= 10 * 1000) {
                        getLocationFromCache = true;
                    }
                }
            }

            if (getLocationFromCache) {
                startUpdateLocation(true, 39053);
            } else {
                startUpdateLocation(false, 39053);
            }

            // A missing key gives null from the bundle; these setters get that null.
            mapController.setMeasurementState(savedInstanceState.getDoubleArray("measurementState"));  // set line measurement state
            mapController.setCircleMeasurementState(savedInstanceState.getDoubleArray("circleMeasurementState")); // set circle measurement state
            mapController.setDistanceMeasurementState(savedInstanceState.getDoubleArray("distanceMeasurementState")); // set last distance measurement state

            // Show line or circle measure tool
            boolean circleTool = savedInstanceState.getBoolean("circleTool", false);
            if (circleTool) {
                measureToolViewSwitcher.setDisplayedChild(1);
                mapController.setMeasureCircleMode(true);
            } else {
                measureToolViewSwitcher.setDisplayedChild(0);
                mapController.setMeasureCircleMode(false);
            }

            // Enable measure mode
            if (savedInstanceState.containsKey("measureMode")) {
                measureMode = savedInstanceState.getBoolean("measureMode");
                if (measureMode) {
                    // The tool child is set again after enableMeasureMode(0), so the saved line or
                    // circle tool is the one left showing.
                    enableMeasureMode(0);
                    if (savedInstanceState.getBoolean("circleTool", false)) {
                        measureToolViewSwitcher.setDisplayedChild(1);
                        hideMeasureDistanceView();
                    } else {
                        measureToolViewSwitcher.setDisplayedChild(0);
                    }
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Add new waypoint
    private void addNewWaypoint(LatLng coordinate, double altitude) {
        // Only works while recording; otherwise the tap adds nothing.
        try {
            if (coordinate != null) {
                if (trackRecorder.isRecording()) {
                    WaypointPropertiesFragment fragment = new WaypointPropertiesFragment();
                    // The new waypoint is numbered one past the current count, e.g. 3 existing
                    // waypoints give number 4.
                    fragment.setWaypoint(new Waypoint(coordinate, altitude, trackRecorder.getTrack().getWaypointsCount() + 1, trackRecorder.getTrack().getNewWaypointId()), true);
                    showFragment(fragment, "WaypointPropertiesFragment");
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Add new label
    private void addNewLabel(LatLng coordinate) {
        // A null coordinate is ignored before the try block.
        if (coordinate != null) {
            try {
                LabelPropertiesFragment fragment = new LabelPropertiesFragment();
                fragment.setLabel(new Label(coordinate, LabelManager.INSTANCE.getNewLabelId()), true);
                showFragment(fragment, "LabelPropertiesFragment");
            } catch (Exception e) {
                new Debugger(e, this);
            }
        }
    }




    // Update Waypoint List Fragment
    private void updateWaypointListFragment() {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment != null) {
                Track track;
                // A recorder track, even a paused one, wins over the loaded track.
                if (trackRecorder.getTrack() != null) {
                    track = trackRecorder.getTrack();
                } else {
                    track = loadedTrack;
                }
                waypointListFragment.setWaypointList(track.getWaypoints());
                waypointListFragment.updateList();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Update Waypoint Propperties Fragment
    private void updateWaypointPropertiesFragment() {
        try {
            WaypointPropertiesFragment waypointPropertiesFragment = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
            if (waypointPropertiesFragment != null) {
                // The index is used only when it falls within the waypoint count of its track;
                // otherwise the fragment keeps its waypoint and only the bottom view is refreshed.
                if (restoredLoadedWaypoint) {
                    if (loadedTrack != null && restoredWaypointIndex >= 0 && restoredWaypointIndex < loadedTrack.getWaypointsCount()) {
                        Waypoint waypoint = loadedTrack.getWaypoint(restoredWaypointIndex);
                        waypointPropertiesFragment.setSourceWaypoint(waypoint);
                    }
                } else if (trackRecorder.isRecording() && restoredWaypointIndex >= 0 && restoredWaypointIndex < trackRecorder.getTrack().getWaypointsCount()) {
                    Waypoint waypoint = trackRecorder.getTrack().getWaypoint(restoredWaypointIndex);
                    waypointPropertiesFragment.setSourceWaypoint(waypoint);
                }
                waypointPropertiesFragment.updateBottomView();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // Update draver view
    private void updateDrawer() {
        try {
            // The clear button is enabled when a loaded track or a path exists, and its text names
            // which one gets cleared.
            if (loadedTrack == null && pathTrack == null) {
                unloadTrackButton.setEnabled(false);
            } else {
                if (loadedTrack != null) {
                    unloadTrackButton.setText(R.string.clear_track);
                } else {
                    unloadTrackButton.setText(R.string.clear_path);
                }
                unloadTrackButton.setEnabled(true);
            }

            // The waypoint list opens for a recorder track or a loaded track.
            if ((trackRecorder != null && trackRecorder.getTrack() != null) || loadedTrack != null) {
                waypointListButton.setEnabled(true);
            } else {
                waypointListButton.setEnabled(false);
            }

            // Profile data
            if (ServerManager.INSTANCE.isHasAuthorizationInfo()) {
                // When logged in, the profile button text is cleared and the back button shows the
                // app name with the account email below it.
                menuProfileButton.setText(null);
                Spannable spannable = new SpannableString(getString(R.string.app_name) + "\n" + ServerManager.INSTANCE.getUserInfo().getEmail());
                // The span runs from character 9 to the end at 10 dip. That offset is fixed, so it
                // starts at the email only when the app name plus the newline is 9 characters
                // long.
                spannable.setSpan(new AbsoluteSizeSpan(10, true), 9, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menuBackButton.setText(spannable);
            } else {
                menuProfileButton.setText(R.string.log_in);
                menuBackButton.setText(R.string.app_name);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
}
