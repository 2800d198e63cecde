/*
 * Draws the axes, grid and scale labels behind a track chart, and hosts a draggable round button
 * that picks a distance on it. Callers set the speed, altitude and visible distance range through
 * the setters. onDraw turns these values into pixels inside a plot area that is inset by
 * leftPadding on each side and raised by bottomPadding plus bottomMargin from the bottom. In line
 * mode, speed labels go on the left, altitude labels on the right and distance gridlines along the
 * bottom. In bar mode the button is hidden, and min/max speed lines and split numbers are drawn
 * instead. Dragging the button reports selection and edge auto-scroll events to the
 * ChartAxesViewHandler, and getSelectedDistance maps the button's centre back to metres.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.AutoHighlightedButton;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.units.MeasurementUnits;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;

public class ChartAxesView extends FrameLayout{

    /**
     * When true, the view draws histogram decorations (min/max lines and split numbers) instead of
     * the altitude scale and distance grid, and hides the button.
     */
    private boolean barChart;
    private ChartAxesViewHandler delegate;
    /**
     * Altitude range in metres for the right-hand scale; their difference sets both the label step
     * and the vertical pixel scale of those labels.
     */
    private int minAltitude, maxAltitude;
    /**
     * maxSpeed is the top of the left scale in metres per second, and no grid is drawn unless it
     * is above zero; startDistance and distanceWidth give, in metres, the distance at the plot's
     * left edge and the span across the plot.
     */
    private double maxSpeed, startDistance = 0,  distanceWidth, barMinValue, barMaxValue, barSplitsCount;
    /**
     * Set while the delegate has been told to auto-scroll in that direction, so each start is sent
     * once and is later matched by one stop.
     */
    private boolean leftAutoScroll, rightAutoScroll;
    /**
     * Pixel sizes computed once in initValues: width1 is the edge-line stroke, width2 the baseline
     * stroke and label offset, leftPadding the plot inset on each side, and bottomPadding plus
     * bottomMargin the height of the baseline above the bottom edge.
     */
    private float width1, width2, bottomPadding, bottomMargin, leftPadding;
    private AutoHighlightedButton chartButton;

    public ChartAxesView(Context context) {
        super(context);
        initValues();
    }

    public ChartAxesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValues();
    }

    /**
     * These setters only store the value; unlike setBarChart they do not call invalidate.
     */
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMaxAltitude(int maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public void setMinAltitude(int minAltitude) {
        this.minAltitude = minAltitude;
    }

    public void setStartDistance(double startDistance) {
        this.startDistance = startDistance;
    }

    public void setDistanceWidth(double distanceWidth) {
        this.distanceWidth = distanceWidth;
    }

    public void setDelegate(ChartAxesViewHandler delegate) {
        this.delegate = delegate;
    }

    /**
     * Возвращает выделенное положение на графике в метрах
     * */
    public double getSelectedDistance() {
        // Stays 0 if anything below throws, for example when the button was never created.
        double dist = 0;
        try {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chartButton.getLayoutParams();
            // The button centre, measured from the left plot edge and divided by the plot width,
            // is a 0..1 fraction of the visible span; with getWidth 1000, leftPadding 84,
            // leftMargin 470 and width 60 the centre is 500, so (500-84)/832 = 0.5 and the result
            // is startDistance + distanceWidth/2.
            dist = startDistance + ((params.leftMargin + (params.width / 2) - leftPadding) / (getWidth() - 2 * leftPadding)) * distanceWidth;
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return dist;
    }

    public void setBarChart(boolean barChart) {
        this.barChart = barChart;
        // A redraw is requested because the two modes draw different decorations.
        invalidate();
        if (this.barChart) {
            chartButton.setVisibility(View.INVISIBLE);
        } else {
            chartButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Устанавливает cкорость на боковой шкале, которой будет соответствовать максимальное значение для гистограммы
     * */
    public void setBarMaxValue(double barMaxValue) {
        this.barMaxValue = barMaxValue;
        // The rounding happens in the display units so that the top of the scale is a round number
        // there; the rounded value is then converted back before being stored in maxSpeed.
        MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(barMaxValue);
        if (result.getType() == MeasurementUnits.MINUTES_PER_MILE) {
            //Если скорость задана во время на милю, то округляем по 0.5 минут на милю
            maxSpeed = Math.floor(result.getValue().doubleValue() / 0.5) * 0.5;
            // For example, 7.3 min/mile floors to 7.0.
            maxSpeed = MeasurementUnitsConverter.INSTANCE.convertSpeedProgramUnitsToMeters(maxSpeed).getValue().doubleValue();
        } else {
            //Во всех других случаях округляем через 5 единиц
            maxSpeed = Math.ceil(result.getValue().doubleValue() / 5) * 5;
            // For example, 23.2 in display units rounds up to 25.
            maxSpeed = MeasurementUnitsConverter.INSTANCE.convertSpeedProgramUnitsToMeters(maxSpeed).getValue().doubleValue();
        }
    }

    /**
     * Устанавливает cкорость на боковой шкале, которой будет соответствовать минимальное значение для гистограммы
     * */
    public void setBarMinValue(double barMinValue) {
        // Stored in metres per second like barMaxValue; it only adds a line in bar mode and does
        // not change the scale.
        this.barMinValue = barMinValue;
    }

    /**
     * Устанавливает количество сегментов гистограммы (число), которая будет отразена на шкале внизу
     * */
    public void setBarSplitsCount(double barSplitsCount) {
        // Kept as a double; it both divides the plot width into equal columns and bounds the
        // numbering loop in onDraw.
        this.barSplitsCount = barSplitsCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lowI;
        double h, stepDistance;
        float deltaH, cursorX, cursorY, deltaW;
        //Рисуем прочие линии с подписями
        if (maxSpeed > 0) {
            //Рисуем горизонтальные линии сетки с подписями значений скорости
            h = (double) maxSpeed / 5;
            // deltaH is pixels per metre per second; the usable height leaves bottomPadding free
            // above the top gridline, matching the gap between the baseline and bottomMargin.
            deltaH = (float) ((getHeight() - 2*bottomPadding - bottomMargin) / maxSpeed);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#cccccc"));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.parseColor("#FF6734"));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(AdditionalFunctions.convertSpToPixels(9, getContext()));
            // Steps of maxSpeed/5 give six lines, from 0 to maxSpeed; the small epsilon keeps the
            // top line when repeated addition of h lands slightly above maxSpeed.
            for (double i = 0; i <= maxSpeed + 0.00001; i += h) {
                cursorY = (float) (getHeight() - bottomPadding - bottomMargin - deltaH * i);
                canvas.drawLine(leftPadding, cursorY, getWidth() - leftPadding, cursorY, paint);
                MeasurementUnitsConverterResult result = MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(i);
                // In minutes-per-mile mode the zero line gets no label, because zero speed has no
                // finite pace.
                if (!((result.getType() == MeasurementUnits.MINUTES_PER_MILE) && (i == 0))) {
                    // Labels are right-aligned just left of the left edge line, with their
                    // baseline width2 below the gridline.
                    canvas.drawText(result.getStringValue(), (float)(leftPadding - 1.5*width2), width2 + cursorY, textPaint);
                }
            }
            if (barChart) {
                //Рисуем линии для максимального и минимального значения
                textPaint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.parseColor("#FF6734"));
                // The bar limits use the same deltaH as the speed grid, so they sit at their true
                // speeds on the left scale; their labels go to the right of the plot, in display
                // units with one decimal.
                cursorY = getHeight() - bottomPadding - bottomMargin - (float)barMaxValue*deltaH;
                canvas.drawLine(leftPadding, cursorY, getWidth() - leftPadding, cursorY, paint);
                canvas.drawText(String.format("%.1f", MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(barMaxValue).getValue()), (float)(getWidth() + 1.5*width2 - leftPadding), width2 + cursorY, textPaint);
                cursorY = getHeight() - bottomPadding - bottomMargin - (float)barMinValue*deltaH;
                canvas.drawLine(leftPadding, cursorY, getWidth() - leftPadding, cursorY, paint);
                canvas.drawText(String.format("%.1f", MeasurementUnitsConverter.INSTANCE.convertSpeedMetersPerSecondToProgramUnits(barMinValue).getValue()), (float)(getWidth() + 1.5*width2 - leftPadding), width2 + cursorY, textPaint);
                textPaint.setColor(Color.parseColor("#59B200"));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(AdditionalFunctions.convertSpToPixels(7, getContext()));
                int j = 1;
                // With more than 20 splits only every second split is numbered, above 30 every third.
                if (barSplitsCount > 30) {
                    j = 3;
                } else if (barSplitsCount > 20) {
                    j = 2;
                }
                // Each split gets an equal column, and the 1-based numbers are centred in their
                // columns at 2.5 bottomPadding above the bottom edge; for 25 splits j is 2, so 1,
                // 3, 5, ..., 25 are printed.
                deltaW = (float) ((getWidth() - 2 * leftPadding) / barSplitsCount);
                for (int i = 0; i < barSplitsCount; i+= j) {
                    canvas.drawText(""+(i + 1), (float)(leftPadding + (i + 0.5) * deltaW), getHeight() - 2.5f * bottomPadding, textPaint);
                }
            } else {
                // Integer division of the altitude range: 100 to 362 m gives a step of 52 and
                // labels at 100, 152, 204, 256, 308 and 360, so the top label can fall below
                // maxAltitude.
                h = (maxAltitude - minAltitude) / 5;
                //Шаг подписей высоты не меньше единицы, иначе цикл не продвигается
                if (h < 1) {
                    h = 1;
                }
                // Math.max keeps a flat track (equal min and max) from dividing by zero; the loop
                // then draws one label, on the baseline.
                deltaH = (float) ((getHeight() - 2*bottomPadding - bottomMargin) / Math.max(1, maxAltitude - minAltitude));
                textPaint.setColor(Color.parseColor("#03A4D9"));
                textPaint.setTextAlign(Paint.Align.LEFT);
                // The int loop variable takes the double step through the implicit cast of the
                // compound assignment.
                for (int i = minAltitude; i <= maxAltitude; i+=h) {
                    cursorY = getHeight() - bottomPadding - bottomMargin - ((i-minAltitude) * deltaH);
                    canvas.drawText(MeasurementUnitsConverter.INSTANCE.convertAltitudeMetersToProgramUnits(i).getStringValue(), (float)(getWidth() + 1.5 * width2 - leftPadding), width2 + cursorY, textPaint);
                }
                //Шаг сетки по оси x: старшая цифра трети видимой дистанции, умноженная на её разряд
                lowI = (int)distanceWidth / 3;
                // The cast binds before the division, so a 7500 m span gives lowI 2500; the loop
                // strips digits until h is 1000 and lowI is 2, and the step becomes 2000 m. Spans
                // under 3 m leave lowI at 0 and h at 1.
                h = 1;
                while (lowI/10 > 0) {
                    h *= 10;
                    lowI /= 10;
                }
                if (lowI > 0) {
                    h *= lowI;
                }
                //Рисуем текущие позиции на оси x
                textPaint.setColor(Color.parseColor("#59B200"));
                textPaint.setTextAlign(Paint.Align.CENTER);
                deltaW = (float) (getWidth() - 2 * leftPadding);
                // The first gridline is the next multiple of h strictly above startDistance in
                // whole metres: a start of 3100 with h 2000 gives 4000, then 6000, 8000 and 10000
                // while they stay below 10600.
                stepDistance = ((int) startDistance / (int) h + 1) * h;
                while (stepDistance < startDistance + distanceWidth) {
                    cursorX = (float) (leftPadding + (stepDistance - startDistance) / distanceWidth * deltaW);
                    // Distance gridlines reuse the grey grid paint and run from the top down past
                    // the baseline to bottomMargin above the bottom edge; the label's baseline is
                    // bottomPadding above that edge.
                    canvas.drawLine(cursorX, 0, cursorX, getHeight() - bottomMargin, paint);
                    canvas.drawText(MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(stepDistance).getStringValue(), cursorX, getHeight() - bottomPadding, textPaint);
                    stepDistance += h;
                }
            }
        }

        // Drawn whether or not maxSpeed is set, so an empty chart still shows the baseline and
        // both edge lines.
        Paint paint = new Paint();
        //Рисуем центральную линию внизу
        paint.setColor(Color.parseColor("#59B200"));
        paint.setStrokeWidth(width2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(leftPadding, getHeight() - bottomPadding - bottomMargin, getWidth() - leftPadding, getHeight() - bottomPadding - bottomMargin, paint);
        //Линии по краям
        paint.setColor(Color.parseColor("#FF6734"));
        paint.setStrokeWidth(width1);
        // Each edge line is shifted outward by half its stroke so that it lies just outside the
        // plot; orange on the left and blue on the right match the speed and altitude label
        // colours.
        canvas.drawLine(leftPadding - width1/2, 0, leftPadding - width1/2, getHeight() - bottomMargin, paint);
        paint.setColor(Color.parseColor("#03A4D9"));
        paint.setStrokeWidth(width1);
        canvas.drawLine(getWidth() + width1/2 - leftPadding, 0, getWidth() + width1/2 - leftPadding, getHeight() - bottomMargin, paint);
        if (!barChart) {
            //Линия под кнопкой
            paint.setColor(Color.parseColor("#59B200"));
            paint.setStrokeWidth((float) (width1 / 2.0));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chartButton.getLayoutParams();
            // The line marks the button's centre, the same point that getSelectedDistance converts
            // to metres.
            cursorX = params.leftMargin + (chartButton.getWidth() / 2);
            canvas.drawLine((float) cursorX, 0, (float) cursorX, getHeight() - bottomMargin, paint);
        }
    }
    /**
     * Converts the fixed dp sizes to pixels; it must run before initChartButton, which positions
     * the button from bottomMargin, bottomPadding and leftPadding.
     */
    private void initValues() {
        try {
            width1 = LSAnimation.convertDpToPixel(2, getContext());
            width2 = LSAnimation.convertDpToPixel(3, getContext());
            bottomPadding = LSAnimation.convertDpToPixel(7, getContext());
            bottomMargin = LSAnimation.convertDpToPixel(20, getContext());
            leftPadding = LSAnimation.convertDpToPixel(28, getContext());
            initChartButton();
            // A FrameLayout, like other ViewGroups, skips onDraw by default; this turns drawing on
            // so the axes appear.
            setWillNotDraw(false);
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    private void initChartButton() {
        try {
            int size = (int) LSAnimation.convertDpToPixel(20, getContext());
            chartButton = new AutoHighlightedButton(getContext());
            chartButton.setBackgroundResource(R.drawable.graph_button);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.BOTTOM);
            // Bottom-left gravity plus these margins centre the button on the baseline at the
            // plot's left edge, which getSelectedDistance reads as startDistance.
            params.bottomMargin = (int)(bottomMargin + bottomPadding - size/2);
            params.leftMargin = (int) (leftPadding - size/2);
            chartButton.setLayoutParams(params);
            addView(chartButton);
            // The listener calls the delegate without a null check, so setDelegate must be called
            // before the user can touch the button.
            chartButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            delegate.startSelecting();
                            break;
                        // Whichever auto scroll is running is stopped when the finger lifts or the gesture is cancelled.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            delegate.endSelecting();
                            if (leftAutoScroll) {
                                leftAutoScroll = false;
                                delegate.stopAutoScrollLeft();
                            } else if (rightAutoScroll) {
                                rightAutoScroll = false;
                                delegate.stopAutoScrollRight();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chartButton.getLayoutParams();
                            // getX is relative to the button, so adding it to leftMargin and
                            // subtracting half the size puts the button's centre under the finger.
                            int newX = (int) (params.leftMargin + motionEvent.getX() - size / 2);
                            // The clamp keeps the centre between leftPadding and getWidth -
                            // leftPadding, the span that getSelectedDistance maps onto
                            // distanceWidth.
                            if (newX < leftPadding - size / 2) {
                                newX = (int) (leftPadding - size / 2);
                            } else if (newX > getWidth() - leftPadding - size / 2) {
                                newX = (int) (getWidth() - leftPadding - size / 2);
                            }
                            // Nothing is reported when the clamped position is unchanged, so
                            // holding the button at an edge does not repeat selectNewDistance.
                            if (params.leftMargin != newX) {
                                params.leftMargin = newX;
                                //При подходе к левому или правому краю графика его нужно скроллить
                                if (params.leftMargin < leftPadding * 2) {
                                    // Each zone covers button positions whose left side is within
                                    // one leftPadding of the plot edge; the flags send each start
                                    // only once, and moving back into the middle sends the
                                    // matching stop.
                                    if (!leftAutoScroll) {
                                        leftAutoScroll = true;
                                        delegate.startAutoScrollLeft();
                                    }
                                } else if (params.leftMargin > getWidth() - leftPadding * 2) {
                                    if (!rightAutoScroll) {
                                        rightAutoScroll = true;
                                        delegate.startAutoScrollRight();
                                    }
                                } else if (leftAutoScroll) {
                                    leftAutoScroll = false;
                                    delegate.stopAutoScrollLeft();
                                } else if (rightAutoScroll) {
                                    rightAutoScroll = false;
                                    delegate.stopAutoScrollRight();
                                }

                                // Reassigning the params applies the new margin before the
                                // delegate is notified, so getSelectedDistance already sees the
                                // new position.
                                chartButton.setLayoutParams(params);
                                delegate.selectNewDistance();
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still runs.
                    return false;
                }
            });
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

}
