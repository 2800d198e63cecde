/*
 * Wraps map content in a FrameLayout that reports touch gestures to an optional delegate before
 * normal dispatch. Each move event calls mapDrag and each lift calls mapTouchEnd, and every event
 * still goes on to the superclass, so the map underneath keeps receiving it.
 */
package com.fenrebex.trackkit.map.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapTochableWrapper extends FrameLayout {

    public MapTochableWrapper(Context context) {
        super(context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Other actions, such as down or cancel, reach the superclass without any callback.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_UP: {
                if (delegate != null) {
                    delegate.mapTouchEnd();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (delegate != null) {
                    delegate.mapDrag();
                }

                break;
            }



        }

        return super.dispatchTouchEvent(ev);
    }

    public MapTochableWrapperDelegate delegate;

}
