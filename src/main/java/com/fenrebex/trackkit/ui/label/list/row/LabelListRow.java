/*
 * One row of the label list. A content panel shows a label's time, name, coordinates, icon and
 * note, sound and photo markers, and an additional panel with map and delete buttons slides in
 * from the left on a right swipe. loadView inflates the row and finds its views; setContent then
 * fills it, and setRowListener routes swipes, taps and button clicks to a LabelListRowListener.
 * The additionalMenuShow and deleteMode flags are kept in step with the layout: show and hide move
 * both panels' left margins together, and delete mode swaps the icon for a checkbox and blocks
 * swipes and taps.
 */
package com.fenrebex.trackkit.ui.label.list.row;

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
import com.fenrebex.trackkit.label.Label;

import java.text.SimpleDateFormat;

public class LabelListRow extends FrameLayout {

	private TextView topTitleTextView;
	private TextView middleTitleTextView;
	private TextView bottomTitleTextView;
	
	private ImageView iconImageView;
	
	private ImageView noteImageView;
	private ImageView soundImageView;
	private ImageView fotoImageView;
	
	private Button mapButton;
	private Button deleteButton;
	
	private CheckBox deleteCheckBox = null;
	
	private View contentView = null;
	private View additionalView = null;
	
	/**
	 * True while the additional panel is open; show and hide check it, so repeated calls do
	 * nothing.
	 */
	private boolean additionalMenuShow;
	
	/**
	 * While true, swipes and row taps are ignored and the checkbox replaces the icon.
	 */
	private boolean deleteMode;
	
	/**
	 * When false, swipes neither open nor close the additional panel; taps still select the row.
	 */
	private boolean deletable = true;
	
	/**
	 * Adapter position of the label currently bound to this row, set by the list on each bind.
	 */
	private int position;

	public LabelListRow(Context context) {
		super(context);
	}

	public LabelListRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LabelListRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/***********************************************************************************************
	 * Methods                                                                                     *
	 **********************************************************************************************/
	
	/**
	 * Load layout row.
	 * @param context Context == current Activity.
	 * @return The created row with the contents of the xml layout marker.
	 */
	public static LabelListRow loadView(Context context) {
		try {
			LayoutInflater li = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// Inflated with no parent, so the layout's root must be a LabelListRow for this cast
			// to succeed. The views are looked up right after, and any failure returns null.
			LabelListRow lListRow = (LabelListRow)li.inflate( R.layout.label_list_row, null );
			lListRow.setOutlers();
			return lListRow;
		} catch (Exception e) {
			new Debugger( e );
			return null;
		}
	}
	
