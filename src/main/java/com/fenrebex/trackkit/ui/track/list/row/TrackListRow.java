/*
 * A list row view that shows one track's title, its time with distance, and its tag with activity
 * type, and that can slide a hidden action panel in beside its content. loadView inflates the
 * layout and binds the child views through setOutlers; setContent fills the three text lines and
 * first closes the panel and leaves delete mode, so a reused row starts in a plain state.
 * setRowListener connects swipes, the check box and the buttons to a TrackListRowListener. What
 * the upload button calls depends on the type last given to setUnloadButtonType. Most methods
 * catch every exception and hand it to Debugger instead of throwing.
 */
package com.fenrebex.trackkit.ui.track.list.row;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.Formatter;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.OnSwipeTouchListener;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverter;
import com.fenrebex.trackkit.options.units.MeasurementUnitsConverterResult;
import com.fenrebex.trackkit.track.TrackCache;

/**
 * The track list row
 */
public class TrackListRow extends FrameLayout implements ListRow {

    private TextView topTitleTextView;
    private TextView middleTitleTextView;
    private TextView bottomTitleTextView;

    private Button deleteButton;
    private CheckBox deleteCheckBox;
    private Button optimizeButton;

    private Button uploadButton;
    private Button shareButton;
    private Button editButton = null;
    private Button moreButton;

    /**
     * While true, swipes and the more button do nothing, a row tap is not reported, and the check
     * box is shown instead.
     */
    private boolean deleteMode;
    /**
     * Records whether the panel is open; show and hide only act when it differs, so calling either
     * twice has no further effect.
     */
    private boolean additionalMenuShow;
    private View contentView = null;
    private View additionalView = null;

    private View swipeView = null;

    /**
     * When false, swipes and the more button cannot open or close the panel, but a tap still
     * selects the row.
     */
    private boolean deletable = true;
    private int position;

    /**
     * 0 makes the upload button report uploadButtonClick and 1 makes it report updateButtonClick;
     * 2 and any other value only change or keep the image, and a click then calls no listener
     * method.
     */
    private int uploadButtonType = 0;

    public TrackListRow(Context context) {
        super(context);
    }

