package com.fenrebex.trackkit;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.fenrebex.trackkit.camera.CameraManager;
import com.fenrebex.trackkit.camera.CameraPreview;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.service.RealtimeTrackingService;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.SensorsRecorder;
import com.fenrebex.trackkit.track.recorder.SensorsRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.track.service.TrackRecorderServiceManager;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragment;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoFragment;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.track.list.TrackListFragment;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Main screen and delegate for the recorder service, dialogs and fragments. Each helper wraps its
 * body in try/catch and passes the exception to Debugger. A failing step does not close the
 * activity, but the rest of that method after the failing line is skipped.
 */
public class MainActivity extends FragmentActivity
        implements ITrackRecorderManagerDelegate, ITrackRecorderDelegate, RealtimeTrackingFragmentHandler, OptionsFragmentHandler, UserProfileFragmentHandler, TrackListDelegate, SaveTrackFragmentDelegate, IWaypointListDelegate, WaypointPropertiesHandler, LabelListDelegate, LabelPropertiesHandler, TrackInfoHandler {
    private View statisticView;
    private View moreStatisticView;
    private Button moreStatisticButton;
    private View measureDistanceValueView;
    private TrackRecorder trackRecorder;
    private IMapController mapController;
    private Button quickCamButton;
    private FrameLayout quickCamPreviewView;
    private Camera quickCamera;
    private CameraPreview quickCameraView;
    /**
     * Holds 1 until the first orientation event. After that it is always 0, 90, 180 or 270.
     */
    private int quickCameraOrientation = 1;
    private boolean pictureObtained;
    private TrackRecorderServiceManager currentServiceManager;
    private ActionViewFragment actionViewFragment;
    /**
     * loadedTrack and loadedTrackCache are set and cleared together; the dialog reads both.
     */
    private Track loadedTrack;
    private TrackCache loadedTrackCache;
    /**
     * Holds the track currently drawn as the path to follow.
     */
    private Track pathTrack;
    private Button trackInfoButton;
    private SensorsRecorder sensorsRecorder;
    private OrientationEventListener quickCameraOrientationEventListener;
    private Button waypointAddButton;
    private Button toStartButton;

    /////////////////
/////////////////
/////////////////
// Dialogs
    private void hidePauseRecordingDialog() {
        try {
            // If no dialog was ever shown, actionViewFragment is null and the exception goes to
            // Debugger.
            actionViewFragment.hide(false, true, false);
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showLoadedTrackDialog() {
        try {
            actionViewFragment = new ActionViewFragment();
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getString(R.string.cancel).toUpperCase()));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getString(R.string.new_track).toUpperCase(), getString(R.string.load_path)));
            actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, getString(R.string.continue_recording), getString(R.string.new_segment)));
            actionViewFragment.setDelegate(new IActionViewDelegate() {
                @Override
                public void buttonClick(int button) {
                    // Indexes follow the addButton order above: 0 is cancel, 1 is new track with
                    // the loaded one as path, 2 is continue recording. 3 is handled like cancel,
                    // and any index reaches the hide call below.
                    switch (button) {
                        case 0:
                        case 3:
                            break;
                        // The loaded track becomes the path to follow, so setPath must run before
                        // loadedTrack is nulled. Both loaded fields are cleared before
                        // recButtonClick so that recording starts a fresh track.
                        case 1:
                            mapController.clearLoadedTrack();
                            mapController.setPath(loadedTrack);
                            pathTrack = loadedTrack;
                            loadedTrack = null;
                            loadedTrackCache = null;
                            recButtonClick(null);
                            break;
                        // The recorder takes over the loaded track so new points extend it. This
                        // branch needs loadedTrackCache to be non-null for the folder name.
                        case 2:
                            trackRecorder.setTrack(loadedTrack);
                            if (mapController != null)
                                mapController.clearLoadedTrack();
                            File currentTrackFolder = new File(AdditionalFunctions.trackKitDirectory(), "/tracks/" + loadedTrackCache.getFileName());
                            if (currentTrackFolder.exists()) {
                                File directory = new File(AdditionalFunctions.trackKitDirectory(), "recordingTrack");
                                directory.mkdir();
                                // Every file whose name contains ".json" anywhere is skipped. All
                                // other files are copied into recordingTrack, overwriting
                                // same-named files there according to copyFile.
                                File[] imageFiles = currentTrackFolder.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        return !(filename.contains(".json"));
                                    }
                                });
                                for (File imageFile : imageFiles)
                                    AdditionalFunctions.copyFile(imageFile, new File(directory, imageFile.getName()));
                            }
                            loadedTrack = null;
                            loadedTrackCache = null;
                            recButtonClick(null);
                            break;
                    }
                    actionViewFragment.hide(false, true, false);
                }

                @Override
                public void forceClose(ActionViewFragment actionViewFragment, boolean backButton) {

                }
            });
            actionViewFragment.show();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    /////////////////
