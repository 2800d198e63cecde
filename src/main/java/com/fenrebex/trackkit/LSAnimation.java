/*
 * Static helpers that start view animations: margin tweens built as anonymous Animation subclasses
 * that rewrite layout params on every frame, rotate and scale animations loaded from XML resources
 * through the application context, alpha fades, a two-stage flip and a scale-from-point set. It
 * also converts between dp and pixels and rotates bitmaps. Many entry points take an optional
 * start offset and AnimationListener, and their short overloads pass 0 and null to the fullest
 * variant. Several helpers call clearAnimation first, so the new animation replaces whatever the
 * view was already running.
 */
package com.fenrebex.trackkit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Non-instantiable holder: the private constructor means every member is reached statically.
 */
public final class LSAnimation {
    private LSAnimation(){}

    /**
     * Tweens topMargin from f to t over withDelay milliseconds; despite its name, the value is the
     * duration, not a start delay. The target's layout params must be MarginLayoutParams, or the
     * first frame throws ClassCastException.
     */
    public static void topMarginAnimation(final View target, final int f, final int t, int withDelay){
        target.clearAnimation();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t2) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                // Interpolates between f and t on the interpolated time and truncates toward zero:
                // with f=0 and t=100 at time 0.25 the margin is 25, and with t=-10 it is -2.5,
                // which becomes -2.
                p.topMargin = (int) (f + (t - f) * interpolatedTime);
                // Reassigning the params makes the view request a new layout, so the changed
                // margin actually moves it on screen.
                target.setLayoutParams(p);
            }};
        a.setDuration(withDelay);// in ms
        target.startAnimation(a);
    }
    public static void bottomMarginAnimation(View target, final int f, final int t, int withDelay){
        LSAnimation.bottomMarginAnimation(target, f, t, withDelay, 0, null);
    }
    public static void bottomMarginAnimation(final View target, final int f, final int t, int withDelay, int withOffset){
        LSAnimation.bottomMarginAnimation(target, f, t, withDelay, withOffset, null);
    }
    /**
     * Same tween on bottomMargin, but the params are cast to RelativeLayout.LayoutParams, so
     * target must sit in a RelativeLayout. withOffset delays the start in milliseconds, and a
     * non-null l receives the animation callbacks.
     */
    public static void bottomMarginAnimation(final View target, final int f, final int t, int withDelay, int withOffset, Animation.AnimationListener l){
        target.clearAnimation();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t2) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) target.getLayoutParams();
                p.bottomMargin = (int) (f + (t - f) * interpolatedTime);
                target.setLayoutParams(p);
            }};
        a.setStartOffset(withOffset);
        a.setDuration(withDelay);// in ms
        if (l != null){
            a.setAnimationListener(l);
        }
        target.startAnimation(a);
    }
    public static void leftMarginAnimation(View target, final int f, final int t, int withDelay){
        leftMarginAnimation(target, f, t, withDelay, null);
    }
    /**
     * Tweens leftMargin through MarginLayoutParams; l goes straight to setAnimationListener, so
     * null just means no callbacks.
     */
    public static void leftMarginAnimation(View target, final int f, final int t, int withDelay, Animation.AnimationListener l){
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t2) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                p.leftMargin = (int) (f + (t - f) * interpolatedTime);
                target.setLayoutParams(p);
            }};
        a.setDuration(withDelay);// in ms
        a.setAnimationListener(l);
        target.startAnimation(a);
    }
    /**
     * Tweens rightMargin with no offset or listener; like the bottom variant, it requires
     * RelativeLayout.LayoutParams.
     */
    public static void rightMarginAnimation(View target, final int f, final int t, int withDelay){
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t2) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) target.getLayoutParams();
                p.rightMargin = (int) (f + (t - f) * interpolatedTime);
                target.setLayoutParams(p);
            }};
        a.setDuration(withDelay);// in ms
        target.startAnimation(a);
    }
    public static void rotate180Animation(View target, int duration) {
        // Each call loads a fresh Animation instance from XML, and setDuration then overrides
        // whatever duration the resource declares.
        Animation rotateAnim = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.rotate180);
        rotateAnim.setDuration(duration);
        target.startAnimation(rotateAnim);
    }
    public static void rotate0Animation(View target, int duration) {
        Animation rotateAnim = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.rotate0);
        rotateAnim.setDuration(duration);
        target.startAnimation(rotateAnim);
    }

    public static void infiniteRotateAnimation(View target){
        // Keeps the duration and repeat settings declared in the rotate360 resource, because none
        // are overridden here.
        Animation rotateAnim = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.rotate360);
        target.startAnimation(rotateAnim);
    }


    /**
     * Splits duration into two halves: the face view animates from time 0, and the back view
     * starts once the first half ends. Integer division drops any remainder, so duration 301 gives
     * two 150 ms halves that finish at 300 ms.
     */
    public static void flipRightAnimation(View faceTarget, View backTarget, int duration) {
        // From facing to no facing
        FlipAnimation flipAnimation = new FlipAnimation(true, true, faceTarget, duration / 2, 0);
        flipAnimation.start();

        // from no facing to facing
        flipAnimation = new FlipAnimation(false, true, backTarget, duration / 2, duration/2);
        flipAnimation.start();

    }
    /**
     * Same two-stage timing as flipRightAnimation; the only change is false as the second
     * FlipAnimation argument.
     */
    public static void flipLeftAnimation(View faceTarget, View backTarget, int duration) {
        // From facing to no facing
        FlipAnimation flipAnimation = new FlipAnimation(true, false, faceTarget, duration / 2, 0);
        flipAnimation.start();

        // from no facing to facing
        flipAnimation = new FlipAnimation(false, false, backTarget, duration / 2, duration / 2);
        flipAnimation.start();

    }

    public static void alphaAnimation(View target, int duration, int startOffset, float startAlpha, float endAlpha){
        alphaAnimation(target, duration, startOffset, startAlpha, endAlpha, null);
    }
    public static void alphaAnimation(View target, int duration, int startOffset, float startAlpha, float endAlpha, Animation.AnimationListener l){
        AlphaAnimation alpha = new AlphaAnimation(startAlpha, endAlpha);
        alpha.setDuration(duration);
        alpha.setStartOffset(startOffset);
        // Fill-after keeps endAlpha on screen after the fade finishes; without it the view would
        // snap back to its untransformed opacity.
        alpha.setFillAfter(true);
        if (l != null){
            alpha.setAnimationListener(l);
        }
        target.startAnimation(alpha);
    }

    public static void scaleEnterAnimation(View target, int duration, int startOffset){
        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.fragment_scale_enter);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        target.startAnimation(animation);
    }

    /**
     * Uses setAnimation rather than startAnimation, so the view is not invalidated here and
     * playback waits for the view's next redraw.
     */
    public static void scaleExitAnimation(View target, int duration, int startOffset){
        target.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.scale_exit);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        target.setAnimation(animation);
    }

    public static void scaleEnterTopRightAnimation(View target, int duration, int startOffset){
        LSAnimation.scaleEnterTopRightAnimation(target, duration, startOffset, null);
    }
    public static void scaleEnterTopRightAnimation(View target, int duration, int startOffset, Animation.AnimationListener l){

        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.scale_top_right_enter);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        if (l != null){
            animation.setAnimationListener(l);
        }
        target.startAnimation(animation);
    }

    public static void scaleExitTopRightAnimation(View target, int duration, int startOffset, Animation.AnimationListener l){
        target.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.scale_top_right_exit);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        if (l != null){
            animation.setAnimationListener(l);
        }
        target.startAnimation(animation);
    }

    /**
     * Duration and offset come only from the XML resource, and any running animation is cleared
     * first.
     */
    public static void scaleEnterButtonAnimation(View target, Animation.AnimationListener l){
        target.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.scale_enter_button_animation);
        if (l != null) {
            animation.setAnimationListener(l);
        }
        target.startAnimation(animation);
    }
    public static void scaleExitButtonAnimation(View target, Animation.AnimationListener l){
        target.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.scale_exit_button_animation);
        if (l != null) {
            animation.setAnimationListener(l);
        }
        target.startAnimation(animation);
    }


    /**
     * Grows target from zero size while sliding it from an offset of point.x, point.y pixels back
     * to its laid-out position. This ScaleAnimation pivots at the view's top-left corner.
     */
    public static void scaleEnterAnimationFromPoint(View target, PointF point, int duration, int startOffset){
        // Passing true makes every child share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
        animationSet.addAnimation(scaleAnimation);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, point.x, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, point.y, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(duration);
        translateAnimation.setFillAfter(true);
        animationSet.addAnimation(translateAnimation);

        animationSet.setStartOffset(startOffset);
        // Setting the duration on the set applies it to every child, including the scale
        // animation, which had no duration of its own.
        animationSet.setDuration(duration);
        target.startAnimation(animationSet);
    }

    /**
     * Same body as scaleExitAnimation: it takes no point and plays the scale_exit resource,
     * attached without immediate invalidation.
     */
    public static void scaleExitAnimationFromPoint(View target, int duration, int startOffset){
        target.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.scale_exit);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        target.setAnimation(animation);
    }

    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor against the 160 dpi baseline: at 480 dpi, 10 dp
        // gives 10 × 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp, and at 160 dpi values pass
        // through unchanged.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Method which is used to return the rotated bitmap.
     * @param src Bitmap
     * @param degree float
     * @return Bitmap
     */
    public static Bitmap RotateBitmap(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