    public TrackListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Load view of track list row
     */
    public static TrackListRow loadView(Context context) {
        // Returns null on any failure, for example when the layout root is not a TrackListRow, so
        // callers must check the result; with a null parent the root's XML layout parameters are
        // not applied.
        TrackListRow localTrackRow = null;
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            localTrackRow = (TrackListRow) layoutInflater.inflate(R.layout.local_track_list_row, null);
            // Must run before any other method is used; otherwise the fields are null and each
            // later call fails inside its own try and is only logged.
            localTrackRow.setOutlers();
        } catch (Exception e) {
            new Debugger(e);
            localTrackRow = null;
        }
        return localTrackRow;
    }

    /**
     * Sets track row outlers
     */
    private void setOutlers() {
        // The first lookup that throws, such as a cast to the wrong widget type, leaves every
        // later field in this block null.
        try {
            topTitleTextView = (TextView) findViewById(R.id.localTrackRowTopTextView);
            middleTitleTextView = (TextView) findViewById(R.id.localTrackRowMiddleTextView);
            bottomTitleTextView = (TextView) findViewById(R.id.localTrackRowBottomTextView);

            deleteButton = (Button) findViewById(R.id.localTrackRowDeleteButton);
            deleteCheckBox = (CheckBox) findViewById(R.id.localTrackRowDeleteCheckBox);

            contentView = findViewById(R.id.localTrackRowContentView);
            additionalView = findViewById(R.id.localTrackRowAdditionalView);

            uploadButton = (Button) findViewById(R.id.localTrackRowUploadButton);
            shareButton = (Button) findViewById(R.id.localTrackRowShareButton);
            editButton = (Button) findViewById(R.id.localTrackRowEditButton);
            moreButton = (Button) findViewById(R.id.localTrackRowMoreButton);

            optimizeButton = (Button) findViewById(R.id.localTrackRowOptimizeButton);

            swipeView = findViewById(R.id.localTrackRowSwipeView);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void setContentWidth(int width) {
        try {
            // Only the width changes; the left margin that the panel animations move is kept.
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = width;
            contentView.setLayoutParams(params);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Sets content
     */
    public void setContent(TrackCache trackCahce) {
        try {
            // Closed without animation so that a recycled row never shows the previous track's
            // open panel, even briefly.
            if (additionalMenuShow) {
                hideAdditionalMenu(false);
                moreButton.setSelected(false);
            }

            // setDeleteMode(false) also clears the check box, so no earlier checked state carries
            // over.
            if (deleteMode) {
                setDeleteMode(false);
            }

            // Title falls back from name to file name to an empty string; for example, name "" and
            // file name "a.gpx" shows "a.gpx".
            if (trackCahce.getName() != null && !trackCahce.getName().equals(""))
                topTitleTextView.setText(trackCahce.getName());
            else if (trackCahce.getFileName() != null && !trackCahce.getFileName().equals(""))
                topTitleTextView.setText(trackCahce.getFileName());
            else
                topTitleTextView.setText("");

            // If the converter yields "5.2" and "km", the middle line reads the formatted time
            // followed by " (5.2km)", with no space between value and unit.
            MeasurementUnitsConverterResult converterResult = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(trackCahce.getDistance());
            String str = String.format(" (%s%s)", converterResult.getStringValue(), converterResult.getMeasurementUnitString());
            middleTitleTextView.setText(Formatter.timeIntToString(trackCahce.getTime()) + str);

            String str2;
            // Tag and activity name are joined by " | ", or only the activity name is shown when
            // the tag is null or empty; the type indexes activityTypes, so a type outside that
            // array throws and leaves the bottom line's earlier text in place.
            if (trackCahce.getTag() != null && !trackCahce.getTag().isEmpty())
                str2 = String.format("%s | %s", trackCahce.getTag(), getContext().getResources().getString(AdditionalFunctions.activityTypes[trackCahce.getType()]));
            else
                str2 = getContext().getResources().getString(AdditionalFunctions.activityTypes[trackCahce.getType()]);
            bottomTitleTextView.setText(str2);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public boolean isAdditionalMenuShow() {
        return additionalMenuShow;
    }

    /**
     * Shows additional menu
     */
    public void showAdditionalMenu(boolean animated) {
        try {
            // Opening pushes the content right by the panel's measured width and moves the panel's
            // left margin to 0, so it slides in from the left over 300 ms; before the first layout
            // pass the measured width is 0 and the content does not move.
            if (!additionalMenuShow) {
                ViewGroup.MarginLayoutParams paramsContentView = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                ViewGroup.MarginLayoutParams paramsAdditionalView = (ViewGroup.MarginLayoutParams) additionalView.getLayoutParams();

                if (animated) {
                    LSAnimation.leftMarginAnimation(contentView, paramsContentView.leftMargin, additionalView.getMeasuredWidth(), 300);
                    LSAnimation.leftMarginAnimation(additionalView, paramsAdditionalView.leftMargin, 0, 300);
                } else {
                    paramsContentView.leftMargin = additionalView.getMeasuredWidth();
                    contentView.setLayoutParams(paramsContentView);
                    paramsAdditionalView.leftMargin = 0;
                    additionalView.setLayoutParams(paramsAdditionalView);
                }
                // The flag is set at once, even while the animation is still running.
                additionalMenuShow = true;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Hides additional menu
     */
    public void hideAdditionalMenu(boolean animated) {
        try {
            if (additionalMenuShow) {
                ViewGroup.MarginLayoutParams paramsContentView = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                ViewGroup.MarginLayoutParams paramsAdditionalView = (ViewGroup.MarginLayoutParams) additionalView.getLayoutParams();

                if (animated) {
                    // Reverses the opening: the content returns to margin 0 and the panel's margin
                    // goes to minus its width, which places it just off the left edge.
                    LSAnimation.leftMarginAnimation(contentView, paramsContentView.leftMargin, 0, 300);
                    LSAnimation.leftMarginAnimation(additionalView, paramsAdditionalView.leftMargin, -1 * additionalView.getMeasuredWidth(), 300);
                } else {
                    paramsContentView.leftMargin = 0;
                    contentView.setLayoutParams(paramsContentView);
                    paramsAdditionalView.leftMargin = -1 * additionalView.getMeasuredWidth();
                    additionalView.setLayoutParams(paramsAdditionalView);
                }
                additionalMenuShow = false;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Sets delete mode
     */
    @Override
    public void setDeleteMode(boolean mode) {
        try {
            deleteMode = mode;
            // The box is cleared both when entering and when leaving delete mode; INVISIBLE keeps
            // its space, so the texts do not shift.
            deleteCheckBox.setChecked(false);
            if (deleteMode)
                deleteCheckBox.setVisibility(View.VISIBLE);
            else
                deleteCheckBox.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Sets the checked state of the delete check box
     */
    @Override
    public void setDeleteButtonChecked(boolean checked) {
        try {
            // A programmatic change does not fire the click listener, so deleteButtonChangeState
            // is reported only when the user taps the box.
            deleteCheckBox.setChecked(checked);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Sets listener
     *
     * @param listener - the listener
     */
    public void setRowListener(final TrackListRowListener listener) {
        // A null listener leaves any listeners set by an earlier call in place.
        if (listener != null) {
            try {

                final TrackListRow row = this;

                // Each swipe tells the listener before its animation starts; a swipe right opens
                // the panel and a swipe left closes it, and the more button's selected state is
                // kept in step with the panel.
                swipeView.setOnTouchListener(new OnSwipeTouchListener(LSApplication.getActivityContext()) {
                    public void onSwipeRight() {
                        if (!deleteMode && deletable) {
                            listener.rightSwipe(row);
                            showAdditionalMenu(true);
                            moreButton.setSelected(true);
                        }
                    }

                    public void onSwipeLeft() {
                        if (!deleteMode && deletable) {
                            listener.leftSwipe(row);
                            hideAdditionalMenu(true);
                            moreButton.setSelected(false);
                        }
                    }

                    // Only delete mode blocks a tap here; deletable is not checked.
                    public void onClick() {
                        if (!deleteMode) {
                            listener.selectRow(row);
                        }
                    }
                });

                // The button's selected state acts as the record of whether the panel is open;
                // swipes and setContent update it, which keeps this toggle in step with the panel.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!deleteMode && deletable)
                            if (moreButton.isSelected()) {
                                listener.leftSwipe(row);
                                hideAdditionalMenu(true);
                                moreButton.setSelected(false);
                            } else {
                                listener.rightSwipe(row);
                                showAdditionalMenu(true);
                                moreButton.setSelected(true);
                            }
                    }
                });

                // The optimize, delete, share and edit buttons report their clicks regardless of
                // delete mode or deletable.
                optimizeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.optimizeButtonClick(row);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.deleteButtonClick(row);
                    }
                });

                deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sends the box's state after the tap has toggled it.
                        listener.deleteButtonChangeState(row, ((CheckBox) v).isChecked());
                    }
                });

                uploadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (uploadButtonType) {
                            case 0:
                                listener.uploadButtonClick(row);
                                break;
                            case 1:
                                listener.updateButtonClick(row);
                                break;
                            default:
                                break;
                        }
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.shareButtonClick(row);
                    }
                });

                editButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null)
                            listener.editButtonClick(row);
                    }
                });
            } catch (Exception e) {
                new Debugger(e, this);
            }
        }
    }

    public void setUnloadButtonType(int type) {
        try {
            // An unknown type is still stored, but the upload button keeps its previous image.
            uploadButtonType = type;
            switch (uploadButtonType) {
                case 0:
                    uploadButton.setBackgroundResource(R.drawable.t_upload);
                    break;
                case 1:
                    uploadButton.setBackgroundResource(R.drawable.t_update);
                    break;
                case 2:
                    uploadButton.setBackgroundResource(R.drawable.t_gotoserverlist);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Sets authorization style
     *
     * @param authorizationStyle - if true, the upload button is shown, else it is hidden
     */
    public void setAuthorizationStyle(boolean authorizationStyle) {
        try {
            // The image is set again from the stored type before the button is shown; INVISIBLE
            // keeps the button's space in the layout.
            if (authorizationStyle) {
                switch (uploadButtonType) {
                    case 0:
                        uploadButton.setBackgroundResource(R.drawable.t_upload);
                        break;
                    case 1:
                        uploadButton.setBackgroundResource(R.drawable.t_update);
                        break;
                    case 2:
                        uploadButton.setBackgroundResource(R.drawable.t_gotoserverlist);
                        break;
                    default:
                        break;
                }
                uploadButton.setVisibility(View.VISIBLE);
            } else
                uploadButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Stored for callers only; nothing in this class reads it.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    public TextView getBottomTitleTextView() {
        return bottomTitleTextView;
    }
}
