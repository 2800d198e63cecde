/*
 * Shows a paged 7x7 grid of 175 drawable icons as an overlay fragment and reports the tapped
 * icon's index to a MarkIconsPickerListener. show or showScaled stores the preselected index and
 * adds the fragment to R.id.content. onCreateView then finds the views, builds the pages and dots,
 * attaches the swipe listener and scrolls to the preselected page. One touch listener on the
 * container drags it between pages and, for short gestures, turns the touch point into an icon
 * index. The fields width, pageCount and currentPage are shared by layout, scrolling and
 * selection, so the build steps must run in order; close animates out and hide removes the
 * fragment after a delay.
 */
package com.fenrebex.trackkit.ui.marks;

import android.graphics.Rect;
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
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;

import java.util.Date;

public class MarkIconsPickerFragment extends Fragment {
	private RelativeLayout fragmentView;
	private RelativeLayout contentView = null;
	private View iconsView = null;
	private View selectDot = null;
	private LinearLayout dotContainer = null;
	private View selectImageView = null;
	/**
	 * When non-null, entry and exit flip between this view and the picker; when null, the icons
	 * scale and the backdrop fades instead.
	 */
	private View flipView = null;
	private View blackoutView = null;
	private MarkIconsPickerListener delegate;
	/**
	 * Zero-based page on screen, set from the preselected icon and updated whenever a swipe snaps.
	 */
	private int currentPage = 0;
	private int pageCount = 0;
	/**
	 * Pixel width of one page, read from the container's layout width before it is widened to hold
	 * every page.
	 */
	private int width = 0;
	private int selectedIcon = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		fragmentView = (RelativeLayout)inflater.inflate(R.layout.mark_icons_picker,
	            container, false);
	    
