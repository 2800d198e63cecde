/*
 * Shows a list of waypoints in a ListView and passes user actions to the attached activity, which
 * is cast to IWaypointListDelegate. The host supplies the backing list through setWaypointList,
 * and the adapter reads that list directly by row position. Rows report swipes, taps, map presses
 * and delete presses through IWaypointListRowListener, and the fragment turns these into delegate
 * calls. A delete mode swaps the header buttons and collects ticked waypoints in
 * checkedWaypointList. The delegate does the actual removal, and updateList or
 * notifyDataSetChanged redraws the rows afterwards.
 */
package com.fenrebex.trackkit.ui.waypoint.list;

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
import com.fenrebex.trackkit.ui.waypoint.list.row.IWaypointListRowListener;
import com.fenrebex.trackkit.ui.waypoint.list.row.WaypointListRow;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.util.ArrayList;

/**
 * A class containing the behavior of a fragment containing a list of waypoints
 */
public class WaypointListFragment extends Fragment {

    private View fragmentView;
    private ListView waypointListView;
    private Button mapButton;
    private Button deleteButton;
    private Button deleteModeButton;
    private Button selectAllButton;
    private Button cancelDeleteModeButton = null;

    /**
     * Row whose side menu was last opened by a right swipe, so it can be closed when another row
     * is swiped or when delete mode starts; a left swipe sets it back to null.
     */
    private WaypointListRow lastActiveRow;
    private TextView titleTextView;

    private IWaypointListDelegate delegate;
    /**
     * Waypoints ticked for deletion; it is non-null only while deleteMode is true, because
     * setDeleteMode creates it on entry and drops it on exit.
     */
    private ArrayList<Waypoint> checkedWaypointList = null;
    /**
     * Same list object the host passed in, not a copy; row positions index straight into it.
     */
    private ArrayList<Waypoint> waypointList = null;
    private boolean deleteMode = false;
    /**
     * Controls whether the delete-mode button is enabled and whether rows can be swiped open; it
     * may be set before the view exists.
     */
    private boolean editable = true;

    /**
     * Constructor for a WaypointListFragment
     */
    public WaypointListFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        try {
            // setOutlets must run before setListeners and setListAdapter, because both use the
            // views it finds; any failure is passed to Debugger and the fragment returns no view.
            fragmentView = inflater.inflate(R.layout.waypoint_list, container, false);
            setOutlets();
            setListeners();
            setListAdapter();
            // An empty click listener makes the root view clickable, so taps on the fragment's
            // background are consumed here instead of reaching views beneath it.
            fragmentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // Applies an editable value that setEditable may have stored before this button
            // existed.
            deleteModeButton.setEnabled(editable);

            return fragmentView;
        } catch (Exception e) {
            new Debugger(e, this);
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement IWaypointListDelegate throws ClassCastException here;
        // nothing catches it. Both onAttach overloads assign the same delegate, so running both is
        // harmless.
        delegate = (IWaypointListDelegate)activity;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        delegate = (IWaypointListDelegate)activity;
    }

    /** Initiate the controls */
    private void setOutlets() {
        try {
            waypointListView = (ListView)fragmentView.findViewById(R.id.waypointListView);
            deleteButton = (Button)fragmentView.findViewById(R.id.waypointListDeleteButton);
            deleteModeButton = (Button)fragmentView.findViewById(R.id.waypointListDeleteModeButton);
            selectAllButton = (Button)fragmentView.findViewById(R.id.waypointListSelectAllButton);
            mapButton = (Button)fragmentView.findViewById(R.id.waypointListMapButton);
            titleTextView = (TextView)fragmentView.findViewById(R.id.waypointListTitleTextView);
            cancelDeleteModeButton = (Button)fragmentView
                    .findViewById(R.id.waypointListCancelDeleteModeButton);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set up the listeners */
    private void setListeners() {
        try {
            // Does the same as backButtonClick.
            mapButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.waypointListMapButtonClick(WaypointListFragment.this);
                    }
                }
            });