	/**
	 * Set the icon in the line of the marker.
	 * @param type Marker type.
	 */
	private void setIcon(int type) {
		try {
			
			// Resolves the drawable by name; for example, type 3 looks up icon_3 in this package.
			// getIdentifier returns 0 when no such drawable exists.
			int resIconID = LSApplication.getAppContext().getResources().getIdentifier(
				"icon_" + type,
				"drawable",
				LSApplication.getAppContext().getPackageName()
			);
			
			iconImageView.setImageResource(resIconID);
			
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	
	/***********************************************************************************************
	 * Components                                                                                  *
	 **********************************************************************************************/
	
	/**
	 * Find all UI elements in the layout and store their objects in the appropriate variables.
	 */
	private void setOutlers() {
		try {
			topTitleTextView = (TextView) findViewById( R.id.waypointListRowTopTextView );
			middleTitleTextView = (TextView) findViewById( R.id.waypointListRowMiddleTextView );
			bottomTitleTextView = (TextView) findViewById( R.id.waypointListRowBottomTextView );
			iconImageView = (ImageView) findViewById( R.id.waypointListRowIconView );
			noteImageView = (ImageView) findViewById( R.id.waypointListRowNoteImageView );
			soundImageView = (ImageView) findViewById( R.id.waypointListRowSoundImageView );
			fotoImageView = (ImageView) findViewById( R.id.waypointListRowFotoImageView );
			mapButton = (Button) findViewById( R.id.waypointListRowMapButton );
			deleteButton = (Button) findViewById( R.id.waypointListRowDeleteButton );
			deleteCheckBox = (CheckBox) findViewById( R.id.waypointListDeleteCheckBox );
			// contentView and additionalView are the two panels whose left margins the show and
			// hide methods move.
			contentView = findViewById( R.id.waypointListRowContentView );
			additionalView = findViewById( R.id.waypointListRowAdditionalView );
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Set a new width of the central panel of the list line.
	 * @param width The width that the screen width uses.
	 */
	public void setContentWidth(int width) {
		try {
			// The cast requires the content panel's parent to be a FrameLayout. A fixed width
			// equal to the list width keeps the content filling the row when it is pushed right.
			FrameLayout.LayoutParams llParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
			llParams.width = width;
			contentView.setLayoutParams( llParams );
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Fill the row with data.
	 * @param label Marker data.
	 */
	public void setContent(Label label) {
		try {
			
			// Resets the panel and delete mode first because rows are reused for other labels; the
			// caller re-enables delete mode afterwards if needed.
			if (additionalMenuShow) hideAdditionalMenu( false );
			if (deleteMode) setDeleteMode( false );
			
			// "HH" is the 24-hour clock, so 14:05 shows as "14:05".
			SimpleDateFormat dateFormater = new SimpleDateFormat( "HH:mm" );
			topTitleTextView.setText( dateFormater.format( label.getCreateDate() ) );
			
			middleTitleTextView.setText( label.getName() );
			
			bottomTitleTextView.setText( Formatter.latLngToString( label.getCoordinate() ) );
			
			// The note marker shows only for a non-null, non-empty note. INVISIBLE rather than
			// GONE keeps the marker's space, so the other markers do not shift.
			if (label.getNote() != null && ! label.getNote().equals( "" ) ) {
				noteImageView.setVisibility( View.VISIBLE );
			} else {
				noteImageView.setVisibility( View.INVISIBLE );
			}
			
			if ( label.isAudioRecord() ) {
				soundImageView.setVisibility( View.VISIBLE );
			} else {
				soundImageView.setVisibility( View.INVISIBLE );
			}		
		
			// The photo marker appears for one or more images; a count of zero or less hides it.
			if ( label.getImageCount() > 0 ) {
				fotoImageView.setVisibility( View.VISIBLE );
			} else {
				fotoImageView.setVisibility( View.INVISIBLE );
			}		
			
			setIcon( label.getType() );
			
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Is the additional button panel open to the right?
	 * @return Opened / Closed.
	 */
	public boolean isAdditionalMenuShow() {
		return additionalMenuShow;
	}
	
	/**
	 * Show (with or without animation) the additional button panel.
	 * @param animated With animation or not.
	 */
	public void showAdditionalMenu(boolean animated) {
		try {
			
			// Does nothing if the panel is already open, so repeated right swipes do not restart
			// the animation.
			if ( ! additionalMenuShow ) {
			
				ViewGroup.MarginLayoutParams llParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
				ViewGroup.MarginLayoutParams llParamsAdd = (ViewGroup.MarginLayoutParams)additionalView.getLayoutParams();
				
				if ( animated ) {
					// The content moves right by the panel's measured width while the panel moves
					// from its current margin to 0, both with a duration argument of 300. For
					// example, a 200-pixel panel ends with the content at margin 200 and the panel
					// at 0.
					LSAnimation.leftMarginAnimation( contentView, llParams.leftMargin, additionalView.getMeasuredWidth(), 300 );
					LSAnimation.leftMarginAnimation( additionalView, llParamsAdd.leftMargin, 0, 300 );
				} else {
					// Without animation, the same end margins are set at once.
					llParams.leftMargin = additionalView.getMeasuredWidth();
					contentView.setLayoutParams( llParams );
					llParamsAdd.leftMargin = 0;
					additionalView.setLayoutParams( llParamsAdd );
				}
				
				// The flag flips immediately, even while an animation is still running.
				additionalMenuShow = true;
			
			}
			
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Hide (with or without animation) the additional button panel.
	 * @param animated With animation or not.
	 */
	public void hideAdditionalMenu(boolean animated) {
		try {
			
			if ( additionalMenuShow ) {
				
				ViewGroup.MarginLayoutParams llParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
				ViewGroup.MarginLayoutParams llParamsAdd = (ViewGroup.MarginLayoutParams)additionalView.getLayoutParams();
				
				if ( animated ) {
					LSAnimation.leftMarginAnimation( contentView, llParams.leftMargin, 0, 300 );
					// Reverses the show step: the content returns to margin 0 and the panel to
					// minus its width, for example -200 for a 200-pixel panel, which places it
					// just off the left edge.
					LSAnimation.leftMarginAnimation( additionalView, llParamsAdd.leftMargin, -additionalView.getMeasuredWidth(), 300 );
				} else {
					llParams.leftMargin = 0;
					contentView.setLayoutParams( llParams );
					llParamsAdd.leftMargin = -additionalView.getMeasuredWidth();
					additionalView.setLayoutParams( llParamsAdd );
				}
				
				additionalMenuShow = false;
			
			}
			
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Allow editing the contents of the list line.
	 * @param state Allow / Prohibit.
	 */
	public void setDeleteMode(boolean state) {
		try {
			// Only swaps the icon and the checkbox; the checked state is left for the caller to
			// set.
			deleteMode = state;
			if ( deleteMode ) {
				iconImageView.setVisibility( View.INVISIBLE );
				deleteCheckBox.setVisibility( View.VISIBLE );
			} else {
				iconImageView.setVisibility( View.VISIBLE );
				deleteCheckBox.setVisibility( View.INVISIBLE );
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Set the state of the delete checkbox.
	 * @param checked Selected or not.
	 */
	public void setDeleteButtonChecked(boolean checked) {
		try {
			deleteCheckBox.setChecked( checked );
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	
	/***********************************************************************************************
	 * Listener                                                                                    *
	 **********************************************************************************************/
	
	/**
	 * Set the listener for user actions on the list row.
	 * @param listener The listener itself.
	 */
	public void setRowListener(final LabelListRowListener listener) {
		// A null listener leaves any existing handlers in place.
		if (listener != null) {
			try {
				
				final LabelListRow row = this;
	
				// A single swipe listener on the whole row handles three gestures: a right swipe
				// opens the panel, a left swipe closes it, and a plain tap selects the row.
				setOnTouchListener( new OnSwipeTouchListener( LSApplication.getActivityContext() ) {
					@Override
					public void onSwipeRight() {
						// The listener is notified before the panel opens; the list uses this to
						// close the previously opened row.
						if ( ! LabelListRow.this.deleteMode && LabelListRow.this.deletable ) {
							listener.rightSwipe( row );
							showAdditionalMenu( true );
						}
					}
					@Override
					public void onSwipeLeft() {
						if ( ! LabelListRow.this.deleteMode && LabelListRow.this.deletable ) {
							listener.leftSwipe( row );
							hideAdditionalMenu( true );
						}
					}
					@Override
					public void onClick() {
						// Taps are ignored in delete mode, where the checkbox handles selection.
						// Unlike swipes, taps are not limited by deletable.
						if ( ! LabelListRow.this.deleteMode ) {
							listener.selectRow( row );
						}
					}
				});
				
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.deleteButtonClick( row );
					}
				});
				
				deleteCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A CheckBox has already toggled by the time its click listener runs, so
						// isChecked reports the new state. Calling setChecked from code does not
						// reach this listener.
						listener.deleteButtonChangeState( row, ( (CheckBox)v ).isChecked() );
					}
				});
				
				mapButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.mapButtonClick( row );
					}
				});
				
			} catch (Exception e) {
				new Debugger(e, this);
			}
		}
	}
	
	
	/***********************************************************************************************
	 * Setting And Getting                                                                         *
	 **********************************************************************************************/

	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * The swipe handlers read this flag on each swipe, so a change takes effect without rebinding
	 * the listener.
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
	
}
