package com.fenrebex.trackkit.ui.track.info.chart;

/**
 * These are callbacks from the axes view's drag button. startSelecting comes on touch down and
 * endSelecting on touch up.
 */
public interface ChartAxesViewHandler {

    void startSelecting();

    void endSelecting();
    /**
     * Метод вызывается, когда смещена кнопка, по которой выбирается положение
     * */
    void selectNewDistance();

    void startAutoScrollLeft();

    void stopAutoScrollLeft();

    void startAutoScrollRight();

    void stopAutoScrollRight();
}