	    // Touches outside the container close the picker, and returning true consumes every touch
	    // so nothing beneath the overlay reacts.
	    fragmentView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect rect = new Rect();
				rect.left = contentView.getLeft();
				rect.top = contentView.getTop();
				rect.bottom = contentView.getBottom();
				rect.right = contentView.getRight();
				if (!rect.contains((int)event.getX(), (int)event.getY())) {
					close();
				}
				return true;
			}
		});
	    
	    // Order matters: addIcons needs the views found here and sets width and pageCount, which
	    // the swipe listener captures when it is built and setSelectedIcon uses to place the
	    // highlight.
	    setOutlers();
	    addIcons();
	    setSwipeListener();
	    setSelectedIcon(selectedIcon);
	    if(flipView!=null) {
	    	LSAnimation.flipRightAnimation(flipView, fragmentView, 500);
	    } else {
	    	LSAnimation.scaleEnterAnimation(iconsView, 300, 0);
	    	LSAnimation.alphaAnimation(blackoutView, 250, 0, 0f, 1f);
	    }
	    return fragmentView;
	}
	
	private void setOutlers() {
		try {
			contentView = (RelativeLayout) fragmentView.findViewById(R.id.markIconsContainer);
			iconsView = fragmentView.findViewById(R.id.markIconsPickerView);
			selectDot = fragmentView.findViewById(R.id.markIconsSelectedDot);
			blackoutView = fragmentView.findViewById(R.id.markIconsBlackoutView);
			dotContainer = (LinearLayout) fragmentView.findViewById(R.id.markIconsDotContainer);
			selectImageView = fragmentView.findViewById(R.id.selectImageView);
		} catch(Exception e) {
			new Debugger(e, this);
		}
	}
	
	
	private void setSwipeListener() {
	    try {
	        View.OnTouchListener handleTouch = new View.OnTouchListener() {
	            // Evaluated once when the listener is built; with four pages this is -3 × width,
	            // the margin that shows the last page.
	            private int minValue = (1-pageCount)*width;
	            private int maxValue = 0;
	            private float prevValue = 0;
	            private float initialValue = 0;
	            private double distance = 0;
	            private long startTime = 0;
	            private double startValue = 0;

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            prevValue = event.getX();
                            startValue = prevValue;
                            // Records the container's margin when the finger goes down, so the
                            // first move sees no margin change.
                            initialValue = ((MarginLayoutParams) v.getLayoutParams()).leftMargin;
                            startTime = (new Date()).getTime();
                            distance = 0;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // getX is relative to the container, which moves as it is dragged, so
                            // adding back the margin change from the previous move turns the
                            // reading into finger movement in the parent's frame.
                            float x = ((MarginLayoutParams) v.getLayoutParams()).leftMargin - initialValue;
                            x += event.getX() - prevValue;
                            // Sums the signed moves into the gesture's net travel, whose size
                            // later separates a swipe from a tap.
                            distance += x;
                            initialValue = ((MarginLayoutParams) v.getLayoutParams()).leftMargin;

                            // Drag the content horizontally, clamped to the page range
                            MarginLayoutParams params = (MarginLayoutParams) contentView.getLayoutParams();
                            params.leftMargin = (int) (params.leftMargin + x);
                            if (params.leftMargin > maxValue)
                                params.leftMargin = maxValue;
                            else if (params.leftMargin < minValue)
                                params.leftMargin = minValue;
                            contentView.setLayoutParams(params);
                            prevValue = event.getX();

                            MarginLayoutParams params1 = (MarginLayoutParams) selectDot.getLayoutParams();
                            // Dots are 6dp wide with a 3dp gap, about 9dp per page, so a margin of
                            // -1.5 × width puts the marker halfway between the second and third
                            // dots.
                            params1.leftMargin = (int) (Math.abs((float)params.leftMargin / width) * LSAnimation.convertDpToPixel(9, getActivity()));
                            selectDot.setLayoutParams(params1);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // Snap to nearest page
                            if (Math.abs(distance) > LSAnimation.convertDpToPixel(6, getActivity())) {
                                MarginLayoutParams params = (MarginLayoutParams) contentView.getLayoutParams();
                                // Example: 200 px travelled in 100 ms gives 200 / 100 × 100 = 200,
                                // used both as a fling bias added to the margin and as the
                                // animation speed.
                                double velocity = Math.abs(distance) / ((new Date()).getTime() - startTime) * 100;
                                int direction = 1;
                                if (distance < 0)
                                    direction = -1;

                                // Example with width 600: margin -700 and a leftward fling of
                                // velocity 200 give -(-700 - 200) / 600 = 1.5, which rounds to
                                // page 2 and an end margin of -1200.
                                double page = -(float)(params.leftMargin + direction * velocity) / width;
                                currentPage = (int)Math.round(page);
                                if (currentPage >= pageCount)
                                    currentPage = pageCount - 1;
                                else if (currentPage < 0)
                                    currentPage = 0;

                                int endValue = -currentPage * width;

                                // Calculate animation duration
                                int duration = (int) (100 * Math.abs(params.leftMargin - endValue) / velocity);
                                if (duration < 0)
                                    duration = 50;
                                else if (duration > 500)
                                    duration = 500;

                                LSAnimation.leftMarginAnimation(contentView, params.leftMargin, endValue, duration);

                                MarginLayoutParams params1 = (MarginLayoutParams) selectDot.getLayoutParams();
                                endValue = (int)(currentPage * LSAnimation.convertDpToPixel(9, getActivity()));
                                LSAnimation.leftMarginAnimation(selectDot, params1.leftMargin, endValue, duration);
                            } else {
                                int buttonSize = (int) LSAnimation.convertDpToPixel(44, getActivity());
                                // Maps the touch point onto 44dp cells, seven per page; at 88 px
                                // per cell, x 100 and y 200 give page 0, column 1, row 2 and index
                                // 15, drawn from icon_16. This treats each page as exactly seven
                                // cells wide.
                                int page = (int) Math.floor(event.getX() / buttonSize / 7);
                                int column = (int) Math.floor(event.getX() / buttonSize) - page * 7;
                                int row = (int) Math.floor(event.getY() / buttonSize);
                                int type = page * 49 + row * 7 + column;
                                // The last page's empty cells (past the 175th icon) select nothing.
                                if (delegate != null && type < 175)
                                    delegate.selectIcon(type);
                                // A tap closes the picker whether or not an icon was reported.
                                close();
                            }
                            break;
                        }
                    }
	        	return true;
	        }
	    };
	    
	        contentView.setOnTouchListener(handleTouch);
	    }
	    catch (Exception e) {
	        new Debugger(e, this);
	     }
	}
	
	private void addIcons() {
		try {
			// 175 icons at 49 per page gives 3.57, so four pages, the last holding 28 icons in
			// four rows.
			double w = 175 / 49.0;
			pageCount = (int)Math.ceil(w);
			MarginLayoutParams params = (MarginLayoutParams) contentView.getLayoutParams();
			// Relies on the layout giving the container a concrete pixel width, which becomes the
			// page width before the container is widened to span all pages.
			width = params.width;
			params.width = width * pageCount;
			contentView.setLayoutParams(params);
			
			// Page indicator dots
			int w1 = (int) LSAnimation.convertDpToPixel(6, getActivity());
			for (int i=0; i<pageCount; i++) {
				LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(w1, w1);
				// Sizes are whole pixels, so the dot pitch is only approximately the 9dp used to
				// place the selection marker.
				dotParams.setMargins(0, 0, w1/2, 0);
				ImageView dotView = new ImageView(getActivity());
				dotView.setLayoutParams(dotParams);			
				dotView.setBackgroundResource(R.drawable.litedot1);
				dotContainer.addView(dotView);
			}
			
			int w2 = (int) LSAnimation.convertDpToPixel(34, getActivity());
			// Each 34dp icon sits in a 44dp cell with a 5dp inset, shifted by width × i for its
			// page.
			int offset = (int) LSAnimation.convertDpToPixel(44, getActivity());
			int m = (int) LSAnimation.convertDpToPixel(5, getActivity());
			for (int i=0; i<pageCount; i++) {
				for (int j=0; j<7; j++) {
					for (int k=0; k<7; k++) {
						RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(w2, w2);
						buttonParams.setMargins(width * i + k * offset + m, j * offset + m, m, m);
						
						ImageView imageView = new ImageView(getActivity());
						imageView.setLayoutParams(buttonParams);
						// Row-major index across pages; drawable names are one-based, so index 0
						// loads icon_1, and the view id equals the index.
						int id = i * 49 + j * 7 + k;
						imageView.setId(id);
						int resIconID = LSApplication.getAppContext()
			                    .getResources()
			                    .getIdentifier("icon_" + (id + 1), "drawable", LSApplication.getAppContext().getPackageName());
						imageView.setBackgroundResource(resIconID);
						contentView.addView(imageView);
						// Stops all three loops after the 175th icon, leaving the rest of the last
						// page empty.
						if (id + 1 == 175) {
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Splits an index into page, row and column, e.g. 60 gives page 1, row 1, column 4, then
	 * places the highlight 2dp inside that cell and moves the container and marker to that page
	 * without animation.
	 */
	private void setSelectedIcon(int type) {
		try {
			int page = (int) Math.floor(type / 49.0);
			int row = (int) Math.floor((type - page*49) / 7.0);
			int column = type - page*49 - row*7;
			int h = (int) LSAnimation.convertDpToPixel(44, getActivity());
			int m = (int) LSAnimation.convertDpToPixel(2, getActivity());
			MarginLayoutParams params = (MarginLayoutParams) selectImageView.getLayoutParams();
			params.setMargins(width * page + column * h + m, row * h + m, m, m);
			selectImageView.setLayoutParams(params);
			
			currentPage = page;
			MarginLayoutParams params1 = (MarginLayoutParams) selectDot.getLayoutParams();
			params1.leftMargin = (int) (currentPage * LSAnimation.convertDpToPixel(9, getActivity()));
			selectDot.setLayoutParams(params1);
			
			MarginLayoutParams params2 = (MarginLayoutParams) contentView.getLayoutParams();
			params2.leftMargin = -currentPage * width;			
			contentView.setLayoutParams(params2);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * The exit animation matches the entry path, and removal waits for it: 700 ms after a 500 ms
	 * flip, or 300 ms after the 300 ms scale.
	 */
	public void close() {
		try {
	   		 if(flipView!=null) {
			    	LSAnimation.flipLeftAnimation(fragmentView, flipView, 500); 
			    	hide(700);
			    } else {
			    	LSAnimation.scaleExitAnimation(iconsView, 300, 0);
			    	LSAnimation.alphaAnimation(blackoutView, 250, 0, 1f, 0f);
			    	hide(300);
			    }
	   		 
		} catch(Exception e) {
	        new Debugger(e, this);
	    }
	}
	
	/**
	 * Stores the flip source and preselected icon before committing, because onCreateView, which
	 * reads both, runs only after the transaction executes.
	 */
	public void show(View flipView, int selectedIcon) {
		try {
	   		this.flipView = flipView;
			this.selectedIcon = selectedIcon;
			FragmentManager fragmentManager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content, this);
			fragmentTransaction.show(this);
			fragmentTransaction.commit();
	    } catch(Exception e) {
	        new Debugger(e, this);
	    }
	}
	
	public void hide(int startOffset) {
		try {
			final MarkIconsPickerFragment fragment = this;
			// Disabled views skip their touch listeners, so no further tap or swipe can select or
			// close again during the delay.
			fragmentView.setEnabled(false);
			contentView.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					FragmentManager fragmentManager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(fragment); 
					// The removal runs later, possibly after the activity has saved its state,
					// which a plain commit would reject with an exception.
					fragmentTransaction.commitAllowingStateLoss();
				}
			}, startOffset);
	   } catch(Exception e) {
	        new Debugger(e, this);
	    }
	}
	
	/**
	 * Unlike show, leaves flipView as it is, so a fresh fragment uses the scale and fade
	 * animations.
	 */
	public void showScaled(int selectedIcon) {
		try {
			this.selectedIcon = selectedIcon;
			FragmentManager fragmentManager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content, this);
			fragmentTransaction.show(this);			
			fragmentTransaction.commit();
		} catch(Exception e) {
	        new Debugger(e, this);
	    }
	}
	
	
	/**
	 * Without a listener, taps still close the picker but report nothing.
	 */
	public void setListener(MarkIconsPickerListener listener) {
		delegate = listener;
	}
}
