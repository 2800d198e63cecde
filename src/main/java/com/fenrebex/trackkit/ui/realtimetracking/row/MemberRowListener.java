/*
 * Receives a member row's taps and show checkbox changes, with the row passed as sender.
 */
package com.fenrebex.trackkit.ui.realtimetracking.row;

public interface MemberRowListener {
	public void rowSelecting(MemberRow memberRow);
	public void rowShowCheckChange(MemberRow memberRow, boolean isChecked);
}
