/*
 * A list row for one realtime tracking group. loadView inflates it from group_list_row, binds the
 * child views and then attaches listeners. setContent fills in the group's name, a member count
 * and two checkboxes. Taps and checkbox changes go to a GroupRowListener together with the row,
 * and the position that the caller set lets the listener find which group the row shows.
 */
package com.fenrebex.trackkit.ui.realtimetracking.row;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;

public class GroupRow extends FrameLayout {
	/**
	 * While this is null, taps and checkbox changes are dropped.
	 */
	private GroupRowListener handler = null;
	/**
	 * Stays -1 until setPosition is called; the row only stores it for the listener to read back.
	 */
	private int position = -1;
	
	private TextView topTextView = null;
	private TextView bottomTextView = null;
	private CheckBox showCheckBox = null;
	private CheckBox updateCheckBox = null;

	public GroupRow(Context context) {
		super(context);
	}
	
	public GroupRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The layout's root must be a GroupRow, or the cast fails and null is returned. Views are
	 * bound before listeners because setListeners uses the checkboxes.
	 */
	public static GroupRow loadView(Context context) {
		try {
			 GroupRow view = (GroupRow) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_list_row, null);
			
			view.setOutlers();
			view.setListeners();
			return view;
		} catch (Exception e) {
			new Debugger(e);
			return null;
		}
	}
	
	public void setHandler(GroupRowListener handler) {
		this.handler = handler;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * A null group leaves the row unchanged.
	 */
	public void setContent(RealtimeTrackingGroup group) {
		try {
			if (group != null) {
				topTextView.setText(group.getName());
				
				// The count depends on the hide-inactive-users option, which counts as true when
				// unset; with it on, a group of 5 members with 3 active shows the members label
				// followed by 3, and with it off, 5.
				if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true)) {
					bottomTextView.setText(String
							.format("%s: %d", getResources().getString(R.string.members),
									group.getActiveMembersCount()));
				} else {
					bottomTextView.setText(String
							.format("%s: %d", getResources().getString(R.string.members),
									group.getMembersCount()));
				}
				
				// setChecked fires the checkbox listeners whenever the state changes, so refilling
				// a row reports the change to the handler as if the user had toggled it.
				showCheckBox.setChecked(group.isShow());
				updateCheckBox.setChecked(group.isUpdateLocation());
			}
		} catch (Exception e) {
			new Debugger(e);
		}
	}

	/**
	 * Each callback passes this row so that the listener can call getPosition().
	 */
	private void setListeners() {
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.rowSelecting(GroupRow.this);
				}
			}
		});
		
		showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (handler != null) {
					handler.rowShowCheckChange(GroupRow.this, isChecked);
				}
			}
		});
		
		updateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (handler != null) {
					handler.rowUpdateCheckChange(GroupRow.this, isChecked);
				}
			}
		});
	}

	/**
	 * findViewById returns null for a missing id, so the row's later calls depend on
	 * group_list_row containing all four ids.
	 */
	private void setOutlers() {
		try {
			topTextView = (TextView) findViewById(R.id.groupRowTopTextView);
			bottomTextView = (TextView) findViewById(R.id.groupRowBottonTextView);
			showCheckBox = (CheckBox) findViewById(R.id.groupRowShowCheckBox);
			updateCheckBox = (CheckBox) findViewById(R.id.groupRowUpdateCheckBox);
		} catch (Exception e) {
			new Debugger(e);
		}
	}
}
