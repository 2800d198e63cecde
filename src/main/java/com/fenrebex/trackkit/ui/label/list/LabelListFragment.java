/*
 * Shows the labels from LabelManager in a ListView and lets the user open the map, select a label,
 * or delete labels one at a time or in a multi-select delete mode. onCreateView inflates the
 * layout, binds the label list, finds the views, wires the buttons and installs an adapter whose
 * getView builds or recycles LabelListRow views. Row events come back through a
 * LabelListRowListener and are turned into LabelListDelegate calls on the attached activity. The
 * deleteMode flag, checkedLabelList and lastActiveRow are shared by the button listeners, the
 * adapter and setDeleteMode; checkedLabelList is non-null only while deleteMode is true.
 */
package com.fenrebex.trackkit.ui.label.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.ui.label.list.row.LabelListRow;
import com.fenrebex.trackkit.ui.label.list.row.LabelListRowListener;

import java.util.ArrayList;

public class LabelListFragment extends Fragment {

	private ListView waypointListView;
	
	private View fragmentView;
	
	private Button deleteButton;
	private Button deleteModeButton;
	private Button selectAllButton;
	private Button mapButton;
	private TextView titleTextView;
	
	private Button cancelDeleteModeButton = null;
	
	/**
	 * Labels ticked for bulk deletion. It is created empty on entering delete mode and set to null
	 * on leaving it, and it is filled by row checkbox clicks or by select-all.
	 */
	private ArrayList<Label> checkedLabelList = null;

	private ArrayList<Label> labelList = null;
	
	/**
	 * Row whose additional button panel was last swiped open, kept so it can be closed when
	 * another row opens or delete mode starts; null once it is swiped closed.
	 */
	private LabelListRow lastActiveRow;
	
	private boolean deleteMode = false;
	/**
	 * When false, rows cannot be swiped open and the delete-mode button is disabled.
	 */
	private boolean editable = true;
	
