/*
 * Inflates the marker_info_window layout with the application context and exposes its root view
 * plus setters for three text fields (top, right, bottom). If inflating or looking up the views
 * fails, the exception goes to Debugger and the fields stay null. getContentView then returns null
 * and the setters do nothing.
 */
package com.fenrebex.trackkit.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;

public class MarkerInfoWindow {

    private View contentView = null;

    private TextView topTextView = null;
    private TextView rightTextView = null;
    private TextView bottomTextView = null;

    public MarkerInfoWindow() {
        try {
            LayoutInflater inflater = (LayoutInflater) LSApplication.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the view is not attached to any parent and gets no layout
            // parameters from one.
            contentView = inflater.inflate(R.layout.marker_info_window, null);

            topTextView = (TextView) contentView.findViewById(R.id.infoWindowTopTextView);
            rightTextView = (TextView) contentView.findViewById(R.id.infoWindowRightTextView);
            bottomTextView = (TextView) contentView.findViewById(R.id.infoWindowBottomTextView);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public void setTopText(String text) {
        try {
            // The null check covers a failed constructor or a missing view id, so the call becomes
            // a no-op.
            if (topTextView != null) {
                topTextView.setText(text);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void setRightText(String text) {
        try {
            if (rightTextView != null) {
                rightTextView.setText(text);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void setBottomText(String text) {
        try {
            if (bottomTextView != null) {
                bottomTextView.setText(text);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

}
