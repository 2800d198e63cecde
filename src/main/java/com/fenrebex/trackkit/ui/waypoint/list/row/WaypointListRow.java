package com.fenrebex.trackkit.ui.waypoint.list.row;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrebex.trackkit.Formatter;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.OnSwipeTouchListener;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.text.SimpleDateFormat;

/**
 * A custom view for the row in a waypoint list view
 */
public class WaypointListRow extends FrameLayout {

    private Button mapButton;
    private Button deleteButton;
    private CheckBox deleteCheckBox = null;
    private TextView topTitleTextView;
    private TextView middleTitleTextView;
    private TextView bottomTitleTextView;

    private ImageView iconImageView;
    private ImageView noteImageView;
    private ImageView soundImageView;
    private ImageView fotoImageView;

    /** The content view of the row */
    private View contentView = null;
    /** The additional view of the row */
    private View additionalView = null;

    /**The index position of the waypoint in the listview*/
    private int position;
    
    private boolean deleteMode;
    /**
     * Tracks whether the additional menu is open. It is set as soon as an animation starts, not
     * when it ends.
     */
    private boolean additionalMenuShow;

    /** flag to determine if waypts are deletable */
    private boolean deletable = true;

    /**
     * Constructor for a WaypointListRow
     * @param context the context to get this view
     */
    public WaypointListRow(Context context) {
        super(context);
    }

    /**
     * Constructor for a WaypointListRow
     * @param context the context to get this view
     * @param attrs the attributes for this view
     */
    public WaypointListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for a WaypointListRow
     * @param context the context to get this view
     * @param attrs the attributes for this view
     * @param defStyle the style to use
     */
    public WaypointListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Load in a default view
     * @param context the context to get this view
     */
    public static WaypointListRow loadView(Context context) {
        WaypointListRow result;
        try {
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout's root element must be a WaypointListRow, or
            // the cast fails and null is returned.
            result = (WaypointListRow)li.inflate(R.layout.waypoint_list_row, null);
            // The outlets must be looked up before any setter is used, since every setter goes
            // through them.
            result.setOutlers();

        } catch (Exception e) {
            new Debugger(e);
            result = null;
        }

        return result;
    }

