package com.fenrebex.trackkit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragment;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.track.list.TrackListFragment;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.WaypointListFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.io.File;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One activity serves as the delegate for the recorder, its manager and most fragments. The fields
 * below hold which track a pending save, edit or waypoint action refers to.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate,
        RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler,
        TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate,
        LabelPropertiesHandler, TrackInfoHandler {

    private DrawerLayout drawerLayout = null;
    private FrameLayout quickCamPreviewView;

    private TrackRecorder trackRecorder;

    private IMapController mapController;

    /**
     * Set together for an edit save; that branch runs only if both are set.
     */
    private Track editTrack;
    private TrackCache editTrackCache;

    /**
     * Source track whose files are copied next to the optimized track when it is saved.
     */
    private TrackCache optimizationOldTrackCache;
    private Track
            optimizationTrack;

    private Track mergeTrack;
    /**
     * May be null. In that case a merge save writes only the merged track and copies no files.
     */
    private ArrayList<TrackCache> mergeBaseTrackCaches;

    private Track loadedTrack;
    private TrackCache loadedTrackCache;

    /**
     * Reset to null once a recording has been saved or the save has failed.
     */
    private Waypoint lastFotoWaypoint;

    @Override
    public void saveButtonClick(final SaveTrackFragment saveTrackFragment) {
        try {
            // Only one save mode runs per click, checked in this order: merge, optimization, edit,
            // then a paused recording. A stale mergeTrack would hide every later mode, so each
            // mode's fields are cleared when its save finishes or fails.
            if (mergeTrack != null) {
                // The file work runs on a new thread. The results are delivered on the main thread
                // because the handlers touch fragments and views.
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        mergeTrack.setName(saveTrackFragment.getName());
                        mergeTrack.setType(saveTrackFragment.getActivityType());
                        mergeTrack.setTag(saveTrackFragment.getTrackTag());
                        mergeTrack.setNote(saveTrackFragment.getNote());
                        String dirName = mergeTrack.saveTrack(saveTrackFragment.getFileName());
                        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(mergeTrack, dirName));
                        LocalTrackList.INSTANCE.saveTrackList();

                        if (mergeBaseTrackCaches != null)
                        {
                            // The new track's directory is named by the value saveTrack returned,
                            // the same name that goes into the track list.
                            File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+dirName);
                            for (TrackCache tc : mergeBaseTrackCaches)
                            {
                                File inputDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+tc.getFileName());
                                if (inputDir.exists()) {
                                    for (File file : inputDir.listFiles()) {
                                        // Every file except track.json is copied. A source's
                                        // track.json therefore never overwrites the file of that
                                        // name in the new track directory.
                                        if (!file.getName().equals("track.json")) {
                                            AdditionalFunctions.copyFile(file, new File(trackDir, file.getName()));
                                        }
                                    }
                                }
                            }
                        }
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("TrackListFragment");
                                if (trackListFragment != null) {
                                    trackListFragment.updateList();
                                }
                                mergeTrack = null;
                                mergeBaseTrackCaches = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Cleared on failure too, so the next save click does not fall
                                // back into merge mode with a half-finished merge.
                                mergeTrack = null;
                                mergeBaseTrackCaches = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            } else if (optimizationTrack != null) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        optimizationTrack.setName(saveTrackFragment.getName());
                        optimizationTrack.setType(saveTrackFragment.getActivityType());
                        optimizationTrack.setTag(saveTrackFragment.getTrackTag());
                        optimizationTrack.setNote(saveTrackFragment.getNote());
                        String dirName = optimizationTrack.saveTrack(saveTrackFragment.getFileName());
                        LocalTrackList.INSTANCE.addTrackCache(new TrackCache(optimizationTrack, dirName));
                        LocalTrackList.INSTANCE.saveTrackList();

                        // Files of the track being optimized are copied, not moved, so its old
                        // directory stays as it was.
                        File inputDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+optimizationOldTrackCache.getFileName());
                        if (inputDir.exists()) {
                            File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+dirName);
                            for (File file : inputDir.listFiles()) {
                                if (!file.getName().equals("track.json")) {
                                    AdditionalFunctions.copyFile(file, new File(trackDir, file.getName()));
                                }
                            }
                        }
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("TrackListFragment");
                                if (trackListFragment != null) {
                                    trackListFragment.updateList();
                                }
                                optimizationTrack = null;
                                optimizationOldTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                optimizationTrack = null;
                                optimizationOldTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            } else if (editTrack != null && editTrackCache != null) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        editTrack.setName(saveTrackFragment.getName());
                        editTrack.setType(saveTrackFragment.getActivityType());
                        editTrack.setTag(saveTrackFragment.getTrackTag());
                        editTrack.setNote(saveTrackFragment.getNote());
                        // An edited track is written back into its existing directory, and its
                        // cache entry is refreshed from the edited data. No new entry is added.
                        editTrack.resaveTrack(editTrackCache.getFileName());
                        editTrackCache.update(editTrack);
                        LocalTrackList.INSTANCE.saveTrackList();
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("TrackListFragment");
                                if (trackListFragment != null) {
                                    trackListFragment.updateList();
                                }
                                editTrack = null;
                                editTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                editTrack = null;
                                editTrackCache = null;
                                hideFragment(saveTrackFragment);
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            } else if (trackRecorder != null && trackRecorder.isPause()) {
                final Track track = trackRecorder.getTrack();
                if (track != null) {
                    Observable.create(new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(Subscriber<? super Object> subscriber) {
                            track.setName(saveTrackFragment.getName());
                            track.setType(saveTrackFragment.getActivityType());
                            track.setTag(saveTrackFragment.getTrackTag());
                            track.setNote(saveTrackFragment.getNote());
                            String dirName = track.saveTrack(saveTrackFragment.getFileName());
                            LocalTrackList.INSTANCE.addTrackCache(new TrackCache(track, dirName));
                            // Unlike the merge and optimization paths, files are moved out of
                            // recordingTrack rather than copied. Only plain files are taken and
                            // subdirectories stay behind.
                            File inputDir = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
                            if (inputDir.exists()) {
                                File trackDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/"+dirName);
                                for (File file : inputDir.listFiles()) {
                                    if (file.isFile()) {
                                        AdditionalFunctions.moveFile(file, new File(trackDir, file.getName()));
                                    }
                                }
                            }
                            File file = new File(AdditionalFunctions.trackKitDirectory(), "track.json");
                            file.delete();

                            subscriber.onCompleted();
                        }
                    })
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Object>() {
                                @Override
                                public void onCompleted() {
                                    // Success and failure reset the recording UI the same way. The
                                    // recorder is cleared and the drawer unlocked even if saving
                                    // failed.
                                    trackRecorder.clearTrack();
                                    hideRecordingStatistic();
                                    lastFotoWaypoint = null;
                                    releaseQuickCamera();
                                    hideQuickCamButton();
                                    hideTrackInfoButton();
                                    quickCamPreviewView.setVisibility(View.INVISIBLE);
                                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    hideFragment(saveTrackFragment);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    trackRecorder.clearTrack();
                                    hideRecordingStatistic();
                                    lastFotoWaypoint = null;
                                    releaseQuickCamera();
                                    hideQuickCamButton();
                                    hideTrackInfoButton();
                                    quickCamPreviewView.setVisibility(View.INVISIBLE);
                                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    hideFragment(saveTrackFragment);
                                }

                                @Override
                                public void onNext(Object o) {
                                }
                            });
                } else {
                    // With no track to save, only the drawer is unlocked and the save fragment
                    // stays shown.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        } catch (Exception err) {
            // This catch only covers choosing a branch and subscribing. The saving itself runs
            // later on another thread, so its failures reach the subscriber's onError and never
            // get here.
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListMapButtonClick(WaypointListFragment waypointListFragment) {
        try {
            hideFragment(waypointListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListScrollMap(WaypointListFragment waypointListFragment, Waypoint waypoint) {
        try {
            // The map may not exist yet, so selection is skipped, but the list is still hidden.
            if (mapController != null)
                mapController.selectWaypoint(waypoint);
            hideFragment(waypointListFragment);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListSelectWaypoint(WaypointListFragment waypointListFragment, Waypoint waypoint) {
        try {
            showWaypointProperties(waypoint);
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void waypointListDeleteWaypoints(WaypointListFragment waypointListFragment, ArrayList<Waypoint> waypoints) {
        try {
            // While recording, the waypoints' content is deleted from recordingTrack and the track
            // is not resaved. Otherwise loadedTrack and loadedTrackCache must both be set. A null
            // one throws, and the error goes to Debugger.
            if (trackRecorder.isRecording()) {
                // Markers are removed first, then content files, then the list entries. On the
                // loaded-track path the track is resaved last, so the saved file matches the list.
                mapController.deleteRecordingTrackWaypointMarker(waypoints);
                for (Waypoint waypoint : waypoints)
                    waypoint.deleteContent("recordingTrack");
                trackRecorder.getTrack().deleteWaypoint(waypoints);
            } else {
                mapController.deleteLoadedTrackWaypointMarker(waypoints);
                String dir = "tracks/"+loadedTrackCache.getFileName();
                for (Waypoint waypoint : waypoints) {
                    waypoint.deleteContent(dir);
                }
                loadedTrack.deleteWaypoint(waypoints);
                loadedTrack.resaveTrack(loadedTrackCache.getFileName());
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void cancelButtonClick(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            // The drawer is unlocked only when no waypoint list is open behind this screen.
            // Otherwise it keeps the lock the list was shown with.
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (waypointPropertiesFragment.isNewWaypoint()) {
                hideFragment(waypointPropertiesFragment);
            } else {
                hideFragment(waypointPropertiesFragment);
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void backButtonClick(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (waypointPropertiesFragment.isNewWaypoint()) {
                hideFragment(waypointPropertiesFragment);
            } else {
                hideFragment(waypointPropertiesFragment);
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void saveButtonClick(WaypointPropertiesFragment waypointPropertiesFragment, Waypoint waypoint) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (waypointPropertiesFragment.isNewWaypoint()) {
                if (waypoint != null) {
                    // A new waypoint always goes to the recording track, even when a loaded track
                    // is shown.
                    trackRecorder.getTrack().addWaypoint(waypoint);
                    if (mapController != null)
                        mapController.addWaypointToMap(waypoint);
                }
                hideFragment(waypointPropertiesFragment);
            } else {
                if (loadedTrack != null) {
                    // The edited waypoint replaces the one the fragment was opened with, found by
                    // indexOf. If that waypoint is not in the list, indexOf returns -1, set
                    // throws, and the error goes to Debugger before the fragment is hidden.
                    loadedTrack.getWaypoints().set(loadedTrack.getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint()), waypoint);
                    loadedTrack.resaveTrack(loadedTrackCache.getFileName());
                } else if (trackRecorder != null && trackRecorder.isRecording()) {
                    trackRecorder.getTrack().getWaypoints().set(
                            trackRecorder.getTrack().getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint()),
                            waypoint);
                }
                hideFragment(waypointPropertiesFragment);
                if (mapController != null)
                    mapController.updateWaypointMarker(waypoint);
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void deleteButtonClick(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            WaypointListFragment waypointListFragment = (WaypointListFragment) getSupportFragmentManager().findFragmentByTag("WaypointListFragment");
            if (waypointListFragment == null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (waypointPropertiesFragment.isNewWaypoint()) {
                hideFragment(waypointPropertiesFragment);
            } else {
                if (mapController != null)
                    mapController.removeWaypointMarker(waypointPropertiesFragment.getWaypoint());
                // For a loaded track, the waypoint's content files are deleted from its directory
                // before the track is resaved. For a recording track, the waypoint is only removed
                // from the list.
                if (loadedTrack != null) {
                    waypointPropertiesFragment.getWaypoint().deleteContent("tracks/"+loadedTrackCache.getFileName());
                    loadedTrack.deleteWaypoint(waypointPropertiesFragment.getWaypoint());
                    loadedTrack.resaveTrack(loadedTrackCache.getFileName());
                } else if (trackRecorder != null && trackRecorder.isRecording())
                    trackRecorder.getTrack().deleteWaypoint(waypointPropertiesFragment.getWaypoint());

                hideFragment(waypointPropertiesFragment);
                if (waypointListFragment != null)
                    waypointListFragment.updateList();
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void nextWaypoint(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            if (!waypointPropertiesFragment.isNewWaypoint()) {
                // A loaded track takes precedence over the recording track. The recording track is
                // used only while recording is active.
                Track track = null;
                if (loadedTrack != null)
                    track = loadedTrack;
                else if (trackRecorder != null && trackRecorder.isRecording())
                    track = trackRecorder.getTrack();

                if (track != null) {
                    int idx = track.getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint());
                    // Moves forward with wrap-around. With 3 waypoints, index 2 goes to 0. A
                    // waypoint not found gives -1 from indexOf, which becomes 0 whenever the count
                    // is above 0. A count of 0 also gives 0.
                    if (track.getWaypointsCount() > idx + 1)
                        ++idx;
                    else
                        idx = 0;
                    waypointPropertiesFragment.setNextWaypoint(track.getWaypoint(idx));
                }
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public void previousWaypoint(WaypointPropertiesFragment waypointPropertiesFragment) {
        try {
            if (!waypointPropertiesFragment.isNewWaypoint()) {
                Track track = null;
                if (loadedTrack != null)
                    track = loadedTrack;
                else if (trackRecorder.isRecording())
                    track = trackRecorder.getTrack();

                if (track != null) {
                    int idx = track.getWaypoints().indexOf(waypointPropertiesFragment.getWaypoint());
                    // Moves back with wrap-around. With 3 waypoints, index 0 goes to 2. A waypoint
                    // not found, -1 from indexOf, goes to the last index.
                    if (idx - 1 >= 0)
                        --idx;
                    else
                        idx = track.getWaypointsCount() - 1;
                    // The same setter is used for both directions.
                    waypointPropertiesFragment.setNextWaypoint(track.getWaypoint(idx));
                }
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
    }

    @Override
    public int waypointCount(WaypointPropertiesFragment waypointPropertiesFragment) {
        // Returns 0 for a new waypoint, when no track applies, or when an exception occurs.
        int result = 0;
        try {
            if (!waypointPropertiesFragment.isNewWaypoint()) {
                Track track = null;
                if (loadedTrack != null)
                    track = loadedTrack;
                else if (trackRecorder != null && trackRecorder.isRecording())
                    track = trackRecorder.getTrack();

                if (track != null)
                    result = track.getWaypointsCount();
            }
        } catch (Exception err) {
            new Debugger(err, this);
        }
        return result;
    }
}
