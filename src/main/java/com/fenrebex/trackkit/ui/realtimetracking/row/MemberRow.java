/*
 * A list row for one tracked member. loadView builds it from member_list_row, and setContent fills
 * in the member's name, the time of the last point, a numbered dot icon and a show checkbox. Taps
 * and checkbox changes go to a MemberRowListener together with the row, whose caller-set position
 * identifies the member.
 */
package com.fenrebex.trackkit.ui.realtimetracking.row;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MemberRow extends FrameLayout {
	private MemberRowListener handler = null;
	/**
	 * Stays -1 until setPosition is called; it is only stored for the listener.
	 */
	private int position = -1;

	private TextView leftTextView = null;
	private TextView rightTextView = null;
	private ImageView iconImageView = null;
	private CheckBox showCheckBox = null;

	public MemberRow(Context context) {
		super(context);
	}

	public MemberRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MemberRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The layout's root must be a MemberRow, or the cast fails and null is returned; views are
	 * bound before listeners are attached.
	 */
	public static MemberRow loadView(Context context) {
		try {
			MemberRow view = (MemberRow) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.member_list_row, null);

			view.setOutlers();
			view.setListeners();
			return view;
		} catch (Exception e) {
			new Debugger(e);
			return null;
		}
	}

	public void setHandler(MemberRowListener handler) {
		this.handler = handler;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setContent(RealtimeTrackingUser member) {
		// A null member leaves the row as it was.
		if (member != null) {
			try {
				leftTextView.setText(member.getName());

				// Shows 24-hour time of day only, in the device's default time zone; a point at
				// 14:05:09 local time shows "14:05:09".
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				
				// getDate() is read as milliseconds since the epoch; without a last point, the
				// right text keeps whatever it held before.
				if (member.getLastPoint() != null)
					rightTextView.setText(df.format(new Date(member.getLastPoint().getDate())));
				
				// The icon is looked up by name from the zero-based marker index, so marker 0 uses
				// drawable rtdot1 and marker 2 uses rtdot3.
				iconImageView.setImageResource(getResources()
						.getIdentifier(
								"rtdot"
										+ (member
												.getMarker() + 1),
								"drawable",
								getContext().getPackageName()));
				// Like any setChecked, this fires the show listener when the state changes.
				showCheckBox.setChecked(member.isShow());
			} catch (Exception e) {
				new Debugger(e);
			}
		}
	}

	/**
	 * Each callback passes this row so that the listener can read its position.
	 */
	private void setListeners() {
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.rowSelecting(MemberRow.this);
				}
			}
		});

		showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (handler != null) {
					handler.rowShowCheckChange(MemberRow.this, isChecked);
				}
			}
		});
	}

	private void setOutlers() {
		try {
			leftTextView = (TextView) findViewById(R.id.memberRowLeftTextView);
			rightTextView = (TextView) findViewById(R.id.memberRowRightTextView);
			iconImageView = (ImageView) findViewById(R.id.memberRowIconImageView);
			showCheckBox = (CheckBox) findViewById(R.id.memberRowShowCheckBox);
		} catch (Exception e) {
			new Debugger(e);
		}
	}
}
