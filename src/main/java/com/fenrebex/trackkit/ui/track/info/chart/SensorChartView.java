/*
 * Draws one or more line series against a time axis and lets the user pan, pinch-zoom and pick an
 * x position, with the value of each series at that position shown above the chart. Data enters
 * through addAllSeries and updateSeries, which set the x and y bounds; onDraw then draws the grid,
 * the series and the titles inside the padded chart area. startX and visibleXRange describe the
 * visible window and are shared by drawing, touch panning, the scale listener, auto-scroll and
 * getSelectedX. A draggable button with a vertical line marks the selected x; moving it, or moving
 * the window under it, refreshes the top row of text views, whose child i belongs to series i. The
 * delegate gets start and end callbacks for scrolling and selecting.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.AutoHighlightedButton;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SensorChartView extends FrameLayout
{
    /**
     * Smallest visible x width. Pinch zoom never goes below it; calculateMinMaxValues uses it when
     * choosing a new visible width.
     */
    private final int MIN_X_RANGE = 60; // seconds
    /**
     * Insets of the chart area from the view edges in pixels, set from dp in init. Touch
     * hit-testing, drawing, the button margins and the selected-x mapping all depend on them.
     */
    private float leftPadding;
    private float topPadding;
    private float rightPadding;
    private float bottomPadding;
    /**
     * Small gap used to push grid and axis lines past the chart area and to offset axis labels
     * from their lines.
     */
    private float verticalMargin;
    private float gridLineWidth;
    private float axesLineWidth;
    private String rightTitle;
    private String xTitle;
    /**
     * Data bounds. minX and maxX limit panning and zooming; minY and maxY are rounded outward so
     * grid labels come out as whole numbers.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private SensorChartViewHandler delegate;
    /**
     * Pixel x of the last touch during a pan, so each move shifts the window by the change since
     * the previous event.
     */
    private float prevX;
    private ScaleGestureDetector mScaleDetector;
    /**
     * scroll is set on a touch-down and cleared when a pinch begins; scaling is true only while a
     * pinch is in progress, and it blocks panning.
     */
    private boolean scroll;
    private boolean scaling;
    private LinearLayout topLayout;
    private AutoHighlightedButton chartButton;
    /**
     * One pixel-wide vertical line kept centred on chartButton. It marks the selected x across the
     * full chart height.
     */
    private FrameLayout greenLine;
    /**
     * Series i is drawn in colour i modulo 4, and its text view uses the same rule, so each label
     * matches its line colour.
     */
    private int[] seriesColors = new int[]{
            Color.parseColor("#FF6734"),
            Color.parseColor("#03A4D9"),
            Color.parseColor("#FFA64D"),
            Color.parseColor("#D24DFF")
    };
    /**
     * Null until the first addAllSeries. List order fixes each series' colour and its text view in
     * topLayout.
     */
    private ArrayList<ChartSeries> allSeries;
    /**
     * Left edge of the visible window in x units. It is kept within minX..maxX - visibleXRange by
     * panning and auto-scroll.
     */
    private double startX;
    private double visibleXRange;
    /**
     * Non-null only while auto-scroll runs. Queued ticks compare themselves with it to know
     * whether they are still current.
     */
    private Timer autoScrollTimer;
    /**
     * df gives the date line and df2 the time line under each vertical grid line.
     */
    private SimpleDateFormat df = new SimpleDateFormat("dd:MM:yy");
    private SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");

    public SensorChartView(Context context)
    {
        super(context);
        // init must run before anything else because it sets the paddings that the child views
        // read for their margins.
        this.init();
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public SensorChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init();
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Appends the series and recomputes every bound. This moves the window back to minX. Text
     * views are added only for series beyond the current child count. If the list is still empty
     * afterwards, calculateMinMaxValues fails on get(0) and the exception goes to Debugger.
     */
    public void addAllSeries(Collection<ChartSeries> newSeries)
    {
        try
        {
            // The list is created lazily, so a view that never receives series keeps allSeries
            // null. Touch handlers and drawSeries rely on that null to do nothing.
            if (this.allSeries == null) this.allSeries = new ArrayList<>();
            this.allSeries.addAll(newSeries);
            this.calculateMinMaxValues();
            this.invalidate();
            this.addTopTextViews();
            this.updateTopValues();
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Removes every series and every top text view, so a later addAllSeries rebuilds the labels
     * from index 0. The bounds and the window keep their old values until a recalculation.
     */
    public void clearSeries()
    {
        try
        {
            if (this.allSeries != null)
            {
                this.allSeries.clear();
                this.topLayout.removeAllViews();
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Takes effect on the next redraw; nothing is invalidated here.
     */
    public void setRightTitle(String rightTitle)
    {
        this.rightTitle = rightTitle;
    }

    public void setXTitle(String xTitle)
    {
        this.xTitle = xTitle;
    }

    /**
     * The delegate is called without a null check from the touch and scale handlers, so it must be
     * set before the chart receives touches with series present.
     */
    public void setDelegate(SensorChartViewHandler delegate)
    {
        this.delegate = delegate;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
            // The grid is drawn first so series lines paint over it; titles are drawn last.
            this.drawGrid(canvas);
            this.drawSeries(canvas);
            this.drawRightTitle(canvas);
            this.drawXTitle(canvas);
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false with no data lets touches pass to other views.
        if (this.allSeries == null || this.allSeries.size() == 0) return false;
        // The chart area is the view minus its paddings. A touch outside it ends any scroll and is
        // not consumed.
        RectF chartRect = new RectF(this.leftPadding, this.topPadding, this.getWidth() - this.rightPadding, this.getHeight() - this.bottomPadding);
        if (!chartRect.contains(ev.getX(), ev.getY()))
        {
            this.delegate.endScroll();
            return false;
        }
        // The detector sees each event before the scaling check, so onScaleBegin can set scaling
        // in time to stop this same event from panning.
        this.mScaleDetector.onTouchEvent(ev);
        if (!this.scaling)
        {
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                this.prevX = ev.getX();
                this.scroll = true;
                this.delegate.startScroll();
            }
            else if (this.scroll)
            {
                if (ev.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // A drag moves the window the opposite way. For example, a 100 px drag right
                    // on a 1000 px wide view with a 600 s range lowers startX by 60 s, showing
                    // earlier data.
                    this.startX -= (ev.getX() - this.prevX) / this.getWidth() * this.visibleXRange;
                    // Clamping keeps the window inside minX..maxX at either end.
                    if (this.startX < this.minX) this.startX = this.minX;
                    else if (this.startX + this.visibleXRange > this.maxX) this.startX = this.maxX - this.visibleXRange;
                    this.invalidate();
                    this.prevX = ev.getX();
                }
                else if (ev.getAction() == MotionEvent.ACTION_UP) this.delegate.endScroll();
            }
        }
        // Consuming the event keeps the following move and up events coming to this view.
        return true;
    }

    /**
     * Adds one point to the series at index; an index past the list is ignored. Points are treated
     * as arriving in increasing x, because maxX is simply set to the new x.
     */
    public void updateSeries(int index, ChartData data)
    {
        try
        {
            if (this.allSeries != null && this.allSeries.size() > index)
            {
                ChartSeries series = this.allSeries.get(index);
                series.addPoint(data);

                // The second point is the first to give an x span, so the bounds and window are
                // fully recalculated then.
                if (series.pointsCount() == 2) this.calculateMinMaxValues();
                else
                {
                    if (this.maxY < data.getY())
                    {
                        this.maxY = data.getY();
                        // A new maximum is rounded up to a multiple of 5 above 10 and to an
                        // integer otherwise. For example, 23.2 gives ceil(4.64)*5 = 25 and 7.3
                        // gives 8; minimums round down the same way, -12.1 giving -15.
                        if (this.maxY > 10) this.maxY = (((int) Math.ceil(this.maxY / 5)) * 5);
                        else this.maxY = Math.ceil(this.maxY);
                    }
                    if (this.minY > data.getY())
                    {
                        this.minY = data.getY();
                        if (this.minY < -10) this.minY = (((int) Math.floor(this.minY / 5)) * 5);
                        else this.minY = Math.floor(this.minY);
                    }
                    // The window is pinned to end at the newest point, so the view follows live
                    // data even if the user had panned back.
                    this.maxX = data.getX();
                    this.startX = this.maxX - this.visibleXRange;
                }
                // postInvalidate is used rather than invalidate; Android allows it from any
                // thread.
                this.postInvalidate();
                this.updateTopValues();
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Derives y bounds from all series and x bounds from the first series only, taking its first
     * and last points as minX and maxX. Nothing changes if the first series has no points.
     */
    private void calculateMinMaxValues()
    {
        try
        {
            ChartSeries series = this.allSeries.get(0);
            if (series.pointsCount() > 0)
            {
                this.minY = series.getMinValue();
                this.maxY = series.getMaxValue();
                for (int i = 1; i < this.allSeries.size(); i++)
                {
                    if (this.maxY < this.allSeries.get(i).getMaxValue()) this.maxY = this.allSeries.get(i).getMaxValue();
                    if (this.minY > this.allSeries.get(i).getMinValue()) this.minY = this.allSeries.get(i).getMinValue();
                }
                // If either bound is beyond ±10, both are rounded outward to multiples of 5. For
                // example, -3.2 and 14 become -5 and 15. Otherwise both are rounded to integers,
                // so -3.2 and 7.5 become -4 and 8.
                if (this.maxY > 10 || this.minY < -10)
                {
                    this.maxY = (((int) Math.ceil(this.maxY / 5)) * 5);
                    this.minY = (((int) Math.floor(this.minY / 5)) * 5);
                }
                else
                {
                    this.maxY = Math.ceil(this.maxY);
                    this.minY = Math.floor(this.minY);
                }

                this.minX = series.getPoints().get(0).getX();
                this.maxX = series.getPoints().get(series.pointsCount() - 1).getX();

                // A visible width already within MIN_X_RANGE..span is kept. Otherwise it becomes
                // the span. For example, a span of 300 keeps a width of 120, while the initial
                // width of 50 becomes 300. A span of 30 gives 30.
                if (this.visibleXRange < MIN_X_RANGE || this.visibleXRange > this.maxX - this.minX)
                {
                    this.visibleXRange = Math.max(this.maxX - this.minX, MIN_X_RANGE);
                    if (this.maxX - this.minX < MIN_X_RANGE) this.visibleXRange = this.maxX - this.minX;
                }

                // The window always restarts at the first point after a recalculation.
                this.startX = this.minX;
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    private void init()
    {
        try
        {
            this.gridLineWidth = 1;
            this.axesLineWidth = LSAnimation.convertDpToPixel(2, this.getContext());
            this.bottomPadding = LSAnimation.convertDpToPixel(52, this.getContext());
            this.leftPadding = LSAnimation.convertDpToPixel(28, this.getContext());
            this.topPadding = LSAnimation.convertDpToPixel(70, this.getContext());
            this.rightPadding = LSAnimation.convertDpToPixel(28, this.getContext());
            this.verticalMargin = LSAnimation.convertDpToPixel(4, this.getContext());
            // A FrameLayout skips onDraw by default; this makes the chart drawing run.
            this.setWillNotDraw(false);
            // Placeholder bounds used until real data arrives through calculateMinMaxValues.
            this.minX = 100;
            this.maxX = 1000;
            this.startX = 0;
            this.visibleXRange = 50;
            this.minY = -20;
            this.maxY = 20;
            // The child views are built last because their margins read the paddings set above.
            this.initChartButton();
            this.initTopLayout();
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Drawn in green starting at half the left padding, 18 dp above the bottom edge. This places
     * it below both lines of date and time labels, which sit 12 dp and 22 dp under the x axis
     * inside the 52 dp bottom padding.
     */
    private void drawXTitle(Canvas canvas)
    {
        try
        {
            if (this.xTitle != null)
            {
                Paint textPaint = new Paint();
                textPaint.setColor(Color.parseColor("#59B200"));
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(AdditionalFunctions.convertSpToPixels(12, getContext()));

                float x = this.leftPadding / 2;
                float y = this.getHeight() - LSAnimation.convertDpToPixel(18, this.getContext());
                canvas.drawText(this.xTitle, x, y, textPaint);
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Draws the title vertically, rotated -90 degrees about its anchor point, centred on the
     * view's height and a third of the right padding in from the right edge.
     */
    private void drawRightTitle(Canvas canvas)
    {
        try
        {
            if (this.rightTitle != null)
            {
                Paint textPaint = new Paint();
                textPaint.setColor(Color.parseColor("#999999"));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(AdditionalFunctions.convertSpToPixels(10, getContext()));

                // save and restore keep the rotation from affecting anything drawn after the
                // title.
                canvas.save();
                float x = this.getWidth() - this.rightPadding / 3;
                float y = this.getHeight() / 2.0f;
                canvas.rotate(-90, x, y);
                canvas.drawText(this.rightTitle, x, y, textPaint);
                canvas.restore();
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Draws horizontal grid lines with y labels, then vertical time grid lines with date and time
     * labels, then the two axes.
     */
    private void drawGrid(Canvas canvas)
    {
        try
        {
            // When the y range is empty or inverted, the grid is skipped to avoid dividing by
            // zero; the axes are still drawn.
            if (this.maxY > this.minY)
            {
                // Pixels per y unit inside the chart area.
                float deltaH = (float) ((this.getHeight() - this.bottomPadding - this.topPadding) / (this.maxY - this.minY));
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#cccccc"));
                paint.setStrokeWidth(this.gridLineWidth);
                paint.setStyle(Paint.Style.STROKE);

                Paint textPaint = new Paint();
                textPaint.setColor(Color.parseColor("#999999"));
                textPaint.setTextAlign(Paint.Align.RIGHT);
                textPaint.setTextSize(AdditionalFunctions.convertSpToPixels(9, getContext()));

                // When the range crosses zero, lines are placed at multiples of step counted from
                // 0 in both directions, so 0 always gets a line.
                if (this.minY < 0 && this.maxY > 0)
                {
                    // absMax is the larger magnitude. It is used only to choose a step that gives
                    // at most 4 lines on that side of zero.
                    double absMax = (Math.abs(this.maxY) >= Math.abs(this.minY) ? this.maxY : Math.abs(this.minY));
                    double step = 1;
                    if (absMax >= 10) step = 5;

                    // The step grows by 5, or by 1 below 10, until absMax / step is at most 4. For
                    // example, -15..25 gives step 10, with lines at 0, 10, 20 and -10. Likewise,
                    // -3..8 gives step 2, with lines at 0, 2, 4, 6, 8 and -2.
                    while ((absMax / step) > 4)
                    {
                        if (absMax >= 10) step += 5;
                        else step += 1;
                    }

                    // The small tolerance keeps the top line when repeated double addition lands
                    // just above maxY.
                    for (double i = 0; i <= maxY + 0.00001; i += step)
                    {
                        float y = (float) (this.getHeight() - this.bottomPadding - (i - this.minY) * deltaH - this.gridLineWidth / 2);
                        canvas.drawLine(this.leftPadding, y, this.getWidth() - this.rightPadding, y, paint);
                        canvas.drawText(String.format("%.0f", i), this.leftPadding - this.verticalMargin, y + this.verticalMargin, textPaint);
                    }

                    // Starts at -step so that zero, already drawn above, is not drawn twice.
                    for (double i = -step; i >= this.minY - 0.00001; i -= step)
                    {
                        float y = (float) (this.getHeight() - this.bottomPadding - (i - this.minY) * deltaH - this.gridLineWidth / 2);
                        canvas.drawLine(this.leftPadding, y, this.getWidth() - this.rightPadding, y, paint);
                        canvas.drawText(String.format("%.0f", i), this.leftPadding - this.verticalMargin, y + this.verticalMargin, textPaint);
                    }
                }
                else
                {
                    // A range that does not cross zero gets five equal bands, which means six
                    // lines from minY to maxY. Labels use %.0f, so fractional steps show rounded.
                    double ystep = (this.maxY - this.minY) / 5;
                    for (double i = this.minY; i <= this.maxY + 0.00001; i += ystep)
                    {
                        float y = (float) (this.getHeight() - this.bottomPadding - (i - this.minY) * deltaH - this.gridLineWidth / 2);
                        canvas.drawLine(this.leftPadding, y, this.getWidth() - this.rightPadding, y, paint);
                        canvas.drawText(String.format("%.0f", i), this.leftPadding - this.verticalMargin, y + this.verticalMargin, textPaint);
                    }
                }

                // The time grid spacing is a third of the visible width, truncated to its leading
                // digit times a power of ten. For example, 600 gives 200 and 1000 gives 333, which
                // becomes 300. A width under 3 gives a spacing of 1.
                int gridXH = (int) this.visibleXRange / 3;
                int newGridXH = 1;
                while (gridXH / 10 > 0)
                {
                    newGridXH *= 10;
                    gridXH = gridXH / 10;
                }
                if (gridXH > 0) newGridXH *= gridXH;

                textPaint.setColor(Color.parseColor("#59B200"));
                textPaint.setTextAlign(Paint.Align.CENTER);
                double width = this.getWidth() - this.leftPadding - this.rightPadding;

                // The first offset equals spacing minus ((startX - minX) mod spacing), so lines
                // stay at minX + k × spacing while panning. For example, minX 1000, startX 1150
                // and spacing 200 give offset 50, a line at 1200. An exact multiple gives a full
                // spacing, not 0, so no grid line lands on the y axis.
                for (double x = ((1 - ((this.startX - this.minX) % newGridXH) / newGridXH) * newGridXH); x <= this.visibleXRange; x += newGridXH)
                {
                    float xx = (float) (this.leftPadding + x / this.visibleXRange * width);
                    float realxx = xx - this.gridLineWidth / 2;
                    canvas.drawLine(realxx, this.topPadding - this.verticalMargin, realxx, this.getHeight() - this.bottomPadding + this.verticalMargin, paint);

                    // x values are taken as seconds since the epoch, hence the multiplication to
                    // milliseconds.
                    Date date = new Date((long) ((this.startX + x) * 1000));
                    canvas.drawText(df.format(date), realxx, this.getHeight() - this.bottomPadding + 3 * this.verticalMargin, textPaint);
                    canvas.drawText(df2.format(date), realxx, this.getHeight() - this.bottomPadding + 5.5f * this.verticalMargin, textPaint);
                }
            }

            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#59B200"));
            // The x axis is 1.5 axis widths thick. It is raised by half that thickness (0.75) so
            // the whole stroke sits just above the chart's bottom edge.
            paint.setStrokeWidth(this.axesLineWidth * 1.5f);
            paint.setStyle(Paint.Style.STROKE);

            //Draw the x axis
            canvas.drawLine(this.leftPadding, this.getHeight() - this.bottomPadding - this.axesLineWidth * 0.75f, this.getWidth() - this.rightPadding, this.getHeight()
                    - this.bottomPadding - this.axesLineWidth * 0.75f, paint);

            paint.setColor(Color.parseColor("#999999"));
            // The y axis is shifted left by half its width so it lies just outside the chart area.
            paint.setStrokeWidth(this.axesLineWidth);
            //Draw the y axis
            canvas.drawLine(this.leftPadding - this.axesLineWidth / 2, this.topPadding - this.verticalMargin, this.leftPadding - this.axesLineWidth / 2, this.getHeight()
                    - this.bottomPadding + this.verticalMargin, paint);
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Builds one path per series that has at least two points. Each path is clipped to the window:
     * where the window edge falls between two points, the end of the line is interpolated onto
     * that edge.
     */
    private void drawSeries(Canvas canvas)
    {
        try
        {
            if (this.allSeries != null)
            {
                double width = this.getWidth() - this.leftPadding - this.rightPadding;
                double height = this.getHeight() - this.topPadding - this.bottomPadding;

                for (ChartSeries series : this.allSeries)
                {
                    if (series.pointsCount() > 1)
                    {
                        // The indices returned for the two window edges bound the points that are
                        // drawn. A series is skipped when either index falls outside its points or
                        // the two are out of order.
                        int startIndex = series.indexOfPointX(this.startX);
                        int endIndex = series.indexOfPointX(this.startX + this.visibleXRange);
                        if (startIndex < 0 || endIndex >= series.pointsCount() || startIndex > endIndex) continue;

                        ArrayList<ChartData> points = series.getPoints();
                        Path path = new Path();

                        // The path begins at the start point itself when that point lies exactly
                        // on startX, or when there is no earlier point. Otherwise it begins on the
                        // left edge, interpolated from the previous point.
                        if ((points.get(startIndex).getX() == this.startX && startIndex != endIndex) || startIndex <= 0)
                        {
                            float x = (float) ((points.get(startIndex).getX() - this.startX) / this.visibleXRange * width);
                            path.moveTo(this.leftPadding + x, (float) (this.getHeight() - this.bottomPadding - (points.get(startIndex).getY() - this.minY)
                                    / (this.maxY - this.minY) * height));
                        }
                        else
                        {
                            // Stepping back one index makes the loop below start at the same point
                            // the edge was interpolated towards.
                            startIndex -= 1;
                            path.moveTo(this.leftPadding, (float) (this.getHeight() - this.bottomPadding
                                    - (this.interpolateValue(this.startX, points.get(startIndex), points.get(startIndex + 1)) - this.minY) / (this.maxY - this.minY)
                                    * height));
                        }
                        // Interior points are joined in order. Each one's x is mapped by its
                        // fraction of the visible width, and its y by its fraction of minY..maxY,
                        // measured up from the bottom edge.
                        for (int i = startIndex + 1; i < endIndex; i++)
                        {
                            float x = (float) ((points.get(i).getX() - this.startX) / this.visibleXRange * width);
                            path.lineTo(this.leftPadding + x, (float) (this.getHeight() - this.bottomPadding - (points.get(i).getY() - this.minY) / (this.maxY - this.minY)
                                    * height));
                        }
                        // If the end point lies past the right edge, the line stops on that edge
                        // at the interpolated value; otherwise it ends on the point.
                        if (points.get(endIndex).getX() > this.startX + this.visibleXRange && endIndex != 0)
                        {
                            path.lineTo(this.getWidth() - this.rightPadding, (float) (this.getHeight()
                                    - this.bottomPadding
                                    - (this.interpolateValue(this.startX + this.visibleXRange, points.get(endIndex - 1), points.get(endIndex)) - this.minY)
                                    / (this.maxY - this.minY) * height));
                        }
                        else
                        {
                            float x = (float) ((points.get(endIndex).getX() - this.startX) / this.visibleXRange * width);
                            path.lineTo(this.leftPadding + x, (float) (this.getHeight() - this.bottomPadding - (points.get(endIndex).getY() - this.minY)
                                    / (this.maxY - this.minY) * height));
                        }

                        Paint paint = new Paint();
                        // Same index rule as addTopTextViews, so each line matches its label
                        // colour.
                        paint.setColor(this.seriesColors[this.allSeries.indexOf(series) % this.seriesColors.length]);
                        paint.setStrokeWidth(LSAnimation.convertDpToPixel(2, this.getContext()));
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, paint);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Linear interpolation between two points. For example, (10, 2) and (20, 6) at x = 15 give 4.
     * An x outside the two points, or a null point, gives 0.
     */
    private double interpolateValue(double xValue, ChartData point1Data, ChartData point2Data)
    {
        try
        {
            if (point1Data != null && point2Data != null && xValue >= point1Data.getX() && xValue <= point2Data.getX())
                return point1Data.getY() + (point2Data.getY() - point1Data.getY()) / (point2Data.getX() - point1Data.getX()) * (xValue - point1Data.getX());
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }

        return 0;
    }

    private void initTopLayout()
    {
        try
        {
            this.topLayout = new LinearLayout(this.getContext());
            this.topLayout.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
                    | Gravity.CENTER_HORIZONTAL);
            // Half the top padding places the row of values inside the top padding, above the
            // chart area.
            lp.topMargin = (int) (this.topPadding / 2);
            this.topLayout.setLayoutParams(lp);
            this.addView(this.topLayout);
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Adds the 20 dp selector button centred on the chart's bottom-left corner and the green line
     * at the chart's left edge, then handles dragging the button along the x axis.
     */
    private void initChartButton()
    {
        try
        {
            this.chartButton = new AutoHighlightedButton(this.getContext());
            this.chartButton.setBackgroundResource(R.drawable.graph_button);
            final int size = (int) LSAnimation.convertDpToPixel(20, this.getContext());
            // With bottom-left gravity, margins of padding minus half the size centre the button
            // on that corner.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.LEFT);
            lp.bottomMargin = (int) (this.bottomPadding - size / 2);
            lp.leftMargin = (int) (this.leftPadding - size / 2);
            this.chartButton.setLayoutParams(lp);
            this.addView(this.chartButton);

            this.greenLine = new FrameLayout(this.getContext());
            this.greenLine.setBackgroundColor(Color.parseColor("#59B200"));
            // The line spans the chart height through the top and bottom margins; its left margin
            // is moved to follow the button's centre.
            FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams((int) LSAnimation.convertDpToPixel(1, this.getContext()), FrameLayout.LayoutParams.MATCH_PARENT);
            lpp.bottomMargin = (int) this.bottomPadding;
            lpp.topMargin = (int) this.topPadding;
            lpp.leftMargin = (int) this.leftPadding;
            this.greenLine.setLayoutParams(lpp);
            this.addView(this.greenLine);

            this.chartButton.setOnTouchListener(new OnTouchListener()
            {
                private boolean leftAutoScroll;
                private boolean rightAutoScroll;

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent)
                {
                    // Without data the button ignores touches, so no selecting or auto-scroll
                    // starts.
                    if (SensorChartView.this.allSeries == null || SensorChartView.this.allSeries.size() == 0) return false;

                    switch (motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            delegate.startSelecting();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling ends the selection and stops any auto-scroll in
                        // progress.
                        case MotionEvent.ACTION_UP:
                            delegate.endSelecting();
                            if (this.leftAutoScroll)
                            {
                                this.leftAutoScroll = false;
                                stopAutoscroll();
                            }
                            else if (this.rightAutoScroll)
                            {
                                this.rightAutoScroll = false;
                                stopAutoscroll();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) chartButton.getLayoutParams();
                            // The event x is relative to the button. Adding it to the margin and
                            // subtracting half the size puts the button's centre under the finger.
                            int newLMargin = (int) (lp.leftMargin + motionEvent.getX() - size / 2);

                            // The centre is kept between the chart's left and right edges. The
                            // right limit uses leftPadding, which equals rightPadding since both
                            // are 28 dp.
                            if (newLMargin < leftPadding - size / 2) newLMargin = (int) (leftPadding - size / 2);
                            else if (newLMargin > getWidth() - leftPadding - size / 2) newLMargin = (int) (getWidth() - leftPadding - size / 2);

                            if (lp.leftMargin != newLMargin)
                            {
                                lp.leftMargin = newLMargin;

                                // A centre within two left paddings of either side starts
                                // auto-scroll towards that side. Moving back out of both zones
                                // stops it.
                                if (lp.leftMargin < leftPadding * 2)
                                {
                                    if (!this.leftAutoScroll)
                                    {
                                        this.leftAutoScroll = true;
                                        startAutoscroll(false);
                                    }
                                }
                                else if (lp.leftMargin > getWidth() - leftPadding * 2)
                                {
                                    if (!this.rightAutoScroll)
                                    {
                                        this.rightAutoScroll = true;
                                        startAutoscroll(true);
                                    }
                                }
                                else if (this.leftAutoScroll)
                                {
                                    this.leftAutoScroll = false;
                                    stopAutoscroll();
                                }
                                else if (this.rightAutoScroll)
                                {
                                    this.rightAutoScroll = false;
                                    stopAutoscroll();
                                }

                                // The new margins are applied to the button and then to the green
                                // line, so both move together.
                                chartButton.setLayoutParams(lp);

                                FrameLayout.LayoutParams lpp = (FrameLayout.LayoutParams) greenLine.getLayoutParams();
                                lpp.leftMargin = lp.leftMargin + size / 2;
                                greenLine.setLayoutParams(lpp);

                                updateTopValues();
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false tells the framework this listener did not consume the event,
                    // so the button's own touch handling still runs.
                    return false;
                }
            });
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Creates text views only for series that do not yet have one, starting at the current child
     * count. Child i therefore always belongs to series i.
     */
    private void addTopTextViews()
    {
        try
        {
            if (this.allSeries != null)
            {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (int i = this.topLayout.getChildCount(); i < this.allSeries.size(); i++)
                {
                    TextView textView = new TextView(this.getContext());
                    textView.setTextColor(this.seriesColors[i % this.seriesColors.length]);
                    // The text size is converted from sp to pixels and then set in pixel units.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdditionalFunctions.convertSpToPixels(5, getContext()));
                    textView.setLayoutParams(lp);
                    this.topLayout.addView(textView);
                }
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Each series with points shows its title and its value at the selected x with two decimals.
     * For example, a series titled T with value 21.456 shows "T=21.46 ".
     */
    private void updateTopValues()
    {
        try
        {
            if (this.allSeries != null)
            {
                double selectedX = this.getSelectedX();

                for (int i = 0; i < this.allSeries.size(); i++)
                {
                    final ChartSeries series = this.allSeries.get(i);
                    if (series.pointsCount() > 0)
                    {
                        final double value = series.yWithX(selectedX);
                        final TextView textView = (TextView) this.topLayout.getChildAt(i);
                        // The text is posted to the view so that this can be called from any
                        // thread. Child i must be the text view created for series i.
                        textView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                textView.setText(String.format("%s=%.2f ", series.getTitle(), value));
                            }
                        });
                    }
                }
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    private double getSelectedX()
    {
        try
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.chartButton.getLayoutParams();
            // Maps the button's pixel centre to x by its fraction of the chart width. For example,
            // with 56 px paddings on a 1112 px view, a centre at 556 is halfway, giving startX
            // plus half the visible range.
            return (this.startX + ((lp.leftMargin + lp.width / 2 - this.leftPadding) / (this.getWidth() - this.leftPadding - this.rightPadding)) * this.visibleXRange);
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
        return 0;
    }

    /**
     * The timer fires off the UI thread every 100 ms, starting at once, and each tick is posted to
     * the UI thread. The step starts at 1/20 of the visible range and grows 20% per tick while it
     * is at most 1/5 of the range. For example, with a 600 s range the step goes 30, 36, 43.2 …
     * 107.5, then 129, and stays there.
     */
    private void startAutoscroll(boolean isRight)
    {
        try
        {
            final double maxDistanceDelta = this.visibleXRange / 5;
            double distanceDelta;
            if (isRight) distanceDelta = this.visibleXRange / 20;
            else distanceDelta = -this.visibleXRange / 20;

            // Any running timer is stopped first, so only one auto-scroll is active at a time.
            stopAutoscroll();
            this.autoScrollTimer = new Timer();
            // Each task keeps its own timer so step can tell when it has been replaced.
            final Timer timer = this.autoScrollTimer;
            final double initialDelta = distanceDelta;
            this.autoScrollTimer.scheduleAtFixedRate(new TimerTask()
            {
                // Per-task step size, which grows as described above, so a new auto-scroll always
                // restarts at the slow speed.
                double delta = initialDelta;

                @Override
                public void run()
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            step();
                        }
                    });
                }

                private void step()
                {
                    // A tick queued by a timer that has since been replaced or stopped is dropped.
                    if (autoScrollTimer != timer) return;
                    // Reaching either end pins the window there and ends the auto-scroll.
                    double distance = startX + this.delta;
                    if (distance < minX)
                    {
                        startX = minX;
                        stopAutoscroll();
                    }
                    else if (visibleXRange + distance > maxX)
                    {
                        startX = maxX - visibleXRange;
                        stopAutoscroll();
                    }
                    else
                    {
                        startX = distance;
                        if (Math.abs(this.delta) <= maxDistanceDelta) this.delta *= 1.2;
                    }
                    postInvalidate();
                    // The selected x moves with the window under the fixed button, so the values
                    // are refreshed each tick.
                    updateTopValues();
                }
            }, 0, 100);
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    private void stopAutoscroll()
    {
        try
        {
            if (this.autoScrollTimer != null)
            {
                this.autoScrollTimer.cancel();
                // Clearing the field, not only cancelling the timer, is what makes ticks that were
                // already posted skip themselves.
                this.autoScrollTimer = null;
            }
        }
        catch (Exception ex)
        {
            new Debugger(ex, this);
        }
    }

    /**
     * Pinch zoom around the centre of the visible window, kept within MIN_X_RANGE and the data
     * bounds.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Clearing scroll means panning resumes only after a new touch-down once the pinch
            // ends.
            scaling = true;
            scroll = false;
            delegate.startScroll();
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            double xCenter = startX + visibleXRange / 2;
            // A scale factor above 1, from spreading the fingers, narrows the range. For example,
            // 600 with factor 1.2 gives 500, and a centre of 1300 then gives startX 1050.
            visibleXRange /= detector.getScaleFactor();

            if (visibleXRange < MIN_X_RANGE) visibleXRange = MIN_X_RANGE;
            startX = xCenter - visibleXRange / 2;

            // Past the left bound, the window is pinned to minX and shrunk to the data span if it
            // is wider. Past the right bound, the width is cut so the window ends at maxX instead
            // of sliding left.
            if (startX < minX)
            {
                startX = minX;
                if (maxX < startX + visibleXRange) visibleXRange = maxX - minX;
            }
            else if (startX >= maxX)
            {
                // A window whose start reached maxX is slid back to end at maxX when it fits;
                // otherwise it shows the whole data span.
                if (visibleXRange <= maxX - minX)
                {
                    startX = maxX - visibleXRange;
                }
                else
                {
                    startX = minX;
                    visibleXRange = maxX - minX;
                }
            }
            else if (startX + visibleXRange > maxX) visibleXRange = maxX - startX;

            invalidate();
            updateTopValues();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // Clearing scaling lets a later touch-down start panning again.
            scaling = false;
            delegate.endScroll();
            super.onScaleEnd(detector);
        }
    }
}
