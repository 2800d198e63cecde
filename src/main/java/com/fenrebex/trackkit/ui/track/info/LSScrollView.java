/*
 * A ScrollView whose scrolling can be switched off. While enableScrolling is false, both touch
 * handlers return false, so the view neither takes touches from its children nor scrolls on its
 * own.
 */
package com.fenrebex.trackkit.ui.track.info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

@SuppressWarnings("unused")
public class LSScrollView extends ScrollView {
    /**
     * Defaults to true, so the view behaves as a plain ScrollView until it is disabled.
     */
    private boolean enableScrolling = true;

    public LSScrollView(Context context) {
        super(context);
    }

    public LSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isEnableScrolling()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false leaves the gesture with the child views.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isEnableScrolling()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
}
