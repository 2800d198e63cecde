/*
 * A list row for a server track that shows the track's name, its time and distance, and its tags
 * with the activity type, plus a menu of download, share and lock buttons that slides in from the
 * left. loadView inflates the layout and binds the child views. setContent fills in the texts and
 * resets the menu and delete mode, so a reused row starts closed. setRowListener sends swipes and
 * button taps to a ServerTrackListRowListener. The deleteMode and deletable flags decide whether
 * swipes and the more button act, while lock and downloadButtonType decide what the share and
 * download buttons do.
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
import com.fenrebex.trackkit.server.track.ServerListTrack;

public class ServerTrackListRow extends FrameLayout implements ListRow{
    private TextView topTitleTextView;
    private TextView middleTitleTextView;
    private TextView bottomTitleTextView;
    private Button deleteButton;
    private Button moreButton;
    private Button downloadButton = null;
    private Button shareButton;
    private Button lockButton = null;
    private CheckBox deleteCheckBox = null;
    /**
     * True while the delete checkbox is shown. Swipes, row taps and the more button are ignored
     * then, but the delete button and checkbox still report.
     */
    private boolean deleteMode;
    private Button shareButton2;
    private View contentView = null;
    private View additionalView = null;
    private View swipeView = null;
    /**
     * Whether the slide-in menu is open. Show and hide act only on a real change, and setContent
     * closes an open menu when the row is reused.
     */
    private boolean additionalMenuShow;
    /**
     * When false, swipes and the more button no longer open or close the menu, though a tap still
     * selects the row.
     */
    private boolean deletable = true;
    /**
     * The row's lock state, set only through setLock. While it is true, the share buttons send no
     * link callback.
     */
    private boolean lock = false;
    // 0 - download, 1 - update, 2 - hidden
    private int downloadButtonType = 0;
    /**
     * Stored for the owner through setPosition and getPosition; nothing inside the row reads it.
     */
    private int position;


    public ServerTrackListRow(Context context) {
        super(context);
    }

    public ServerTrackListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerTrackListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates server_track_list_row, whose root must be a ServerTrackListRow, then binds its
     * children. If inflating or the cast fails, the exception goes to Debugger and null is
     * returned, so callers must check for null.
     */
    public static ServerTrackListRow loadView(Context context){
        ServerTrackListRow rowView = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = (ServerTrackListRow)inflater.inflate(R.layout.server_track_list_row,null);
            rowView.setOutlers();
        }catch (Exception e){new Debugger(e);}

        return rowView;
    }

    /**
     * Looks up each child by id once, and every later method relies on these fields. An id missing
     * from the layout leaves a null field, which later shows up as an exception that the calling
     * method catches.
     */
    private void setOutlers(){
        try {
            topTitleTextView = findViewById(R.id.serverTrackRowTopTextView);
            middleTitleTextView = findViewById(R.id.serverTrackRowMiddleTextView);
            bottomTitleTextView = findViewById(R.id.serverTrackRowBottomTextView);

            deleteButton = findViewById(R.id.serverTrackRowDeleteButton);
            deleteCheckBox = findViewById(R.id.serverTrackRowDeleteCheckBox);

            contentView = findViewById(R.id.serverTrackRowContentView);
            additionalView = findViewById(R.id.serverTrackRowAdditionalView);
            swipeView = findViewById(R.id.serverTrackRowSwipeView);

            downloadButton = findViewById(R.id.serverTrackRowDownloadButton);
            shareButton = findViewById(R.id.serverTrackRowShareButton);
            shareButton2 = findViewById(R.id.serverTrackRowShareButton2);
            lockButton = findViewById(R.id.serverTrackRowLockButton);

            moreButton = findViewById(R.id.serverTrackRowMoreButton);
        }catch (Exception e){new Debugger(e,this);}
    }

    /**
     * Sets the content view's width in pixels. The row must have come from loadView so that
     * contentView is bound.
     */
    public void setContentWidth(int width){
        try {
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = width;
            contentView.setLayoutParams(params);
        }catch (Exception e){new Debugger(e,this);}
    }

    public void setContent(ServerListTrack track){
        try {
            // A recycled row may still be open from its previous track. Closing it without
            // animation and clearing the more button's selection keeps the button in step with the
            // menu.
            if(additionalMenuShow) {
                hideAdditionalMenu(false);
                moreButton.setSelected(false);
            }
            // Leaving delete mode also unchecks the checkbox.
            if(deleteMode)
                setDeleteMode(false);
            topTitleTextView.setText(track.getName());

            // The length in meters is converted to program units. If timeIntToString gives T and
            // the result has value V and unit km, the text reads "T (Vkm)", with no space before
            // the unit.
            MeasurementUnitsConverterResult res = MeasurementUnitsConverter.INSTANCE.convertDistanceMetersToProgramUnits(track.getLength());
            String resStr = String.format("%s (%s%s)",Formatter.timeIntToString(track.getAvg_time()),res.getStringValue(),res.getMeasurementUnitString());
            middleTitleTextView.setText(resStr);

            String text;
            // With tags the line reads "tags | activity name"; with null or empty tags it shows
            // only the activity name. The activity type indexes AdditionalFunctions.activityTypes,
            // so a value out of range throws and is caught, leaving the old bottom text while the
            // top and middle lines are already updated.
            if(track.getTags() != null && !track.getTags().isEmpty()) {
                text = String.format("%s | %s", track.getTags(), getContext().getResources().getString(AdditionalFunctions.activityTypes[track.getActivityType()]));
            } else {
                text = getContext().getResources().getString(AdditionalFunctions.activityTypes[track.getActivityType()]);
            }

            bottomTitleTextView.setText(text);
        }catch (Exception e){new Debugger(e,this);}
    }

    public boolean isAdditionalMenuShow(){
        return additionalMenuShow;
    }

    /**
     * Opens the menu by moving the content right by the menu's measured width and setting the
     * menu's own left margin to 0, either animated with a duration of 300 or at once. The flag is
     * set at once, before any animation ends. Before the row has been measured the width reads 0,
     * so the content does not shift.
     */
    public void showAdditionalMenu(boolean animated){
        try {
            if(!additionalMenuShow) {
                ViewGroup.MarginLayoutParams contentViewParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
                ViewGroup.MarginLayoutParams additionalViewParams = (ViewGroup.MarginLayoutParams)additionalView.getLayoutParams();

                if(animated) {
                    LSAnimation.leftMarginAnimation(contentView, contentViewParams.leftMargin, additionalView.getMeasuredWidth(), 300);
                    LSAnimation.leftMarginAnimation(additionalView, additionalViewParams.leftMargin, 0, 300);
                }else{
                    contentViewParams.leftMargin = additionalView.getMeasuredWidth();
                    contentView.setLayoutParams(contentViewParams);

                    additionalViewParams.leftMargin = 0;
                    additionalView.setLayoutParams(additionalViewParams);
                }
                additionalMenuShow = true;
            }
        }catch (Exception e){new Debugger(e,this);}
    }

    /**
     * Reverse of showAdditionalMenu: the content goes back to margin 0 and the menu's margin
     * becomes minus its own width, which places it just past the row's left edge.
     */
    public void hideAdditionalMenu(boolean animated){
        try {
            if(additionalMenuShow) {
                ViewGroup.MarginLayoutParams contentViewParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
                ViewGroup.MarginLayoutParams additionalViewParams = (ViewGroup.MarginLayoutParams)additionalView.getLayoutParams();


                if(animated) {
                    LSAnimation.leftMarginAnimation(contentView, contentViewParams.leftMargin, 0, 300);
                    LSAnimation.leftMarginAnimation(additionalView, additionalViewParams.leftMargin, -additionalView.getMeasuredWidth(), 300);
                }else{
                    contentViewParams.leftMargin = 0;
                    contentView.setLayoutParams(contentViewParams);

                    additionalViewParams.leftMargin = -additionalView.getMeasuredWidth();
                    additionalView.setLayoutParams(additionalViewParams);
                }

                additionalMenuShow = false;
            }
        }catch (Exception e){new Debugger(e,this);}
    }

    /**
     * Every call unchecks the checkbox, so both entering and leaving delete mode start unselected.
     * INVISIBLE rather than GONE keeps the checkbox's space in the layout.
     */
    public void setDeleteMode(boolean deleteMode) {
        try{
            this.deleteMode = deleteMode;
            deleteCheckBox.setChecked(false);
            if(deleteMode)
                deleteCheckBox.setVisibility(VISIBLE);
            else
                deleteCheckBox.setVisibility(INVISIBLE);
        }catch (Exception e){new Debugger(e,this);}
    }

    public void setDeleteButtonChecked(boolean deleteState){
        try {
            deleteCheckBox.setChecked(deleteState);
        }catch (Exception e){new Debugger(e,this);}
    }

    /**
     * Connects all touch handling to one listener. A null listener returns at once and leaves any
     * earlier handlers in place. The swipe view's detector is built with LSApplication's activity
     * context rather than this view's context.
     */
    public void setRowListener(final ServerTrackListRowListener listener){
        if(listener != null){
            try {
                final ServerTrackListRow row = this;
                swipeView.setOnTouchListener(new OnSwipeTouchListener(LSApplication.getActivityContext()){
                    @Override
                    public void onSwipeRight() {
                        // A right swipe tells the listener first, then opens the menu and marks
                        // the more button selected, so a later tap on that button closes the menu.
                        if(!deleteMode && deletable) {
                            listener.rightSwipe(row);
                            showAdditionalMenu(true);
                            moreButton.setSelected(true);
                        }
                    }

                    @Override
                    public void onSwipeLeft() {
                        if(!deleteMode && deletable) {
                            listener.leftSwipe(row);
                            hideAdditionalMenu(true);
                            moreButton.setSelected(false);
                        }
                    }

                    @Override
                    public void onClick() {
                        if(!deleteMode) {
                            listener.selectRow(row);
                        }
                    }
                });

                moreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!deleteMode && deletable) {
                            // The more button's selected state stands for whether the menu is
                            // open, and a tap toggles it the same way the two swipes do.
                            if(moreButton.isSelected()) {
                                listener.leftSwipe(row);
                                hideAdditionalMenu(true);
                                moreButton.setSelected(false);
                            }else{
                                listener.rightSwipe(row);
                                showAdditionalMenu(true);
                                moreButton.setSelected(true);
                            }
                        }
                    }
                });

                // Neither the delete button nor the checkbox checks deleteMode or deletable. The
                // checkbox reports its checked state after the click has toggled it.
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.deleteButtonClick(row);
                    }
                });

                deleteCheckBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.deleteButtonChangeState(row,((CheckBox)v).isChecked());
                    }
                });

                downloadButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 0 reports a download and type 1 an update. Type 2, or any other
                        // value, sends nothing.
                        switch (downloadButtonType){
                            case 0:
                                listener.downloadButtonClick(row);
                                break;
                            case 1:
                                listener.updateButtonClick(row);
                                break;

                        }
                    }
                });

                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both share buttons send the same link callback, and neither sends it
                        // while the row is locked.
                        if(!isLock()) {
                            listener.linkButtonClick(row);
                        }
                    }
                });

                shareButton2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!isLock()) {
                            listener.linkButtonClick(row);
                        }
                    }
                });

                // The lock button only reports the tap. The row's lock state and icons change only
                // when the owner calls setLock.
                lockButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.lockButtonClick(row);
                    }
                });
            }catch (Exception e){new Debugger(e,this);}
        }
    }

    /**
     * While locked, the private icon shows as on and the link icon as off; unlocking swaps both
     * back. The icons alone do not block sharing, since the share click handlers check isLock
     * themselves.
     */
    public void setLock(boolean lock) {
        try{
            this.lock = lock;
            if(lock){
                lockButton.setBackgroundResource(R.drawable.t_private_on);
                shareButton.setBackgroundResource(R.drawable.t_link_off);
            }else{
                lockButton.setBackgroundResource(R.drawable.t_private_off);
                shareButton.setBackgroundResource(R.drawable.t_link_on);
            }
        }catch (Exception e){new Debugger(e,this);}
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Stores the type before updating the button, because both the click handler and
     * setAuthorizationStyle read it. A value outside 0 to 2 is stored but leaves the button as it
     * was.
     */
    public void setDownloadButtonType(int type) {
        try{
            downloadButtonType = type;
            switch (downloadButtonType){
                case 0:
                    downloadButton.setBackgroundResource(R.drawable.t_download);
                    downloadButton.setVisibility(VISIBLE);
                    break;
                case 1:
                    downloadButton.setBackgroundResource(R.drawable.t_update);
                    downloadButton.setVisibility(VISIBLE);
                    break;
                case 2:
                    downloadButton.setVisibility(INVISIBLE);
                    break;
            }
        }catch (Exception e){new Debugger(e,this);}
    }

    /**
     * When true, shows the share and lock buttons, and shows the download button only for type 0
     * or 1. When false, hides all three.
     */
    public void setAuthorizationStyle(boolean authorizationStyle) {
        try{
            if(authorizationStyle) {
                switch (downloadButtonType){
                    case 0:
                        downloadButton.setVisibility(VISIBLE);
                        break;
                    case 1:
                        downloadButton.setVisibility(VISIBLE);
                        break;

                }
                shareButton.setVisibility(VISIBLE);
                lockButton.setVisibility(VISIBLE);
            }else{
                downloadButton.setVisibility(INVISIBLE);
                shareButton.setVisibility(INVISIBLE);
                lockButton.setVisibility(INVISIBLE);
            }
        }catch (Exception e){new Debugger(e,this);}
    }

    public boolean isDeletable() {
        return deletable;
    }

    /**
     * Takes effect on the next swipe or more-button tap; a menu that is already open stays open.
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public TextView getBottomTitleTextView() {
        return bottomTitleTextView;
    }
}
