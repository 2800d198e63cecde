package com.fenrebex.trackkit.ui.waypoint.imagegallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for the image galleries: pinch and double-tap zoom, panning while zoomed, swipes
 * reported to the listener while not zoomed, and a single tap passed on to the OnClickListener.
 * The image is drawn through the image matrix, fitted and centred when not zoomed.
 */
public class TouchImageView extends ImageView
{
	//region Variable Declaration
	/** Zoom limits and the zoom a double tap goes to, relative to the fitted image */
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;
	/** A fling counts as a swipe when it travels this many pixels at this many pixels per second */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private Matrix matrix = new Matrix();
	/** Zoom relative to the fitted image; 1 means not zoomed */
	private float scale = 1f;

	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	private OnTouchImageViewListener listener = null;
	//endregion

	//region Interface
	public interface OnTouchImageViewListener
	{
		void onSwipeTop();

		void onSwipeRight();

		void onSwipeLeft();

		void onSwipeBottom();

		void onMove();
	}
	//endregion

	//region Constructor
	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// a double tap zooms in at the tap, or back out when zoomed
				if(scale > 1f)
				{
					resetZoom();
				}
				else
				{
					zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// pan only while zoomed; unzoomed drags are judged as swipes on fling
				if(scale > 1f && !scaleDetector.isInProgress())
				{
					matrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
					setImageMatrix(matrix);
					if(listener != null) { listener.onMove(); }
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if(scale > 1f || e1 == null || listener == null || e1.getPointerCount() > 1) { return false; }

				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();

				if(Math.abs(diffX) > Math.abs(diffY))
				{
					if(Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{
						if(diffX > 0) { listener.onSwipeRight(); } else { listener.onSwipeLeft(); }
						return true;
					}
				}
				else if(Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
				{
					if(diffY > 0) { listener.onSwipeBottom(); } else { listener.onSwipeTop(); }
					return true;
				}
				return false;
			}
		});
	}
	//endregion

	//region Override Methods
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);

		// the super constructor may set a drawable before the fields exist
		if(matrix != null) { resetZoom(); }
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}
	//endregion

	//region Public Methods
	/**
	 * @void shows the whole image fitted and centred in the view, not zoomed
	 */
	public void resetZoom()
	{
		scale = 1f;
		matrix.reset();

		Drawable drawable = getDrawable();
		if(drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0)
		{
			float fit = Math.min((float)getWidth() / drawable.getIntrinsicWidth(), (float)getHeight() / drawable.getIntrinsicHeight());
			matrix.setScale(fit, fit);
			matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f, (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
		}
		setImageMatrix(matrix);
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener)
	{
		this.listener = listener;
	}
	//endregion

	//region Private Methods
	/**
	 * @param factor zoom change, kept within 1 and MAX_SCALE of the fitted image
	 * @param focusX x of the point that stays in place
	 * @param focusY y of the point that stays in place
	 */
	private void zoom(float factor, float focusX, float focusY)
	{
		float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		factor = newScale / scale;
		scale = newScale;

		matrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
		setImageMatrix(matrix);
	}

	/**
	 * @void keeps the image centred where it is smaller than the view, and the view covered where
	 * it is larger
	 */
	private void fixTranslation()
	{
		Drawable drawable = getDrawable();
		if(drawable == null) { return; }

		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);

		matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
	}

	private float offset(float start, float end, int size)
	{
		if(end - start <= size) { return (size - start - end) / 2f; }
		if(start > 0) { return -start; }
		if(end < size) { return size - end; }
		return 0;
	}
	//endregion
}