/////////////////
/////////////////
// Recording
    private void showRecordingStatistic() {
        try {
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                LSAnimation.topMarginAnimation(statisticView, statisticViewParams.topMargin, 0, 300);
                RelativeLayout.LayoutParams moreStatisticViewParams = (RelativeLayout.LayoutParams) moreStatisticView.getLayoutParams();
                // The extra panel stops 2 dp below the top, converted to pixels for this device,
                // while the main panel goes to 0.
                LSAnimation.topMarginAnimation(moreStatisticView, moreStatisticViewParams.topMargin, (int) LSAnimation.convertDpToPixel(2, getApplicationContext()), 300);
                RelativeLayout.LayoutParams moreStatisticButtonParams = (RelativeLayout.LayoutParams) moreStatisticButton.getLayoutParams();
                moreStatisticButton.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                LSAnimation.leftMarginAnimation(statisticView, statisticViewParams.leftMargin, 0, 300);
            }
            findViewById(R.id.rec_button).setBackgroundResource(R.drawable.button_rec_pause);
            showAddWaypointButton();
            // The quick camera button appears only on devices that report camera hardware.
            if (CameraManager.checkCameraHardware(getApplication()))
                showQuickCamButton();
            showTrackInfoButton();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void hideRecordingStatistic() {
        try {
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                // Slides the panel up by its own measured height plus 2 px, so a 120 px panel ends
                // at topMargin -122. Before the first layout pass the measured size is 0, and the
                // panel only moves to -2.
                LSAnimation.topMarginAnimation(statisticView, statisticViewParams.topMargin, -(statisticView.getMeasuredHeight() + 2), 300);
                RelativeLayout.LayoutParams moreStatisticViewParams = (RelativeLayout.LayoutParams) moreStatisticView.getLayoutParams();
                LSAnimation.topMarginAnimation(moreStatisticView, moreStatisticViewParams.topMargin, -(moreStatisticView.getMeasuredHeight() + 2), 300);
                moreStatisticButton.setSelected(false);
                moreStatisticButton.setVisibility(View.INVISIBLE);
                moreStatisticButton.clearAnimation();
            } else {
                RelativeLayout.LayoutParams statisticViewParams = (RelativeLayout.LayoutParams) statisticView.getLayoutParams();
                // Same idea for landscape: a 300 px wide panel ends at leftMargin -301.
                LSAnimation.leftMarginAnimation(statisticView, statisticViewParams.leftMargin, -(statisticView.getMeasuredWidth() + 1), 300);
            }
            findViewById(R.id.rec_button).setBackgroundResource(R.drawable.button_rec_start);
            hideAddWaypoinButton();
            // The exit animation runs only when the button is shown, so a hidden button does not
            // animate again.
            if (toStartButton.getVisibility() == View.VISIBLE)
                hideToStartButton();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showTrackList() {
        try {
            TrackListFragment trackListFragment = new TrackListFragment();
            showFragment(trackListFragment, "TrackListFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showOptions() {
        try {
            OptionsFragment optionsFragment = new OptionsFragment();
            showFragment(optionsFragment, "OptionsFragment");
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showAddWaypointButton() {
        try {
            // The button must be visible before its enter animation starts, or the animation would
            // not be seen.
            waypointAddButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(waypointAddButton, null);
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void hideAddWaypoinButton() {
        try {
            // Visibility is changed only when the exit animation ends, so the button stays visible
            // while it scales out. INVISIBLE keeps its place in the layout.
            LSAnimation.scaleExitButtonAnimation(waypointAddButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    waypointAddButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showToStartButton() {
        try {
            toStartButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(toStartButton, null);
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void hideToStartButton() {
        try {
            LSAnimation.scaleExitButtonAnimation(toStartButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toStartButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showQuickCamButton() {
        try {
            quickCamButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(quickCamButton, null);
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void hideQuickCamButton() {
        try {
            LSAnimation.scaleExitButtonAnimation(quickCamButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    quickCamButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showTrackInfoButton() {
        try {
            trackInfoButton.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterButtonAnimation(trackInfoButton, null);
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void hideTrackInfoButton() {
        try {
            LSAnimation.scaleExitButtonAnimation(trackInfoButton, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    trackInfoButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void startQuickCamera() {
        try {
            // Any camera still held is released before a new instance is requested, so this method
            // can be called again without releasing first.
            if (quickCamera != null)
                quickCamera.release();
            quickCamera = CameraManager.getCameraInstance();
            // The display orientation is set before the preview is built on this camera.
            CameraManager.setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, quickCamera);
            quickCameraView = new CameraPreview(getApplication(), quickCamera);
            quickCameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before takePicture, so taps before it is cleared again are
                    // ignored and only one capture runs at a time.
                    if (!pictureObtained) {
                        pictureObtained = true;
                        quickCamera.takePicture(null, null, pictureCallback);
                    }
                }
            });
            quickCameraOrientationEventListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int i) {
                    // A negative angle is ORIENTATION_UNKNOWN, reported for example when the
                    // device lies flat. The last snapped value is kept in that case.
                    if (i < 0)
                        return;
                    // Landscape-default devices report angles shifted by 90 degrees
                    if (getDeviceDefaultOrientation() == 2)
                        i += 270;
                    quickCameraOrientation = Math.round(((float) i / 90)) * 90 % 360;
                    if (quickCameraOrientation == 360)
                        quickCameraOrientation = 0;
                }
            };
            // The listener keeps reporting until releaseQuickCamera disables it.
            quickCameraOrientationEventListener.enable();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Returns the device's natural orientation, not its current one. If the screen is
        // landscape at rotation 0 or 180, or portrait at 90 or 270, the natural orientation is
        // landscape. Every other combination counts as portrait.
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Each resource is checked and nulled, so calling this twice, or before startQuickCamera, does
     * nothing more. The camera is released before its preview view is removed.
     */
    private void releaseQuickCamera() {
        try {
            if (quickCamera != null) {
                quickCamera.release();
                quickCamera = null;
            }
            if (quickCameraView != null) {
                quickCamPreviewView.removeView(quickCameraView);
                quickCameraView = null;
            }
            if (quickCameraOrientationEventListener != null) {
                quickCameraOrientationEventListener.disable();
                quickCameraOrientationEventListener = null;
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void startRTService() {
        try {
            ArrayList<RealtimeTrackingGroup> groups = RealtimeTrackingManager.INSTANCE.getUpdatedGroups();
            // With no groups the service is not started at all, and nothing here stops one that is
            // already running.
            if (groups.size() > 0) {
                String[] publicKeys = new String[groups.size()];
                String[] secretKeys = new String[groups.size()];
                int i = 0;
                // publicKeys[i] and secretKeys[i] always come from the same group, so the two
                // arrays stay index-aligned. The service must read them as pairs.
                for (RealtimeTrackingGroup group : groups) {
                    publicKeys[i] = group.getPublicKey();
                    secretKeys[i] = group.getSecretKey();
                    ++i;
                }
                Intent intent = new Intent(this, RealtimeTrackingService.class);
                intent.putExtra("publicKeys", publicKeys);
                intent.putExtra("secretKeys", secretKeys);
                intent.putExtra("interval", RealtimeTrackingManager.INSTANCE.getUpdateInterval());
                this.startService(intent);
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void stopRTService() {
        try {
            this.stopService(new Intent(this, RealtimeTrackingService.class));
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void startRecording() {
        try {
            trackRecorder.startRecording();
            startRecordingSensors();
            // The manager is created only once per recording and is then reused for start and
            // bind.
            if (currentServiceManager == null) {
                currentServiceManager = new TrackRecorderServiceManager(this);
                currentServiceManager.tag = 4;
            }
            currentServiceManager.startService(getBaseContext());
            currentServiceManager.bindService();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    /**
     * Pauses rather than stops, so the recorder keeps its track. The service is unbound before it
     * is stopped. Nulling the manager makes the next startRecording build a new one.
     */
    private void stopRecording() {
        try {
            trackRecorder.pauseRecording();
            stopRecordingSensors();
            if (currentServiceManager != null) {
                currentServiceManager.unbindService();
                currentServiceManager.stopService();
                currentServiceManager = null;
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void startRecordingSensors() {
        try {
            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, false)) {
                // The recorder and its delegate are created once and kept. start is still called
                // on every start, with the sensor switches read fresh, so option changes apply
                // from the next recording start.
                if (sensorsRecorder == null) {
                    sensorsRecorder = new SensorsRecorder(this);
                    sensorsRecorder.setDelegate(new SensorsRecorderDelegate() {
                        @Override
                        public void newValue(String tag, double[] value) {
                            Track recordedTrack = trackRecorder.getTrack();
                            // Sensor values that arrive while no track is set are dropped.
                            if (recordedTrack != null) {
                                recordedTrack.addSensorValue(tag, value);
                                // The info screen is updated only while a fragment with this tag
                                // exists.
                                TrackInfoFragment trackInfoFragment = (TrackInfoFragment) getSupportFragmentManager().findFragmentByTag("TrackInfoFragment");
                                if (trackInfoFragment != null)
                                    trackInfoFragment.updateSensor(tag, value);
                            }
                        }
                    });
                }
                boolean accelerometerValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.ACCELEROMETER_SENSOR, false);
                boolean gyroscopeValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.GYROSCOPE_SENSOR, false);
                boolean magneticValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MAGNETIC_SENSOR, false);
                boolean pressureValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.PRESSURE_SENSOR, false);
                boolean temperatureValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.TEMPERATURE_SENSOR, false);
                boolean humidityValue = OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HUMIDITY_SENSOR, false);
                // The option stores an index into sensorInterval, not the interval itself, and
                // defaults to 2. An index outside the array throws here, so the catch skips
                // sensorsRecorder.start and no sensors are recorded.
                int interval = AdditionalFunctions.sensorInterval[OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.SENSOR_INTERVAL, 2)];
                sensorsRecorder.start(accelerometerValue, gyroscopeValue, magneticValue, pressureValue, temperatureValue, humidityValue, interval);
            }
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void stopRecordingSensors() {
        try {
            if (sensorsRecorder != null)
                sensorsRecorder.stop();
        } catch (Exception e) {
            Debugger debugger = new Debugger(e, this);
        }
    }

    private void showMeasureDistanceView() {
        try {
            RelativeLayout.LayoutParams measureDistanceViewParams = (RelativeLayout.LayoutParams) measureDistanceValueView.getLayoutParams();
            // Animates the bottom margin back to 0 from wherever it currently is.
            LSAnimation.bottomMarginAnimation(measureDistanceValueView, measureDistanceViewParams.bottomMargin, 0, 300);
        } catch (Exception e) {
            Debugger debug = new Debugger(e, this);
        }
    }

    private void hideMeasureDistanceView() {
        try {
            RelativeLayout.LayoutParams measureDistanceViewParams = (RelativeLayout.LayoutParams) measureDistanceValueView.getLayoutParams();
            // The target is the layout params height. This is a pixel size only when the view has
            // a fixed height, because wrap_content and match_parent are stored as negative
            // constants.
            LSAnimation.bottomMarginAnimation(measureDistanceValueView, measureDistanceViewParams.bottomMargin, measureDistanceViewParams.height, 300);
        } catch (Exception e) {
            Debugger debug = new Debugger(e, this);
        }
    }
}
