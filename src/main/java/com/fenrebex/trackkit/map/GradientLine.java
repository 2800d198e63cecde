/*
 * Draws the straight segment between two coordinates as lineCount (5) short polylines whose
 * colours step through hue from startColor toward endColor, imitating a gradient. Every piece is
 * as wide as the LINE_WIDTH option (default 3) converted from dp to pixels. The polylines are
 * added to the map and collected in a list the instance keeps, so calling again on the same object
 * adds to that list.
 */
package com.fenrebex.trackkit.map;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.OptionsManager;

import java.util.ArrayList;

public class GradientLine {

    final int lineCount = 5;

    ArrayList<Polyline> polylines = new ArrayList<>(lineCount);

    public GradientLine() {

    }

    public ArrayList<Polyline> addGradientLine(GoogleMap map, LatLng c1, LatLng c2, int startColor, int endColor) {
        try {
            float[] hsv1 = new float[3];
            float[] hsv2 = new float[3];

            int red = android.graphics.Color.red(startColor);
            int green = android.graphics.Color.green(startColor);
            int blue = android.graphics.Color.blue(startColor);
            android.graphics.Color.RGBToHSV(red, green, blue, hsv1);

            red = android.graphics.Color.red(endColor);
            green = android.graphics.Color.green(endColor);
            blue = android.graphics.Color.blue(endColor);
            android.graphics.Color.RGBToHSV(red, green, blue, hsv2);

            // Linear steps in degrees: from (0, 0) to (10, 5) each piece covers 2 of latitude and
            // 1 of longitude.
            double lat = (c2.latitude - c1.latitude) / lineCount;
            double lon = (c2.longitude - c1.longitude) / lineCount;

            // Divides by six, not five, and truncates to int: hues 0 and 240 give a step of 40, so
            // the pieces get hues 40, 80, 120, 160 and 200.
            int hue = (int) ((hsv2[0] - hsv1[0]) / (lineCount + 1));

            for (int i = 1; i <= lineCount; i++) {
                PolylineOptions options = new PolylineOptions();
                options.add(
                        new LatLng(c1.latitude + (i - 1) * lat, c1.longitude + (i - 1) * lon),
                        new LatLng(c1.latitude + (i * lat), c1.longitude + (i * lon))
                );
                // Only hue comes from the input colours; saturation and brightness are always set
                // to full.
                float[] hsv = {hsv1[0] + (i * hue), 1f, 1f};
                options.color(Color.HSVToColor(hsv));
                int lineWidth = OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.LINE_WIDTH, 3);
                int widthPixels = (int) LSAnimation.convertDpToPixel(lineWidth, LSApplication.getAppContext());
                options.width(widthPixels);
                polylines.add(map.addPolyline(options));
            }
            return polylines;
        } catch (Exception e) {
            new Debugger(e, this);
        }
        // Returned after any exception, which the Debugger has already received.
        return null;
    }

}
