/*
 * Runs the options screen: it inflates one layout, loads every stored preference from the
 * OptionsManager singleton into checkboxes, radio groups and spinners, then attaches listeners
 * that write each user change straight back to OptionsManager. Actions that reach beyond the
 * screen go to the host activity through OptionsFragmentHandler: closing, opening the user
 * profile, and clearing the map cache. The steps in onCreateView must run in order: views are
 * looked up first, then filled from stored values, and only then are listeners attached, so that
 * filling the form does not write values back. The per-sensor checkboxes can be used only while
 * sensor recording is on and the device has that sensor.
 */
package com.fenrebex.trackkit.ui.options;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.adapters.UnitTypeAdapter;

/**
 * Holds no preference state of its own; each control is read from and written to OptionsManager on
 * the spot. Nearly every method wraps its body in a try block that hands any exception to Debugger
 * and stops the rest of that method.
 */
public class OptionsFragment extends Fragment {

    /**
     * Root of the inflated options layout; every view lookup in setOutlets goes through it, so it
     * must be set before any other setup step runs.
     */
    private RelativeLayout fragmentView = null;
    private Button backButton = null;

    private CheckBox showZoomCheckBox = null;
    /**
     * Enabled only while showZoomCheckBox is checked. Both setOptions and the showZoom listener
     * keep that link.
     */
    private CheckBox autoHideCheckBox = null;
    private CheckBox showCoordinateCheckBox = null;
    private CheckBox navigateToCurrentLocationCheckBox = null;
    private CheckBox groupFotoWaypointCheckBox = null;
    private CheckBox addLabelAsWaypointCheckBox = null;
    private CheckBox retinaTilesCheckBox = null;
    private CheckBox disableAutoLockCheckBox = null;

    private Spinner speedSpinner = null;
    private Spinner distanceSpinner = null;
    private Spinner altitudeSpinner = null;
    /**
     * Line width group; its five buttons map to the stored widths 1 through 5.
     */
    private RadioGroup lineWidthRadioGroup = null;
    /**
     * Picks between the two line colouring modes and also drives colorViewSwitcher and whether
     * invertGradientCheckBox is enabled.
     */
    private RadioGroup lineColorTypeRadioGroup = null;
    private RadioGroup lineSolidColorRadioGroup = null;
    /**
     * The three gradient buttons are handled one by one, not through a RadioGroup field; each
     * listener unchecks the other two by hand so that only one stays checked.
     */
    private RadioButton speedGradientRadioButton = null;
    private RadioButton verticalSpeedGradientRadioButton = null;
    private RadioButton altitudeGradientRadioButton = null;
    /**
     * Shows either the solid-colour choices or the gradient choices. setOptions selects the child
     * by index, while the colour-type listener flips it with showNext.
     */
    private ViewSwitcher colorViewSwitcher = null;
    private CheckBox invertGradientCheckBox = null;
    private Button userProfileButton = null;
    private CheckBox accuracyPointsCheckBox = null;

    private Button clearMapCacheButton = null;
    private CheckBox hideInactiveUsersCheckBox = null;
    /**
     * Track interval choice, stored as the selected position in the track_interval_array resource,
     * with 0 when nothing is stored.
     */
    private Spinner trackIntervalSpinner;

    private CheckBox recordSensorsCheckBox = null;
    private CheckBox accelerometerSensorCheckBox = null;
    private CheckBox gyroscopeSensorCheckBox = null;
    private CheckBox magneticSensorCheckBox = null;
    private CheckBox pressureSensorCheckBox = null;
    private CheckBox temperatureSensorCheckBox = null;
    private CheckBox humiditySensorCheckBox = null;

    /**
     * Rows that wrap each sensor checkbox. They are hidden (GONE) when the device has no sensor of
     * that type, but only while recording is enabled; see setSensorsButtonsEnabled.
     */
    private View accelerometerSensorView = null;
    private View gyroscopeSensorView = null;
    private View magneticSensorView = null;
    private View pressureSensorView = null;
    private View temperatureSensorView = null;
    private View humiditySensorView = null;

    private Spinner sensorsIntervalSpinner;
    private CheckBox zoomInCircleToolCheckBox;
    private CheckBox clearMeasurementCheckBox;
    private CheckBox fastLineCheckBox;
    private RadioGroup joinTrackTypeRadioGroup;

