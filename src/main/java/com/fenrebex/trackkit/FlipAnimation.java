package com.fenrebex.trackkit;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Implementation of the 3D animation used for flipping view
 *
 */
public class FlipAnimation extends Animation {

    // Needed for perspective transformation
    private Camera camera = null;

    // The center of rotation is stored in its internal x and y coordinate
    private float centerX = 0;
    private float centerY = 0;

    // Start and end rotation are fixed if rotating left or right
    private double startAngle = 0.0;
    private double endAngle = 90.0;

    // View to be animated
    private View target = null;

    /**
     * Creates a 3D rotation animation
     */
    public FlipAnimation(final boolean rotateIn, final boolean rotateRight, final View target,
                         final int duration, final int delay) {

        this.target = target;
        // Rotating in goes from 0 to ±90 degrees and ends edge-on. Rotating out goes from ±90 to 0
        // and ends facing the viewer.
        if (rotateIn) {
            startAngle = 0.0;
            if (rotateRight)
                endAngle = 90.0;
            else
                endAngle = -90.0;
        } else {
            endAngle = 0.0;
            if (rotateRight)
                startAngle = -90.0;
            else
                startAngle = 90.0;
        }

        // The view stays hidden during the start delay and is shown only when the animation
        // actually starts.
        this.target.setVisibility(View.INVISIBLE);

        setDuration(duration);
        setStartOffset(delay);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());

        // Adding AnimationListener to manage visibility of target view
        setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation anim) {
                target.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
                if (target != null) {
                    // After rotating in, the view ends edge-on and is hidden. After rotating out,
                    // it stays visible, since fillAfter is false.
                    if (rotateIn)
                        target.setVisibility(View.INVISIBLE);
                    else
                        target.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Method for starting animation of view
     */
    public void start() {
        if (target != null)
            target.startAnimation(this);

    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth,
                           final int parentHeight) {

        // Very important!
        super.initialize(width, height, parentWidth, parentHeight);

        // Set the center of rotation to the center of the view
        centerX = (width / 2);
        // Integer division truncates, e.g. a width of 101 gives a centre of 50.
        centerY = (height / 2);

        // Needed for perspective transformation
        camera = new Camera();
    }

    /**
     * Applying transformation based on the elapsed time since this
     * animation was started (interpolatedTime) and operating 3D transformation.
     * Interpolated time (normalized time, i.e. between 0.0 and 1.0),
     * based on the current progress of the animation.
     */
    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {

        // The angle is interpolated linearly, e.g. from 0 to -90 at time 0.5 it is -45.
        double rotationOffset = startAngle
                + ((endAngle - startAngle) * interpolatedTime);

        final Matrix matrix = t.getMatrix();

        // The matrix will be changed directly by the camera, no pre or post operation necessary
        camera.save();
        camera.rotateY((float) rotationOffset); // rotateX() in case of upwards/downwards
        camera.getMatrix(matrix);
        camera.restore();

        // Adjust the matrix to rotate the proper way
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

}
