/*
 * Shows a label's images full screen one at a time, with swipes to change image, a tap to slide
 * the top and bottom bars in or out, rotation and deletion. Two TouchImageViews take turns: the
 * next image is decoded off the UI thread into the hidden view, then both views animate, and the
 * old view is cleared and hidden. currentImageView and currentContentItemIndex are shared by the
 * swipe, delete and task callbacks. setLabel must come before the view is created, show(index)
 * sets the start index before attaching, and back and delete go to the LabelImageGalleryHandler
 * given to setListener.
 */
package com.fenrebex.trackkit.ui.label.imagegallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.waypoint.imagegallery.TouchImageView;

import java.io.File;

public class LabelImageGalleryFragment extends Fragment {
	private RelativeLayout fragmentView = null;
	private View topView = null;
	private View bottomView = null;
	private Button backButton = null;
	private Button deleteButton = null;
	private Button rotateButton = null;
	private TextView titleTextView = null;
	private TouchImageView imageView1 = null;
	private TouchImageView imageView2 = null;
	private ProgressBar imageProgressBar = null;
	/**
	 * True while the top and bottom bars are slid off screen; flipped at the moment of the tap,
	 * not when the slide ends.
	 */
	private boolean panelsHidden = false;
	/**
	 * Whichever of the two image views is on screen; replaced by the other one only when the
	 * outgoing swipe animation ends.
	 */
	private View currentImageView = null;
	private Label label = null;
	/**
	 * Zero-based position in the label's image list, also used for the "n from total" title.
	 */
	private int currentContentItemIndex = 0;
	/**
	 * Stays null until setListener is called; the back button checks for null before using it.
	 */
	private LabelImageGalleryHandler delegate = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			fragmentView = (RelativeLayout) inflater.inflate(R.layout.label_image_gallery, container, false);
			setOutlets();
			setListeners();
			// While the progress bar is visible this overlay takes every touch, so nothing can be
			// tapped or swiped during a load or rotation; at other times touches pass through.
			fragmentView.findViewById(R.id.imageGalleryProgressView).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (imageProgressBar.getVisibility() == View.VISIBLE) return true;
					return false;
				}
			});
			
			// imageView1 starts as the shown view, so the first animated change loads into
			// imageView2.
			currentImageView = imageView1;			
			prepeareGallery();
			
			return fragmentView;
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return null;
	}
	
	private void setOutlets() {
		try {
			topView = (View) fragmentView.findViewById(R.id.imageGalleryTopView);
			bottomView = (View) fragmentView.findViewById(R.id.imageGalleryBottomView);
			backButton = (Button) fragmentView.findViewById(R.id.imageGalleryBackButton);
			deleteButton = (Button) fragmentView.findViewById(R.id.imageGalleryDeleteButton);
			rotateButton = (Button) fragmentView.findViewById(R.id.imageGalleryRotateButton);
			titleTextView = (TextView) fragmentView.findViewById(R.id.imageGalleryTitleTextView);
			imageView1 = (TouchImageView) fragmentView.findViewById(R.id.imageGalleryImageView1);
			imageView2 = (TouchImageView) fragmentView.findViewById(R.id.imageGalleryImageView2);
			imageProgressBar = (ProgressBar) fragmentView.findViewById(R.id.imageGalleryPorogessBar);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	private void setListeners() {
		try {
			backButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (delegate != null) delegate.backButtonClick(); }});
			rotateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress bar stays up until RotateTask.onPostExecute hides it, and the
					// overlay blocks touches until then.
					startProgressBarAnimation();
					RotateTask task = new RotateTask();
					task.execute((TouchImageView) currentImageView);
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ActionViewFragment actionView = new ActionViewFragment();
					actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getActivity().getString(R.string.cancel)));
					actionView.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, getActivity().getString(R.string.delete)));
					actionView.setDelegate(new IActionViewDelegate() {
						@Override
						public void forceClose(ActionViewFragment actionViewFragment, boolean backButton) {}
						
						@Override
						public void buttonClick(int button) {
							// Button 1 is the second one added, the red delete button; cancel (0)
							// only closes the action view.
							switch (button) {
							case 1:
								// The index is saved before navigating because navigation changes
								// currentContentItemIndex, and the delegate must delete the image
								// the user was looking at.
								int index = currentContentItemIndex;
								if (label.getImageCount() > 1) {
									if (index == 0) {
										// the following image takes over index 0 once the first one is deleted
										nextContentItem();
										// Starting from 0 with more than one image,
										// nextContentItem always lands on 1, so this brings the
										// counter back to 0.
										if (currentContentItemIndex > 0)
											currentContentItemIndex--;
									}
									else
										previousContentItem();
								} else
									delegate.backButtonClick();
								delegate.deleteImage(index);
								// The title is rebuilt after deleteImage, so the total is whatever
								// the label reports at that point.
								titleTextView.setText((currentContentItemIndex + 1) + " " + getActivity().getString(R.string.from) + " " + label.getImageCount());
								break;
							}
							actionView.hide(false, true, false);
						}
					});
					actionView.show();
				}
			});
			imageView1.setOnClickListener(clickListener);
			imageView1.setOnTouchImageViewListener(swipeListener);
			imageView2.setOnClickListener(clickListener);
			imageView2.setOnTouchImageViewListener(swipeListener);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Each tap slides both bars from their current margin, either back to 0 or to -40dp. Because
	 * the slide starts from the current margin, a tap during a slide reverses it smoothly without
	 * jumping. Both slides take 300 ms.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (panelsHidden) {
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView.getLayoutParams();
				final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
			
				Runnable executeThis = new Runnable() {
					@Override
					public void run() {
						LSAnimation.topMarginAnimation(topView, params.topMargin, 0, 300);
						LSAnimation.bottomMarginAnimation(bottomView, params2.bottomMargin, 0, 300, 0);
					}
				};
			getActivity().runOnUiThread(executeThis);
				
			} else {
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView.getLayoutParams();
			    final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
			    Runnable executeThis = new Runnable() {
					@Override
					public void run() {
						LSAnimation.topMarginAnimation(topView,params.topMargin,(int)LSAnimation.convertDpToPixel(-40,getActivity()),300);
						LSAnimation.bottomMarginAnimation(bottomView,params2.bottomMargin,(int)LSAnimation.convertDpToPixel(-40,getActivity()),300,0);
					}
				};
				getActivity().runOnUiThread(executeThis);
			}
			
			panelsHidden = !panelsHidden;
		}
	};
	
	/**
	 * A right swipe shows the previous image and a left swipe the next; vertical swipes and moves
	 * are ignored.
	 */
	private TouchImageView.OnTouchImageViewListener swipeListener = new TouchImageView.OnTouchImageViewListener() {
		@Override
		public void onSwipeTop() {}
		
		@Override
		public void onSwipeRight() {
			previousContentItem();
		}
		
		@Override
		public void onSwipeLeft() {
			nextContentItem();
		}
		
		@Override
		public void onSwipeBottom() {}
		
		@Override
		public void onMove() {}
	};
	
	@SuppressWarnings("deprecation")
	private void setItem(String imageName, boolean animate, boolean leftAnimation) {
		try {
			if (imageName == null) return;
			titleTextView.setText((currentContentItemIndex + 1) + " " + getActivity().getString(R.string.from) + " " + label.getImageCount());
			if (animate) {
				final Animation animation;
				final Animation animationNext;
				if (!leftAnimation) {
					animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left); 
					animationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left_next);
				} else {
					animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right);
					animationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right_next);
				}
			
				final View nextView;
				if (currentImageView.equals(imageView1)) {
					nextView = imageView2;
					((TouchImageView) currentImageView).resetZoom();
				}
				else {
					nextView = imageView1;
					((TouchImageView) currentImageView).resetZoom();
				}
				nextView.setVisibility(View.VISIBLE);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override 
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// If the swap has already happened, doing it again would clear and hide
						// the image now on screen.
						if (currentImageView == nextView) return;
						// Dropping the drawable lets the hidden view release its bitmap until it
						// is reused.
						if (TouchImageView.class.isInstance(currentImageView)) ((TouchImageView) currentImageView).setImageDrawable(null);
						currentImageView.setVisibility(View.INVISIBLE);
						currentImageView = nextView;
					}
				});
			
				ContentItemTask task = new ContentItemTask();
				task.imageName = imageName;
				task.anim1 = animationNext;
				task.anim2 = animation;
				
				// Argument order matters: the first view gets the new bitmap and the "next"
				// animation, and the second gets the outgoing animation.
				task.execute(nextView, currentImageView);
			} else {
				currentImageView.setVisibility(View.VISIBLE);
				setImage((TouchImageView) currentImageView, imageName);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	private void setImage(TouchImageView imageView, String imageName) {
		if (imageName == null) return;
		try {
			// Images are read from labels/<labelId>/<imageName> under the TrackKit directory; if
			// the file is missing, the view is left as it was.
			File photoFile = new File (AdditionalFunctions.trackKitDirectory(), "labels/" + label.getLabelId() + "/" + imageName);
			if (photoFile.exists()) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
				imageView.postInvalidate();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	private void prepeareGallery() {
		try {
			// A start index past the end, for example show(5) with 3 images, leaves the gallery
			// empty.
			if (label.getImageCount() > currentContentItemIndex) {
				String imageName = label.getImage(currentContentItemIndex);
				setItem(imageName, false, true);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Wraps around: with 3 images, index 2 becomes 3 and then 0. With 0 or 1 image it does
	 * nothing.
	 */
	private void nextContentItem() {
		try {
			if (label.getImageCount() > 1) {
				currentContentItemIndex++;
				if (currentContentItemIndex >= label.getImageCount()) {
					currentContentItemIndex = 0;
				}
				String imageName = label.getImage(currentContentItemIndex);
				setItem(imageName, true, false);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Wraps backward: index 0 becomes -1 and then imageCount - 1, so 2 when there are 3 images.
	 */
	private void previousContentItem() {
		try {
			if (label.getImageCount() > 1) {
				currentContentItemIndex--;
				if (currentContentItemIndex < 0) {
					currentContentItemIndex = label.getImageCount() - 1;
				}
				String imageName = label.getImage(currentContentItemIndex);
				setItem(imageName, true, true);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * doInBackground reads the file off the UI thread, and onPostExecute applies the bitmap and
	 * starts the animations on the UI thread.
	 */
	private class ContentItemTask extends AsyncTask<View, Void, Bitmap> {
		private TouchImageView imageViewFirst = null;
		private View imageViewNext = null;
		public String imageName = null;
		public Animation anim1 = null;
		public Animation anim2 = null;
		@Override
		protected Bitmap doInBackground(View... params) {
			imageViewFirst = (TouchImageView) params[0];
			imageViewNext = (View) params[1];
			
			File photoFile = new File (AdditionalFunctions.trackKitDirectory(), "labels/" + label.getLabelId()+ "/" + imageName);
			if (photoFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
				return myBitmap;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				imageViewFirst.setImageBitmap(result);
				imageViewFirst.startAnimation(anim1);
				stopProgressBarAnimation();
			}
			// This runs even when decoding returned null, so the swap to the other view still
			// happens and that view stays empty.
			imageViewNext.startAnimation(anim2);
		}
	}
	
	/**
	 * Takes the bitmap behind the view's drawable and rotates it by -90 degrees in the background.
	 * This expects the drawable to be a BitmapDrawable, as setImageBitmap gives.
	 */
	private class RotateTask extends AsyncTask<TouchImageView, Void, Bitmap> {
		TouchImageView imageView = null;
		@Override
		protected Bitmap doInBackground(TouchImageView... params) {
			imageView = params[0];
			// With no image shown there is nothing to rotate.
			if (imageView.getDrawable() == null) return null;
			Bitmap rotateImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			return LSAnimation.RotateBitmap(rotateImage, -90);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result, when no image is shown, clears the view; the progress bar is still
			// hidden so the touch-blocking overlay is released.
			imageView.setImageBitmap(result);
			stopProgressBarAnimation();
		}
	}
	
	private void startProgressBarAnimation() {
		try {
			imageProgressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	private void stopProgressBarAnimation() {
		try {
			imageProgressBar.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	public void setLabel(Label label) {
		this.label = label;
	}
	
	public void show(int index) {
		try {
			// Set before the transaction so that prepeareGallery, run from onCreateView, opens at
			// this image.
			currentContentItemIndex = index;
			// The activity context from LSApplication must be a FragmentActivity; the gallery is
			// added into its R.id.content container.
			FragmentManager fragmentManager =  ((FragmentActivity) LSApplication.getActivityContext()).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content, this);
			fragmentTransaction.setCustomAnimations(R.anim.gallery_scale_enter, R.anim.gallery_scale_exit);
			fragmentTransaction.show(this);
			fragmentTransaction.commit();
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Hides with the scale-exit animation, then removes the fragment 300 ms later from a Handler
	 * on the calling thread's looper.
	 */
	public void hide() {
		try {
			final FragmentManager fragmentManager =  ((FragmentActivity) LSApplication.getActivityContext()).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.gallery_scale_enter, R.anim.gallery_scale_exit);
			fragmentTransaction.hide(this);
			fragmentTransaction.commit();
			final LabelImageGalleryFragment fragment1 = this;
			Handler delayHandler = new Handler();
			// remove the fragment once the hide animation has finished
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(fragment1);
					// commitAllowingStateLoss keeps the delayed remove from throwing if the
					// activity has saved its state in the meantime.
					fragmentTransaction.commitAllowingStateLoss();
				}
			}, 300);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	public void setListener(LabelImageGalleryHandler listener) {
		delegate = listener;
	}
}