            // The delete-mode button is invisible while delete mode is on, so in practice this
            // toggle only turns the mode on.
            deleteModeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setDeleteMode(!deleteMode);
                }
            });

            // The cancel button is visible only in delete mode, so this toggle only turns the mode
            // off.
            cancelDeleteModeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setDeleteMode(!deleteMode);
                }
            });

            selectAllButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Copies every waypoint into the checked list but ticks only the rows now on
                    // screen. Rows scrolled into view later get their tick in getView through
                    // checkedWaypointList.contains. Outside delete mode the button does nothing.
                    if (deleteMode) {
                        checkedWaypointList = new ArrayList<Waypoint>(waypointList);
                        for (int i = 0; i < waypointListView.getChildCount(); i++) {
                            WaypointListRow listRow = (WaypointListRow)waypointListView
                                    .getChildAt(i);
                            listRow.setDeleteButtonChecked(true);
                        }
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (deleteMode) {
                        // The delegate receives the checked list itself; redrawing afterwards
                        // shows whatever the delegate left in waypointList.
                        if (checkedWaypointList != null && checkedWaypointList.size() > 0) {
                            delegate.waypointListDeleteWaypoints(WaypointListFragment.this,
                                    checkedWaypointList);
                            ((BaseAdapter)waypointListView.getAdapter()).notifyDataSetChanged();
                        }
                        // Runs even when nothing was ticked. It drops the fragment's reference to
                        // the checked list but does not clear the list the delegate received.
                        setDeleteMode(false);
                    }
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set up the waypoint listview */
    private void setListAdapter() {
        try {

            waypointListView.setAdapter(new BaseAdapter() {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // A recycled convertView is cast directly, since this adapter only ever
                    // creates WaypointListRow views.
                    WaypointListRow row = (WaypointListRow)convertView;

                    if (convertView == null) {
                        row = WaypointListRow.loadView(getActivity());
                        // New rows get a content width equal to the fragment's current width; on
                        // later binds recycled rows keep the width they were first given.
                        row.setContentWidth(fragmentView.getWidth());

                    }

                    // Reapplied on every bind, because a recycled row may have been bound under an
                    // earlier editable value.
                    row.setDeletable(editable);

                    Waypoint waypoint = waypointList.get(position);
                    // setContent also resets a recycled row: it closes its side menu and turns its
                    // delete mode off, so the block below turns delete mode back on only when it
                    // applies.
                    row.setContent(waypoint);

                    if (deleteMode) {
                        row.setDeleteMode(true);
                        // The tick comes from checkedWaypointList rather than from the recycled
                        // view. For example, if row 0 was ticked and its view is reused for row
                        // 12, contains returns false for waypoint 12 and the box shows unchecked.
                        row.setDeleteButtonChecked(checkedWaypointList.contains(waypoint));
                    }

                    // Callbacks use this stored index to find the waypoint again; it is rewritten
                    // on each bind because views are recycled between positions.
                    row.setPosition(position);

                    // A new listener is attached on every bind and replaces the previous touch and
                    // click handlers on the row.
                    row.setRowListener(new IWaypointListRowListener() {

                        @Override
                        public void rightSwipe(WaypointListRow row) {
                            // Hide the last swiped row
                            if (lastActiveRow != null) {
                                // Closes the previously opened row with animation, so at most one
                                // row keeps its side menu open.
                                lastActiveRow.hideAdditionalMenu(true);
                            }

                            // Save this for later
                            lastActiveRow = row;
                        }

                        @Override
                        public void leftSwipe(WaypointListRow row) {
                            lastActiveRow = null;
                        }

                        @Override
                        public void deleteButtonClick(WaypointListRow row) {
                            // A single-row delete from the side menu wraps one waypoint in a new
                            // list so it can reuse the batch delegate call.
                            ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
                            waypoints.add(waypointList.get(row.getPosition()));
                            delegate.waypointListDeleteWaypoints(WaypointListFragment.this,
                                    waypoints);
                            ((BaseAdapter)waypointListView.getAdapter()).notifyDataSetChanged();
                        }

                        @Override
                        public void selectRow(WaypointListRow row) {
                            // The row calls selectRow only outside delete mode, so a tap while
                            // ticking never opens a waypoint.
                            if (delegate != null) {
                                delegate.waypointListSelectWaypoint(WaypointListFragment.this,
                                        waypointList.get(row.getPosition()));
                            }
                        }

                        @Override
                        public void deleteButtonChangeState(WaypointListRow row, boolean checked) {
                            // Ticks change the checked list only in delete mode; remove drops the
                            // first element equal to this waypoint.
                            if (deleteMode) {
                                Waypoint waypoint = waypointList.get(row.getPosition());
                                if (checked) {
                                    checkedWaypointList.add(waypoint);
                                } else {
                                    checkedWaypointList.remove(waypoint);
                                }
                            }
                        }

                        @Override
                        public void mapButtonClick(WaypointListRow row) {
                            Waypoint waypoint = waypointList.get(row.getPosition());
                            if (delegate != null) {
                                delegate.waypointListScrollMap(WaypointListFragment.this, waypoint);
                            }
                        }
                    });

                    return row;
                }

                @Override
                public long getItemId(int position) {
                    // Ids and items are not used; getView reads waypointList itself.
                    return 0;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public int getCount() {
                    int result = 0;
                    // A null list counts as empty but leaves the delete-mode button as it was.
                    if (waypointList != null) {
                        result = waypointList.size();
                        if (result == 0) {
                            // An empty list hides the delete-mode button; it shows again once the
                            // list has rows outside delete mode.
                            deleteModeButton.setVisibility(View.GONE);
                        } else if (!deleteMode) {
                            // Inside delete mode the button stays invisible, as setDeleteMode left
                            // it.
                            deleteModeButton.setVisibility(View.VISIBLE);
                        }
                    }

                    return result;
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    /** Set the delete mode of the list
     * @param delete true to set edit mode, false otherwise */
    private void setDeleteMode(final boolean delete) {
        try {
            deleteMode = delete;

            if (deleteMode) {
                // A fresh empty list means every row starts unchecked, matching the loop below.
                checkedWaypointList = new ArrayList<Waypoint>(waypointList.size());
                if (lastActiveRow != null) {
                    // Closes any open side menu at once, without animation; the call does nothing
                    // if that row's menu is already closed.
                    lastActiveRow.hideAdditionalMenu(false);
                }
                deleteButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.VISIBLE);
                cancelDeleteModeButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.INVISIBLE);
                titleTextView.setVisibility(View.INVISIBLE);
                deleteModeButton.setVisibility(View.INVISIBLE);
                // getChildCount covers only the rows now on screen; rows bound later get delete
                // mode from getView.
                for (int i = 0; i < waypointListView.getChildCount(); i++) {
                    WaypointListRow listRow = (WaypointListRow)waypointListView.getChildAt(i);
                    listRow.setDeleteMode(true);
                    listRow.setDeleteButtonChecked(false);
                }
            } else {
                // Leaving the mode discards all ticks, so re-entering always starts with none.
                checkedWaypointList = null;
                deleteButton.setVisibility(View.INVISIBLE);
                selectAllButton.setVisibility(View.INVISIBLE);
                cancelDeleteModeButton.setVisibility(View.INVISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.VISIBLE);
                deleteModeButton.setVisibility(View.VISIBLE);
                // Only visible rows are reset here; off-screen rows are reset by setContent when
                // they are bound again.
                for (int i = 0; i < waypointListView.getChildCount(); i++) {
                    WaypointListRow listRow = (WaypointListRow)waypointListView.getChildAt(i);
                    listRow.setDeleteMode(false);
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Update the waypoint list */
    public void updateList() {
        try {
            // The list view is null until onCreateView has run, so calls made before then are
            // ignored.
            if (waypointListView != null) {
                ((BaseAdapter)waypointListView.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Back button was pressed */
    public void backButtonClick() {
        try {
            if (delegate != null) {
                // Back is handled the same way as the header map button.
                delegate.waypointListMapButtonClick(this);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /** Set the waypoint list
     * @param waypoints the waypoints to use to populate the list */
    public void setWaypointList(final ArrayList<Waypoint> waypoints) {
        // Only stores the reference; the ListView is not redrawn until updateList or another
        // notifyDataSetChanged runs.
        waypointList = waypoints;
    }

    /** Returns true if the list is editable, false otherwise
     * @return true if the list is editable, false otherwise */
    public boolean isEditable() {
        return editable;
    }

    /** Set to true to make the list editable, false otherwise
     * @param editable true to make the list editable, false otherwise */
    public void setEditable(final boolean editable) {
        try {
            // Rows already on screen keep their old deletable flag until they are bound again in
            // getView, for example after updateList.
            this.editable = editable;
            if (deleteModeButton != null) {
                deleteModeButton.setEnabled(editable);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
}
