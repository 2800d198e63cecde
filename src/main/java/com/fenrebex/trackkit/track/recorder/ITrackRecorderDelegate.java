/*
 * Called by TrackRecorder's timer thread once per tick while a track exists.
 */
package com.fenrebex.trackkit.track.recorder;

public interface ITrackRecorderDelegate {

    void updateTrackTime();
}
