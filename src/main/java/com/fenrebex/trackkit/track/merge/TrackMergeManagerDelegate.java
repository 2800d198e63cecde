/*
 * Callbacks for a merge owner: progress comes from the worker thread, while completion and
 * cancellation arrive on the main thread.
 */
package com.fenrebex.trackkit.track.merge;

import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;

import java.util.ArrayList;

public interface TrackMergeManagerDelegate {

    void mergeProgressChange(int progress);

    void mergeComplete(Track track, ArrayList<TrackCache> baseTrackCaches);

    void mergeCanceled();


}
