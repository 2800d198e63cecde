/*
 * Callbacks that a track list fragment sends to its host. Each method receives the calling
 * fragment as its first argument, so one host can tell which list asked it to open a profile or
 * save screen, prepare or show a track, or close the list.
 */
package com.fenrebex.trackkit.ui.track.list;

import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;

import java.util.ArrayList;

public interface TrackListDelegate {
    void showUserProfileFragment(TrackListFragment trackListFragment, int profileID);
    void showMergeTrackSaveFragment(TrackListFragment trackListFragment, Track track, ArrayList<TrackCache> trackIDs);
    void showTrackSaveFragment(TrackListFragment trackListFragment, Track originalTrack, TrackCache track);
    void trackListPrepareTrack(TrackListFragment trackListFragment, TrackCache track);
    void trackListDisplayPreparedTrack(TrackListFragment trackListFragment);
    void showOptimizationTrackSaveFragment(TrackListFragment trackListFragment, Track originalTrack, TrackCache track);
    void closeTrackList(TrackListFragment trackListFragment);
}