	/**
	 * Set from the host activity in onAttach; receives all label actions.
	 */
	public LabelListDelegate delegate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// Order matters: the label list must be set before the adapter reads it, and the views
			// must be found before listeners are attached to them.
			fragmentView = inflater.inflate(R.layout.label_list, container, false);
			setLabelList(LabelManager.INSTANCE.getLabels());
			setOutlets();
			setListeners();
			setListAdapter();
			// Giving the root a click listener makes it clickable, so taps on empty space are
			// consumed by this fragment instead of reaching views underneath.
			fragmentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// Applies an editable value that was set before the view existed, since setEditable
			// skips the button while it is null.
			deleteModeButton.setEnabled( editable );
			return fragmentView;
		} catch (Exception e) {
			// On failure the error goes to Debugger and null is returned, leaving the fragment
			// without a view.
			new Debugger(e, this);
			return null;
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both overloads cast the host to LabelListDelegate, so a host that does not implement it
		// fails here with a ClassCastException. Either overload may run, and both set the same
		// delegate.
		this.delegate = (LabelListDelegate)activity;
    }
	@Override
    public void onAttach(Context activity) {
		super.onAttach(activity);
		this.delegate = (LabelListDelegate)activity;
    }

	/**
	 * Find all UI elements in the layout and store their objects in the appropriate variables.
	 */
	private void setOutlets() {
		try {
			waypointListView = (ListView)fragmentView.findViewById( R.id.waypointListView );
			deleteButton = (Button)fragmentView.findViewById( R.id.waypointListDeleteButton );
			deleteModeButton = (Button)fragmentView.findViewById( R.id.waypointListDeleteModeButton );
			selectAllButton = (Button)fragmentView.findViewById( R.id.waypointListSelectAllButton );
			mapButton = (Button)fragmentView.findViewById( R.id.waypointListMapButton );
			titleTextView = (TextView)fragmentView.findViewById( R.id.waypointListTitleTextView );
			cancelDeleteModeButton = (Button) fragmentView.findViewById(R.id.waypointListCancelDeleteModeButton);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Assign listeners to appropriate UI objects in the layout.
	 */
	private void setListeners() {
		try {
			
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (delegate != null) {
						delegate.labelListMapButtonClick( LabelListFragment.this );
					}
				}
			});
			
			deleteModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This button is visible only outside delete mode, so toggling enters the
					// mode; the cancel button is visible only inside it, so its toggle leaves the
					// mode.
					setDeleteMode( ! deleteMode );
				}
			});

			cancelDeleteModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setDeleteMode( ! deleteMode );
				}
			});

			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deleteMode) {
						// Copy so that unchecking rows never removes labels from the list itself
						checkedLabelList = labelList != null ? new ArrayList<>( labelList ) : null;
						// Only rows currently on screen are ticked here. setDeleteButtonChecked
						// does not fire the checkbox click listener, which is why the list is
						// filled directly above; rows scrolled in later read their state from
						// checkedLabelList in getView.
						for (int i = 0; i < waypointListView.getChildCount(); i++) {
							LabelListRow lListRow = (LabelListRow)waypointListView.getChildAt( i );
							lListRow.setDeleteButtonChecked( true );
						}
					}
				}
			});
			
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deleteMode) {
						// With nothing ticked, the delegate is not called and the button just
						// leaves delete mode.
						if (checkedLabelList != null && checkedLabelList.size() > 0) {
							delegate.labelListDeleteLabels( LabelListFragment.this, checkedLabelList );
							// Redraws so that visible rows are rebound from labelList after the
							// delegate call.
							waypointListView.invalidateViews();
						}
						setDeleteMode( false );
					}
				}
			});

		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Create a new instance of a list with content, define its mode of operation.
	 */
	private void setListAdapter() {
		try {
			waypointListView.setAdapter( new BaseAdapter() {
				
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					
					LabelListRow lListRow = (LabelListRow)convertView;
					// A null convertView means there is no recycled row, so a new one is inflated
					// and its content panel set to the fragment's width; recycled rows keep that
					// width.
					if (convertView == null) {
						lListRow = LabelListRow.loadView( getActivity() );
						lListRow.setContentWidth(fragmentView.getWidth());
					}
					
					lListRow.setDeletable(editable);
					
					final Label label = (Label)labelList.get( position );
					// setContent also closes any open panel and clears the row's delete mode, so a
					// recycled row starts clean; delete mode is re-applied just below when active.
					lListRow.setContent( label );
					
					if (deleteMode) {
						lListRow.setDeleteMode( true );
						lListRow.setDeleteButtonChecked( checkedLabelList.contains( label ) );
					}
					
					// The position lets each listener callback map the row back to its label with
					// labelList.get(row.getPosition()).
					lListRow.setPosition( position );
					// Each bind installs a new listener, replacing the previous one.
					lListRow.setRowListener(new LabelListRowListener() {
						@Override
						public void rightSwipe(LabelListRow row) {
							// Closing the previously opened row means at most one swiped-open
							// panel is tracked at a time.
							if (lastActiveRow != null) lastActiveRow.hideAdditionalMenu( true );
							lastActiveRow = row;
						}
						@Override
						public void leftSwipe(LabelListRow row) {
							lastActiveRow = null;
						}
						@Override
						public void deleteButtonClick(LabelListRow row) {
							ArrayList<Label> deleteArray = new ArrayList<>();
							// Deletes just this row's label by wrapping it in a one-element list,
							// reusing the same delegate call as bulk delete.
							deleteArray.add( labelList.get( row.getPosition() ) );
							delegate.labelListDeleteLabels( LabelListFragment.this, deleteArray );
							waypointListView.invalidateViews();
						}
						@Override
						public void selectRow(LabelListRow row) {
							if (delegate != null) {
								delegate.labelListSelectLabel( LabelListFragment.this, labelList.get( row.getPosition() ) );
							}
						}
						@Override
						public void deleteButtonChangeState(LabelListRow row, boolean checked) {
							// Outside delete mode the checkbox is hidden and checkedLabelList is
							// null, so changes are ignored. remove drops the first equal label.
							if (deleteMode) {
								Label label = labelList.get( row.getPosition() );
								if (checked) {
									checkedLabelList.add( label );
								} else {
									checkedLabelList.remove( label );
								}
							}
						}
						@Override
						public void mapButtonClick(LabelListRow row) {
							Label label = labelList.get( row.getPosition() );
							if (delegate != null) {
								delegate.labelListScrollMap( LabelListFragment.this, label );
							}
						}
					});
					
					return lListRow;
				}
				
				@Override
				public long getItemId(int position) {
					return 0;
				}
				
				@Override
				public Object getItem(int position) {
					return null;
				}
				
				@Override
				public int getCount() {
					// A null list reports zero rows. An empty non-null list also hides the
					// delete-mode button as a side effect, since there is nothing to delete.
					int listSize = 0;
					if (labelList != null) {
						listSize = labelList.size();
						if ( listSize == 0 ) {
							deleteModeButton.setVisibility( View.GONE );
						}
					}
					return listSize;
				}
			});
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Allow or prohibit editing the contents of the list.
	 * @param mode Allow / Prohibit.
	 */
	private void setDeleteMode(boolean mode) {
		try {
			deleteMode = mode;
			if (deleteMode) {
				// Starts a fresh, empty selection each time delete mode is entered, sized to the
				// label count; labelList must be non-null here.
				checkedLabelList = new ArrayList<>( labelList.size() );
				// An open panel is closed instantly before the rows switch to checkboxes.
				if (lastActiveRow != null) lastActiveRow.hideAdditionalMenu( false );
				deleteButton.setVisibility( View.VISIBLE );
				selectAllButton.setVisibility( View.VISIBLE );
				cancelDeleteModeButton.setVisibility( View.VISIBLE );
				mapButton.setVisibility( View.INVISIBLE );
				titleTextView.setVisibility( View.INVISIBLE );
				deleteModeButton.setVisibility( View.INVISIBLE );
				// Only attached rows are changed here; rows bound later get delete mode from
				// getView.
				for (int i = 0; i < waypointListView.getChildCount(); i++) {
					LabelListRow listRow = (LabelListRow)waypointListView.getChildAt( i );
					listRow.setDeleteMode( true );
					listRow.setDeleteButtonChecked( false );
				}
			} else {
				// With the selection dropped, checkbox events are ignored until delete mode is
				// entered again.
				checkedLabelList = null;
				deleteButton.setVisibility( View.INVISIBLE );
				selectAllButton.setVisibility( View.INVISIBLE );
				cancelDeleteModeButton.setVisibility( View.INVISIBLE );
				mapButton.setVisibility( View.VISIBLE );
				titleTextView.setVisibility( View.VISIBLE );
				deleteModeButton.setVisibility( View.VISIBLE );
				for (int i = 0; i < waypointListView.getChildCount(); i++) {
					((LabelListRow)waypointListView.getChildAt( i )).setDeleteMode( false );
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
	/**
	 * Redraw the list.
	 */
	public void updateList() {
		try {
			// Rebinds the visible rows through getView, which re-reads labelList.
			waypointListView.invalidateViews();
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Set the list of markers.
	 * @param waypointList List of markers.
	 */
	public void setLabelList(ArrayList<Label> waypointList) {
		// Stores the reference rather than a copy, so later changes to this list show up on the
		// next redraw.
		this.labelList = waypointList;
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setEditable(boolean editable) {
		try {
			this.editable = editable;
			// Before the view exists, only the flag is stored. Rows pick up the flag through
			// setDeletable the next time they are bound.
			if ( deleteModeButton != null ) {
				deleteModeButton.setEnabled( editable );
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
	
}
