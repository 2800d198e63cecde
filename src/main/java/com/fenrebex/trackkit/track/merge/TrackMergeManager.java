/*
 * Merges several cached tracks into one new Track on a background thread and reports progress and
 * the outcome to a delegate. mergeTracks stores the inputs and picks a per-track point threshold
 * from the track type. A new thread then loads each cache in turn, simplifying it if it has too
 * many points, and emits it; a main-thread subscriber appends each emitted track's segments and
 * waypoints to newTrack. On completion it computes statistics and time and hands the result and
 * the source caches to the delegate, or reports cancellation. cancelMerge sets a volatile flag
 * that is checked before each track is loaded, and every call shares these singleton fields.
 */
package com.fenrebex.trackkit.track.merge;

import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.track.TrackPointsReducer;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public enum TrackMergeManager {
    INSTANCE;

    public TrackMergeManagerDelegate delegate;

    private ArrayList<TrackCache> baseTrackCaches;

    private int minOptimizationCountOfPoints;

    private int progress;

    private boolean merging;
    private Track newTrack;
    private volatile boolean canceled;

    private final int OPTIMIZATION_TOLERANCE = 10;

    public boolean mergeTracks(final ArrayList<TrackCache> tracks, int typeOfTracks) {
        try {
            this.baseTrackCaches = tracks;
            this.progress = 0;
            this.canceled = false;
            this.newTrack = null;

            if (tracks != null && tracks.size() > 0) {
                merging = true;
                switch (typeOfTracks) {
                    case 1:
                        // Integer division spreads a fixed point budget over the inputs: with 4
                        // tracks of type 1 the threshold is 2500, so a 3000-point track gets
                        // reduced and a 2000-point one does not.
                        minOptimizationCountOfPoints = 10000/tracks.size();
                        break;
                    case 2:
                        minOptimizationCountOfPoints = 3000/tracks.size();
                        break;
                    default:
                        // -1 tells getOptimizedTrack to skip reduction entirely.
                        minOptimizationCountOfPoints = -1;
                        break;
                }
                Observable.create(new Observable.OnSubscribe<Track>() {
                    // Counts tracks already emitted so progress can be derived from it.
                    private int index = 0;

                    @Override
                    public void call(Subscriber<? super Track> subscriber) {
                        for (TrackCache track : tracks) {
                            if (canceled) {
                                break;
                            }
                            subscriber.onNext(getOptimizedTrack(track));
                            index++;
                            // Example: with 3 tracks, after the second one index is 2 and progress
                            // is (int)(100 * 0.666…) = 66.
                            progress = (int) ((100 * ((double) index / tracks.size())));
                            if (delegate != null) {
                                // This runs on the worker thread from subscribeOn, not on the main
                                // thread.
                                delegate.mergeProgressChange(progress);
                            }
                        }
                        // Completion is also sent after a cancel break, so onCompleted tells the
                        // two apart by the canceled flag.
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Track>() {
                            @Override
                            public void onCompleted() {
                                if (canceled) {
                                    if (delegate != null) {
                                        newTrack = null;
                                        delegate.mergeCanceled();
                                    }
                                }else {
                                    // newTrack stays null when no track loaded, and the delegate
                                    // then receives null.
                                    if (newTrack != null) {
                                        newTrack.calculateStatistic();
                                        newTrack.calculateTime();
                                    }
                                    if (delegate != null) {
                                        delegate.mergeComplete(newTrack, baseTrackCaches);
                                        // Results are cleared only after a delegate has taken
                                        // them; without a delegate they stay readable through
                                        // getNewTrack and getBaseTrackCaches until clearTrack.
                                        newTrack = null;
                                        baseTrackCaches = null;
                                    }
                                }
                                merging = false;
                            }

                            @Override
                            public void onError(Throwable e) {
                                merging = false;
                                newTrack = null;
                                if (delegate != null) {
                                    delegate.mergeCanceled();
                                }
                                new Debugger(e, this);
                            }

                            @Override
                            public void onNext(Track track) {
                                // A null here means the file failed to load, and that input is
                                // skipped.
                                if (track != null) {
                                    if (newTrack == null) {
                                        newTrack = new Track();
                                    }
                                    newTrack.addSegments(track.getSegments());
                                    newTrack.addWaypoints(track.getWaypoints());
                                }
                            }
                        });
                // Returns as soon as the pipeline is subscribed; the merge itself finishes
                // asynchronously. A null or empty list, or an exception during setup, gives false.
                return true;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return false;
    }

    public void cancelMerge() {
        this.canceled = true;
    }

    public int getProgress() {
        return progress;
    }

    public Track getNewTrack() {
        return newTrack;
    }

    public boolean isMerging() {
        return merging;
    }

    public ArrayList<TrackCache> getBaseTrackCaches() {
        return baseTrackCaches;
    }

    public void clearTrack() {
        this.newTrack = null;
        this.baseTrackCaches = null;
    }

    /**
     * Loads the track from the cache's file and, when a threshold is set and exceeded, replaces
     * every segment with the reducer's output at tolerance 10. Statistics are not recomputed here
     * because onCompleted computes them once on the merged track. Returns null if loading fails;
     * an exception after loading returns the track as far as it got.
     */
    private Track getOptimizedTrack(TrackCache trackCache) {
        Track track = null;
        try {
            track = Track.trackFromFile(trackCache.getFileName());
            if (minOptimizationCountOfPoints != -1 && track != null) {
                if (track.getCountOfPoints() > minOptimizationCountOfPoints) {
                    ArrayList<ArrayList<TrackPoint>> segmentsOfPoints = track.getSegments();
                    ArrayList<ArrayList<TrackPoint>> newSegmentsOfPoints = new ArrayList<>();
                    TrackPointsReducer reducer = new TrackPointsReducer();
                    // With no segments an empty list is still set on the track.
                    if (segmentsOfPoints != null) {
                        for (ArrayList<TrackPoint> segmentOfPoints : segmentsOfPoints) {
                            newSegmentsOfPoints.add(reducer.reduce(OPTIMIZATION_TOLERANCE, segmentOfPoints));
                        }
                    }
                    track.setSegmentsWithoutStatistic(newSegmentsOfPoints);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return track;
    }

}
