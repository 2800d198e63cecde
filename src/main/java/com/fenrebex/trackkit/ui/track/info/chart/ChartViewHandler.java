package com.fenrebex.trackkit.ui.track.info.chart;

/**
 * Any number of scroll calls can arrive between startScroll and endScroll.
 */
public interface ChartViewHandler {

    /**
     * Вызывается, как только пользователь коснулся для скроллинга
     * */
    void startScroll();
    /**
     * Вызывается, как только пользователь оторвал сенсор с экрана для скроллинга
     * */
    void endScroll();

    /**
     * Вызывается при скроллинге, когда нужно отображать текущие дистанции на графике.
     * */
    void scroll(double deltaMoves, double deltaDistance);

}
