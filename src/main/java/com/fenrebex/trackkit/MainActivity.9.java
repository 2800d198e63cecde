package com.fenrebex.trackkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManagerHandler;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.ui.CustomFragmentHide;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts the map screen and acts as the delegate or handler for the recorder, realtime tracking,
 * options, and the track, waypoint and label fragments.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate,
        RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler,
        TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate,
        LabelPropertiesHandler, TrackInfoHandler {

    //UI
    private IMapController mapController;
    private DrawerLayout drawerLayout = null;

    //Last known user location
    private Location lastLocation;
    //Track recorder (ITrackRecorderDelegate)
    private TrackRecorder trackRecorder;
    //Menu options and referenced objects
    private Button menuButton;
    private Button locationButton;
    private Button quickCamButton;
    private Button trackInfoButton;
    private Button moreStatisticButton;
    private Button recButton;
    private Button toStartButton;

    private Button waypointAddButton;

    //More statistic info
    private View moreStatisticView;

    private View statisticView;

    //Measure mode
    private boolean measureMode;
    private Button measurementDeleteDistanceMarkerButton;
    private TextView measureDistanceTextView;
    private TextView measureDistanceUnitTextView;
    private TextView measureDistanceSubtitleTextView;
    private TextView measureAdditionalDistance1TextView;
    private TextView measureAdditionalDistance2TextView;
    private TextView measureAdditionalDistance3TextView;
    private TextView measureAdditionalDistance4TextView;
    private TextView measureAdditionalDistance1TitleTextView;
    private TextView measureAdditionalDistance2TitleTextView;
    private TextView measureAdditionalDistance3TitleTextView;
    private ImageView measureAdditionalDistance4TitleTextView;
    private ViewSwitcher measureToolViewSwitcher;
    /**
     * Filled by enableMeasureMode and read by disableMeasureMode. It is null until measure mode is
     * first entered.
     */
    private ArrayList<Integer> measureModeReturnVisibility;
    private View measureContainerView;
    private View measureDistanceValueView;

    //Measure line
    private ImageView sightImageView;
    private TextView measureLineDistance;

    /**
     * Leaves circle mode, slides the switcher to its next view, then recomputes the readouts for
     * the current points.
     */
    public void measureCircleToDistanceButtonClick(View view) {
        try {
            mapController.setMeasureCircleMode(false);
            measureToolViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_right_next));
            measureToolViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipe_right));
            measureToolViewSwitcher.showNext();

            updateDistanceMeasurement();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Enters measure mode. It locks the drawer closed, slides the measure panel in over
     * animationTime ms, and hides the regular map controls after recording their visibility.
     */
    private void enableMeasureMode(int animationTime) {
        try {
            measureMode = true;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            RelativeLayout.LayoutParams measureContainerViewLayoutParams = (RelativeLayout.LayoutParams) measureContainerView.getLayoutParams();
            // The top margin goes to 0 from wherever it is. disableMeasureMode moves it back to
            // minus the panel's own height.
            LSAnimation.topMarginAnimation(measureContainerView, measureContainerViewLayoutParams.topMargin, 0, animationTime);
            RelativeLayout.LayoutParams measureDistanceValueViewLayoutParams = (RelativeLayout.LayoutParams) measureDistanceValueView.getLayoutParams();
            // The distance value view's bottom margin animates up to the view's own height.
            LSAnimation.bottomMarginAnimation(measureDistanceValueView, measureDistanceValueViewLayoutParams.bottomMargin, measureDistanceValueViewLayoutParams.height, animationTime);

            // Saved visibilities of the controls hidden below, in a fixed order: location, camera,
            // track info, [more statistic button, more statistic view], rec, menu, to start,
            // waypoint add, statistic view. The list holds 10 entries when moreStatisticButton
            // exists and 8 otherwise. disableMeasureMode picks its index mapping from that size,
            // so both orders must change together.
            measureModeReturnVisibility = new ArrayList<Integer>();

            // The visibilities are read before any control is set to GONE below. If the two blocks
            // were swapped, leaving measure mode would restore everything as GONE.
            measureModeReturnVisibility.add(locationButton.getVisibility());
            measureModeReturnVisibility.add(quickCamButton.getVisibility());
            measureModeReturnVisibility.add(trackInfoButton.getVisibility());
            if (moreStatisticButton != null) {
                measureModeReturnVisibility.add(moreStatisticButton.getVisibility());
                measureModeReturnVisibility.add(moreStatisticView.getVisibility());
            }
            measureModeReturnVisibility.add(recButton.getVisibility());
            measureModeReturnVisibility.add(menuButton.getVisibility());
            measureModeReturnVisibility.add(toStartButton.getVisibility());
            measureModeReturnVisibility.add(waypointAddButton.getVisibility());
            measureModeReturnVisibility.add(statisticView.getVisibility());

            locationButton.setVisibility(View.GONE);
            quickCamButton.setVisibility(View.GONE);
            trackInfoButton.setVisibility(View.GONE);
            if (moreStatisticButton != null) {
                moreStatisticButton.setVisibility(View.GONE);
                moreStatisticView.setVisibility(View.GONE);
            }
            recButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            toStartButton.setVisibility(View.GONE);
            waypointAddButton.setVisibility(View.GONE);
            statisticView.setVisibility(View.GONE);

            mapController.setMeasureMode(measureMode);

            // The sight and line readout are hidden only when the MEASURE_LINE option is set.
            // disableMeasureMode shows them again under the same check.
            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE, false)) {
                sightImageView.setVisibility(View.INVISIBLE);
                measureLineDistance.setVisibility(View.INVISIBLE);

                if (mapController != null) {
                    mapController.setShowMeasureLine(false);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateDistanceMeasurement() {
        try {
            ArrayList<LatLng> allPoints = mapController.getAllMeasurementPoints();
            if (allPoints != null && allPoints.size() > 0) {
                measurementDeleteDistanceMarkerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mmode_delete_button, 0, 0, 0);

                // A single point only sets the delete icon. The distance readout needs at least
                // two points to have a segment.
                if (allPoints.size() > 1) {
                    showMeasureDistanceView();
                    double fullDistance = 0;
                    // Sum of consecutive segment lengths in meters, converted to program units
                    // only once at the end.
                    for (int i = 1; i < allPoints.size(); i++) {
                        fullDistance += GeolocationFunctions.distanceWithCoordinates(allPoints.get(i - 1), allPoints.get(i));
                    }
                    MeasurementUnitsConverterResult fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(fullDistance);
                    measureDistanceTextView.setText(fullDistanceMUCR.getStringValue());
                    measureDistanceUnitTextView.setText(fullDistanceMUCR.getMeasurementUnitString());
                    // The subtitle names the full range, e.g. "1-4" for four points.
                    measureDistanceSubtitleTextView.setText(String.format("%s 1-%d", getString(R.string.distance), allPoints.size()));

                    // With three or more points, slots 1 and 2 show the segments on either side of
                    // the selected marker, using 1-based labels. For example, with 5 points and
                    // index 2 selected, slot 1 is "2-3" (points 1 to 2) and slot 2 is "3-4"
                    // (points 2 to 3). Index 0 shows only "1-2". Index 3 or 4 shows the last two
                    // segments, "3-4" and "4-5".
                    if (allPoints.size() > 2) {
                        int selectedPoint = mapController.indexOfSelectedMeasurementMarker();
                        if (selectedPoint == 0) {
                            measureAdditionalDistance1TitleTextView.setText(null);
                            measureAdditionalDistance1TextView.setText(null);

                            measureAdditionalDistance2TitleTextView.setText("1-2");
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(0), allPoints.get(1)));
                            measureAdditionalDistance2TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                        } else if (selectedPoint >= allPoints.size() - 2) {
                            measureAdditionalDistance1TitleTextView.setText(String.format("%d-%d", allPoints.size() - 2, allPoints.size() - 1));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 3), allPoints.get(allPoints.size() - 2)));
                            measureAdditionalDistance1TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());

                            measureAdditionalDistance2TitleTextView.setText(String.format("%d-%d", allPoints.size() - 1, allPoints.size()));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 2), allPoints.get(allPoints.size() - 1)));
                            measureAdditionalDistance2TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                        } else {
                            measureAdditionalDistance1TitleTextView.setText(String.format("%d-%d", selectedPoint, selectedPoint + 1));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(selectedPoint - 1), allPoints.get(selectedPoint)));
                            measureAdditionalDistance1TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());

                            measureAdditionalDistance2TitleTextView.setText(String.format("%d-%d", selectedPoint + 1, selectedPoint + 2));
                            fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(selectedPoint), allPoints.get(selectedPoint + 1)));
                            measureAdditionalDistance2TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                        }
                        // Slot 3 is the straight distance from the last point back to the first,
                        // labelled like "5→1".
                        measureAdditionalDistance3TitleTextView.setText(String.format("%d\u21921", allPoints.size()));
                        fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 1), allPoints.get(0)));
                        measureAdditionalDistance3TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());

                        measureAdditionalDistance4TitleTextView.setVisibility(View.VISIBLE);
                        // fullDistance grows here by the closing segment, so slot 4 shows the
                        // closed loop length. The open path total was already written above, and
                        // that write must stay before this line. For example, a 300 m path with a
                        // 100 m closing segment shows 400 m.
                        fullDistance += GeolocationFunctions.distanceWithCoordinates(allPoints.get(allPoints.size() - 1), allPoints.get(0));
                        fullDistanceMUCR = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(fullDistance);
                        measureAdditionalDistance4TextView.setText(fullDistanceMUCR.getStringValue() + fullDistanceMUCR.getMeasurementUnitString());
                    } else {
                        measureAdditionalDistance1TitleTextView.setText(null);
                        measureAdditionalDistance1TextView.setText(null);
                        measureAdditionalDistance2TitleTextView.setText(null);
                        measureAdditionalDistance2TextView.setText(null);
                        measureAdditionalDistance3TitleTextView.setText(null);
                        measureAdditionalDistance3TextView.setText(null);
                        measureAdditionalDistance4TitleTextView.setVisibility(View.INVISIBLE);
                        measureAdditionalDistance4TextView.setText(null);
                    }
                } else {
                    hideMeasureDistanceView();
                }
            } else {
                // No points: the delete button loses its icon and the readout is hidden.
                measurementDeleteDistanceMarkerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                hideMeasureDistanceView();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Leaves measure mode. It reads the list saved by enableMeasureMode, so calling it first ends
     * in the Debugger catch.
     */
    private void disableMeasureMode() {
        try {

            measureMode = false;
            mapController.setMeasureMode(measureMode);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            RelativeLayout.LayoutParams measureContainerViewLayoutParams = (RelativeLayout.LayoutParams) measureContainerView.getLayoutParams();
            // Slides the panel up by its own height over a fixed 300 ms, whatever time was used on
            // entry.
            LSAnimation.topMarginAnimation(measureContainerView, measureContainerViewLayoutParams.topMargin, -measureContainerViewLayoutParams.height, 300);

            setVisibility(locationButton, measureModeReturnVisibility.get(0));
            setVisibility(quickCamButton, measureModeReturnVisibility.get(1));
            setVisibility(trackInfoButton, measureModeReturnVisibility.get(2));
            // Size 10 means the two more-statistic entries sit at indexes 3 and 4. With 8 entries,
            // every later index shifts down by two.
            if (measureModeReturnVisibility.size() == 10) {
                setVisibility(moreStatisticButton, measureModeReturnVisibility.get(3));
                setVisibility(moreStatisticView, measureModeReturnVisibility.get(4));
                setVisibility(recButton, measureModeReturnVisibility.get(5));
                setVisibility(menuButton, measureModeReturnVisibility.get(6));
                setVisibility(toStartButton, measureModeReturnVisibility.get(7));
                setVisibility(waypointAddButton, measureModeReturnVisibility.get(8));
                setVisibility(statisticView, measureModeReturnVisibility.get(9));
            } else {
                setVisibility(recButton, measureModeReturnVisibility.get(3));
                setVisibility(menuButton, measureModeReturnVisibility.get(4));
                setVisibility(toStartButton, measureModeReturnVisibility.get(5));
                setVisibility(waypointAddButton, measureModeReturnVisibility.get(6));
                setVisibility(statisticView, measureModeReturnVisibility.get(7));
            }

            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE, false)) {
                sightImageView.setVisibility(View.VISIBLE);
                measureLineDistance.setVisibility(View.VISIBLE);
                // Resets the line readout to zero when the line is shown again.
                updateMeasureLineValue(0, 0);

                if (mapController != null) {
                    mapController.setShowMeasureLine(true);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Only GONE, INVISIBLE and VISIBLE are applied. Any other value leaves the view as it is.
     */
    private void setVisibility(View view, int visibility) {
        try {
            switch (visibility) {
                case View.GONE:
                    view.setVisibility(View.GONE);
                    break;
                case View.INVISIBLE:
                    view.setVisibility(View.INVISIBLE);
                    break;
                case View.VISIBLE:
                    view.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Adds the fragment on top of R.id.content rather than replacing what is there, and locks the
     * drawer closed. The tag is what later lookups use, such as "RTTFragment".
     */
    private void showFragment(Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

            transaction.add(R.id.content, fragment, tag);
            transaction.commit();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Fragments implementing CustomFragmentHide run their own hide. Others are removed with the
     * same slide animations used to show them.
     */
    private void hideFragment(Fragment fragment) {
        try {
            if (fragment instanceof CustomFragmentHide) {
                ((CustomFragmentHide) fragment).hide(true, true, false);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

                transaction.remove(fragment);

                transaction.commit();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Same as hideFragment except that the third argument passed to hide() is true.
     */
    private void hideFragmentBackButton(Fragment fragment) {
        try {
            if (fragment instanceof CustomFragmentHide) {
                ((CustomFragmentHide) fragment).hide(true, true, true);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

                transaction.remove(fragment);

                transaction.commit();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startRealtimeTracking() {
        try {
            // The delegate reads lastLocation at each call, so it always reports the latest value.
            // That value is null until a location is assigned.
            RealtimeTrackingManager.INSTANCE.setDelegate(new RealtimeTrackingManagerHandler() {
                @Override
                public Location getUserLocation() {
                    return lastLocation;
                }

                @Override
                public void updateMap() {
                    if (mapController != null) {
                        // The map and fragment are touched only inside runOnUiThread, so this
                        // callback can arrive on any thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapController.updateRealtimeTrackingGroups();
                                // Only a fragment added with the tag "RTTFragment" is refreshed.
                                // The cast requires that tag to be used only for
                                // RealtimeTrackingFragment.
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("RTTFragment");
                                if (fragment != null) {
                                    ((RealtimeTrackingFragment) fragment).updateContent();
                                }
                            }
                        });
                    }
                }
            });

            RealtimeTrackingManager.INSTANCE.startUpdate();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * A leftover track.json in the TrackKit directory prompts the user to recover it.
     */
    private void checkRepairTrack() {
        try {
            final File file = new File(AdditionalFunctions.trackKitDirectory(), "track.json");
            if (file.exists()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.track_recover);
                alertDialog.setMessage(R.string.recover_msg);
                alertDialog.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Recover loads the file, hands the track to the recorder, and restores
                        // the paused-recording dialog, statistics and map track.
                        Track track = Track.loadTrack(file.getAbsolutePath());
                        trackRecorder.setTrack(track);
                        showPauseRecordingDialog();
                        showRecordingStatistic();
                        mapController.setRecordingTrack(track);
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel deletes the file, so the prompt does not appear again.
                        file.delete();
                    }
                });
                alertDialog.show();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Clamps mapTypeIndex into the table. For example, -3 gives 1, 7 gives 9 (8 is not in the
     * table), and 20 gives 15.
     */
    private int getMapType(int mapTypeIndex) {
        int correctMapType;
        int[] mapTypeArray = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};
        if (mapTypeIndex < 0) {
            correctMapType = mapTypeArray[0];
        } else if (mapTypeIndex < mapTypeArray.length) {
            correctMapType = mapTypeArray[mapTypeIndex];
        } else {
            correctMapType = mapTypeArray[mapTypeArray.length - 1];
        }
        return correctMapType;
    }
}
