package com.fenrebex.trackkit;

import com.google.android.gms.maps.model.LatLng;

/**
 * Formatter helper, class contains methods for formatting numbers in particular patterns.
 * 
 */
public final class Formatter {

    private Formatter() {}

    /**
     * Converts time to string representation
     * 
     * @param time
     *            time in seconds
     * @return time in string format [hh:mm:ss]
     */
    public static String timeIntToString(int time) {
        // Integer division already truncates, e.g. 3725 seconds gives 01:02:05. Hours of 100 or
        // more print with more digits.
        int hour = (int) Math.floor(time / 3600);
        int minutes = (int) Math.floor((time / 60) - hour * 60);
        int second = time - hour * 3600 - minutes * 60;

        return String.format("%02d:%02d:%02d", hour, minutes, second);
    }

    /**
     * Converts LatLng object to <b>formatted string</b> representation
     * 
     * @param coordinate
     *            LatLng object
     * @return formatted string representation
     */
    public static String latLngToString(LatLng coordinate) {
        if (coordinate == null)
            return "";
        
        // Degrees are truncated toward zero so that negative coordinates keep their magnitude
        int latD = (int) coordinate.latitude;
        int lngD = (int) coordinate.longitude;

        double latM = (coordinate.latitude - latD) * 60;
        double lngM = (coordinate.longitude - lngD) * 60;

        char nsSymbol = '\0';
        char ewSymbol = '\0';

        // Exactly 0 is labelled S, and likewise W for longitude.
        if (coordinate.latitude > 0)
            nsSymbol = 'N';
        else
            nsSymbol = 'S';

        if (coordinate.longitude > 0)
            ewSymbol = 'E';
        else
            ewSymbol = 'W';

        return String.format("%d\u00b0%.2f\u02c8%c %d\u00b0%.2f\u02c8%c", Math.abs(latD), Math.abs(latM), nsSymbol,
                Math.abs(lngD), Math.abs(lngM), ewSymbol);

    }

}
