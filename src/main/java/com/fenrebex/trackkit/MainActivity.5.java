package com.fenrebex.trackkit;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.map.controller.MapController;
import com.fenrebex.trackkit.map.controller.MapControllerHandler;
import com.fenrebex.trackkit.map.fragment.MapFragment;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.ui.adapters.MapTypeAdapter;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;
import java.util.List;

/**
 * Main screen. It hosts the map and its overlays and serves as the delegate for the recorder,
 * list, property and dialog fragments. Most methods catch exceptions and pass them to Debugger
 * instead of rethrowing them.
 */
public class MainActivity extends FragmentActivity implements ITrackRecorderManagerDelegate,
        ITrackRecorderDelegate,
        RealtimeTrackingFragmentHandler,
        OptionsFragmentHandler,
        UserProfileFragmentHandler,
        TrackListDelegate,
        SaveTrackFragmentDelegate,
        IWaypointListDelegate,
        WaypointPropertiesHandler,
        LabelListDelegate,
        LabelPropertiesHandler,
        TrackInfoHandler {

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private TextView coordinateTextView = null;
    private Spinner mapTypeSpinner = null;
    private DrawerLayout drawerLayout = null;
    private Handler zoomHandler = null;
    private View zoomBG = null;

    private Button locationButton;
    private Button quickCamButton;
    private FrameLayout quickCamPreviewView;
    private Button unloadTrackButton;
    private Button waypointListButton;
    private Button waypointAddButton;
    private Button toStartButton;
    private Button menuProfileButton;
    private Button menuBackButton;
    private Button trackInfoButton;
    private Button menuButton;
    private Button recButton;

    private Button measurementDeleteCircleButton, measurementDeleteDistanceMarkerButton, measurementCircletoDistanceButton;
    private TextView measureCircleAngleTextView, measureCircleRadiusTextView, measureCircleRadiusUnitTextView;
    private TextView measureDistanceTextView, measureDistanceUnitTextView, measureDistanceSubtitleTextView;
    private TextView measureAdditionalDistance1TextView, measureAdditionalDistance2TextView, measureAdditionalDistance3TextView, measureAdditionalDistance4TextView;
    private ImageView measureAdditionalDistance4TitleTextView;
    private TextView measureAdditionalDistance1TitleTextView, measureAdditionalDistance2TitleTextView, measureAdditionalDistance3TitleTextView;

    /**
     * Holds a restore bundle until the map is ready, then set to null after it is applied.
     */
    private Bundle savedState;
    private IMapController mapController;
    private TrackRecorder trackRecorder;
    private Track loadedTrack;

    // -- setup uncaught exception handler
    private void setHandlerOfUncaughtException() {
        // This replaces the default handler for every thread in the process. A crash is passed to
        // Debugger and the process then ends at once, so the platform's own crash handling does
        // not run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                new Debugger(e, true, null);
                System.exit(0);
            }
        });
    }

    // -- checking whether the map fragment lies right below the last fragment
    private boolean lastFragment() {
        // Starts as true, so a null or empty fragment list, a list with nothing below its top
        // fragment, and any exception all report that the map is right below.
        boolean result = true;

        try {
            List<Fragment> fragmentList = this.getSupportFragmentManager().getFragments();

            if (fragmentList != null && fragmentList.size() > 0) {
                Fragment fragment;
                // Null entries in the fragment list are skipped from the end. For example, with
                // [map, A] the top is A and the fragment below it is map, so the result is true.
                // With [map, A, null] the top is A and the fragment below it is still map.
                int i = fragmentList.size() - 1;
                fragment = fragmentList.get(i);

                // When this loop ends, i already points one slot below the last non-null fragment,
                // because the decrement runs after each read. Changing the loop to a while form
                // would shift that index by one.
                for (i = i - 1; i >= 0 && fragment == null; i--)
                    fragment = fragmentList.get(i);

                // The i >= 0 test covers a list whose only non-null entry is the bottom one. In
                // that case there is nothing to compare, so the result stays true.
                if (fragment != null && i >= 0) {
                    fragment = fragmentList.get(i); // fragment right below the last non-null one

                    if (fragment != null)
                        result = fragment.equals(mapFragment);
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }

        return result;
    }

    // -- check orientation
    private int getScreenOrientation() {
        // Returns one of the Configuration.ORIENTATION_* constants. Only ORIENTATION_PORTRAIT is
        // tested, so every other value takes the landscape layout path.
        return getResources().getConfiguration().orientation;
    }

    // -- set touch listener of layers that placed on the map
    private void setTouchViewListener() {
        try {
            findViewById(R.id.mainActivityTouchView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches only reveal the zoom controls when both options are on. With
                    // auto-hide off, the controls keep whatever visibility the options gave them.
                    if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_ZOOM_BUTTON) && OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON)) {

                        if (zoomBG.getVisibility() == View.INVISIBLE) {
                            zoomBG.setVisibility(View.VISIBLE);
                            LSAnimation.alphaAnimation(zoomBG, 300, 0, 0f, 1f);
                        } else {
                            // A pending zoomHideRunnable only exists while the controls are
                            // visible. It is removed here so that each touch restarts the 3000 ms
                            // delay instead of stacking several posts.
                            if (zoomHandler != null) {
                                zoomHandler.removeCallbacks(zoomHideRunnable);
                            }

                        }

                        // The Handler is created on the first touch. Touch callbacks arrive on the
                        // UI thread, so it binds to the main looper.
                        if (zoomHandler == null) zoomHandler = new Handler();

                        zoomHandler.postDelayed(zoomHideRunnable, 3000);
                    }

                    // Returning false lets the touch continue to the map below. Returning true
                    // here would block panning and zooming.
                    return false;
                }
            });

            // The measurement panel consumes every touch so that taps on it never reach the map
            // underneath.
            measureContainerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    // -- setup outlets
    private View statisticView;
    private View moreStatisticView;

    private TextView speedTextView;
    private TextView speedUnitTextView;
    private TextView distanceTextView;
    private TextView distanceUnitTextView;
    private TextView altitudeTextView;
    private TextView altitudeUnitTextView;

    private Button moreStatisticButton;

    private TextView travelTimeTextView;

    private TextView averageSpeedTextView;
    private TextView averageSpeedUnitTextView;

    private TextView maxSpeedTextView;
    private TextView maxSpeedUnitTextView;

    private TextView activeTimeTextView;
    private TextView stopTimeTextView;

    private View measureContainerView;
    private View measureToolView;
    private View measureTool2View;
    private ViewSwitcher measureToolViewSwitcher;
    private View measureDistanceValueView;

    private ImageView sightImageView;
    private TextView measureLineDistance;

    /**
     * While true, camera changes do not update the location or to-start buttons.
     */
    private boolean measureMode;

    private void setOutlets() {
        try {
            statisticView = findViewById(R.id.recordingBG);
            moreStatisticView = findViewById(R.id.recordingBGMore);
            speedTextView = (TextView) findViewById(R.id.speedTextView);
            speedUnitTextView = (TextView) findViewById(R.id.speedUnitTextView);
            distanceTextView = (TextView) findViewById(R.id.distanceTextView);
            distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);
            altitudeTextView = (TextView) findViewById(R.id.altitudeTextView);
            altitudeUnitTextView = (TextView) findViewById(R.id.altitudeUnitTextView);

            travelTimeTextView = (TextView) findViewById(R.id.timeTextView);

            averageSpeedTextView = (TextView) findViewById(R.id.averageSpeedTextView);
            averageSpeedUnitTextView = (TextView) findViewById(R.id.averageSpeedUnitTextView);

            maxSpeedTextView = (TextView) findViewById(R.id.maxSpeedTextView);
            maxSpeedUnitTextView = (TextView) findViewById(R.id.maxSpeedUnitTextView);

            activeTimeTextView = (TextView) findViewById(R.id.activeTimeTextView);
            stopTimeTextView = (TextView) findViewById(R.id.stopTimeTextView);

            moreStatisticButton = (Button) findViewById(R.id.showMoreStatisticButton);

            locationButton = (Button) findViewById(R.id.my_location_button);
            quickCamButton = (Button) findViewById(R.id.mainActivityQuickCamButton);
            quickCamPreviewView = (FrameLayout) findViewById(R.id.mainActivityCameraPreview);
            mapTypeSpinner = (Spinner) findViewById(R.id.mainActivityMapTypeSpinner);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            unloadTrackButton = (Button) findViewById(R.id.mainActivityMenuClearTrackButton);
            waypointListButton = (Button) findViewById(R.id.mainActivityMenuWaypointsButton);
            coordinateTextView = (TextView) findViewById(R.id.mainActivityCurrentCoordinateTextView);
            waypointAddButton = (Button) findViewById(R.id.mainActivityAddWaypointButton);
            toStartButton = (Button) findViewById(R.id.mainActivityToStartButton);
            zoomBG = findViewById(R.id.zoomBG);
            menuProfileButton = (Button) findViewById(R.id.mainActivityMenuProfileButton);
            menuBackButton = (Button) findViewById(R.id.mainActivityMenuBackButton);
            trackInfoButton = (Button) findViewById(R.id.mainActivitTrackInfoButton);
            menuButton = (Button) findViewById(R.id.trackMenuButton);
            recButton = (Button) findViewById(R.id.rec_button);

            measureContainerView = findViewById(R.id.measureContainerView);
            measureToolView = findViewById(R.id.measureToolView);
            measureTool2View = findViewById(R.id.measureTool2View);
            measureToolViewSwitcher = (ViewSwitcher) findViewById(R.id.measureToolSwitherView);
            measureDistanceValueView = findViewById(R.id.measureValueView);

            measurementDeleteDistanceMarkerButton = (Button) findViewById(R.id.measureDistanceDeleteButton);
            measureDistanceTextView = (TextView) findViewById(R.id.measureDistanceTextView);
            measureDistanceUnitTextView = (TextView) findViewById(R.id.measureDistanceUnitTextView);
            measureDistanceSubtitleTextView = (TextView) findViewById(R.id.measureDistanceSubtitleTextView);
            measureAdditionalDistance1TitleTextView = (TextView) findViewById(R.id.measureAdditionalDistance1TitleTextView);
            measureAdditionalDistance2TitleTextView = (TextView) findViewById(R.id.measureAdditionalDistance2TitleTextView);
            measureAdditionalDistance3TitleTextView = (TextView) findViewById(R.id.measureAdditionalDistance3TitleTextView);
            measureAdditionalDistance4TitleTextView = (ImageView) findViewById(R.id.measureAdditionalDistance4TitleTextView);
            measureAdditionalDistance1TextView = (TextView) findViewById(R.id.measureAdditionalDistance1TextView);
            measureAdditionalDistance2TextView = (TextView) findViewById(R.id.measureAdditionalDistance2TextView);
            measureAdditionalDistance3TextView = (TextView) findViewById(R.id.measureAdditionalDistance3TextView);
            measureAdditionalDistance4TextView = (TextView) findViewById(R.id.measureAdditionalDistance4TextView);

            measurementDeleteCircleButton = (Button) findViewById(R.id.measureCircleDeleteButton);
            measurementCircletoDistanceButton = (Button) findViewById(R.id.measureCircleToDistanceButton);
            measureCircleAngleTextView = (TextView) findViewById(R.id.measureCircleAngleTextView);
            measureCircleRadiusTextView = (TextView) findViewById(R.id.measureCircleRadiusTextView);
            measureCircleRadiusUnitTextView = (TextView) findViewById(R.id.measureCircleRadiusUnitTextView);

            sightImageView = (ImageView) findViewById(R.id.sightImageView);
            measureLineDistance = (TextView) findViewById(R.id.distanceMeasureLineTextView);

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    // -- initialize map
    private void initialize() {
        try {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

            // The steps in this callback depend on order. initializeMap creates mapController,
            // which the spinner setup needs. If the map could not be created, mapController stays
            // null and the spinner is left unset.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mView) {
                    initializeMap(mView);
                    setDrawerListener();

                    // The top-panel swipe is only attached in portrait.
                    if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        setTopPanelSwipeListener();
                    }

                    if (mapController != null) {
                        initializeMapTypeSpinner();
                    }

                    setOptions();
                }
            });
        } catch (Exception exception) {
            new Debugger(exception, this);
        }
    }

    // -- initialize the map
    private void initializeMap(GoogleMap mView) {
        try {
            // The null check makes a second ready callback reuse the existing map, so no second
            // controller or delegate is created.
            if (map == null) {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                map = mView;

                if (map == null)
                    Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
                else {
                    // The fragment with id map must be a MapFragment. Otherwise the cast throws,
                    // the exception goes to Debugger, and no controller is built.
                    mapController = new MapController((MapFragment) mapFragment, map);
                    mapController.setDelegate(new MapControllerHandler() {
                        @Override
                        public void mapCameraChange(final MapController mapController) {
                            // Camera moves are ignored while measuring, so the location and
                            // to-start buttons keep their state during a measurement.
                            if (!measureMode)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (mapController != null) {
                                                boolean detectResult;

                                                // The statistics panel covers the top of the map in
                                                // portrait and the left side in landscape. Its
                                                // bottom or right edge is passed as the inset, so a
                                                // marker hidden under the panel counts as
                                                // off-screen.
                                                if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                                    detectResult = mapController.detectMarkerPosition(moreStatisticView.getBottom(), 0);
                                                } else {
                                                    detectResult = mapController.detectMarkerPosition(0, statisticView.getRight());
                                                }

                                                // A false result shows the location button. A true
                                                // result hides it, but only after the exit animation
                                                // ends, so the animation plays on a visible view.
                                                if (!detectResult) {
                                                    if (locationButton.getVisibility() == View.INVISIBLE) {
                                                        locationButton.setVisibility(View.VISIBLE);
                                                        LSAnimation.scaleEnterButtonAnimation(locationButton, null);
                                                    }
                                                } else if (locationButton.getVisibility() == View.VISIBLE) {
                                                    LSAnimation.scaleExitButtonAnimation(locationButton, new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            locationButton.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                }

                                                // Holds the start coordinate of a track. A loaded
                                                // track takes precedence over the one being
                                                // recorded. With neither, the to-start button is
                                                // left as it is.
                                                LatLng lastTrackCoordinate = null;

                                                if (loadedTrack != null) {
                                                    lastTrackCoordinate = loadedTrack.getStartCoordinate();
                                                } else if (trackRecorder != null && trackRecorder.getTrack() != null) {
                                                    lastTrackCoordinate = trackRecorder.getTrack().getStartCoordinate();
                                                }

                                                if (lastTrackCoordinate != null) {
                                                    if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                                        detectResult = mapController.detectCoordinatePosition(moreStatisticView.getBottom(), 0, lastTrackCoordinate);
                                                    } else {
                                                        detectResult = mapController.detectCoordinatePosition(0, statisticView.getRight(), lastTrackCoordinate);
                                                    }

                                                    // The to-start button is visible only while the
                                                    // track start lies outside the uncovered part of the
                                                    // map. The visibility checks keep each show or hide
                                                    // from repeating on every camera move.
                                                    if (detectResult) {
                                                        if (toStartButton.getVisibility() == View.VISIBLE) {
                                                            hideToStartButton();
                                                        }
                                                    } else if (toStartButton.getVisibility() == View.INVISIBLE) {
                                                        showToStartButton();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            new Debugger(e, this);
                                        }
                                    }
                                });

                        }

                        @Override
                        public void addNewWaypoint(LatLng coordinate) {
                            MainActivity.this.addNewWaypoint(coordinate, 0.0);
                        }

                        @Override
                        public void showWaypointProperties(Waypoint waypoint) {
                            MainActivity.this.showWaypointProperties(waypoint);
                        }

                        @Override
                        public void addNewLabel(LatLng coordinate) {
                            MainActivity.this.addNewLabel(coordinate);
                        }

                        @Override
                        public void showLabelProperties(Label label) {
                            MainActivity.this.showLabelProperties(label);
                        }

                        @Override
                        public void measurementDistanceChange() {
                            updateDistanceMeasurement();
                        }

                        @Override
                        public void measurementCircleAdded() {
                            // measurementCircleAdded and measurementCircleRemoved must stay mirror
                            // images. One swaps the icon for text at 8 sp and hides the
                            // circle-to-distance button; the other restores the icon, 12 sp and
                            // that button, and clears the circle values.
                            measurementCircletoDistanceButton.setVisibility(View.GONE);
                            measurementDeleteCircleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            measurementDeleteCircleButton.setText(R.string.measurement_circle_msg_2);
                            measurementDeleteCircleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

                            updateCircleValue();
                        }

                        @Override
                        public void measurementCircleRemoved() {
                            measurementCircletoDistanceButton.setVisibility(View.VISIBLE);
                            measurementDeleteCircleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.measure_circle_tool, 0, 0, 0);
                            measurementDeleteCircleButton.setText(R.string.measurement_circle_msg);
                            measurementDeleteCircleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                            measureCircleAngleTextView.setText(null);
                            measureCircleRadiusTextView.setText(null);
                            measureCircleRadiusUnitTextView.setText(null);
                        }

                        @Override
                        public void measurementCircleChanged() {
                            updateCircleValue();
                        }

                        @Override
                        public void updateMeasureLineValue(double distance, int bearging) {
                            MainActivity.this.updateMeasureLineValue(distance, bearging);
                        }
                    });

                    // Saved state can only be applied once the controller exists, so it waits
                    // here. It is cleared afterwards so a later call cannot apply it twice.
                    if (savedState != null) {
                        restoreActivity(savedState);
                        savedState = null;
                    }

                    // The recorder may exist before the map is ready. It receives the controller
                    // here so that recording can reach the map.
                    if (trackRecorder != null) {
                        trackRecorder.mapController = mapController;
                    }
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    // -- Map type spinner initialize
    private void initializeMapTypeSpinner() {
        try {
            MapTypeAdapter adapter = new MapTypeAdapter(this, R.layout.map_type_spinner_item, getResources().getStringArray(R.array.map_type_array));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mapTypeSpinner.setAdapter(adapter);

            mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // A Spinner reports a selection when its adapter is first laid out. That first
                // call is swallowed so that startup does not overwrite the stored MAP_TYPE or
                // close the drawer.
                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        // The spinner position is both passed to getMapType and stored as
                        // MAP_TYPE. The order of map_type_array therefore has to match the mapping
                        // in getMapType. This method only runs when mapController is not null.
                        mapController.setMapType(getMapType(arg2));

                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.MAP_TYPE, arg2);
                        drawerLayout.closeDrawers();
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

}
