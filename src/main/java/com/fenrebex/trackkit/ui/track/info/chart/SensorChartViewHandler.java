/*
 * Start and end callbacks for a scroll gesture and for a selection gesture.
 */
package com.fenrebex.trackkit.ui.track.info.chart;

public interface SensorChartViewHandler {

    void startScroll();
    void endScroll();

    void startSelecting();
    void endSelecting();

}
