/*
 * Holds one chart line as a list of points with a running minimum and maximum of y, and answers y
 * at any x by interpolation. addPoint and addPoints create the list on first use and widen the
 * min/max bounds with each added point. indexOfPointX does a binary search for the first point at
 * or beyond an x. yWithX interpolates linearly between that point and the one before it, so both
 * methods rely on points being added in ascending x.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

import com.fenrebex.trackkit.debug.Debugger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ChartSeries {

    /**Точки на графике*/
    private ArrayList<ChartData> points;
    /**Заголовок для графика (подпись)*/
    private String title;
    /**
     * Until a point is added, maxValue stays at -Double.MAX_VALUE and minValue at Double.MAX_VALUE.
     */
    private double maxValue = -Double.MAX_VALUE, minValue = Double.MAX_VALUE;

    /**
     * Returns the stored list itself, or null before anything was added.
     */
    public ArrayList<ChartData> getPoints() {
        return points;
    }

    public int pointsCount() {
        return points != null ? points.size() : 0;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {return minValue;}


    public void addPoint(ChartData point) {
        try {
            if (points == null) {
                points = new ArrayList<>();
            }
            this.points.add(point);
            if (this.maxValue < point.getY()) {
                this.maxValue = point.getY();
            }
            if (this.minValue > point.getY()) {
                this.minValue = point.getY();
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    public void addPoints(Collection<ChartData> points) {
        try {
            // A null collection is treated as empty, though the list is still created.
            if (points == null) {
                points = new ArrayList<>();
            }
            if (this.points == null) {
                this.points = new ArrayList<>();
            }
            this.points.addAll(points);
            Iterator<ChartData> iterator = points.iterator();
            while (iterator.hasNext()) {
                ChartData point = iterator.next();
                if (this.maxValue < point.getY()) {
                    this.maxValue = point.getY();
                }
                if (this.minValue > point.getY()) {
                    this.minValue = point.getY();
                }
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
    }

    /**
     * Возвращает индекс первой точки, у которой x не меньше заданного значения, или -1, если значение вне диапазона точек.
     * Массив точек points обязан быть отсортирован по возрастанию x
     * */
    public int indexOfPointX(double xVal) {
        int low = 0, high = points.size() - 1, mid;

        // high > 0 requires at least two points, so a one-point series yields -1, as does an x
        // outside the first and last x.
        if (high > 0 && points.get(0).getX() <= xVal && points.get(high).getX() >= xVal) {

            while( low < high ){
                mid = low + ((high - low) / 2);
                if (xVal <=points.get(mid).getX())
                    high = mid;
                else
                    low = mid + 1;
            }

            // Lower-bound search: for x values 0, 10, 20, 30 and xVal 15, mid 1 moves low to 2,
            // mid 2 sets high to 2, and 2 is returned.
            return high;
        }
        return 	-1;
    }

    /**
     * Возвращает высоту графика в точке с заданным x
     * Точки графика должны быть отсортированы по возрастанию x
     * */
    public double yWithX(double x) {
        double y = 0;
        try {
            int i = indexOfPointX(x);
            y = yWithX(x, i);
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return y;
    }

    private double yWithX(double x, int i) {
        try{
            //Линейная интерполяция между найденной точкой и предыдущей
            if (i > 0) {
                ChartData point2 = points.get(i - 1);
                ChartData point1 = points.get(i);
                // Because i is the first index whose x is at least the target, point i-1 lies
                // strictly below the target and the divisor is positive; points (10,100) and
                // (20,200) at x 15 give 100 + 10*5 = 150.
                return point2.getY() + ((point1.getY() - point2.getY()) / (point1.getX() - point2.getX())) * (x - point2.getX());
            } else if (i == 0){
                // Index 0 only occurs when x equals the first point's x; an index of -1 falls
                // through and returns 0.
                return points.get(i).getY();
            }
        } catch (Exception ex) {
            new Debugger(ex, this);
        }
        return 0;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }



}
