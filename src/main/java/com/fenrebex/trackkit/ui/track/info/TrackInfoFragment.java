/*
 * Shows one recorded track's details: header text, summary statistics, an optional note, a cover
 * image, a distance chart that can switch to a split bar chart, and two sensor charts.
 * onCreateView first binds every view field, then fills text, image, listeners and charts.
 * setTrack repeats the filling when a track arrives after the views exist, so the track and the
 * view can come in either order. Chart ranges live in ChartView and are copied into ChartAxesView
 * after each change. The split-chart mode is saved as the "barChart" flag, and most methods hand
 * any exception to Debugger instead of letting it propagate.
 */
package com.fenrebex.trackkit.ui.track.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.Formatter;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.track.Sensor;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.ui.track.info.chart.ChartAxesView;
import com.fenrebex.trackkit.ui.track.info.chart.ChartAxesViewHandler;
import com.fenrebex.trackkit.ui.track.info.chart.ChartData;
import com.fenrebex.trackkit.ui.track.info.chart.ChartSeries;
import com.fenrebex.trackkit.ui.track.info.chart.ChartView;
import com.fenrebex.trackkit.ui.track.info.chart.ChartViewHandler;
import com.fenrebex.trackkit.ui.track.info.chart.SensorChartView;
import com.fenrebex.trackkit.ui.track.info.chart.SensorChartViewHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host activity must implement TrackInfoHandler. The track is supplied from outside through
 * setTrack, and trackCache, when set, decides which directory waypoint images are read from.
 */
public class TrackInfoFragment extends Fragment {

    /**
     * Root of the inflated layout. setOutlets looks up every view field through it, so nothing
     * else works until onCreateView has assigned it.
     */
    private RelativeLayout fragmentView;

    private Track track;
    /**
     * When non-null, images are looked up under "tracks/" plus its file name; when null, under
     * "recordingTrack". setTrackCache refreshes nothing, so it must be set before setTopImage runs
     * to take effect.
     */
    private TrackCache trackCache;

    /**
     * Pending request to open the bar chart. onCreateView sets it when the saved state asks for
     * split mode but no track is present yet, and setTrack applies it once and clears it.
     */
    private boolean showBarChart;

    /**
     * Sensor type key currently drawn in sensorChartView, or null until setSensorValue finds one
     * of the first three types. updateSensor compares incoming types against it to route live
     * samples.
     */
    private String displayedSensor;
    /**
     * Sensor type key drawn in sensorChartView2, chosen by setSensor2Value from the last three
     * types; null until one is found.
     */
    private String displayedSensor2;

    /**
     * String resource id shown as the right-hand title of the first sensor chart; it stays 0 until
     * a type is chosen.
     */
    private int displayedSensorRightTitle;
    /**
     * String resource id for the right-hand title of the second sensor chart, set together with
     * displayedSensor2.
     */
    private int displayedSensorRightTitle2;

    private Button backButton;

    private TextView titleTextView;
    private TextView dateTextView;
    private TextView tagTextView;
    private TextView activityTextView;

    private ImageView topImageView;

    /**
     * Its scrolling is switched off while any chart reports a scroll or selection gesture and
     * switched back on at the end, so drags move the chart instead of the page.
     */
    private LSScrollView scrollView;

    private TextView distanceTextView;
    private TextView totalTimeTextView;

    private TextView maxSpeedTextView;
    private TextView avgSpeedTextView;
    private TextView avgStopSpeedTextView;

    private TextView maxAltitudeTextView;
    private TextView minAltitudeTextView;
    private TextView altitudeGainTextView;
    private TextView altitudeLossTextView;

    private RelativeLayout noteContainer;
    private TextView noteTextView;
    private CheckBox noteCheckBox;

    private ChartView chartView;
    private ChartAxesView chartAxesView;

    private RelativeLayout chartContainer;
    /**
     * Panel of selected-point values for line mode. It and barChartValuesView are toggled between
     * VISIBLE and INVISIBLE, so the hidden one keeps its layout space.
     */
    private View chartValuesView;

    private Button chartButton;
    private Button barChartButton;

    private TextView chartDistanceTextView;
    private TextView chartSpeedTextView;
    private TextView chartAltitudeTextView;

    private TextView chartDistanceTitleTextView;
    private TextView chartSpeedTitleTextView;
    private TextView chartAltitudeTitleTextView;

    private View barChartValuesView;

    /**
     * Cycles the split scale in bar mode; its label is the split length in program units.
     */
    private Button barCharScaleButton;

    private TextView barChartDistanceTextView;

    private TextView barChartDistanceTitleTextView;
    private TextView barChartSpeedTitleTextView;

    private View sensorsView;
    private SensorChartView sensorChartView;

    private Button accelerometerChartButton;
    private Button gyroscopeChartButton;
    private Button magnetometerChartButton;

    private View sensorsView2;
    private SensorChartView sensorChartView2;

    private Button barometerChartButton;
    private Button thermometerChartButton;
    private Button humidityChartButton;

    /**
     * Host activity, cast in onAttach; used for the back button click.
     */
    private TrackInfoHandler delegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            fragmentView = (RelativeLayout) inflater.inflate(R.layout.track_info, container, false);
            // Setting a click listener makes the root clickable, so taps on empty areas are
            // consumed by this view instead of reaching whatever lies behind the fragment.
            fragmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // setOutlets must come first because each later call dereferences the fields it
            // assigns. Without a track, setStatistic, setInfo and the chart-filling part of
            // initChart do nothing, and setTopImage hides the image; initChart still sizes the
            // chart containers.
            setOutlets();
            setStatistic();
            setInfo();
            setTopImage();
            setListeners();
            initChart();

