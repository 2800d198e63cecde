/*
 * Records locations into a Track while recording is on, with an optional thinning rule, and runs a
 * one-second timer that advances the track's total and stop time and saves it every 90 ticks.
 * startRecording creates a track or opens a new segment and starts the timer; pauseRecording and
 * stopRecording stop the timer, and clearTrack drops the track. newLocation filters by accuracy
 * and intervalType, adds the point, keeps the last ten points for interval checks and informs the
 * map controller. Only the recording, pause and moving flags are parceled, not the track.
 */
package com.fenrebex.trackkit.track.recorder;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TrackRecorder implements Parcelable {

    private Track track;

    public ITrackRecorderDelegate delegate;

    private boolean recording = false;

    private boolean pause = false;

    /**
     * True when the last accepted location's speed was above 0.89 m/s (about 3.2 km/h); the timer
     * counts seconds as stop time while it is false.
     */
    private boolean moving = false;

    /**
     * Timer ticks between saves, so with one tick per second the track is saved roughly every 90
     * seconds.
     */
    private final int SAVE_INTERVAL = 90;

    public IMapController mapController;

    private Timer timer;

    /**
     * 1–4 thin by time (5, 10, 30, 60 s), 5–7 and any value above 8 thin by distance (10, 50, 100,
     * with 10 as the default), and 8 uses an adaptive time interval.
     */
    public int intervalType = 0; //0 - every point is recorded

    /**
     * The most recently added points, oldest first, capped at ten.
     */
    private ArrayList<TrackPoint> lastPoints;

    public static final Parcelable.Creator<TrackRecorder> CREATOR = new Parcelable.Creator<TrackRecorder>() {

        @Override
        public TrackRecorder createFromParcel(Parcel source) {
            return new TrackRecorder(source);
        }

        @Override
        public TrackRecorder[] newArray(int size) {
            return new TrackRecorder[size];
        }
    };

    public TrackRecorder(Parcel source) {
        super();
        try {
            if (source != null) {
                // Reads must follow the order of writeToParcel: recording, pause, moving.
                recording = (boolean) source.readValue(Boolean.class.getClassLoader());
                pause = (boolean) source.readValue(Boolean.class.getClassLoader());
                moving = (boolean) source.readValue(Boolean.class.getClassLoader());
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
    public TrackRecorder() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeValue(Boolean.valueOf(recording));
            dest.writeValue(Boolean.valueOf(pause));
            dest.writeValue(Boolean.valueOf(moving));
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void setTrack(Track track) {
        try {
            this.track = track;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public Track getTrack() {
        return track;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * An existing track gets a new segment, so resuming after a pause starts a separate segment.
     * The map controller is handed the track only when not resuming from a pause.
     */
    public void startRecording() {
        try {
            if (track == null) {
                track = new Track();
            }else {
                track.newSegment();
            }
            if (mapController != null) {
                if (!pause) {
                    mapController.setRecordingTrack(track);
                }
            }
            // pause is cleared only after the map check, because that check needs the previous
            // value.
            pause = false;
            recording = true;
            startTimer();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void pauseRecording() {
        try {
            // Set before stopRecording, which leaves pause untouched, so isPause reports true
            // afterwards.
            pause = true;
            stopRecording();
            if (mapController != null) {
                mapController.recordingPaused();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void stopRecording() {
        try {
            recording = false;
            stopTimer();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * The timer keeps running; its task does nothing while track is null.
     */
    public void clearTrack() {
        try {
            pause = false;
            track = null;
            lastPoints = null;
            if (mapController != null) {
                mapController.clearRecordingTrack();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void newLocation(Location location) {
        try {
            // A location is accepted only while recording with a track, and, unless the accuracy
            // option is off (it defaults to on), only when its accuracy is within 50 meters.
            if (
                    recording &&
                            track != null &&
                            (
                                    !OptionsManager.INSTANCE.getBooleanValue(
                                            OptionsManager.PREFERENCES_VALUES.POINTS_ACCURACY,
                                            true
                                    ) ||
                                    location.getAccuracy() <= 50
                            )
                    ) {
                // Updated before thinning, so a location that is later skipped still changes the
                // moving state.
                moving = location.getSpeed() > 0.89;
                if (lastPoints == null) {
                    lastPoints = new ArrayList<>();
                }
                // The first point of an empty history is always recorded.
                if (intervalType > 0 && lastPoints.size() > 0) { //for split intervals
                    if (intervalType >= 5 && intervalType != 8) {
                        // distance based intervals
                        double distance = 10;
                        switch (intervalType) {
                            case 6:
                                distance = 50;
                                break;
                            case 7:
                                distance = 100;
                                break;
                        }
                        // Distance is measured from the last recorded point, not the last received
                        // location; with type 6, a location 30 away is dropped.
                        if (
                                GeolocationFunctions.distanceWithCoordinates(
                                        new LatLng(location.getLatitude(), location.getLongitude()),
                                        lastPoints.get(lastPoints.size() - 1).getCoordinate()
                                ) < distance
                            ) {
                            return;
                        }
                    }else {
                        // time based intervals
                        long interval = 5000L;
                        switch (intervalType) {
                            case 2:
                                interval = 10000L;
                                break;
                            case 3:
                                interval = 30000L;
                                break;
                            case 4:
                                interval = 60000L;
                                break;
                            case 8:
                                interval = getAdaptiveInterval();
                                break;
                        }
                        // Example with type 2: a location 7000 ms after the last recorded point is
                        // dropped, and one 10000 ms after it is recorded.
                        if (location.getTime() - lastPoints.get(lastPoints.size() - 1).getDate() < interval) {
                            return;
                        }
                    }
                }
                TrackPoint point = track.addPoint(location, moving);
                lastPoints.add(point);
                // Keeps the history at ten points for the adaptive average.
                if (lastPoints.size() > 10) {
                    lastPoints.remove(0);
                }
                if (mapController != null) {
                    mapController.updateRecordingTrack();
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Replaces any running timer. The task fires immediately and then every 1000 ms on the Timer's
     * own thread, and each new task starts its save count at zero.
     */
    public void startTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            TimerTask task = new TimerTask() {

                int count = 0;

                @Override
                public void run() {
                    if (track != null) {
                        track.addOneSecondToTime();
                        if (!moving) {
                            track.addOneSecondToStopTime();
                        }
                        count++;
                        if (count >= SAVE_INTERVAL) {
                            track.saveRecordingTrack();
                            count = 0;
                        }
                        if (delegate != null) {
                            delegate.updateTrackTime();
                        }
                    }
                }
            };
            timer.scheduleAtFixedRate(task, 0, 1000);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public boolean isMoving() {
        return moving;
    }

    /**
     * Returns milliseconds based on the average speed of up to ten recent points, falling back to
     * 2000 when there are none. Example: speeds 10, 12 and 14 average 12, which is below 33.4,
     * giving 10000.
     */
    private long getAdaptiveInterval() {
        long interval = 2000;
        try {
            if (lastPoints != null && lastPoints.size() > 0) {
                double avSpeed = 0;
                for (TrackPoint p : lastPoints) {
                    avSpeed += p.getSpeed();
                }
                avSpeed /= lastPoints.size();

                if (avSpeed < 2.0) { //7.2km/h
                    interval = 1000;
                }else if (avSpeed < 11.2) { //40.32km/h
                    interval = 5000;
                }else if (avSpeed < 33.4) {  //120.24km/h
                    interval = 10000;
                }else if (avSpeed < 55.6) { //200.16km/h
                    interval = 15000;
                }else if (avSpeed < 88.9) { //320.04km/h
                    interval = 20000;
                }else if (avSpeed < 166.0) { //597.6km/h
                    interval = 25000;
                }else {
                    interval = 30000;
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return interval;
    }
}
