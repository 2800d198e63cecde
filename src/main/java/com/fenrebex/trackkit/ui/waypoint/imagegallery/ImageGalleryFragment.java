package com.fenrebex.trackkit.ui.waypoint.imagegallery;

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

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.OnSwipeTouchListener;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImageGalleryFragment extends Fragment
{
	//region Variable Declaration
	// containers
	private RelativeLayout fragmentView = null;

	// panels and buttons
	private View topView = null;
	private View bottomView = null;
	private Button backButton = null;
	private Button deleteButton = null;
	private Button rotateButton = null;

	// other views
	private TextView titleTextView = null;
	private TouchImageView imageView1 = null;
	private TouchImageView imageView2 = null;
	private YouTubePlayerSupportFragment videoView = null;
	private View videoBackgroundView = null;
	private View clickView = null;
	private ProgressBar imageProgressBar = null;

	// other data
	private boolean panelsHidden = false;
	/**
	 * Always one of imageView1, imageView2 or videoBackgroundView. The two image views alternate
	 * so that one can slide in while the other slides out.
	 */
	private View currentImageView = null;
	private ArrayList<Waypoint> items = null;
	private ArrayList<WaypointMediaItem> contentItems = null;
	private int currentContentItemIndex = 0;
	private int contentItemsCount = 0;
	private String waypointDirectory = "recordingTrack";

	// Youtube player
	private YouTubePlayer player = null;

	// delegates
	private ImageGalleryHandler delegate = null;
	//endregion

	//region Override Methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			fragmentView = (RelativeLayout)inflater.inflate(R.layout.image_gallery, container, false);

			// set outlets
			setOutlets();

			// set views listeners
			setListeners();

			// set click listener ot block events
			fragmentView.findViewById(R.id.imageGalleryProgressView).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1)
				{
					// The overlay consumes touches only while the progress bar is visible, which
					// blocks input during loading or rotating.
					return imageProgressBar.getVisibility() == View.VISIBLE;
				}
			});

			// set default view
			currentImageView = imageView1;

			// start gallery
			prepeareGallery();

			return fragmentView;
		}
		catch(Exception e)
		{
			new Debugger(e, this);
			return null;
		}
	}
	//endregion

	//region Set Outlets & Listeners
	/**
	 * sets all view outlets
	 */
	private void setOutlets()
	{
		try
		{
			// panels
			topView = fragmentView.findViewById(R.id.imageGalleryTopView);
			bottomView = fragmentView.findViewById(R.id.imageGalleryBottomView);

			// buttons & outlets
			backButton = (Button)fragmentView.findViewById(R.id.imageGalleryBackButton);
			deleteButton = (Button)fragmentView.findViewById(R.id.imageGalleryDeleteButton);
			rotateButton = (Button)fragmentView.findViewById(R.id.imageGalleryRotateButton);
			titleTextView = (TextView)fragmentView.findViewById(R.id.imageGalleryTitleTextView);

			// image view and progressbar
			imageView1 = (TouchImageView)fragmentView.findViewById(R.id.imageGalleryImageView1);
			imageView2 = (TouchImageView)fragmentView.findViewById(R.id.imageGalleryImageView2);
			imageProgressBar = (ProgressBar)fragmentView.findViewById(R.id.imageGalleryPorogessBar);

			// video view and background
			videoView = (YouTubePlayerSupportFragment)getChildFragmentManager().findFragmentById(R.id.imageGalleryVideoView);
			// The child fragment's view can still be null at this point, so it is hidden only when
			// it exists.
			if(videoView.getView() != null)
			{
				videoView.getView().setVisibility(View.INVISIBLE);
			}
			videoBackgroundView = fragmentView.findViewById(R.id.imageGalleryVideoBackgroundView);

			// click events view
			clickView = fragmentView.findViewById(R.id.imageGalleryVideoClickView);
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * sets all views listeners
	 */
	private void setListeners()
	{
		try
		{
			// back Button
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(delegate != null) { delegate.backButtonClick(); }
				}
			});

			// rotate Button
			rotateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startProgressBarAnimation();

					// Rotation runs on a new thread and the result is delivered on the main
					// thread. Only the displayed bitmap changes; nothing here writes it back to
					// the file.
					Observable.create(new Observable.OnSubscribe<Bitmap>()
					{
						@Override
						public void call(Subscriber<? super Bitmap> subscriber)
						{
							// The cast holds only for image items; rotateButton is disabled
							// whenever a YouTube item is current.
							Bitmap r = ((BitmapDrawable)((TouchImageView)currentImageView).getDrawable()).getBitmap();

							if(r != null)
							{
								subscriber.onNext(LSAnimation.RotateBitmap(r, -90));
								subscriber.onCompleted();
							}
						}
					}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap>()
					{
						@Override
						public void onCompleted()
						{
							stopProgressBarAnimation();
						}

						// no image shown (nothing to rotate): the progress bar and its touch
						// block go away
						@Override
						public void onError(Throwable throwable)
						{
							stopProgressBarAnimation();
						}

						@Override
						public void onNext(Bitmap o)
						{
							((TouchImageView)currentImageView).setImageBitmap(o);
						}
					});
				}
			});

			// delete Button
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ActionViewFragment actionView = new ActionViewFragment();

					// add cancel and ok buttons
					actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getActivity().getString(R.string.cancel)));
					actionView.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, getActivity().getString(R.string.delete)));

					// set delegate
					actionView.setDelegate(new IActionViewDelegate()
					{
						@Override
						public void buttonClick(int buttonIndex)
						{
							switch(buttonIndex)
							{
								// Index 1 is the second button added, Delete. Index 0, Cancel,
								// only closes the action view.
								case 1:
									// Deleting keeps the position stable. From index 0 the gallery
									// moves forward and then steps back one, because removing item
									// 0 shifts everything down. With 3 items, deleting index 0
									// shows the old item 1 as "1 from 2". From any other index it
									// moves back, and that position is not shifted by the removal.
									int previousIndex = currentContentItemIndex;

									// next image or any other
									if(contentItemsCount > 1)
									{
										if(previousIndex == 0)
										{
											nextContentItem();
											if(currentContentItemIndex > 0) { currentContentItemIndex -= 1; }
										}
										else
										{
											previousContentItem();
										}
									}
									else
									{
										// With a single item there is nothing to move to, so the
										// gallery is closed before the item is removed.
										delegate.backButtonClick();
									}

									// Removal happens after navigation, because
									// next/previousContentItem look up contentItems by the
									// pre-removal index.
									contentItems.remove(previousIndex);
									contentItemsCount -= 1;
									// The delegate receives the flat index across all waypoints'
									// media items, not an index within one waypoint.
									delegate.deleteImage(previousIndex);

									// Shown as a 1-based position, for example "2 from 5".
									titleTextView.setText((currentContentItemIndex + 1) + " " + getActivity().getString(R.string.from) + " " + contentItemsCount);
									break;
							}

							// close action view
							actionView.hide(false, true, false);
						}

						@Override
						public void forceClose(ActionViewFragment actionView, boolean deleted) {}
					});
					actionView.show();
				}
			});

			// image view 1
			imageView1.setOnClickListener(clickListener);
			imageView1.setOnTouchImageViewListener(swipeListener);

			// image view 2
			imageView2.setOnClickListener(clickListener);
			imageView2.setOnTouchImageViewListener(swipeListener);

			// video click listener
			clickView.setOnTouchListener(swipeListenerAdditional);
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}
	//endregion

	//region Click Events
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(panelsHidden)
			{
				final RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)topView.getLayoutParams();
				final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();

				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// animate
						LSAnimation.topMarginAnimation(topView, params1.topMargin, 0, 300);
						LSAnimation.bottomMarginAnimation(bottomView, params2.bottomMargin, 0, 300, 0);
					}
				});
			}
			else
			{
				final RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)topView.getLayoutParams();
				final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();

				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// animate
						LSAnimation.topMarginAnimation(topView, params1.topMargin, (int)LSAnimation.convertDpToPixel(-40, getActivity()), 300);
						LSAnimation.bottomMarginAnimation(bottomView, params2.bottomMargin, (int)LSAnimation.convertDpToPixel(-40, getActivity()), 300, 0);
					}
				});
			}

			// The flag flips right after the animations are posted, so consecutive taps alternate.
			panelsHidden = !panelsHidden;
		}
	};

	private TouchImageView.OnTouchImageViewListener swipeListener = new TouchImageView.OnTouchImageViewListener()
	{
		@Override
		public void onSwipeTop() {}

		@Override
		public void onSwipeRight()
		{
			previousContentItem();
		}

		@Override
		public void onSwipeLeft()
		{
			nextContentItem();
		}

		@Override
		public void onSwipeBottom() {}

		@Override
		public void onMove() {}
	};

	private OnSwipeTouchListener swipeListenerAdditional = new OnSwipeTouchListener(getActivity())
	{
		@Override
		public void onSwipeTop() {}

		@Override
		public void onSwipeRight()
		{
			previousContentItem();
		}

		@Override
		public void onSwipeLeft()
		{
			nextContentItem();
		}

		@Override
		public void onSwipeBottom() {}

		@Override
		public void onClick()
		{
			// A single tap on the video toggles play and pause; a double tap toggles the panels
			// instead.
			if(player != null)
			{
				if(player.isPlaying())
				{
					player.pause();
				}
				else
				{
					player.play();
				}
			}
		}

		@Override
		public void onDoubleClick()
		{
			clickListener.onClick(null);
		}
	};
	//endregion

	//region Business Logic
	/**
	 * @param item waypoint item
	 * @param waypoint waypoint object
	 * @param animate does need a animation while scrolling
	 * @param leftAnimation if its scrolled to left or right
	 */
	private void setItem(final WaypointMediaItem item, final Waypoint waypoint, boolean animate, boolean leftAnimation)
	{
		try
		{
			if(items != null && waypoint != null)
			{
				// set item
				titleTextView.setText((currentContentItemIndex + 1) + " " + getActivity().getString(R.string.from) + " " + contentItemsCount);

				// depending if it has to animate
				if(animate)
				{
					// animations
					final Animation animation;
					final Animation animationNext;

					// choose the animations depending of scrolling direction
					if(!leftAnimation)
					{
						animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left);
						animationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left_next);
					}
					else
					{
						animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right);
						animationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right_next);
					}

					// load image depending on type of item
					if(item.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.YOUTUBE)
					{
						rotateButton.setEnabled(false);

						// set the video background anim
						if(!currentImageView.equals(videoBackgroundView))
						{
							// The video background slides in as a placeholder. When the slide ends
							// it is hidden and the player view is shown.
							final View nextView = videoBackgroundView;

							// add listener to animation
							animation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation) {}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									((TouchImageView)currentImageView).setImageDrawable(null);
									currentImageView.setVisibility(View.INVISIBLE);
									currentImageView = videoBackgroundView;
									currentImageView.setVisibility(View.INVISIBLE);
									videoView.getView().setVisibility(View.VISIBLE);
								}
							});

							// start animations
							((TouchImageView)currentImageView).resetZoom();
							nextView.setVisibility(View.VISIBLE);
							nextView.startAnimation(animationNext);
							currentImageView.startAnimation(animation);
						}

						// set click view
						clickView.setVisibility(View.VISIBLE);

						if(player != null)
						{
							player.pause();

							// set new video url
							player.cueVideo(item.getUrl());
						}
						else
						{
							startProgressBarAnimation();

							// Initializing video player with developer key
							videoView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener()
							{
								@Override
								public void onInitializationSuccess(YouTubePlayer.Provider arg0, YouTubePlayer arg1, boolean arg2)
								{
									player = arg1;

									player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener()
									{
										@Override
										public void onStopped()
										{
											clickView.bringToFront();
										}

										@Override
										public void onSeekTo(int arg0) {}

										@Override
										public void onPlaying()
										{
											// remove and add clicking view
											fragmentView.removeView(clickView);
											// While playing, clickView is reinserted just below
											// the progress bar in the child order instead of on
											// top. On pause or stop it is brought back to the
											// front so taps reach it again.
											fragmentView.addView(clickView, fragmentView.indexOfChild(imageProgressBar));
										}

										@Override
										public void onPaused()
										{
											clickView.bringToFront();
										}

										@Override
										public void onBuffering(boolean arg0) {}
									});

									// hide full screen button
									player.setShowFullscreenButton(false);

									// When the player was restored, it keeps its previous video
									// instead of cueing this one.
									if(!arg2)
									{
										// player was not restored, so cue a video
										arg1.cueVideo(item.getUrl());
									}

									// stop activity indicator anim
									stopProgressBarAnimation();
								}

								@Override
								public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult arg1)
								{
									// stop activity indicator anim
									stopProgressBarAnimation();
								}
							});
						}
					}
					else
					{
						// clickView is removed for images so that taps and swipes reach the
						// TouchImageView listeners.
						rotateButton.setEnabled(true);
						clickView.setVisibility(View.GONE);

						// animating the new image
						final View nextView;

						// depending of current content
						if(currentImageView.equals(videoBackgroundView))
						{
							// Leaving a video releases the player, so the next YouTube item goes
							// through initialize again. The video background is shown in place of
							// the player so that something visible slides out.
							if(player != null)
							{
								player.release();
								player = null;
							}

							// show video background instead of the player
							currentImageView.setVisibility(View.VISIBLE);
							videoView.getView().setVisibility(View.INVISIBLE);

							nextView = imageView1;
						}
						else if(currentImageView.equals(imageView1))
						{
							nextView = imageView2;
							((TouchImageView)currentImageView).resetZoom();
						}
						else
						{
							nextView = imageView1;
							((TouchImageView)currentImageView).resetZoom();
						}

						// set next view visible
						nextView.setVisibility(View.VISIBLE);

						// animations
						animation.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation)
							{
								if(currentImageView == nextView) return;
								if(TouchImageView.class.isInstance(currentImageView))
								{
									((TouchImageView)currentImageView).setImageDrawable(null);
								}
								currentImageView.setVisibility(View.INVISIBLE);
								// currentImageView changes only when the outgoing animation ends,
								// so until then it still points at the view sliding out.
								currentImageView = nextView;
							}
						});

						// start image loading task
						ContentItemTask task = new ContentItemTask();
						task.item = item;
						task.waypoint = waypoint;
						task.anim1 = animationNext;
						task.anim2 = animation;
						// Argument order matters: params[0] is the incoming view that gets the new
						// bitmap and animationNext, params[1] is the outgoing current view that
						// gets animation.
						task.execute(nextView, currentImageView);
					}
				}
				else
				{
					if(item.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.YOUTUBE)
					{
						rotateButton.setEnabled(false);

						// show video background
						currentImageView = videoBackgroundView;
						// Without animation, the background stays visible until initialization
						// succeeds; the swap to the player happens there.
						currentImageView.setVisibility(View.VISIBLE);
						clickView.setVisibility(View.VISIBLE);

						// Initializing video player with developer key
						videoView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener()
						{
							@Override
							public void onInitializationSuccess(YouTubePlayer.Provider arg0, YouTubePlayer arg1, boolean arg2)
							{
								player = arg1;

								player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener()
								{
									@Override
									public void onStopped()
									{
										clickView.bringToFront();
									}

									@Override
									public void onSeekTo(int arg0) {}

									@Override
									public void onPlaying()
									{
										// remove and add clicking view
										fragmentView.removeView(clickView);
										fragmentView.addView(clickView, fragmentView.indexOfChild(imageProgressBar));
									}

									@Override
									public void onPaused()
									{
										clickView.bringToFront();
									}

									@Override
									public void onBuffering(boolean arg0) {
									}
								});

								videoView.getView().setVisibility(View.VISIBLE);
								currentImageView.setVisibility(View.INVISIBLE);

								// hide full screen button
								player.setShowFullscreenButton(false);

								if(!arg2)
								{
									// player was not restored, so cue a video
									arg1.cueVideo(item.getUrl());
								}
							}

							@Override
							public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult arg1)
							{
								// stop activity indicator anim
								stopProgressBarAnimation();
							}
						});
					}
					else
					{
						rotateButton.setEnabled(true);
						currentImageView.setVisibility(View.VISIBLE);
						// Without animation, the image is decoded synchronously on the calling
						// thread into the current view.
						setImage((TouchImageView)currentImageView, item, waypoint);
					}
				}
			}
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * in case its an image its set to the given imageview
	 * @param view imageview
	 * @param item waypoint media item
	 * @param waypoint waypoint object
	 */
	private void setImage(TouchImageView view, WaypointMediaItem item, Waypoint waypoint)
	{
		try
		{
			File imageFile;

			// get file depending if its an remote image or single image
			if(item.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE)
			{
				// Local image path, for example with the default directory, waypoint id 7 and item
				// id 3: "recordingTrack/image_7_3.jpg". ContentItemTask builds the same path and
				// must stay in sync.
				imageFile = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory + "/image_" + waypoint.getId() + "_" + item.getId() + ".jpg");
			}
			else
			{
				// Other items are looked up by the hashCode of their URL as the file name.
				// ContentItemTask builds the same path and must stay in sync.
				imageFile = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory + "/" + item.getUrl().hashCode() + ".jpg");
			}

			// check if file exists
			if(imageFile.exists())
			{
				// load image data from file
				view.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
				view.postInvalidate();
			}
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @void view image gallery from images at a given start position
	 */
	private void prepeareGallery()
	{
		try
		{
			// The start index is a flat index across all waypoints' media items.
			// Because contentItemsCount > currentContentItemIndex >= 0 means the item exists,
			// the search loop below ends on the waypoint that holds it.
			if(contentItemsCount > currentContentItemIndex)
			{
				// find related waypoint
				WaypointMediaItem item = contentItems.get(currentContentItemIndex);
				int waypointIndex = 0;
				Waypoint waypoint = items.get(waypointIndex);
				while(!waypoint.getMediaItems().contains(item))
				{
					waypointIndex += 1;
					waypoint = items.get(waypointIndex);
				}

				// set current item
				setItem(item, waypoint, false, false);
			}
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @void view next content item from list slide in right
	 */
	private void nextContentItem()
	{
		try
		{
			// With zero or one item, swipes do nothing.
			if(contentItemsCount > 1)
			{
				currentContentItemIndex += 1;
				// Wraps around; with 3 items, next from index 2 goes to 0.
				if(currentContentItemIndex >= contentItemsCount)
				{
					currentContentItemIndex = 0;
				}

				// find waypoint
				WaypointMediaItem item = contentItems.get(currentContentItemIndex);
				int waypointIndex = 0;
				Waypoint waypoint = items.get(waypointIndex);
				// Every item in contentItems came from one of these waypoints in setItems, so this
				// search finds it unless items changed since then.
				while(!waypoint.getMediaItems().contains(item))
				{
					waypointIndex += 1;
					waypoint = items.get(waypointIndex);
				}

				setItem(item, waypoint, true, false);
			}
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @void view previous content item from list slide in left
	 */
	private void previousContentItem()
	{
		try
		{
			if(contentItemsCount > 1)
			{
				currentContentItemIndex -= 1;
				// Wraps around; with 3 items, previous from index 0 goes to 2.
				if(currentContentItemIndex < 0)
				{
					currentContentItemIndex = contentItemsCount - 1;
				}

				// find waypoint
				WaypointMediaItem item = contentItems.get(currentContentItemIndex);
				int waypointIndex = 0;
				Waypoint waypoint = items.get(waypointIndex);
				while(!waypoint.getMediaItems().contains(item))
				{
					waypointIndex += 1;
					waypoint = items.get(waypointIndex);
				}

				setItem(item, waypoint, true, true);
			}
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @void start the progressbar running animation
	 */
	private void startProgressBarAnimation()
	{
		try { imageProgressBar.setVisibility(View.VISIBLE); } catch (Exception e){ new Debugger(e, this); }
	}

	/**
	 * @void stops the progressbar running animation
	 */
	private void stopProgressBarAnimation()
	{
		try { imageProgressBar.setVisibility(View.INVISIBLE); } catch (Exception e){ new Debugger(e, this); }
	}
	//endregion

	//region Injection & Show / Hide
	/**
	 * @param items list of items with media items
	 * @void injects possible items and pictures
	 */
	public void setItems(ArrayList<Waypoint> items)
	{
		try
		{
			this.items = items;

			// The count is reset even for null items, so a null list leaves the gallery with
			// nothing to show.
			contentItemsCount = 0;

			if(items != null)
			{
				// go and add all media item locations
				contentItems = new ArrayList<WaypointMediaItem>();
				for(Waypoint item : items)
				{
					// contentItemsCount must stay equal to contentItems.size(); the delete handler
					// keeps both in step.
					contentItemsCount += item.getMediaItemCount();
					contentItems.addAll(item.getMediaItems());
				}
			}
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @param directory directory where the image is stored
	 * @void inject waypoint folder
	 */
	public void setWaypointDirectory(String directory)
	{
		waypointDirectory = directory;
	}

	/**
	 * @param startAtIndex which image to be displayed first
	 * @void show the image gallery including slide animation
	 */
	public void show(int startAtIndex)
	{
		try
		{
			// set index
			currentContentItemIndex = startAtIndex;

			FragmentManager fragmentManager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content, this);
			fragmentTransaction.setCustomAnimations(R.anim.gallery_scale_enter, R.anim.gallery_scale_exit);
			fragmentTransaction.show(this);
			fragmentTransaction.commit();
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @void hides the image gallery from parent by the scale out animation
	 */
	public void hide()
	{
		try
		{
			// release youtube player
			if(player != null)
			{
				player.release();
				player = null;
			}

			// hide image gallery
			final FragmentManager fragmentManager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			if(videoView != null)
			{
				// The player fragment is removed from the gallery's child fragment manager, where it
				// lives, after the player has been released.
				getChildFragmentManager().beginTransaction().remove(videoView).commit();
			}
			fragmentTransaction.setCustomAnimations(R.anim.gallery_scale_enter, R.anim.gallery_scale_exit);
			fragmentTransaction.hide(this);
			fragmentTransaction.commit();

			final ImageGalleryFragment fragment1 = this;

			// remove the fragment once the hide animation is over
			Handler handler = new Handler();
			// The gallery itself is removed in a second transaction 300 ms later, after the hide
			// has had time to animate.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(fragment1);
					fragmentTransaction.commitAllowingStateLoss();
				}
			}, 300);
		}
		catch(Exception e)
		{
			new Debugger(e, this);
		}
	}

	/**
	 * @param listener class of type ImageGalleryHandler which is called in certain events
	 * @void set the parent as ImageGalleryHandler to abel the gallery to call methods
	 */
	public void setListener(ImageGalleryHandler listener)
	{
		delegate = listener;
	}
	//endregion

	//region Inner Class - Image Loading Task
	private class ContentItemTask extends AsyncTask<View, Void, Bitmap>
	{
		//region Variable Declaration
		private TouchImageView imageViewFirst = null;
		private View imageViewNext = null;
		public Waypoint waypoint = null;
		public WaypointMediaItem item = null;
		public Animation anim1 = null;
		public Animation anim2 = null;
		//endregion

		//region Implemented Methods
		@Override
		protected Bitmap doInBackground(View... params)
		{
			// outlets
			imageViewFirst = (TouchImageView)params[0];
			imageViewNext = params[1];

			File imageFile;

			// get file depending if its an remote image or single image
			if(item.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE)
			{
				imageFile = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory + "/image_" + waypoint.getId() + "_" + item.getId() + ".jpg");
			}
			else
			{
				imageFile = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory + "/" + item.getUrl().hashCode() + ".jpg");
			}

			// check if file exists
			if(imageFile.exists())
			{
				// load image data from file
				return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}
			else { return null; }
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A missing or undecodable file gives null. The incoming view then keeps no image and
			// is not animated in.
			if(result != null)
			{
				// set image
				imageViewFirst.setImageBitmap(result);
				imageViewFirst.startAnimation(anim1);
				stopProgressBarAnimation();
			}
			// The outgoing view always animates out, even when no bitmap was loaded. Its animation
			// listener is what hands currentImageView over to the incoming view, so skipping this
			// would leave the old view marked as current.
			imageViewNext.startAnimation(anim2);
		}
		//endregion
	}
	//endregion
}