    /**
     * Host activity cast to OptionsFragmentHandler. It is set in either onAttach overload and
     * cleared in onDetach, so it is null outside the attached period.
     */
    private OptionsFragmentHandler delegate = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The third argument false means the layout is not added to container here; the
            // fragment framework attaches the returned view itself.
            fragmentView = (RelativeLayout) inflater.inflate(R.layout.options_fragment, container, false);
            // Order matters: setOutlets fills the fields that everything after it uses; setOptions
            // checks controls before setListeners attaches handlers, so loading stored values does
            // not trigger writes back to OptionsManager.
            setOutlets();
            setOptions();
            setListeners();
            // Runs after setListeners; it fills the unit spinners and attaches their listeners
            // itself. Each listener skips its first callback, so setting the initial selection
            // does not count as a user change.
            initializeUnitsSpinner();
            // Sets the profile button label from the current login state. The button was found in
            // setOutlets.
            checkAuthorization();
            // An empty click listener makes the root view clickable, so taps on blank areas of the
            // options screen are consumed there and do not reach views lying behind the fragment.
            fragmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            return fragmentView;
        } catch (Exception e) {
            new Debugger(e, this);
            // If any setup step throws, the fragment shows no view at all.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        delegate = (OptionsFragmentHandler) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        delegate = (OptionsFragmentHandler) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    /**
     * Public so the label can be refreshed later. The text depends on whether ServerManager holds
     * authorization info at the moment of the call, showing "profile" when it does and "log in"
     * when it does not.
     */
    public void checkAuthorization() {
        try {
            if (ServerManager.INSTANCE.isHasAuthorizationInfo()) {
                userProfileButton.setText(R.string.profile);
            } else {
                userProfileButton.setText(R.string.log_in);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Looks up every control once and caches it in a field. If a cast fails partway, the exception
     * goes to Debugger and every field after the failing lookup stays null.
     */
    private void setOutlets() {
        try {
            backButton = (Button) fragmentView.findViewById(R.id.optionsBackButton);

            showZoomCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsShowZoomCheckBox);
            autoHideCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsAutoHideZoomCheckBox);
            showCoordinateCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsShowCoordinateCheckBox);
            lineWidthRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.optionsLineWidthRadioGroup);
            navigateToCurrentLocationCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsNavigateToLocationCheckBox);
            addLabelAsWaypointCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsAddLabelsCheckBox);
            groupFotoWaypointCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsGroupWaypointsCheckBox);
            retinaTilesCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsRetinaTilesCheckBox);
            disableAutoLockCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsDisableAutoLockCheckBox);

            speedSpinner = (Spinner) fragmentView.findViewById(R.id.optionsSpeedUnitSpinner);
            altitudeSpinner = (Spinner) fragmentView.findViewById(R.id.optionsAltitudeUnitSpinner);
            distanceSpinner = (Spinner) fragmentView.findViewById(R.id.optionsDistanceUnitSpinner);

            lineSolidColorRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.optionsSolidColorGroup);
            lineColorTypeRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.optionsColorTypeGroup);
            colorViewSwitcher = (ViewSwitcher) fragmentView.findViewById(R.id.optionsColorSwitcher);
            speedGradientRadioButton = (RadioButton) fragmentView.findViewById(R.id.optionsSpeedGradientRadioButton);
            verticalSpeedGradientRadioButton = (RadioButton) fragmentView.findViewById(R.id.optionsVerSpeedGradientRadioButton);
            altitudeGradientRadioButton = (RadioButton) fragmentView.findViewById(R.id.optionsAltitudeGradientRadioButton);
            invertGradientCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsInvertGradientCheckBox);

            userProfileButton = (Button) fragmentView.findViewById(R.id.optionsUserProfileButton);
            hideInactiveUsersCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsHideInactiveCheckBox);
            clearMapCacheButton = (Button) fragmentView.findViewById(R.id.optionsClearCacheButton);
            accuracyPointsCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsFilterPointsCheckBox);
            trackIntervalSpinner = (Spinner) fragmentView.findViewById(R.id.optionsTrackIntervalSpinner);

            recordSensorsCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsRecordSensorsCheckBox);
            sensorsIntervalSpinner = (Spinner) fragmentView.findViewById(R.id.optionsSensorIntervalSpinner);
            accelerometerSensorCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsAccelerometerCheckBox);
            gyroscopeSensorCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsGyroscopeCheckBox);
            magneticSensorCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsMagneticCheckBox);
            pressureSensorCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsPressureCheckBox);
            temperatureSensorCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsTemperatureCheckBox);
            humiditySensorCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsHumidityCheckBox);

            // These are plain Views (sensor rows), kept apart from the checkboxes because they are
            // shown or hidden while the checkboxes are enabled or disabled.
            accelerometerSensorView = fragmentView.findViewById(R.id.optionsAccelerometerView);
            gyroscopeSensorView = fragmentView.findViewById(R.id.optionsGyroscopeView);
            magneticSensorView = fragmentView.findViewById(R.id.optionsMagneticView);
            pressureSensorView = fragmentView.findViewById(R.id.optionsBarometerView);
            temperatureSensorView = fragmentView.findViewById(R.id.optionsThermometerView);
            humiditySensorView = fragmentView.findViewById(R.id.optionsHumidityView);

            zoomInCircleToolCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsZoomInCircleToolCheckBox);
            clearMeasurementCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsClearMeasurementCheckBox);
            fastLineCheckBox = (CheckBox) fragmentView.findViewById(R.id.optionsFastLineCheckBox);
            // Unlike the other controls, this id has no "options" prefix.
            joinTrackTypeRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.joinTrackTypeGroup);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Attaches one handler per control. Each handler writes its new value to OptionsManager right
     * away; there is no separate save step. Must run after setOptions, otherwise the programmatic
     * setChecked and check calls there would fire these handlers.
     */
    private void setListeners() {
        try {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves closing to the host, passing this fragment so the host knows which
                    // one to remove.
                    delegate.closeOptionsFragment(OptionsFragment.this);
                }
            });

            showZoomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_ZOOM_BUTTON, isChecked);
                    // Keeps the auto-hide option usable only while the zoom button is shown; its
                    // stored value is left as it is when disabled.
                    autoHideCheckBox.setEnabled(isChecked);
                }
            });

            autoHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON, isChecked);
                }
            });

            showCoordinateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES, isChecked);
                }
            });

            navigateToCurrentLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.NAVIGATE_TO_LOCATION, isChecked);
                }
            });

            addLabelAsWaypointCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.LABEL_AS_WAYPOINT, isChecked);
                }
            });

            groupFotoWaypointCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.GROUP_FOTO_WAYPOINTS, isChecked);
                }
            });

            retinaTilesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.RETINA_TILE, isChecked);
                }
            });

            // Button N stores width N, so optionsLineWidthRadioButton4 stores 4. Ids outside the
            // five buttons store nothing. A RadioGroup reports only changes, so clicking the
            // already checked button does not write.
            lineWidthRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {

                        case R.id.optionsLineWidthRadioButton1: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 1);
                            break;
                        }
                        case R.id.optionsLineWidthRadioButton2: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 2);
                            break;
                        }
                        case R.id.optionsLineWidthRadioButton3: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 3);
                            break;
                        }
                        case R.id.optionsLineWidthRadioButton4: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 4);
                            break;
                        }
                        case R.id.optionsLineWidthRadioButton5: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 5);
                            break;
                        }
                    }
                }
            });

            disableAutoLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.DISABLE_AUTO_LOCK, isChecked);
                }
            });

            // Buttons are numbered from 1 but stored from 0: optionsSolidColor3RadioButton stores
            // 2, which matches the case values read back in setOptions.
            lineSolidColorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.optionsSolidColor1RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_SOLID_COLOR, 0);
                            break;
                        }
                        case R.id.optionsSolidColor2RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_SOLID_COLOR, 1);
                            break;
                        }
                        case R.id.optionsSolidColor3RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_SOLID_COLOR, 2);
                            break;
                        }
                        case R.id.optionsSolidColor4RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_SOLID_COLOR, 3);
                            break;
                        }
                        case R.id.optionsSolidColor5RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_SOLID_COLOR, 4);
                            break;
                        }
                    }
                }
            });

            // Type 1 stores 0 and turns off the invert option; type 2 stores 1 and turns it on.
            // The invert checkbox keeps its checked state either way.
            lineColorTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.optionsColorType1RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_COLOR_TYPE, 0);
                            // showNext flips the switcher instead of picking a child by index, so
                            // it stays in step only because the RadioGroup fires once per real
                            // change between the two buttons and setOptions has already shown the
                            // child that matches the stored type.
                            colorViewSwitcher.showNext();
                            invertGradientCheckBox.setEnabled(false);
                            break;
                        }
                        case R.id.optionsColorType2RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_COLOR_TYPE, 1);
                            colorViewSwitcher.showNext();
                            invertGradientCheckBox.setEnabled(true);
                            break;
                        }
                    }
                }
            });

            // Speed stores 0, vertical speed 1, altitude 2. Unchecking the other two calls their
            // listeners with isChecked false, which do nothing, so each choice writes once.
            speedGradientRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        verticalSpeedGradientRadioButton.setChecked(false);
                        altitudeGradientRadioButton.setChecked(false);
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_GRADIENT_COLOR, 0);
                    }
                }
            });

            verticalSpeedGradientRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        speedGradientRadioButton.setChecked(false);
                        altitudeGradientRadioButton.setChecked(false);
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_GRADIENT_COLOR, 1);
                    }
                }
            });

            altitudeGradientRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        verticalSpeedGradientRadioButton.setChecked(false);
                        speedGradientRadioButton.setChecked(false);
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.LINE_GRADIENT_COLOR, 2);
                    }
                }
            });

            invertGradientCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.INVERT_GRADIENT_COLOR, isChecked);
                }
            });

            // Mode 2 is passed when ServerManager already holds authorization info and mode 1 when
            // it does not, which matches the profile and log-in labels set by checkAuthorization.
            userProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ServerManager.INSTANCE.isHasAuthorizationInfo()) {
                        delegate.showUserProfileFragment(OptionsFragment.this, 2);
                    } else {
                        delegate.showUserProfileFragment(OptionsFragment.this, 1);
                    }
                }
            });

            hideInactiveUsersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, isChecked);
                }
            });

            accuracyPointsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.POINTS_ACCURACY, isChecked);
                }
            });

            // Asks for confirmation in an action sheet with a cancel button and a red clear-cache
            // button before anything is cleared. A new sheet is built on each tap.
            clearMapCacheButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ActionViewFragment actionViewFragment = new ActionViewFragment();
                    actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getString(R.string.cancel)));
                    actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, getString(R.string.clear_map_cache)));
                    actionViewFragment.setDelegate(new IActionViewDelegate() {
                        @Override
                        public void buttonClick(int i) {
                            // Only index 1 triggers clearing, and only while a host is attached;
                            // every other index just falls through to hiding the sheet.
                            switch (i) {
                                case 1: {
                                    if (delegate != null) {
                                        delegate.clearMapCache(OptionsFragment.this);
                                    }
                                    break;
                                }
                            }
                            // Runs for every button index, so the sheet closes whether or not the
                            // cache was cleared.
                            actionViewFragment.hide(false, true, false);
                        }

                        @Override
                        public void forceClose(ActionViewFragment actionViewFragment, boolean b) {

                        }
                    });
                    actionViewFragment.show();
                }
            });


            // The adapter gets its context from LSApplication rather than from this fragment;
            // positions in track_interval_array are what is stored.
            UnitTypeAdapter adapter = new UnitTypeAdapter(LSApplication.getActivityContext(), R.layout.unit_type_spinner_item,
                    LSApplication.getActivityContext().getResources().getStringArray(R.array.track_interval_array));

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            trackIntervalSpinner.setAdapter(adapter);
            // The selection is set before the listener is attached, so the stored index (0 when
            // missing) is shown without being written back.
            trackIntervalSpinner.setSelection(OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, 0));

            trackIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Spinner reports its first selection through onItemSelected even though the user
                // did not choose it. This flag swallows that first call, so only later selections
                // store the position: for a stored 3, the first callback with position 3 is
                // ignored and a later tap on 1 stores 1.
                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.TRACK_INTERVAL, arg2);
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // Turning recording on or off also enables or disables the per-sensor checkboxes at
            // once; their stored values are not changed here.
            recordSensorsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, isChecked);
                    setSensorsButtonsEnabled(isChecked);
                }
            });

            accelerometerSensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.ACCELEROMETER_SENSOR, isChecked);
                }
            });

            gyroscopeSensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.GYROSCOPE_SENSOR, isChecked);
                }
            });

            magneticSensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.MAGNETIC_SENSOR, isChecked);
                }
            });

            pressureSensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.PRESSURE_SENSOR, isChecked);
                }
            });

            temperatureSensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.TEMPERATURE_SENSOR, isChecked);
                }
            });

            humiditySensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.HUMIDITY_SENSOR, isChecked);
                }
            });

            // Same pattern as the track interval spinner, but backed by sensor_interval_array and
            // the SENSOR_INTERVAL key.
            UnitTypeAdapter adapter2 = new UnitTypeAdapter(LSApplication.getActivityContext(), R.layout.unit_type_spinner_item,
                    LSApplication.getActivityContext().getResources().getStringArray(R.array.sensor_interval_array));

            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sensorsIntervalSpinner.setAdapter(adapter2);
            // With no stored value, position 2 of the sensor interval list is selected.
            sensorsIntervalSpinner.setSelection(OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.SENSOR_INTERVAL, 2));

            sensorsIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.SENSOR_INTERVAL, arg2);
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            zoomInCircleToolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.ZOOM_IN_CIRCLE_TOOL, isChecked);
                }
            });
            clearMeasurementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.CLEAR_MEASUREMENT, isChecked);
                }
            });
            fastLineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE, isChecked);
                }
            });
            // Join type buttons 1 to 3 store 0 to 2, the same indices setOptions maps back, where
            // any unknown stored value falls to button 3.
            joinTrackTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.joinTrackType1RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.JOINT_TRACK_TYPE, 0);
                            break;
                        }
                        case R.id.joinTrackType2RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.JOINT_TRACK_TYPE, 1);
                            break;
                        }
                        case R.id.joinTrackType3RadioButton: {
                            OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.JOINT_TRACK_TYPE, 2);
                            break;
                        }
                    }
                }
            });

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Fills the speed, distance and altitude unit spinners from their string arrays and keeps the
     * selected position as the stored unit. Each listener has its own initializing flag, so each
     * spinner's first callback is skipped on its own.
     */
    private void initializeUnitsSpinner() {
        try {
            UnitTypeAdapter dataAdapter = new UnitTypeAdapter(LSApplication.getActivityContext(),
                    R.layout.unit_type_spinner_item, LSApplication.getActivityContext().getResources().getStringArray(R.array.speed_units_array));
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            speedSpinner.setAdapter(dataAdapter);
            // Unlike the interval spinners, no default is passed, so the position used when
            // nothing is stored is whatever OptionsManager's one-argument getIntValue returns.
            speedSpinner.setSelection(OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.SPEED_UNIT));
            speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.SPEED_UNIT, arg2);
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // The same local adapter variable is reused for a new adapter object; the speed
            // spinner keeps the one it was given.
            dataAdapter = new UnitTypeAdapter(LSApplication.getActivityContext(), R.layout.unit_type_spinner_item,
                    LSApplication.getActivityContext().getResources().getStringArray(R.array.distance_units_array));
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            distanceSpinner.setAdapter(dataAdapter);
            distanceSpinner.setSelection(OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.DISTANCE_UNIT));

            distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.DISTANCE_UNIT, arg2);
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            dataAdapter = new UnitTypeAdapter(LSApplication.getActivityContext(), R.layout.unit_type_spinner_item,
                    LSApplication.getActivityContext().getResources().getStringArray(R.array.altitude_units_array));
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            altitudeSpinner.setAdapter(dataAdapter);
            altitudeSpinner.setSelection(OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.ALTITUDE_UNIT));

            altitudeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private boolean initializing = true;

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (!initializing) {
                        OptionsManager.INSTANCE.setIntValue(OptionsManager.PREFERENCES_VALUES.ALTITUDE_UNIT, arg2);
                    } else {
                        initializing = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });


        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Copies stored values into the controls while no listeners are attached, so nothing is
     * written back. Where a call passes a default, that is the value shown on first run; for
     * example, hide-inactive-users and point filtering start checked.
     */
    private void setOptions() {
        try {

            OptionsManager optionsManager = OptionsManager.INSTANCE;

            showZoomCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_ZOOM_BUTTON));
            autoHideCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.AUTO_HIDE_ZOOM_BUTTON));
            // Mirrors the showZoom listener so that auto-hide starts disabled when the zoom button
            // is hidden.
            autoHideCheckBox.setEnabled(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_ZOOM_BUTTON));

            showCoordinateCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.SHOW_COORDINATES));

            int id = 0;
            // A width of 3 is used when nothing is stored; values 1 to 5 select their matching
            // button.
            switch (optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 3)) {
                case 1:
                    id = R.id.optionsLineWidthRadioButton1;
                    break;
                case 2:
                    id = R.id.optionsLineWidthRadioButton2;
                    break;
                case 3:
                    id = R.id.optionsLineWidthRadioButton3;
                    break;
                case 4:
                    id = R.id.optionsLineWidthRadioButton4;
                    break;
                case 5:
                    id = R.id.optionsLineWidthRadioButton5;
                    break;
                // A stored width outside 1 to 5, such as 7, selects button 1 for display; nothing
                // is stored because listeners are not yet attached.
                default:
                    id = R.id.optionsLineWidthRadioButton1;
                    break;
            }
            lineWidthRadioGroup.check(id);

            navigateToCurrentLocationCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.NAVIGATE_TO_LOCATION));
            addLabelAsWaypointCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.LABEL_AS_WAYPOINT));
            groupFotoWaypointCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.GROUP_FOTO_WAYPOINTS));
            retinaTilesCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.RETINA_TILE, false));
            disableAutoLockCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.DISABLE_AUTO_LOCK, false));

            // Besides choosing the button, each case sets the switcher child and the invert
            // checkbox state directly, because the colour-type listener that normally does this is
            // not attached yet.
            switch (optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.LINE_COLOR_TYPE, 0)) {
                case 0:
                    id = R.id.optionsColorType1RadioButton;
                    invertGradientCheckBox.setEnabled(false);
                    colorViewSwitcher.setDisplayedChild(0);
                    break;
                case 1:
                    id = R.id.optionsColorType2RadioButton;
                    invertGradientCheckBox.setEnabled(true);
                    colorViewSwitcher.setDisplayedChild(1);
                    break;
                default:
                    break;
            }
            // id still holds the line width button from above when the stored type is neither 0
            // nor 1.
            lineColorTypeRadioGroup.check(id);

            // Stored colours 0 to 4 map to solid colour buttons 1 to 5, the reverse of the
            // listener's mapping.
            switch (optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.LINE_SOLID_COLOR, 0)) {
                case 0:
                    id = R.id.optionsSolidColor1RadioButton;
                    break;
                case 1:
                    id = R.id.optionsSolidColor2RadioButton;
                    break;
                case 2:
                    id = R.id.optionsSolidColor3RadioButton;
                    break;
                case 3:
                    id = R.id.optionsSolidColor4RadioButton;
                    break;
                case 4:
                    id = R.id.optionsSolidColor5RadioButton;
                    break;
                default:
                    break;
            }
            lineSolidColorRadioGroup.check(id);

            // Checks just one gradient button; since the listeners that uncheck the others are not
            // attached yet, this relies on the layout starting with none of the three checked.
            switch (optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.LINE_GRADIENT_COLOR, 0)) {
                case 0:
                    speedGradientRadioButton.setChecked(true);
                    break;
                case 1:
                    verticalSpeedGradientRadioButton.setChecked(true);
                    break;
                case 2:
                    altitudeGradientRadioButton.setChecked(true);
                    break;
                default:
                    break;
            }

            invertGradientCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.INVERT_GRADIENT_COLOR, false));
            // Defaults differ per option: inactive users are hidden and point filtering is on
            // unless a stored false says otherwise.
            hideInactiveUsersCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true));
            accuracyPointsCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.POINTS_ACCURACY, true));

            recordSensorsCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.RECORD_SENSORS, false));
            // Called after recordSensorsCheckBox is set so the sensor checkboxes start enabled
            // only when recording is on. Setting their checked state below still works while they
            // are disabled.
            setSensorsButtonsEnabled(recordSensorsCheckBox.isChecked());
            accelerometerSensorCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.ACCELEROMETER_SENSOR, false));
            gyroscopeSensorCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.GYROSCOPE_SENSOR, false));
            magneticSensorCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MAGNETIC_SENSOR, false));
            pressureSensorCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.PRESSURE_SENSOR, false));
            temperatureSensorCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.TEMPERATURE_SENSOR, false));
            humiditySensorCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HUMIDITY_SENSOR, false));

            zoomInCircleToolCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.ZOOM_IN_CIRCLE_TOOL, true));
            clearMeasurementCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.CLEAR_MEASUREMENT, false));
            fastLineCheckBox.setChecked(optionsManager.getBooleanValue(OptionsManager.PREFERENCES_VALUES.MEASURE_LINE, false));
            // Join type defaults to 2, and any value other than 0 or 1 selects the third button.
            switch (optionsManager.getIntValue(OptionsManager.PREFERENCES_VALUES.JOINT_TRACK_TYPE, 2)) {
                case 0: {
                    id = R.id.joinTrackType1RadioButton;
                    break;
                }
                case 1: {
                    id = R.id.joinTrackType2RadioButton;
                    break;
                }
                default: {
                    id = R.id.joinTrackType3RadioButton;
                    break;
                }
            }
            joinTrackTypeRadioGroup.check(id);

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * With flag true, each sensor row is shown and its checkbox enabled only when SensorManager
     * has a default sensor of that type; rows for missing sensors are hidden, and their checkboxes
     * are not enabled. With flag false, all six checkboxes are disabled and row visibility is left
     * as it was.
     */
    private void setSensorsButtonsEnabled(boolean flag) {
        try {
            if(flag){
                // Uses getActivity(), so this relies on the fragment being attached when recording
                // is turned on.
                SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
                // getDefaultSensor returns null when the device has no sensor of the type, which
                // is the test used for every sensor below.
                if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                    accelerometerSensorCheckBox.setEnabled(true);
                    accelerometerSensorView.setVisibility(View.VISIBLE);
                } else {
                    accelerometerSensorView.setVisibility(View.GONE);
                }
                if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                    gyroscopeSensorCheckBox.setEnabled(true);
                    gyroscopeSensorView.setVisibility(View.VISIBLE);
                } else {
                    gyroscopeSensorView.setVisibility(View.GONE);
                }
                if(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                    magneticSensorCheckBox.setEnabled(true);
                    magneticSensorView.setVisibility(View.VISIBLE);
                } else {
                    magneticSensorView.setVisibility(View.GONE);
                }
                if(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                    pressureSensorCheckBox.setEnabled(true);
                    pressureSensorView.setVisibility(View.VISIBLE);
                } else {
                    pressureSensorView.setVisibility(View.GONE);
                }
                // From Ice Cream Sandwich on, TYPE_AMBIENT_TEMPERATURE is queried; older levels
                // fall back to the deprecated TYPE_TEMPERATURE. Either way the same checkbox and
                // row are updated.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
                        temperatureSensorCheckBox.setEnabled(true);
                        temperatureSensorView.setVisibility(View.VISIBLE);
                    } else {
                        temperatureSensorView.setVisibility(View.GONE);
                    }
                } else {
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE) != null) {
                        temperatureSensorCheckBox.setEnabled(true);
                        temperatureSensorView.setVisibility(View.VISIBLE);
                    } else {
                        temperatureSensorView.setVisibility(View.GONE);
                    }
                }
                if(sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
                    humiditySensorCheckBox.setEnabled(true);
                    humiditySensorView.setVisibility(View.VISIBLE);
                } else {
                    humiditySensorView.setVisibility(View.GONE);
                }
            } else {
                // Only enabled state changes here; rows hidden earlier for missing sensors stay
                // hidden, and rows that were shown stay visible but inactive.
                accelerometerSensorCheckBox.setEnabled(false);
                gyroscopeSensorCheckBox.setEnabled(false);
                magneticSensorCheckBox.setEnabled(false);
                pressureSensorCheckBox.setEnabled(false);
                temperatureSensorCheckBox.setEnabled(false);
                humiditySensorCheckBox.setEnabled(false);
            }
        } catch (Exception e){
            new Debugger(e, this);
        }
    }
}
