package com.fenrebex.trackkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Class for highlighting button when it's clicked
 */
public class AutoHighlightedButton extends Button {

    /**
     * Each RGB channel is multiplied by 0xcc (about 80%) and 1 is added, darkening the background
     * and icons while pressed.
     */
    private ColorFilter filter = new LightingColorFilter(0xffcccccc, 0x00000001);

    /**
     * The bounds are refreshed in parent coordinates on every touch event, so they follow the
     * button if it later moves or resizes.
     */
    private Rect r = null;

    /**
     * This holds the real text color so normal() can restore it. setTempTextColor bypasses the
     * override so that temporary colors never replace it.
     */
    private int color;

    public AutoHighlightedButton(final Context context, final AttributeSet attrs,
                                 final int defStyle) {
        super(context, attrs, defStyle);

        color = getTextColors().getDefaultColor();
    }

    public AutoHighlightedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        color = getTextColors().getDefaultColor();
    }

    public AutoHighlightedButton(final Context context) {
        super(context);

        color = getTextColors().getDefaultColor();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

        this.color = getTextColors().getDefaultColor();
    }

    private void setTempTextColor(int color) {
        super.setTextColor(color);
    }

    /**
     * Highlight button when it's clicked, by changing it's alpha channel value to 0.5
     */
    private void highlight() {
        // Alpha 127 is about half opacity.
        setTempTextColor(Color.argb(127, Color.red(color), Color.green(color), Color.blue(color)));

        getBackground().setColorFilter(filter);

        Drawable[] drawables = this.getCompoundDrawables();

        // The compound drawables are ordered left, top, right, bottom, and any of them may be
        // null.
        if (drawables[0] != null) drawables[0].setColorFilter(filter);
        if (drawables[1] != null) drawables[1].setColorFilter(filter);
        if (drawables[2] != null) drawables[2].setColorFilter(filter);
        if (drawables[3] != null) drawables[3].setColorFilter(filter);
    }

    /**
     * Casting alpha channel value of button to be normal in case of no touch event is triggered on
     * this button.
     */
    private void normal() {
        setTempTextColor(color);

        getBackground().clearColorFilter();


        Drawable[] drawables = this.getCompoundDrawables();

        if (drawables[0] != null) drawables[0].clearColorFilter();
        if (drawables[1] != null) drawables[1].clearColorFilter();
        if (drawables[2] != null) drawables[2].clearColorFilter();
        if (drawables[3] != null) drawables[3].clearColorFilter();
    }

    private void setButtonAlpha(int alpha) {
        int color = getTextColors().getDefaultColor();

        setTempTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        getBackground().mutate().setAlpha(alpha);

        Drawable[] drawables = this.getCompoundDrawables();

        if (drawables[0] != null) drawables[0].mutate().setAlpha(alpha);
        if (drawables[1] != null) drawables[1].mutate().setAlpha(alpha);
        if (drawables[2] != null) drawables[2].mutate().setAlpha(alpha);
        if (drawables[3] != null) drawables[3].mutate().setAlpha(alpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (r == null) r = new Rect();
        r.set(getLeft(), getTop(), getRight(), getBottom());

        if (this.isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // If ACTION_DOWN event is "NOT CANCELED", then, like with "On touch", event
                    // highlight() function will be triggered
                    highlight();
                    break;
                case MotionEvent.ACTION_UP:
                    // This means that user is over button and in that case event normal() is triggered
                    normal();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // When cursor is moved and is no more in region of touched button
                    if (!r.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()))
                        normal();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // This means that user has canceled his choice which means - return to
                    // original state of button
                    normal();
                    break;
            }
        }

        // Super is always called so that normal click handling still runs. Highlighting is skipped
        // only while disabled.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Any pressed highlight is cleared before the enabled or disabled alpha (255 or 123, about
        // 48%) is applied.
        normal();

        if (enabled)
            setButtonAlpha(255);
        else
            setButtonAlpha(123);

    }

}
