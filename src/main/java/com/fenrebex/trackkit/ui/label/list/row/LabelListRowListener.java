/*
 * Row events that LabelListRow forwards to its listener; the list fragment installs one listener
 * for each bound row.
 */
package com.fenrebex.trackkit.ui.label.list.row;

public interface LabelListRowListener {

	void deleteButtonChangeState(LabelListRow row, boolean checked);
	void deleteButtonClick(LabelListRow row);
	void mapButtonClick(LabelListRow row);
	void rightSwipe(LabelListRow row);
	void leftSwipe(LabelListRow row);
	void selectRow(LabelListRow row);
	
}