    /** Set the image icon
     * @param type the type of icon to show */
    private void setIcon(int type) {
        try {
            // Maps type to a drawable named icon_(type+1): type 0 gives icon_1 and type 4 gives
            // icon_5. getIdentifier returns 0 when no drawable has that name.
            int resIconID = LSApplication
                    .getAppContext()
                    .getResources()
                    .getIdentifier("icon_" + (type + 1), "drawable",
                            LSApplication.getAppContext().getPackageName());
            iconImageView.setImageResource(resIconID);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Get the reference to all of the UI outlets */
    private void setOutlers() {
        try {
            topTitleTextView = (TextView)findViewById(R.id.waypointListRowTopTextView);
            middleTitleTextView = (TextView)findViewById(R.id.waypointListRowMiddleTextView);
            bottomTitleTextView = (TextView)findViewById(R.id.waypointListRowBottomTextView);

            iconImageView = (ImageView)findViewById(R.id.waypointListRowIconView);
            noteImageView = (ImageView)findViewById(R.id.waypointListRowNoteImageView);
            soundImageView = (ImageView)findViewById(R.id.waypointListRowSoundImageView);
            fotoImageView = (ImageView)findViewById(R.id.waypointListRowFotoImageView);
            mapButton = (Button)findViewById(R.id.waypointListRowMapButton);
            deleteButton = (Button)findViewById(R.id.waypointListRowDeleteButton);

            deleteCheckBox = (CheckBox)findViewById(R.id.waypointListDeleteCheckBox);

            contentView = (View)findViewById(R.id.waypointListRowContentView);
            additionalView = (View)findViewById(R.id.waypointListRowAdditionalView);

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set the width of the content view
     * @param width the width to set the content view to */
    public void setContentWidth(int width) {
        try {
            //Initial the size of the contentView
            LayoutParams params = (LayoutParams)contentView.getLayoutParams();
            params.width = width;
            contentView.setLayoutParams(params);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set the content of the waypoint list row
     * @param waypoint the waypoint to use to customize the ui */
    public void setContent(Waypoint waypoint) {
        try {

            // A recycled row may still have its menu open or delete mode on. Both are reset
            // without animation before the row is rebound.
            if (additionalMenuShow) {
                this.hideAdditionalMenu(false);
            }

            if (deleteMode) {
                this.setDeleteMode(false);
            }

            // "HH" is a 24-hour clock, so 01:30 and 13:30 show as distinct times.
            SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm");
            topTitleTextView.setText(dateFormater.format(waypoint.getCreateDate()));
            middleTitleTextView.setText(waypoint.getName());
            bottomTitleTextView.setText(Formatter.latLngToString(waypoint.getCoordinate()));

            // A null or empty note hides the note icon.
            if (waypoint.getNote() != null && !waypoint.getNote().equals("")) {
                noteImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so the other icons do not shift.
                noteImageView.setVisibility(View.INVISIBLE);
            }

            if (waypoint.isSound()) {
                soundImageView.setVisibility(View.VISIBLE);
            } else {
                soundImageView.setVisibility(View.INVISIBLE);
            }

            if (waypoint.getMediaItemCount() > 0) {
                fotoImageView.setVisibility(View.VISIBLE);
            } else {
                fotoImageView.setVisibility(View.INVISIBLE);
            }

            this.setIcon(waypoint.getType());

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Returns true if the additional menu is show
     * @return true if the additional menu is show */
    public boolean isAdditionalMenuShow() {
        return additionalMenuShow;
    }

    /** Show the additional menu of the row
     * @param animate true to animate the showing, false otherwise */
    public void showAdditionalMenu(boolean animate) {
        try {
            if (!additionalMenuShow) {
                // The two views are placed by their left margins. With a menu 120 px wide, open
                // gives content 120 and menu 0; closed gives content 0 and menu -120.
                MarginLayoutParams params = (MarginLayoutParams)contentView.getLayoutParams();
                MarginLayoutParams paramsO = (MarginLayoutParams)additionalView.getLayoutParams();

                if (animate) {
                    // The animations take 300 ms, but the flag below changes at once.
                    LSAnimation.leftMarginAnimation(contentView, params.leftMargin,
                            additionalView.getMeasuredWidth(), 300);
                    LSAnimation.leftMarginAnimation(additionalView, paramsO.leftMargin, 0, 300);
                } else {
                    // getMeasuredWidth is 0 before the first measure pass, so opening before
                    // layout leaves the margins unchanged.
                    params.leftMargin = additionalView.getMeasuredWidth();
                    contentView.setLayoutParams(params);
                    paramsO.leftMargin = 0;
                    additionalView.setLayoutParams(paramsO);
                }

                additionalMenuShow = true;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Hide the additional menu of the row
     * @param animate true to animate the hide,  false otherwise */
    public void hideAdditionalMenu(boolean animate) {
        try {
            // Does nothing if the menu is already closed, so repeated calls are harmless.
            if (additionalMenuShow) {
                MarginLayoutParams params = (MarginLayoutParams)contentView.getLayoutParams();
                MarginLayoutParams paramsO = (MarginLayoutParams)additionalView.getLayoutParams();
                if (animate) {
                    LSAnimation.leftMarginAnimation(contentView, params.leftMargin, 0, 300);
                    LSAnimation.leftMarginAnimation(additionalView, paramsO.leftMargin, -additionalView.getMeasuredWidth(), 300);
                } else {
                    params.leftMargin = 0;
                    contentView.setLayoutParams(params);
                    paramsO.leftMargin = -additionalView.getMeasuredWidth();
                    additionalView.setLayoutParams(paramsO);
                }
                additionalMenuShow = false;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set the delete mode of the row
     * @param deleteMode true to set the delete mode, false otherwise */
    public void setDeleteMode(boolean deleteMode) {
        try {

            // Only swaps the icon and the checkbox; the checked state is not touched.
            this.deleteMode = deleteMode;

            if (this.deleteMode) {
                iconImageView.setVisibility(View.INVISIBLE);
                deleteCheckBox.setVisibility(View.VISIBLE);
            } else {
                iconImageView.setVisibility(View.VISIBLE);
                deleteCheckBox.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set the delete button checked
     * @param checked true to set the the checked state, false otherwise */
    public void setDeleteButtonChecked(boolean checked) {
        try {
            deleteCheckBox.setChecked(checked);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set the listener for this row
     * @param listener to set as the listener of this row */
    public void setRowListener(final IWaypointListRowListener listener) {
        // A null listener keeps whatever listeners were set before.
        if (listener != null) {

            try {
                final WaypointListRow row = this;

                // Each call replaces the touch and button listeners, so rebinding a recycled row
                // drops its earlier listener.
                this.setOnTouchListener(new OnSwipeTouchListener(LSApplication.getActivityContext()) {

                    @Override
                    public void onSwipeRight() {
                        // In delete mode swipes and taps are ignored; swipes also require the row
                        // to be deletable.
                        if (!deleteMode) {
                            if (deletable) {
                                // The listener is told first so it can close the previously opened
                                // row before this one opens.
                                listener.rightSwipe(row);
                                showAdditionalMenu(true);
                            }
                        }
                    }

                    @Override
                    public void onSwipeLeft() {
                        if (!deleteMode) {
                            if (deletable) {
                                listener.leftSwipe(row);
                                hideAdditionalMenu(true);
                            }
                        }
                    }

                    @Override
                    public void onClick() {
                        if (!deleteMode) {
                            listener.selectRow(row);
                        }
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.deleteButtonClick(row);
                    }
                });

                deleteCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // OnClickListener fires only on user taps. setDeleteButtonChecked called
                        // from code does not report here.
                        listener.deleteButtonChangeState(row, ((CheckBox)v).isChecked());
                    }
                });
                
                mapButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.mapButtonClick(row);
                        
                    }
                });
            } catch (Exception e) {
                new Debugger(e, this);
            }
        }
    }

    /** Returns true if the waypoints in this list are deletable, false otherwise 
     * @return true if the waypoints in this list are deletable, false otherwise */
    public boolean isDeletable() {
        return deletable;
    }

    /** Set true to make all waypt in this list deletable, false otherwise
     * @param deletable true to set the waypts deletable, false otherwise */
    public void setDeletable(boolean deletable) {
        // Checked only on the next swipe; a menu that is already open stays open.
        this.deletable = deletable;
    }

    /**Returns the index position of the waypoint in the ListView
     * @return the index position of the waypoint in the ListView*/
    public int getPosition() {
        return position;
    }

    /**Set the index position of the waypoint in the ListView
     * @param position the index position of the waypoint in the ListView*/
    public void setPosition(int position) {
        // The row's listeners read this value when they fire, so it has to be updated on every
        // rebind.
        this.position = position;
    }
}