            // The saved flag is applied now if a track is already present; otherwise it is parked
            // in showBarChart so setTrack can apply it after initChart has given chartView its
            // data.
            if (savedInstanceState != null) {
                boolean isBarChart = savedInstanceState.getBoolean("barChart", false);
                if (isBarChart) {
                    if (track != null) {
                        setBarChart();
                    } else {
                        showBarChart = true;
                    }
                }
            }

            return fragmentView;

        } catch (Exception ex) {

            // After an exception the method falls through to return null, so the fragment ends up
            // with no view.
            new Debugger(ex, this);

        }

        return null;

    }

    /**
     * Both onAttach overloads store the host as delegate; whichever the framework calls, the cast
     * throws ClassCastException if the host does not implement TrackInfoHandler.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        delegate = (TrackInfoHandler) activity;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        delegate = (TrackInfoHandler) context;

    }

    /**
     * Only the split-chart mode is saved. The selected scale, scroll position and chosen sensors
     * are rebuilt from the track when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("barChart", chartView.isSplitChart());
        }

    }

    public Track getTrack() {
        return track;
    }

    /**
     * A non-null chartView means setOutlets has already run, so the views are refreshed here;
     * otherwise onCreateView fills them later from the stored track. initChart comes last among
     * the refreshes because it hands the track to chartView, and setBarChart depends on that.
     */
    public void setTrack(Track track) {
        this.track = track;

        if (chartView != null) {
            setInfo();
            setTopImage();
            setStatistic();
            initChart();

            // Consumes the request parked by onCreateView; clearing it keeps a later setTrack call
            // from forcing bar mode again.
            if (showBarChart) {
                setBarChart();
                showBarChart = false;
            }
        }

    }

    public TrackCache getTrackCache() {
        return trackCache;
    }

    /**
     * Only stores the value; set it before setTrack or onCreateView so setTopImage picks the right
     * image directory.
     */
    public void setTrackCache(TrackCache trackCache) {
        this.trackCache = trackCache;
    }

    /**
     * Casts each found view to the type its field expects. If a cast throws, Debugger receives the
     * exception and every field after the failing one stays null.
     */
    private void setOutlets() {

        try {

            backButton = (Button) fragmentView.findViewById(R.id.trackInfoBackButton);

            titleTextView = (TextView) fragmentView.findViewById(R.id.trackInfoTitleTextView);
            dateTextView = (TextView) fragmentView.findViewById(R.id.trackinfoDateTextView);
            tagTextView = (TextView) fragmentView.findViewById(R.id.trackInfoTagTextView);
            activityTextView = (TextView) fragmentView.findViewById(R.id.trackInfoActivityTextView);

            topImageView = (ImageView) fragmentView.findViewById(R.id.trackInfoTopImageView);

            scrollView = (LSScrollView) fragmentView.findViewById(R.id.trackInfoScrollView);

            distanceTextView = (TextView) fragmentView.findViewById(R.id.trackInfoDistanceTextView);
            totalTimeTextView = (TextView) fragmentView.findViewById(R.id.trackInfoTimeTextView);

            maxSpeedTextView = (TextView) fragmentView.findViewById(R.id.trackInfoMaxSpeedTextView);
            avgSpeedTextView = (TextView) fragmentView.findViewById(R.id.trackInfoAvgSpeedTextView);
            avgStopSpeedTextView = (TextView) fragmentView.findViewById(R.id.trackInfoAvgStopSpeedTextView);

            maxAltitudeTextView = (TextView) fragmentView.findViewById(R.id.trackInfoMaxAltitudeTextView);
            minAltitudeTextView = (TextView) fragmentView.findViewById(R.id.trackInfoMinAltitudeTextView);
            altitudeGainTextView = (TextView) fragmentView.findViewById(R.id.trackInfoAltitudeGainTextView);
            altitudeLossTextView = (TextView) fragmentView.findViewById(R.id.trackInfoAltitudeLossTextView);

            noteContainer = (RelativeLayout) fragmentView.findViewById(R.id.trackInfoNoteContainer);
            noteTextView = (TextView) fragmentView.findViewById(R.id.trackInfoNoteTextView);
            noteCheckBox = (CheckBox) fragmentView.findViewById(R.id.trackInfoNoteCheckBox);

            chartView = (ChartView) fragmentView.findViewById(R.id.trackInfoChartView);
            chartAxesView = (ChartAxesView) fragmentView.findViewById(R.id.trackInfoChartAxesView);

            chartSpeedTextView = (TextView) fragmentView.findViewById(R.id.trackInfoChartSpeedTextView);
            chartDistanceTextView = (TextView) fragmentView.findViewById(R.id.trackInfoChartDistanceTextView);
            chartAltitudeTextView = (TextView) fragmentView.findViewById(R.id.trackInfoChartAltitudeTextView);

            chartSpeedTitleTextView = (TextView) fragmentView.findViewById(R.id.trackInfoChartSpeedTitleTextView);
            chartDistanceTitleTextView = (TextView) fragmentView.findViewById(R.id.trackInfoChartDistanceTitleTextView);
            chartAltitudeTitleTextView = (TextView) fragmentView.findViewById(R.id.trackInfoChartAltitudeTitleTextView);

            chartContainer = (RelativeLayout) fragmentView.findViewById(R.id.trackInfoChartContainer);
            chartValuesView = fragmentView.findViewById(R.id.trackInfoChartSelectedValues);

            chartButton = (Button) fragmentView.findViewById(R.id.trackInfoChartButton);
            barChartButton = (Button) fragmentView.findViewById(R.id.trackInfoSegmentsButton);

            barChartValuesView = fragmentView.findViewById(R.id.trackInfoBarChartSelectedValues);

            barCharScaleButton = (Button) fragmentView.findViewById(R.id.trackInfoBarChartScaleButton);
            barChartDistanceTextView = (TextView) fragmentView.findViewById(R.id.trackInfoBarChartDistanceTextView);
            barChartDistanceTitleTextView = (TextView) fragmentView.findViewById(R.id.trackInfoBarChartDistanceTitleTextView);
            barChartSpeedTitleTextView = (TextView) fragmentView.findViewById(R.id.trackInfoBarChartSpeedTitleTextView);

            sensorsView = fragmentView.findViewById(R.id.trackInfoSensorChartContainer);
            sensorChartView = (SensorChartView) fragmentView.findViewById(R.id.trackInfoSensorsChartView);

            accelerometerChartButton = (Button) fragmentView.findViewById(R.id.trackInfoAccelerometerButton);
            gyroscopeChartButton = (Button) fragmentView.findViewById(R.id.trackInfoGyroscopeButton);
            magnetometerChartButton = (Button) fragmentView.findViewById(R.id.trackInfoMagneticButton);

            sensorsView2 = fragmentView.findViewById(R.id.trackInfoSensor2ChartContainer);
            sensorChartView2 = (SensorChartView) fragmentView.findViewById(R.id.trackInfoSensors2ChartView);

            barometerChartButton = (Button) fragmentView.findViewById(R.id.trackInfoPressureButton);
            thermometerChartButton = (Button) fragmentView.findViewById(R.id.trackInfoTemperatureButton);
            humidityChartButton = (Button) fragmentView.findViewById(R.id.trackInfoHumidityButton);

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Asks chartView to recompute from the track, then copies its ranges into the axes. In line
     * mode that means speed, altitude and the visible distance window, followed by the
     * selected-point values. In split mode it means the scale label, the total distance and the
     * bar limits for the selected scale. Statistics are refreshed in both modes.
     */
    public void update() {

        try {

            chartView.update();
            if (!chartView.isSplitChart()) {
                chartAxesView.setMaxSpeed(chartView.getMaxSpeed());
                chartAxesView.setMaxAltitude(chartView.getMaxAltitude());
                chartAxesView.setMinAltitude(chartView.getMinAltitude());
                chartAxesView.setStartDistance(chartView.getStartDistance());
                chartAxesView.setDistanceWidth(chartView.getDistanceWidth());

                updateSelectingDistance();
            } else {

                updateBarScaleButton();

                // In split mode the distance panel always shows the whole track's distance, not a
                // selected point; track must be non-null here.
                MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(track.getDistance());
                barChartDistanceTextView.setText(result.getStringValue());

                // The split minimum and maximum come as arrays indexed by split-scale number, and
                // the currently selected index picks the entry, matching setBarChart and the scale
                // button.
                chartAxesView.setBarMaxValue(chartView.getMaxSplitValue()[chartView.getSelectedSplitScale()]);
                chartAxesView.setBarMinValue(chartView.getMinSplitValue()[chartView.getSelectedSplitScale()]);
                chartAxesView.setBarSplitsCount(chartView.getBarCount());


            }
            chartAxesView.invalidate();
            setStatistic();

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Each sample is an x value followed by one y value per series, so {x, a, b, c} appends (x,a),
     * (x,b) and (x,c) to series 0, 1 and 2. If no first chart exists yet, or the second is empty
     * and the type differs from the first, that chart is rebuilt from the track instead of
     * appending. The branch order guarantees displayedSensor2 is non-null when the last equals
     * runs. A sample matching neither displayed type is dropped.
     */
    public void updateSensor(String type, double[] value) {

        try {

            if (displayedSensor == null) {
                setSensorValue();
            } else if (displayedSensor2 == null && !displayedSensor.equals(type)) {
                setSensor2Value();
            } else if (displayedSensor.equals(type)) {
                for (int j=1; j<value.length; j++) {
                    sensorChartView.updateSeries(j-1, new ChartData(value[0], value[j]));
                }
                sensorChartView.invalidate();
            } else if (displayedSensor2.equals(type)) {
                for (int j=1; j<value.length; j++) {
                    sensorChartView2.updateSeries(j-1, new ChartData(value[0], value[j]));
                }
                sensorChartView2.invalidate();
            }

        } catch (Exception ex) {

            new Debugger(ex, this);

        }



    }

    /**
     * The listeners use fields bound by setOutlets and are installed once, from onCreateView;
     * setTrack does not reinstall them.
     */
    private void setListeners() {

        try {

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.backButtonClick(TrackInfoFragment.this);
                }
            });

            // Checked expands the note to its full text height; unchecked clips it back to 87dp,
            // the same limit setInfo applies. The cast requires noteContainer's parent to be a
            // LinearLayout.
            noteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    if (isChecked) {

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) noteContainer.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        noteContainer.setLayoutParams(params);

                    } else {

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) noteContainer.getLayoutParams();
                        params.height = (int) LSAnimation.convertDpToPixel(87, getActivity());
                        noteContainer.setLayoutParams(params);
                    }

                }
            });

            // Acts only in split mode: it returns to the line chart, swaps the value panels and
            // bold state, and restores the speed axis range.
            chartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chartView.isSplitChart()) {
                        chartView.setSplitChart(false);
                        chartValuesView.setVisibility(View.VISIBLE);
                        barChartValuesView.setVisibility(View.INVISIBLE);

                        chartButton.setTypeface(null, Typeface.BOLD);
                        barChartButton.setTypeface(null, Typeface.NORMAL);

                        chartAxesView.setMaxSpeed(chartView.getMaxSpeed());
                        chartAxesView.setBarChart(false);
                    }
                }
            });

            barChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBarChart();
                }
            });

            // Steps through the split scales and wraps around: with three scales the index goes 0,
            // 1, 2, 0. The bar limits are then re-read for the new index and the axes redrawn.
            barCharScaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (chartView.getSelectedSplitScale() + 1 < chartView.getSplitsScale().size()) {
                        chartView.setSelectedSplitScale(chartView.getSelectedSplitScale() + 1);
                    } else {
                        chartView.setSelectedSplitScale(0);
                    }

                    updateBarScaleButton();

                    chartAxesView.setBarMaxValue(chartView.getMaxSplitValue()[chartView.getSelectedSplitScale()]);
                    chartAxesView.setBarMinValue(chartView.getMinSplitValue()[chartView.getSelectedSplitScale()]);
                    chartAxesView.setBarSplitsCount(chartView.getBarCount());
                    chartAxesView.invalidate();

                }
            });

            // A click on the type already shown does nothing. Otherwise the chart is rebuilt for
            // Sensor.TYPES[0] with its title, and bold marks the chosen button in the group of
            // three.
            accelerometerChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!displayedSensor.equals(Sensor.TYPES[0])) {

                        displayedSensor = Sensor.TYPES[0];
                        displayedSensorRightTitle = R.string.accelerometer_right_title;
                        setSensorValue(displayedSensor, displayedSensorRightTitle);

                        accelerometerChartButton.setTypeface(null, Typeface.BOLD);
                        gyroscopeChartButton.setTypeface(null, Typeface.NORMAL);
                        magnetometerChartButton.setTypeface(null, Typeface.NORMAL);

                    }

                }
            });
            // Same switching as the first button, for Sensor.TYPES[1].
            gyroscopeChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!displayedSensor.equals(Sensor.TYPES[1])) {

                        displayedSensor = Sensor.TYPES[1];
                        displayedSensorRightTitle = R.string.gyroscope_right_title;
                        setSensorValue(displayedSensor, displayedSensorRightTitle);

                        accelerometerChartButton.setTypeface(null, Typeface.NORMAL);
                        gyroscopeChartButton.setTypeface(null, Typeface.BOLD);
                        magnetometerChartButton.setTypeface(null, Typeface.NORMAL);

                    }

                }
            });

            // Same switching as the first button, for Sensor.TYPES[2].
            magnetometerChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!displayedSensor.equals(Sensor.TYPES[2])) {

                        displayedSensor = Sensor.TYPES[2];
                        displayedSensorRightTitle = R.string.magnetometer_right_title;
                        setSensorValue(displayedSensor, displayedSensorRightTitle);

                        accelerometerChartButton.setTypeface(null, Typeface.NORMAL);
                        gyroscopeChartButton.setTypeface(null, Typeface.NORMAL);
                        magnetometerChartButton.setTypeface(null, Typeface.BOLD);

                    }

                }
            });

            // The second chart's buttons also pass a series title, because setSensor2Value names
            // every series with it instead of X, Y and Z.
            barometerChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!displayedSensor2.equals(Sensor.TYPES[3])) {

                        displayedSensor2 = Sensor.TYPES[3];
                        displayedSensorRightTitle2 = R.string.barometer_right_title;
                        setSensor2Value(displayedSensor2, displayedSensorRightTitle2, getString(R.string.pressure_chart_title));

                        barometerChartButton.setTypeface(null, Typeface.BOLD);
                        thermometerChartButton.setTypeface(null, Typeface.NORMAL);
                        humidityChartButton.setTypeface(null, Typeface.NORMAL);

                    }

                }
            });

            // Same switching, for Sensor.TYPES[4] on the second chart.
            thermometerChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!displayedSensor2.equals(Sensor.TYPES[4])) {

                        displayedSensor2 = Sensor.TYPES[4];
                        displayedSensorRightTitle2 = R.string.thermometer_right_title;
                        setSensor2Value(displayedSensor2, displayedSensorRightTitle2, getString(R.string.temperature_chart_title));

                        barometerChartButton.setTypeface(null, Typeface.NORMAL);
                        thermometerChartButton.setTypeface(null, Typeface.BOLD);
                        humidityChartButton.setTypeface(null, Typeface.NORMAL);

                    }

                }
            });

            // Same switching, for Sensor.TYPES[5] on the second chart.
            humidityChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!displayedSensor2.equals(Sensor.TYPES[5])) {

                        displayedSensor2 = Sensor.TYPES[5];
                        displayedSensorRightTitle2 = R.string.humidity_right_title;
                        setSensor2Value(displayedSensor2, displayedSensorRightTitle2, getString(R.string.humidity_chart_title));

                        barometerChartButton.setTypeface(null, Typeface.NORMAL);
                        thermometerChartButton.setTypeface(null, Typeface.NORMAL);
                        humidityChartButton.setTypeface(null, Typeface.BOLD);

                    }

                }
            });

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Enters split mode only when the chart is not already in it and ChartView reports bars as
     * available; otherwise it does nothing, so repeated calls are harmless. The bar limits for the
     * selected scale are pushed before setBarChart(true) switches the axes to bar drawing.
     */
    private void setBarChart() {

        try {

            if (!chartView.isSplitChart() && chartView.isBarChartAvailable()) {
                chartView.setSplitChart(true);
                chartValuesView.setVisibility(View.INVISIBLE);
                barChartValuesView.setVisibility(View.VISIBLE);

                chartButton.setTypeface(null, Typeface.NORMAL);
                barChartButton.setTypeface(null, Typeface.BOLD);

                chartAxesView.setBarMaxValue(chartView.getMaxSplitValue()[chartView.getSelectedSplitScale()]);
                chartAxesView.setBarMinValue(chartView.getMinSplitValue()[chartView.getSelectedSplitScale()]);
                chartAxesView.setBarSplitsCount(chartView.getBarCount());
                chartAxesView.setBarChart(true);

                updateBarScaleButton();
            }


        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Fills the summary panel from the track, converting meters and meters per second into the
     * configured units. The value and the unit string are joined with no separator.
     */
    private void setStatistic() {

        try {

            if (track != null) {
                MeasurementUnitsConverterResult result;

                result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(track.getDistance());
                distanceTextView.setText(result.getStringValue() + result.getMeasurementUnitString());

                totalTimeTextView.setText(Formatter.timeIntToString(track.getTime()));

                result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(track.getMaxSpeed());
                maxSpeedTextView.setText(result.getStringValue() + result.getMeasurementUnitString());

                result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(track.getAverageSpeed());
                avgSpeedTextView.setText(result.getStringValue() + result.getMeasurementUnitString());

                result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(track.getMoveAverageSpeed());
                avgStopSpeedTextView.setText(result.getStringValue() + result.getMeasurementUnitString());

                // A maximum altitude left at -Double.MAX_VALUE, or a minimum left at
                // Double.MAX_VALUE, is shown as "-" instead of being converted.
                if (track.getMaxAltitude() != -Double.MAX_VALUE) {
                    result = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(track.getMaxAltitude());
                    maxAltitudeTextView.setText(result.getStringValue() + result.getMeasurementUnitString());
                } else {
                    maxAltitudeTextView.setText("-");
                }

                if (track.getMinAltitude() != Double.MAX_VALUE) {
                    result = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(track.getMinAltitude());
                    minAltitudeTextView.setText(result.getStringValue() + result.getMeasurementUnitString());
                } else {
                    minAltitudeTextView.setText("-");
                }

                result = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(track.getAltitudeGain());
                altitudeGainTextView.setText(result.getStringValue() + result.getMeasurementUnitString());

                result = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(track.getAltitudeLost());
                altitudeLossTextView.setText(result.getStringValue() + result.getMeasurementUnitString());
            }

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Fills the header and note; without a track it leaves them untouched.
     */
    private void setInfo() {

        try {

            if (track != null) {

                // Formats the creation date as two-digit day, two-digit month and four-digit year,
                // separated by dots.
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                dateTextView.setText(df.format(track.getCreateDate()));

                tagTextView.setText(track.getTag());
                // The track's type indexes the activityTypes array. An index out of range throws,
                // and Debugger receives it before the title and note are set.
                activityTextView.setText(AdditionalFunctions.activityTypes[track.getType()]);

                // A null or empty name falls back to the R.string.chart_title text.
                if (track.getName() != null && !track.getName().isEmpty()) {
                    titleTextView.setText(track.getName());
                } else {
                    titleTextView.setText(R.string.chart_title);
                }

                String text = track.getNote();
                if (text != null && !text.isEmpty()) {

                    noteContainer.setVisibility(View.VISIBLE);
                    noteTextView.setText(text);
                    // Height is known only after layout, so this waits for the first global
                    // layout. A note taller than 87dp is clipped to 87dp and keeps the checkbox
                    // for expanding; a shorter one hides the checkbox. The listener removes itself
                    // so it runs once, and later checkbox toggles are not undone.
                    noteTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            if (noteContainer.getHeight() > LSAnimation.convertDpToPixel(87, getActivity())) {

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) noteContainer.getLayoutParams();
                                params.height = (int) LSAnimation.convertDpToPixel(87, getActivity());
                                noteContainer.setLayoutParams(params);

                            } else {
                                noteCheckBox.setVisibility(View.GONE);
                            }

                            noteTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                } else {
                    noteContainer.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Walks waypoints in order, and each waypoint's media items in order, and shows the first file
     * that exists and decodes; the early return skips hiding the view. A missing track, no
     * waypoints or no decodable file all end with the image hidden.
     */
    private void setTopImage() {

        try {

            if (track != null && track.getWaypointsCount() > 0) {

                File image;
                for (Waypoint waypoint : track.getWaypoints()) {
                    if (waypoint.getMediaItemCount() > 0) {
                        for (WaypointMediaItem item : waypoint.getMediaItems()) {
                            image = null;

                            String dirName;
                            if (trackCache != null) {
                                dirName = "tracks/" + trackCache.getFileName();
                            } else {
                                dirName = "recordingTrack";
                            }

                            switch (item.getType()) {
                                case IMAGE:
                                    // A local image is read from
                                    // "<dirName>/image_<waypointId>_<itemId>.jpg" under the app
                                    // directory; waypoint 4, item 2 gives
                                    // "recordingTrack/image_4_2.jpg" when no cache is set.
                                    image = new File(AdditionalFunctions.trackKitDirectory(),
                                            dirName + "/image_" + waypoint.getId() + "_" + item.getId() + ".jpg");
                                    break;
                                case URL_IMAGE:
                                    // A URL image is looked for under the URL's String.hashCode
                                    // plus ".jpg", so a negative hash gives a name starting with
                                    // "-". mkdirs creates the directory when absent; the file
                                    // itself is only read here.
                                    File dir = new File(AdditionalFunctions.trackKitDirectory(), dirName);
                                    dir.mkdirs();

                                    String fileName = "" + item.getUrl().hashCode() + ".jpg";
                                    image = new File(dir, fileName);
                                    break;
                                default:
                                    break;
                            }

                            if (image != null && image.exists()) {

                                // decodeFile returns null for a file it cannot decode, and the
                                // loop then moves on to the next item.
                                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());

                                if (bitmap != null) {
                                    topImageView.setImageBitmap(bitmap);
                                    topImageView.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            topImageView.setVisibility(View.GONE);

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Sizes the chart areas, then, when a track is present, fills both sensor charts, the distance
     * chart and its axes, and wires their gesture callbacks.
     */
    private void initChart() {

        try {

            ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The starting height is the shorter display side, so it matches the width in portrait
            // and the height in landscape.
            double height = display.getWidth();
            if (display.getHeight() < height) {
                height = display.getHeight();
            }
            TypedValue tv = new TypedValue();
            double actionBarHeight = 0;
            // If the theme has no action bar size, actionBarHeight stays 0 and only the 50dp is
            // subtracted.
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            // Height is that side minus 50dp minus the action bar. On a 1080x1920 display at
            // density 3 with a 168px action bar: 1080 - 150 - 168 = 762px. One params object is
            // shared by all three containers, so they get the same height.
            params.height = (int) (height - LSAnimation.convertDpToPixel(50, getActivity()) - actionBarHeight);
            chartContainer.setLayoutParams(params);
            sensorsView.setLayoutParams(params);
            sensorsView2.setLayoutParams(params);

            if (track != null) {

                setSensorValue();

                // Both sensor charts lock the page scroll for the length of a scroll or selection
                // gesture and release it at the end.
                sensorChartView.setDelegate(new SensorChartViewHandler() {
                    @Override
                    public void startScroll() {
                        scrollView.setEnableScrolling(false);
                    }

                    @Override
                    public void endScroll() {
                        scrollView.setEnableScrolling(true);
                    }

                    @Override
                    public void startSelecting() {
                        scrollView.setEnableScrolling(false);
                    }

                    @Override
                    public void endSelecting() {
                        scrollView.setEnableScrolling(true);
                    }
                });

                setSensor2Value();

                sensorChartView2.setDelegate(new SensorChartViewHandler() {
                    @Override
                    public void startScroll() {
                        scrollView.setEnableScrolling(false);
                    }

                    @Override
                    public void endScroll() {
                        scrollView.setEnableScrolling(true);
                    }

                    @Override
                    public void startSelecting() {
                        scrollView.setEnableScrolling(false);
                    }

                    @Override
                    public void endSelecting() {
                        scrollView.setEnableScrolling(true);
                    }
                });

                chartView.setDelegate(new ChartViewHandler() {
                    @Override
                    public void startScroll() {
                        scrollView.setEnableScrolling(false);
                    }

                    @Override
                    public void endScroll() {
                        scrollView.setEnableScrolling(true);
                    }

                    @Override
                    public void scroll(double startDistance, double distanceWidth) {

                        chartAxesView.setStartDistance(chartView.getStartDistance());
                        chartAxesView.setDistanceWidth(chartView.getDistanceWidth());
                        chartAxesView.postInvalidate();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSelectingDistance();
                            }
                        });

                    }
                });

                // Must run before the getters below, since the speed, altitude and distance ranges
                // are computed from the track it receives.
                chartView.setTrack(track);

                chartAxesView.setMaxSpeed(chartView.getMaxSpeed());
                chartAxesView.setMaxAltitude(chartView.getMaxAltitude());
                chartAxesView.setMinAltitude(chartView.getMinAltitude());
                chartAxesView.setStartDistance(chartView.getStartDistance());
                chartAxesView.setDistanceWidth(chartView.getDistanceWidth());

                // Selection locks page scrolling and refreshes the value texts as the selected
                // distance moves. Holding at an edge starts auto-scroll: false for left, true for
                // right. Both stop callbacks call the same stopAutoscroll.
                chartAxesView.setDelegate(new ChartAxesViewHandler() {
                    @Override
                    public void startSelecting() {
                        scrollView.setEnableScrolling(false);
                    }

                    @Override
                    public void selectNewDistance() {
                        updateSelectingDistance();
                    }

                    @Override
                    public void endSelecting() {
                        scrollView.setEnableScrolling(true);
                    }

                    @Override
                    public void startAutoScrollLeft() {
                        chartView.startAutoscroll(false);
                    }

                    @Override
                    public void startAutoScrollRight() {
                        chartView.startAutoscroll(true);
                    }

                    @Override
                    public void stopAutoScrollLeft() {
                        chartView.stopAutoscroll();
                    }

                    @Override
                    public void stopAutoScrollRight() {
                        chartView.stopAutoscroll();
                    }
                });

                // Sets the initial value texts plus the titles, which carry the unit as "<label>,
                // <unit>". Later updates change only the numbers, so a change of units shows only
                // after initChart runs again.
                MeasurementUnitsConverterResult result;

                result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(chartAxesView.getSelectedDistance());
                chartDistanceTextView.setText(result.getStringValue());
                chartDistanceTitleTextView.setText(getString(R.string.distance) + ", "
                        + result.getMeasurementUnitString());
                // The bar-chart titles copy the line-chart titles, so both modes show the same
                // unit labels.
                barChartDistanceTitleTextView.setText(chartDistanceTitleTextView.getText());

                result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(chartView.speedWithDistance(chartAxesView.getSelectedDistance()));
                chartSpeedTextView.setText(result.getStringValue());
                chartSpeedTitleTextView.setText(getString(R.string.speed) + ", " + result.getMeasurementUnitString());
                barChartSpeedTitleTextView.setText(chartSpeedTitleTextView.getText());

                result = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(chartView.altitudeWithDistance(chartAxesView.getSelectedDistance()));
                chartAltitudeTextView.setText(result.getStringValue());
                chartAltitudeTitleTextView.setText(getString(R.string.altitude) + ", "
                        + result.getMeasurementUnitString());

                // In bar mode the distance panel shows the whole track's distance.
                result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(track.getDistance());
                barChartDistanceTextView.setText(result.getStringValue());

            }

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * The label is the selected scale entry times the split width, in meters, converted for
     * display. For example, entry 2 with a 500 m split width gives 1000 m before conversion.
     */
    private void updateBarScaleButton() {

        try {

            MeasurementUnitsConverterResult resultDistance = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(
                    chartView.getSplitsScale().get(chartView.getSelectedSplitScale()) * chartView.getSplitWidth());
            barCharScaleButton.setText(resultDistance.getStringValue() + resultDistance.getMeasurementUnitString());

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Reads the selected distance from the axes and samples chartView's speed and altitude at that
     * distance. Titles are left alone because initChart already set them.
     */
    private void updateSelectingDistance() {

        try {

            MeasurementUnitsConverterResult result;

            result = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(chartAxesView.getSelectedDistance());
            chartDistanceTextView.setText(result.getStringValue());

            result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(chartView.speedWithDistance(chartAxesView.getSelectedDistance()));
            chartSpeedTextView.setText(result.getStringValue());

            result = MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(chartView.altitudeWithDistance(chartAxesView.getSelectedDistance()));
            chartAltitudeTextView.setText(result.getStringValue());

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Checks the first three sensor types in fixed order; the first present one is drawn and shown
     * in bold, and the buttons of absent types are hidden. The container is shown only when a
     * chart was built here. A null or empty sensor map hides it.
     */
    private void setSensorValue() {

        try {

            HashMap<String, Sensor> sensors = track.getSensors();
            if (sensors != null && sensors.size() > 0) {

                boolean hasSensor = false;

                // accelerometer
                if (sensors.containsKey(Sensor.TYPES[0])) {

                    // The first type is taken whenever present; the next two are taken only while
                    // displayedSensor is still null, so the first present type wins.
                    displayedSensor = Sensor.TYPES[0];
                    displayedSensorRightTitle = R.string.accelerometer_right_title;

                    accelerometerChartButton.setTypeface(null, Typeface.BOLD);
                    setSensorValue(displayedSensor, displayedSensorRightTitle);

                    hasSensor = true;

                } else {

                    accelerometerChartButton.setVisibility(View.GONE);

                }

                // gyroscope
                if (sensors.containsKey(Sensor.TYPES[1])) {

                    if (displayedSensor == null) {

                        displayedSensor = Sensor.TYPES[1];
                        displayedSensorRightTitle = R.string.gyroscope_right_title;

                        gyroscopeChartButton.setTypeface(null, Typeface.BOLD);
                        setSensorValue(displayedSensor, displayedSensorRightTitle);

                        hasSensor = true;

                    }
                } else {

                    gyroscopeChartButton.setVisibility(View.GONE);

                }

                // magnetometer
                if (sensors.containsKey(Sensor.TYPES[2])) {

                    if (displayedSensor == null) {

                        displayedSensor = Sensor.TYPES[2];
                        displayedSensorRightTitle = R.string.magnetometer_right_title;

                        magnetometerChartButton.setTypeface(null, Typeface.BOLD);
                        setSensorValue(displayedSensor, displayedSensorRightTitle);

                        hasSensor = true;

                    }

                } else {

                    magnetometerChartButton.setVisibility(View.GONE);

                }

                if (!hasSensor) {
                    sensorsView.setVisibility(View.GONE);
                } else {
                    sensorsView.setVisibility(View.VISIBLE);
                }

            } else {

                sensorsView.setVisibility(View.GONE);

            }

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Rebuilds the first sensor chart from every stored row of the type: column 0 is x and each
     * further column becomes one series. For example, row {x, a, b, c} gives series X, Y and Z; a
     * fifth column would give a series with no title. The type must be in the track's map with at
     * least one row; otherwise the resulting exception goes to Debugger after only the right title
     * has changed.
     */
    private void setSensorValue(String sensorType, int rightTitle) {

        try {

            sensorChartView.setRightTitle(getString(rightTitle));

            HashMap<String, Sensor> sensors = track.getSensors();
            Sensor sensor = sensors.get(sensorType);
            // get all data
            ArrayList<double[]> data = sensor.getRawData();
            // initialize series
            ArrayList<ChartSeries> serieses = new ArrayList<>();
            for (int i=1; i<data.get(0).length; i++) {
                ChartSeries series = new ChartSeries();
                switch (i) {
                    case 1:
                        series.setTitle("X");
                        break;
                    case 2:
                        series.setTitle("Y");
                        break;
                    case 3:
                        series.setTitle("Z");
                        break;
                }
                serieses.add(series);
            }

            // The row at index 0 sets the series count and is plotted like the others. Each row
            // must have no more columns than the first, or series j-1 does not exist.
            for (int i=0; i<data.size(); i++) {
                double[] value = data.get(i);
                for (int j=1; j<value.length; j++) {
                    serieses.get(j-1).addPoint(new ChartData(value[0], value[j]));
                }
            }

            // Clearing first replaces the old type's series instead of adding to them.
            sensorChartView.clearSeries();
            sensorChartView.addAllSeries(serieses);
            sensorChartView.setXTitle(getString(R.string.x_title));

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Same selection as setSensorValue, applied to the last three sensor types and the second
     * chart: the first present type wins, absent buttons are hidden, and the container is shown
     * only if a chart was built.
     */
    private void setSensor2Value() {

        try {

            HashMap<String, Sensor> sensors = track.getSensors();
            if (sensors != null && sensors.size() > 0) {

                boolean hasSensor = false;

                // barometer
                if (sensors.containsKey(Sensor.TYPES[3])) {

                    // The fourth type is taken whenever present; the fifth and sixth only while
                    // displayedSensor2 is still null.
                    displayedSensor2 = Sensor.TYPES[3];
                    displayedSensorRightTitle2 = R.string.barometer_right_title;

                    barometerChartButton.setTypeface(null, Typeface.BOLD);
                    setSensor2Value(displayedSensor2, displayedSensorRightTitle2, getString(R.string.pressure_chart_title));

                    hasSensor = true;

                } else {

                    barometerChartButton.setVisibility(View.GONE);

                }

                // thermometer
                if (sensors.containsKey(Sensor.TYPES[4])) {

                    if (displayedSensor2 == null) {

                        displayedSensor2 = Sensor.TYPES[4];
                        displayedSensorRightTitle2 = R.string.thermometer_right_title;

                        thermometerChartButton.setTypeface(null, Typeface.BOLD);
                        setSensor2Value(displayedSensor2, displayedSensorRightTitle2, getString(R.string.temperature_chart_title));

                        hasSensor = true;

                    }
                } else {

                    thermometerChartButton.setVisibility(View.GONE);

                }

                // humidity
                if (sensors.containsKey(Sensor.TYPES[5])) {

                    if (displayedSensor2 == null) {

                        displayedSensor2 = Sensor.TYPES[5];
                        displayedSensorRightTitle2 = R.string.humidity_right_title;

                        humidityChartButton.setTypeface(null, Typeface.BOLD);
                        setSensor2Value(displayedSensor2, displayedSensorRightTitle2, getString(R.string.humidity_chart_title));

                        hasSensor = true;

                    }

                } else {

                    humidityChartButton.setVisibility(View.GONE);

                }

                if (!hasSensor) {
                    sensorsView2.setVisibility(View.GONE);
                } else {
                    sensorsView2.setVisibility(View.VISIBLE);
                }

            } else {

                sensorsView2.setVisibility(View.GONE);

            }

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

    /**
     * Builds the second chart the same way as setSensorValue, except that the first three series
     * all take seriesTitle. A single-value reading {x, p} gives one series with that title, and
     * further columns beyond the third are left untitled.
     */
    private void setSensor2Value(String sensorType, int rightTitle, String seriesTitle) {

        try {

            sensorChartView2.setRightTitle(getString(rightTitle));

            HashMap<String, Sensor> sensors = track.getSensors();
            Sensor sensor = sensors.get(sensorType);
            // get all data
            ArrayList<double[]> data = sensor.getRawData();
            // initialize series
            ArrayList<ChartSeries> serieses = new ArrayList<>();
            for (int i=1; i<data.get(0).length; i++) {
                ChartSeries series = new ChartSeries();
                switch (i) {
                    case 1:
                        series.setTitle(seriesTitle);
                        break;
                    case 2:
                        series.setTitle(seriesTitle);
                        break;
                    case 3:
                        series.setTitle(seriesTitle);
                        break;
                }
                serieses.add(series);
            }

            // Same column rule as the first chart: no row may have more columns than row 0.
            for (int i=0; i<data.size(); i++) {
                double[] value = data.get(i);
                for (int j=1; j<value.length; j++) {
                    serieses.get(j-1).addPoint(new ChartData(value[0], value[j]));
                }
            }

            // Clearing first replaces the previous type's series on the second chart.
            sensorChartView2.clearSeries();
            sensorChartView2.addAllSeries(serieses);
            sensorChartView2.setXTitle(getString(R.string.x_title));

        } catch (Exception ex) {

            new Debugger(ex, this);

        }

    }

}
