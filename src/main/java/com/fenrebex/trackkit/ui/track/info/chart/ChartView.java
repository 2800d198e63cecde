/*
 * Draws a track as a distance-based chart in one of two modes. In line mode it shows speed and
 * altitude over a distance window that can be scrolled and zoomed; in bar mode it shows average
 * speed per fixed-width distance split, grouped by a selectable size. setTrack must run first: it
 * builds thinned speed and altitude point lists, cuts the track into splits with boundary speeds
 * interpolated between neighbouring points, and records the highest and lowest group average for
 * each grouping size. update() later appends the newest recorded point, rebuilds the splits and
 * moves the window so it ends at the track's end. onDraw reads the window held in startDistance
 * and distanceWidth, while drags, pinches (ScaleListener) and the timer-driven autoscroll change
 * it and report each new window to the delegate, which must be set before touch input arrives.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.units.MeasurementUnits;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChartView extends View {

    /**
     * A grouping size is offered in splitsScale only if it still leaves at least this many groups
     * along the track.
     */
    private final int MIN_SPLITS = 2;
    /**
     * The base split width starts as the track distance divided by this value and is then rounded
     * to 1 or 5 times a power of ten, so the real split count can end up above or below it.
     */
    private final int MAX_SPLITS = 40;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Source of points, totals and segments; null until setTrack runs, and update() does nothing
     * while it is null.
     */
    private Track track;
    /**
     * Axis bounds snapped to multiples of 5 (ceil for the maxima, floor for the minimum); onDraw
     * skips the speed line unless maxSpeed is above 0 and the altitude line when the two altitude
     * bounds are equal, which avoids dividing by a zero range.
     */
    private int maxSpeed;
    private int maxAltitude, minAltitude;
    /**
     * Thinned copies of the track points, ordered by distance from start; they drive line drawing
     * and the index searches behind speedWithDistance and altitudeWithDistance.
     */
    private ArrayList<TrackPoint> speedPoints, altitudePoints;
    /**
     * Left edge of the visible window, in the same meters as TrackPoint distances; touch, pinch
     * and autoscroll keep it between 0 and the track distance minus distanceWidth.
     */
    private double startDistance = 0;
    /**
     * Width of the visible window; setTrack sets it to the whole track distance, so the chart
     * first shows everything.
     */
    private double distanceWidth;
    /**
     * scaling is true between pinch begin and end, so single-finger handling is ignored mid-pinch;
     * scroll marks a drag begun with ACTION_DOWN and is cleared when a pinch starts.
     */
    private boolean scaling;
    private boolean scroll;
    /**
     * Finger x from the previous event, so each ACTION_MOVE shifts the window only by the new
     * movement.
     */
    private float prevX;

    /**
     * Receives startScroll, scroll(startDistance, distanceWidth) and endScroll; touch, pinch and
     * autoscroll call it without null checks.
     */
    private ChartViewHandler delegate;
    /**
     * Smallest window a pinch may zoom to: 100, or the whole track when the track is shorter.
     */
    private double minInterval;

    /**
     * Non-null only while an autoscroll runs; stopAutoscroll cancels and clears it.
     */
    private Timer autoScrollTimer;

    /**
     * Index into splitsScale and into minSplitValue/maxSplitValue that picks the current bar
     * grouping; update() pulls it back when the list shrinks.
     */
    private int selectedSplitScale = 0;
    private boolean splitChart = false;
    /**
     * Consecutive distance splits in track order; each holds a start distance, an end distance and
     * a speed value, and every one spans splitWidth except one cut off at the track distance.
     */
    private ArrayList<Segment> splits;
    /**
     * Grouping sizes for the bars, doubling from 1 (1, 2, 4, ...).
     */
    private ArrayList<Integer> splitsScale;
    /**
     * Split width converted to meters so it can be compared with point distances.
     */
    private double splitWidth;
    /**
     * For each grouping index, the highest and lowest group average speed in meters per second;
     * onDraw uses the maximum for the bar axis and highlights bars equal to either.
     */
    private double minSplitValue[], maxSplitValue[];

    /**
     * Both constructors only set up pinch detection; the chart stays empty until setTrack supplies
     * data.
     */
    public ChartView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Rebuilds every derived structure from the given track and resets the window width to the
     * whole track; startDistance keeps its current value.
     */
    public void setTrack(Track track) {
        this.track = track;

        // Dividing by 5, rounding with ceil or floor and multiplying back gives axis bounds on
        // multiples of 5.
        maxSpeed = (int) (Math.ceil(track.getMaxSpeed() / 5)) * 5;
        maxAltitude = (int) (Math.ceil(track.getMaxAltitude() / 5)) * 5;
        minAltitude = (int) (Math.floor(track.getMinAltitude() / 5)) * 5;

        // The split width is worked out in the user's display distance unit so that boundaries
        // land on round numbers there, then converted to meters.
        MeasurementUnitsConverterResult splitsMinWidthResult = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(track.getDistance());
        double splitsMinWidth = splitsMinWidthResult.getValue().doubleValue() / (double)MAX_SPLITS;
        // valueSize is the power of ten of the raw width, and the integer part of its mantissa
        // goes through roundDistSplit. Example: a 12.3-unit track gives 12.3/40 = 0.3075,
        // valueSize -1 and mantissa 3, which rounds to 5, so the splits are 0.5 units wide.
        int valueSize =  (int)Math.floor(Math.log10(splitsMinWidth));
        splitsMinWidth = roundDistSplit(Math.floor(splitsMinWidth / (Math.pow(10.0, (double) valueSize)))) * (Math.pow(10.0, (double) valueSize));
        splitWidth = MeasurementUnitsConverter.INSTANCE.convertDistanceProgramUnitsToMeters(splitsMinWidth).getValue().doubleValue();
        splitsScale = new ArrayList<>();
        // Continuing the example: ceil(12.3/0.5) = 25 splits. The loop keeps 1, 2, 4 and 8 (25/8 =
        // 3) and stops at 16, because 25/16 = 1 is below MIN_SPLITS.
        int splitsCount = (int)Math.ceil(splitsMinWidthResult.getValue().doubleValue() / splitsMinWidth);
        int counter = 1;
        while (splitsCount / counter >= MIN_SPLITS) {
            splitsScale.add(counter);
            counter *= 2;
        }

        splits = new ArrayList<>();

        // Running sum and count of the speeds that fall in split calculatingSplitIndex. When a
        // point lands past that split, the split is closed with the average of those speeds plus
        // the speed interpolated at its end boundary.
        double avrValueCounter = 0;
        int pointsCounter = 0;
        int calculatingSplitIndex = 0;

        speedPoints = new ArrayList<>();
        altitudePoints = new ArrayList<>();
        // Last non-empty segment, so a segment's first point can be bridged from that segment's
        // last point when it crosses a split boundary.
        ArrayList<TrackPoint> prevSegmentPoints = null;
        for (ArrayList<TrackPoint> segmentPoints: track.getSegments()) {
            if (segmentPoints.size() <= 0) continue;

            if (segmentPoints.size() > 1) {
                // First point of a multi-point segment: it either counts toward the open split or
                // closes it using the gap from the previous segment's last point.
                if (calculatingSplitIndex == (int)Math.floor(segmentPoints.get(0).getDistanceFromStart() / splitWidth)) {
                    pointsCounter++;
                    avrValueCounter += segmentPoints.get(0).getSpeed();
                } else {
                    TrackPoint p1, p2;
                    p1 = segmentPoints.get(0);
                    p2 = prevSegmentPoints.get(prevSegmentPoints.size() - 1);

                    // The closing boundary is capped at the track distance, so a final split ends
                    // at the track end. interpolateSpeed takes the earlier point first (p2 here)
                    // and gives 0 when the boundary lies outside the pair.
                    double calculatingDist = Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth);
                    double pointDist = calculatingDist;
                    double pointValue = interpolateSpeed(pointDist, p2, p1);
                    pointsCounter++;
                    avrValueCounter += pointValue;
                    splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, avrValueCounter / pointsCounter));
                    calculatingSplitIndex++;
                    // Each split that the jump from p2 to p1 crosses completely gets its own
                    // entry, valued at the speed interpolated at its end boundary. Example: with
                    // p2 at 0.2w and p1 at 3.5w, split 0 closes at w, splits 1 and 2 close at 2w
                    // and 3w, and split 3 stays open.
                    while (p1.getDistanceFromStart() - pointDist > splitWidth) {
                        pointDist += splitWidth;
                        pointValue = interpolateSpeed(pointDist, p2, p1);
                        splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, pointValue));
                        calculatingSplitIndex++;
                    }
                    // The new open split starts with p1 alone.
                    pointsCounter = 1;
                    avrValueCounter = p1.getSpeed();
                }


                // The first and last points of a segment are always kept in the thinned lists, so
                // both ends of each segment are drawn.
                speedPoints.add(segmentPoints.get(0));
                altitudePoints.add(segmentPoints.get(0));

                int i;
                // Each interior point is tested for keeping separately for speed and for altitude,
                // but its speed always feeds the splits, so the split averages use every point.
                for(i = 1; i <= segmentPoints.size() - 2; i++) {
                    double previous, current, next;

                    //Speed
                    previous = segmentPoints.get(i - 1).getSpeed();
                    current = segmentPoints.get(i).getSpeed();
                    next = segmentPoints.get(i + 1).getSpeed();
                    // A point is kept if it is a local peak or trough, or if its change from the
                    // previous point is less than twice its change to the next. Example: speeds 5,
                    // 6, 9 keep the middle point since 1 < 2*3; speeds 5, 8, 9 drop it since 3 is
                    // not below 2.
                    if (
                            (current >= previous && current > next) ||
                                    (current <= previous && current < next) ||
                                    Math.abs(current - previous) < 2 * Math.abs(current - next)
                            )
                    {
                        speedPoints.add(segmentPoints.get(i));
                    }


                    // Same split bookkeeping as for the first point, but bridging from the point
                    // just before.
                    if (calculatingSplitIndex == (int)Math.floor(segmentPoints.get(i).getDistanceFromStart() / splitWidth)) {
                        pointsCounter++;
                        avrValueCounter += current;
                    } else {
                        TrackPoint p1, p2;
                        p1 = segmentPoints.get(i);
                        p2 = segmentPoints.get(i - 1);

                        double calculatingDist = Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth);
                        double pointDist = calculatingDist;
                        double pointValue = interpolateSpeed(pointDist, p2, p1);
                        pointsCounter++;
                        avrValueCounter += pointValue;
                        splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, avrValueCounter / pointsCounter));
                        calculatingSplitIndex++;
                        while (p1.getDistanceFromStart() - pointDist > splitWidth) {
                            pointDist += splitWidth;
                            pointValue = interpolateSpeed(pointDist, p2, p1);
                            splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, pointValue));
                            calculatingSplitIndex++;
                        }
                        pointsCounter = 1;
                        avrValueCounter = p1.getSpeed();
                    }

                    //Altitude
                    previous = segmentPoints.get(i - 1).getAltitude();
                    current = segmentPoints.get(i).getAltitude();
                    next = segmentPoints.get(i + 1).getAltitude();
                    if (
                            (current >= previous && current > next) ||
                                    (current <= previous && current < next) ||
                                    Math.abs(current - previous) < 2 * Math.abs(current - next)
                            )
                    {
                        altitudePoints.add(segmentPoints.get(i));
                    }
                }

                // After the loop, i is size - 1, the segment's last point.
                speedPoints.add(segmentPoints.get(i));
                altitudePoints.add(segmentPoints.get(i));
                if (calculatingSplitIndex == (int)Math.floor(segmentPoints.get(i).getDistanceFromStart() / splitWidth)) {
                    pointsCounter++;
                    avrValueCounter += segmentPoints.get(i).getSpeed();
                } else {
                    TrackPoint p1, p2;
                    p1 = segmentPoints.get(i);
                    p2 = segmentPoints.get(i - 1);

                    double calculatingDist = Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth);
                    double pointDist = calculatingDist;
                    double pointValue = interpolateSpeed(pointDist, p2, p1);
                    pointsCounter++;
                    avrValueCounter += pointValue;
                    splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, avrValueCounter / pointsCounter));
                    calculatingSplitIndex++;
                    while (p1.getDistanceFromStart() - pointDist > splitWidth) {
                        pointDist += splitWidth;
                        pointValue = interpolateSpeed(pointDist, p2, p1);
                        splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, pointValue));
                        calculatingSplitIndex++;
                    }
                    pointsCounter = 1;
                    avrValueCounter = p1.getSpeed();
                }
            } else {
                // A single-point segment is kept in both lists. Like a segment's first point, it
                // is bridged from the previous segment when it opens a new split.
                speedPoints.add(segmentPoints.get(0));
                altitudePoints.add(segmentPoints.get(0));

                if (calculatingSplitIndex == (int)Math.floor(segmentPoints.get(0).getDistanceFromStart() / splitWidth)) {
                    pointsCounter++;
                    avrValueCounter += segmentPoints.get(0).getSpeed();
                } else {
                    TrackPoint p1, p2;
                    p1 = segmentPoints.get(0);
                    p2 = prevSegmentPoints.get(prevSegmentPoints.size() - 1);

                    double calculatingDist = Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth);
                    double pointDist = calculatingDist;
                    double pointValue = interpolateSpeed(pointDist, p2, p1);
                    pointsCounter++;
                    avrValueCounter += pointValue;
                    splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, avrValueCounter / pointsCounter));
                    calculatingSplitIndex++;
                    while (p1.getDistanceFromStart() - pointDist > splitWidth) {
                        pointDist += splitWidth;
                        pointValue = interpolateSpeed(pointDist, p2, p1);
                        splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, pointValue));
                        calculatingSplitIndex++;
                    }
                    pointsCounter = 1;
                    avrValueCounter = p1.getSpeed();
                }
            }

            prevSegmentPoints = segmentPoints;
        }

        // The still-open split is added only when it collected more than one speed; its end is
        // capped at the track distance.
        if (pointsCounter > 1) splits.add(new Segment(calculatingSplitIndex * splitWidth, Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth), avrValueCounter / pointsCounter));
        if (splits.size() > 0) {
            maxSplitValue = new double[splitsScale.size()];
            minSplitValue = new double[splitsScale.size()];

            // For each grouping size, the group averages are compared to find the extremes. The
            // first group is a plain mean of its split values; later groups are weighted by each
            // split's length, so a short last split counts less. Example with size 2 and splits 4
            // and 6 (full width) and 3 (half width): the first group is 5 and the second is 3, so
            // the max is 5 and the min is 3.
            for (int i = 0; i < splitsScale.size(); i++) {
                int split = splitsScale.get(i);
                int j;
                for (j = 0; j < split; j++) {
                    maxSplitValue[i] += splits.get(j).getValue();
                }
                maxSplitValue[i] /= (double)split;
                minSplitValue[i] = maxSplitValue[i];
                for (j = split; j < splits.size(); j += split) {
                    double value = 0;
                    double dist = 0;
                    for (int k = j; k < Math.min(j + split, splits.size()); k++) {
                        dist += (splits.get(k).getEndDistance() - splits.get(k).getStartDistance());
                        value += splits.get(k).getValue() * (splits.get(k).getEndDistance() - splits.get(k).getStartDistance());
                    }
                    value /= dist;
                    if (maxSplitValue[i] < value) maxSplitValue[i] = value;
                    if (minSplitValue[i] > value) minSplitValue[i] = value;
                }
            }
        }

        // The window covers the full track again, and minInterval limits zooming in to 100 or to
        // the track distance when that is shorter.
        distanceWidth = track.getDistance();
        if (distanceWidth < 100) {
            minInterval = distanceWidth;
        } else {
            minInterval = 100;
        }
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Incremental refresh while a track grows; it expects to run once per point added to the last
     * segment. Any exception is passed to Debugger rather than thrown.
     */
    public void update() {
        try {
            if (track != null) {
                ArrayList<TrackPoint> segmentPoints = track.getSegments().get(track.getSegments().size() - 1);
                int i = segmentPoints.size() - 1;
                if (i >= 0) {
                    // The previous newest point was appended without the keep test, as an end
                    // point. Now that it has a successor, the test is rerun and the point is
                    // removed from each list whose test it fails. This relies on it still being
                    // the last entry of both lists.
                    if (segmentPoints.size() > 2) {
                        double previous, current, next;
                        //Speed
                        previous = segmentPoints.get(i - 2).getSpeed();
                        current = segmentPoints.get(i - 1).getSpeed();
                        next = segmentPoints.get(i).getSpeed();
                        if (
                                (current >= previous && current > next) ||
                                        (current <= previous && current < next) ||
                                        Math.abs(current - previous) < 2 * Math.abs(current - next)
                                ) {} else {
                            speedPoints.remove(speedPoints.size() - 1);
                        }

                        //Altitude
                        previous = segmentPoints.get(i - 2).getAltitude();
                        current = segmentPoints.get(i - 1).getAltitude();
                        next = segmentPoints.get(i).getAltitude();
                        if (
                                (current >= previous && current > next) ||
                                        (current <= previous && current < next) ||
                                        Math.abs(current - previous) < 2 * Math.abs(current - next)
                                ) {} else {
                            altitudePoints.remove(altitudePoints.size() - 1);
                        }
                    }

                    speedPoints.add(segmentPoints.get(i));
                    altitudePoints.add(segmentPoints.get(i));

                    // Bounds and window are recomputed from the track totals. The window keeps its
                    // width and moves so its right edge sits at the track end, following the
                    // newest point.
                    maxSpeed = (int) (Math.ceil(track.getMaxSpeed() / 5)) * 5;
                    maxAltitude = (int) (Math.ceil(track.getMaxAltitude() / 5)) * 5;
                    minAltitude = (int) (Math.floor(track.getMinAltitude() / 5)) * 5;
                    if (distanceWidth <= 0) distanceWidth = track.getDistance();
                    if (distanceWidth < 100) {
                        minInterval = distanceWidth;
                    } else {
                        minInterval = 100;
                    }
                    startDistance = track.getDistance() - distanceWidth;

                    // Splits are rebuilt from scratch with the same width rounding and grouping as
                    // setTrack, because the total distance, and with it the split width, changes
                    // as points arrive.
                    MeasurementUnitsConverterResult splitsMinWidthResult = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(track.getDistance());
                    double splitsMinWidth = splitsMinWidthResult.getValue().doubleValue() / (double)MAX_SPLITS;
                    int valueSize =  (int)Math.floor(Math.log10(splitsMinWidth));
                    splitsMinWidth = roundDistSplit(Math.floor(splitsMinWidth / (Math.pow(10.0, (double) valueSize)))) * (Math.pow(10.0, (double) valueSize));
                    splitWidth = MeasurementUnitsConverter.INSTANCE.convertDistanceProgramUnitsToMeters(splitsMinWidth).getValue().doubleValue();
                    splitsScale = new ArrayList<>();
                    int splitsCount = (int)Math.ceil(splitsMinWidthResult.getValue().doubleValue() / splitsMinWidth);
                    int counter = 1;
                    while (splitsCount / counter >= MIN_SPLITS) {
                        splitsScale.add(counter);
                        counter *= 2;
                    }

                    splits = new ArrayList<>();

                    double avrValueCounter = 0;
                    int pointsCounter = 0;
                    int calculatingSplitIndex = 0;
                    ArrayList<TrackPoint> prevSegment = null;
                    for (ArrayList<TrackPoint> segment: track.getSegments()) {
                        if (segment.size() <= 0) continue;
                        // As in setTrack, a segment's first point that lands in a later split is
                        // bridged from the last point of the previous non-empty segment.
                        for (int j = 0; j <= segment.size() - 1; j++) {
                            // A point that lands past the open split when there is no earlier
                            // point to bridge from is left out of the splits entirely.
                            if (calculatingSplitIndex == (int)Math.floor(segment.get(j).getDistanceFromStart() / splitWidth)) {
                                pointsCounter++;
                                avrValueCounter += segment.get(j).getSpeed();
                            } else if (j > 0 || prevSegment != null) {
                                TrackPoint p1, p2;
                                p1 = segment.get(j);
                                p2 = (j > 0) ? segment.get(j - 1) : prevSegment.get(prevSegment.size() - 1);

                                double calculatingDist = Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth);
                                double pointDist = calculatingDist;
                                double pointValue = interpolateSpeed(pointDist, p2, p1);
                                pointsCounter++;
                                avrValueCounter += pointValue;
                                splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, avrValueCounter / pointsCounter));
                                calculatingSplitIndex++;
                                while (p1.getDistanceFromStart() - pointDist > splitWidth) {
                                    pointDist += splitWidth;
                                    pointValue = interpolateSpeed(pointDist, p2, p1);
                                    splits.add(new Segment(calculatingSplitIndex * splitWidth, pointDist, pointValue));
                                    calculatingSplitIndex++;
                                }
                                pointsCounter = 1;
                                avrValueCounter = p1.getSpeed();
                            }
                        }
                        prevSegment = segment;
                    }

                    if (pointsCounter > 1) splits.add(new Segment(calculatingSplitIndex * splitWidth, Math.min(track.getDistance(), (calculatingSplitIndex + 1) * splitWidth), avrValueCounter / pointsCounter));
                    if (splits.size() > 0) {
                        maxSplitValue = new double[splitsScale.size()];
                        minSplitValue = new double[splitsScale.size()];

                        for (i = 0; i < splitsScale.size(); i++) {
                            int split = splitsScale.get(i);
                            int j;
                            for (j = 0; j < split; j++) {
                                maxSplitValue[i] += splits.get(j).getValue();
                            }
                            maxSplitValue[i] /= (double) split;
                            minSplitValue[i] = maxSplitValue[i];
                            for (j = split; j < splits.size(); j += split) {
                                double value = 0;
                                double dist = 0;
                                for (int k = j; k < Math.min(j + split, splits.size()); k++) {
                                    dist += (splits.get(k).getEndDistance() - splits.get(k).getStartDistance());
                                    value += splits.get(k).getValue() * (splits.get(k).getEndDistance() - splits.get(k).getStartDistance());
                                }
                                value /= dist;
                                if (maxSplitValue[i] < value) maxSplitValue[i] = value;
                                if (minSplitValue[i] > value) minSplitValue[i] = value;
                            }
                        }
                    }

                    // The number of grouping sizes can change as the track grows, so the selected
                    // index is pulled back into range.
                    if (selectedSplitScale >= splitsScale.size()) {
                        selectedSplitScale = splitsScale.size() - 1;
                    }

                    invalidate();
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    public int getMaxAltitude() {
        return maxAltitude;
    }

    public int getMinAltitude() {
        return minAltitude;
    }

    public double getStartDistance() {
        return startDistance;
    }

    public double getDistanceWidth() {
        return distanceWidth;
    }

    /**
     * Line mode maps the window onto the full view width. Split mode spreads all bars across the
     * width whatever the window is.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!splitChart) {
            // With no points or zero track distance, a centred message from resources is drawn
            // instead of the chart.
            if (speedPoints == null || speedPoints.size() <= 0 || track.getDistance() <= 0) {
                Paint tmpPaint = new Paint();
                tmpPaint.setColor(Color.parseColor("#000000"));
                tmpPaint.setTextAlign(Paint.Align.CENTER);
                tmpPaint.setTextSize(AdditionalFunctions.convertSpToPixels(12, getContext()));
                canvas.drawText(getContext().getString(R.string.very_short_track), getWidth() / 2f, getHeight() / 2f, tmpPaint);
            } else {
                // Pixels per meter; a point's x is (distance - startDistance) * scale.
                double scale = getWidth() / distanceWidth;

                //Draw speed
                if (maxSpeed > 0) {
                    int index1, index2;
                    // index1 is the first thinned point at or after the window start. index2 is
                    // the first at or after the window end, capped at the last point, so the path
                    // reaches the first point past the right edge and the canvas clips it.
                    index1 = indexOfSpeedPoint(startDistance);
                    index2 = indexOfSpeedPoint(Math.min(startDistance + distanceWidth, speedPoints.get(speedPoints.size() - 1).getDistanceFromStart()));

                    if (index1 >= 0 && index2 <= speedPoints.size() - 1 && index1 <= index2) {
                        Path speedPath = new Path();
                        // When no point sits exactly on the window start, the path begins at x = 0
                        // with the speed interpolated between the points before and after the
                        // start, so the line touches the left edge.
                        if (speedPoints.get(index1).getDistanceFromStart() == startDistance && index1 != index2) {
                            speedPath.moveTo((float) ((speedPoints.get(index1).getDistanceFromStart() - startDistance) * scale), (float) (getHeight() - (speedPoints.get(index1).getSpeed() / maxSpeed) * getHeight()));
                        } else {
                            index1--;
                            speedPath.moveTo(0, (float) (getHeight() - (interpolateSpeed(startDistance, speedPoints.get(index1), speedPoints.get(index1 + 1)) / maxSpeed) * getHeight()));
                        }
                        for(int i = index1 + 1; i <= index2; i++) {
                            // Speed 0 maps to the bottom edge and maxSpeed to the top.
                            speedPath.lineTo((float)((speedPoints.get(i).getDistanceFromStart() - startDistance) * scale), (float)(getHeight() - (speedPoints.get(i).getSpeed() / maxSpeed) * getHeight()));
                        }
                        Paint speedPaint = new Paint();
                        speedPaint.setColor(Color.parseColor("#FF6734"));
                        speedPaint.setStrokeWidth(LSAnimation.convertDpToPixel(2, getContext()));
                        speedPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(speedPath, speedPaint);
                    }
                }


                //Draw altitude
                if (maxAltitude > minAltitude) {
                    int index1, index2;
                    index1 = indexOfAltitudePoint(startDistance);
                    index2 = indexOfAltitudePoint(Math.min(startDistance + distanceWidth, altitudePoints.get(altitudePoints.size() - 1).getDistanceFromStart()));

                    if (index1 >= 0 && index2 <= altitudePoints.size() - 1 && index1 <= index2) {
                        Path altitudePath = new Path();
                        if (altitudePoints.get(index1).getDistanceFromStart() == startDistance && index1 != index2) {
                            altitudePath.moveTo((float) ((altitudePoints.get(index1).getDistanceFromStart() - startDistance) * scale), (float) (getHeight() - ((altitudePoints.get(index1).getAltitude() - minAltitude) / (maxAltitude - minAltitude)) * getHeight()));
                        } else {
                            index1--;
                            altitudePath.moveTo(0, (float) (getHeight() - ((interpolateAltitude(startDistance, altitudePoints.get(index1), altitudePoints.get(index1 + 1)) - minAltitude) / (maxAltitude - minAltitude)) * getHeight()));
                        }
                        for(int i = index1 + 1; i <= index2; i++) {
                            altitudePath.lineTo((float)((altitudePoints.get(i).getDistanceFromStart() - startDistance) * scale), (float)(getHeight() - ((altitudePoints.get(i).getAltitude() - minAltitude) / (maxAltitude - minAltitude)) * getHeight()));
                        }

                        Paint altitudePaint = new Paint();
                        altitudePaint.setColor(Color.parseColor("#03A4D9"));
                        altitudePaint.setStrokeWidth(LSAnimation.convertDpToPixel(2, getContext()));
                        altitudePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(altitudePath, altitudePaint);
                    }
                }
            }
        } else {
            if (splits != null && splits.size() > 0) {
                // Bars are laid out in split units: the split count, rounded up to a whole number
                // of groups, sets the x scale. Example: 25 splits in groups of 4 give 28 units, so
                // a full group's bar spans 4/28 of the width.
                int currentSplitsScale = splitsScale.get(selectedSplitScale);
                double splitsWidth = Math.ceil(splits.size() / (double)currentSplitsScale) * currentSplitsScale;
                double scale = getWidth() / splitsWidth;
                double barMargin = LSAnimation.convertDpToPixel(1, getContext());
                double maxSplit, currentMaxSplit;

                // The axis top is the largest group average, rounded to a round value in display
                // units and converted back to meters per second. In minutes per mile a smaller
                // number means faster, so flooring to 0.5 moves toward a faster speed, just as
                // rounding up to a multiple of 5 does in the other units; either way the top stays
                // at or above the maximum.
                MeasurementUnitsConverterResult maxSplitResult = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(maxSplitValue[selectedSplitScale]);

                if (maxSplitResult.getType() == MeasurementUnits.MINUTES_PER_MILE) {
                    maxSplit = (Math.floor((maxSplitResult.getValue().doubleValue() / 0.5)) * 0.5);
                    currentMaxSplit = MeasurementUnitsConverter.INSTANCE.convertSpeedProgramUnitsToMeters(maxSplit).getValue().doubleValue();
                } else {
                    maxSplit = ((Math.ceil((maxSplitResult.getValue().doubleValue() / 5)) * 5));
                    currentMaxSplit = MeasurementUnitsConverter.INSTANCE.convertSpeedProgramUnitsToMeters(maxSplit).getValue().doubleValue();
                }


                //Splits
                Paint speedPaint = new Paint();
                Paint avrValueTextPaint = new Paint();
                avrValueTextPaint.setColor(Color.parseColor("#000000"));
                avrValueTextPaint.setTextAlign(Paint.Align.CENTER);
                avrValueTextPaint.setTextSize(AdditionalFunctions.convertSpToPixels(8, getContext()));
                boolean showAverageValues = false;
                // Value labels are drawn only when there are fewer than 20 groups, using integer
                // division.
                if (splits.size() / currentSplitsScale < 20) showAverageValues = true;
                // Each bar covers currentSplitsScale consecutive splits and shows their
                // length-weighted average speed.
                for(int i = 0; i < splits.size(); i += currentSplitsScale) {


                    double avrValue = 0;
                    double dist = 0;
                    int limit = Math.min(i + currentSplitsScale, splits.size());
                    for (int j = i; j < limit; j++) {
                        dist += (splits.get(j).getEndDistance() - splits.get(j).getStartDistance());
                        avrValue += splits.get(j).getValue() * (splits.get(j).getEndDistance() - splits.get(j).getStartDistance());
                    }
                    avrValue /= dist;

                    // A bar whose average equals the stored maximum or minimum for this grouping
                    // gets the highlight colour. The comparison is exact, so a bar matches only
                    // when both computations produce the same double.
                    if (avrValue == maxSplitValue[selectedSplitScale] || avrValue == minSplitValue[selectedSplitScale]) {
                        speedPaint.setColor(Color.parseColor("#FF8000"));
                    } else {
                        speedPaint.setColor(Color.parseColor("#03A4D9"));
                    }

                    // barMargin (1 dp) is trimmed from each side of a bar to separate it from its
                    // neighbours.
                    float startX = (float)(i * scale + barMargin);
                    float endX;
                    // The last bar is sized by the distance it actually covers, in split units, so
                    // a short final split makes it narrower, and its right margin shrinks by the
                    // same fraction. Example: covering 2.4 splits gives endX = (i + 2.4) * scale
                    // minus about 0.4 * barMargin.
                    if (limit == splits.size()) {
                        double split = (splits.get(limit - 1).getEndDistance() - splits.get(i).getStartDistance()) / splitWidth;
                        double extra = (split %1);
                        endX = (float) ((i + split) * scale - barMargin * ((extra == 0) ? 1 : extra));
                    } else {
                        endX = (float)(limit * scale - barMargin);
                    }

                    // Bar height is avrValue relative to the rounded axis top, currentMaxSplit.
                    float startY = (float)(getHeight() - (avrValue / currentMaxSplit) * getHeight());
                    canvas.drawRect(startX, startY, endX, getHeight(), speedPaint);

                    // The label shows the average in display units, centred horizontally on the
                    // bar and drawn above its top.
                    if (showAverageValues) canvas.drawText(MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(avrValue).getStringValue(), (endX - startX) / 2 + startX, startY - 5, avrValueTextPaint);
                }
            }
        }
    }

    /**
     * Touches are handled only in line mode; in split mode false is returned, so this view does
     * not consume the gesture. The scale detector sees every event first, so a pinch can set
     * scaling before the drag logic runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!splitChart) {
            mScaleDetector.onTouchEvent(event);

            if (!scaling) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    prevX = event.getX();
                    scroll = true;
                    delegate.startScroll();
                } else if (scroll) {
                    if(event.getAction() == MotionEvent.ACTION_MOVE) {

                        // Finger movement is converted to distance at the current zoom, and
                        // dragging right shows earlier track. Example: on a 1000 px view showing
                        // 2000 m, a 100 px drag right moves startDistance back by 200 m, after
                        // which it is clamped to the track.
                        startDistance -= (((event.getX() - prevX) / getWidth()) * distanceWidth);
                        if (startDistance < 0) startDistance = 0;
                        else if (startDistance + distanceWidth > track.getDistance())
                            startDistance = track.getDistance() - distanceWidth;

                        invalidate();

                        //Update view
                        delegate.scroll(startDistance, distanceWidth);


                        prevX = event.getX();

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        delegate.endScroll();
                    }
                }
            }

            // Returning true keeps the following MOVE and UP events coming to this view.
            return true;
        }
        return false;
    }

    public void setDelegate(ChartViewHandler handler) {
        delegate = handler;
    }

    /**
     * Starts a fixed-rate Timer that fires every 100 ms and moves the window by a step. The step
     * starts at 1/20 of the window width and grows by 20% per tick until it passes 1/5 of the
     * width. Example: for a 1000 m window the steps are 50, 60, 72, 86.4, 103.7, 124.4, 149.3 and
     * 179.2, then stay at about 215. Reaching either end of the track pins the window there and
     * stops the timer.
     */
    public void startAutoscroll(boolean right) {
        try {
            final double maxDelta = distanceWidth / 5;
            double delta;
            if (right) {
                delta = distanceWidth / 20;
            } else {
                delta = -distanceWidth / 20;
            }

            autoScrollTimer = new Timer();
            autoScrollTimer.scheduleAtFixedRate(new TimerTask() {

                // The task keeps its own copy of the step, set through init, because run() grows
                // it on every tick.
                double delta;
                @Override
                public void run() {

                    double newDistance = startDistance + delta;
                    if (newDistance < 0) {
                        startDistance = 0;
                        stopAutoscroll();
                    } else if (newDistance + distanceWidth > track.getDistance()) {
                        startDistance = track.getDistance() - distanceWidth;
                        stopAutoscroll();
                    } else {
                        startDistance = newDistance;
                        if (Math.abs(delta) <= maxDelta) delta *= 1.2;
                    }

                    // run() executes on the Timer's thread, so the redraw is requested with
                    // postInvalidate; delegate.scroll is also called from that thread.
                    postInvalidate();

                    delegate.scroll(startDistance, distanceWidth);
                }

                TimerTask init(double delta) {
                    this.delta = delta;
                    return this;
                }
            }.init(delta), 0, 100);
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Does nothing when no autoscroll is running. run() also calls it from the timer thread when
     * the window reaches a track end.
     */
    public void stopAutoscroll() {
        try {
            if (autoScrollTimer != null) {
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Speed at distance d, interpolated linearly between the thinned speed points around it. It is
     * 0 when d lies outside the points or fewer than two exist, because the lookup then returns
     * -1.
     */
    public double speedWithDistance(double d) {
        try {
            return speedWithDistance(d, indexOfSpeedPoint(d));
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * Returns 0 when d lies outside the altitude points or fewer than two of them exist;
     * exceptions go to Debugger.
     */
    public double altitudeWithDistance(double d) {
        try {
            // Both overloads read the altitude point list, so the altitude is interpolated between
            // altitudePoints entries.
            return altitudeWithDistance(d, indexOfAltitudePoint(d));
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * Switches between line and bar modes; touches are handled only in line mode.
     */
    public void setSplitChart(boolean fl) {
        splitChart = fl;
        invalidate();
    }

    public boolean isSplitChart() {
        return splitChart;
    }

    public int getSelectedSplitScale() {
        return selectedSplitScale;
    }

    /**
     * value indexes splitsScale and the min/max arrays and is stored as given.
     */
    public void setSelectedSplitScale(int value) {
        selectedSplitScale = value;
        invalidate();
    }

    public ArrayList<Integer> getSplitsScale() {
        return splitsScale;
    }

    public double getSplitWidth() {
        return splitWidth;
    }

    public double[] getMaxSplitValue() {
        return maxSplitValue;
    }

    public double[] getMinSplitValue() {
        return minSplitValue;
    }

    /**
     * Number of bars at the selected grouping. Example: 25 splits in groups of 4 give 7 bars, and
     * the last one covers a single split.
     */
    public int getBarCount() {
        return (int)Math.ceil(splits.size() / (double)splitsScale.get(selectedSplitScale));
    }

    /**
     * Bars exist only after splits have been built and at least one split was added.
     */
    public boolean isBarChartAvailable() {
        return (splits != null && splits.size() > 0);
    }


    /**
     * Pinch handling for line mode: the gesture flags make the drag logic stand aside, and each
     * scale step zooms around the window's centre.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            scroll = false;
            delegate.startScroll();
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            double point;

            // The window's centre stays fixed while its width is divided by the scale factor, so
            // spreading the fingers (a factor above 1) zooms in. Example: start 1000, width 2000
            // and factor 2 give centre 2000, width 1000 and start 1500.
            point = startDistance + distanceWidth / 2;

            distanceWidth = distanceWidth / detector.getScaleFactor();

            if (distanceWidth < minInterval) distanceWidth = minInterval;

            startDistance = point - distanceWidth / 2;
            // The window is then fitted to the track. At the left end it is pinned to 0; past the
            // right end it is pushed back, or widened to the whole track if it is too wide;
            // otherwise any overhang on the right is cut off by narrowing the width.
            if (startDistance < 0){
                startDistance = 0;
                if (track.getDistance() < startDistance + distanceWidth) {
                    distanceWidth = track.getDistance();
                }
            } else if (startDistance >= track.getDistance()){
                if (distanceWidth <= track.getDistance()) {
                    startDistance = track.getDistance() - distanceWidth;
                } else {
                    startDistance = 0;
                    distanceWidth = track.getDistance();
                }
            } else if (startDistance + distanceWidth > track.getDistance()) {
                distanceWidth = track.getDistance() - startDistance;
            }

            invalidate();

            //Update view
            delegate.scroll(startDistance, distanceWidth);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            delegate.endScroll();
            super.onScaleEnd(detector);
        }
    }

    /**
     * Lower-bound binary search over distances: it returns the first index whose distance is at or
     * above d, or -1 when d is outside the points or the list has fewer than two points. Example:
     * with distances 0, 50, 120 and 300, both d = 100 and d = 120 give 2.
     */
    private int indexOfSpeedPoint(double d) {
        int left = 0;
        int right = speedPoints.size() - 1;
        int middle;
        boolean wrongInput = false;

        if (speedPoints == null || right <= 0) {
            wrongInput = true;
        } else if (speedPoints.get(0).getDistanceFromStart() > d || speedPoints.get(speedPoints.size() - 1).getDistanceFromStart() < d) {
            wrongInput = true;
        }

        if (wrongInput) {
            return -1;
        } else {
            while (left < right) {
                middle = left + (right - left) / 2;
                if (d <= speedPoints.get(middle).getDistanceFromStart()) {
                    right = middle;
                } else {
                    left = middle + 1;
                }
            }
        }

        return right;
    }

    /**
     * Same lower-bound search, over altitudePoints.
     */
    private int indexOfAltitudePoint(double d) {
        int left = 0;
        int right = altitudePoints.size() - 1;
        int middle;
        boolean wrongInput = false;

        if (altitudePoints == null || right <= 0) {
            wrongInput = true;
        } else if (altitudePoints.get(0).getDistanceFromStart() > d || altitudePoints.get(altitudePoints.size() - 1).getDistanceFromStart() < d) {
            wrongInput = true;
        }

        if (wrongInput) {
            return -1;
        } else {
            while (left < right) {
                middle = left + (right - left) / 2;
                if (d <= altitudePoints.get(middle).getDistanceFromStart()) {
                    right = middle;
                } else {
                    left = middle + 1;
                }
            }
        }

        return right;
    }

    /**
     * Interpolates linearly between the point before index and the point at index. Index 0, which
     * means d equals the first distance, returns that point's altitude, and -1 gives 0.
     */
    private double altitudeWithDistance(double d, int index) {
        try {
            if (index > 0) {
                TrackPoint point0 = altitudePoints.get(index - 1);
                TrackPoint point1 = altitudePoints.get(index);

                return point0.getAltitude() + ((point1.getAltitude() - point0.getAltitude()) / (point1.getDistanceFromStart() - point0.getDistanceFromStart())) * (d - point0.getDistanceFromStart());
            } else if (index == 0) {
                return altitudePoints.get(index).getAltitude();
            }

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * Speed counterpart of altitudeWithDistance, reading speedPoints.
     */
    private double speedWithDistance(double d, int index) {
        try {
            if (index > 0) {
                TrackPoint point0 = speedPoints.get(index - 1);
                TrackPoint point1 = speedPoints.get(index);

                return point0.getSpeed() + ((point1.getSpeed() - point0.getSpeed()) / (point1.getDistanceFromStart() - point0.getDistanceFromStart())) * (d - point0.getDistanceFromStart());
            } else if (index == 0) {
                return speedPoints.get(index).getSpeed();
            }

        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }


    /**
     * Linear speed between p1 and p2 at distance d. The earlier point must come first, and d
     * outside [p1, p2] or a null point gives 0. Example: p1 at 100 m with speed 4 and p2 at 200 m
     * with speed 6 give 5 at d = 150.
     */
    private double interpolateSpeed(double d, TrackPoint p1, TrackPoint p2) {
        try {
            if (p1 != null && p2 != null) {
                if (d >= p1.getDistanceFromStart() && d <= p2.getDistanceFromStart()) {
                    return p1.getSpeed() + ((p2.getSpeed() - p1.getSpeed()) / (p2.getDistanceFromStart() - p1.getDistanceFromStart())) * (d - p1.getDistanceFromStart());
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * Altitude version of interpolateSpeed, with the same point order and the same 0 fallback.
     */
    private double interpolateAltitude(double d, TrackPoint p1, TrackPoint p2) {
        try {
            if (p1 != null && p2 != null) {
                if (d >= p1.getDistanceFromStart() && d <= p2.getDistanceFromStart()) {
                    return p1.getAltitude() + ((p2.getAltitude() - p1.getAltitude()) / (p2.getDistanceFromStart() - p1.getDistanceFromStart())) * (d - p1.getDistanceFromStart());
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * Maps a mantissa digit from 1 to 9 onto 1, 5 or 10: 1 gives 1, 2 to 7 give 5, and 8 and 9
     * give 10. Split widths are therefore always 1 or 5 times a power of ten.
     */
    private double roundDistSplit(double d) {
        if (d < 2) {
            return 1;
        } else if (d > 7) {
            return 10;
        } else {
            return 5;
        }
    }
}
