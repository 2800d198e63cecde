/*
 * Receives a group row's taps and its show and update checkbox changes, with the row passed as
 * sender.
 */
package com.fenrebex.trackkit.ui.realtimetracking.row;

public interface GroupRowListener {
	public void rowSelecting(GroupRow groupRow);
	public void rowShowCheckChange(GroupRow groupRow, boolean isChecked);
	public void rowUpdateCheckChange(GroupRow groupRow, boolean isChecked);
}
