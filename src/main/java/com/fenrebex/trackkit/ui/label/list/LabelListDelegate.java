/*
 * Callbacks a host of LabelListFragment implements; the fragment casts its attaching activity to
 * this type and forwards map, delete, scroll and select actions to it.
 */
package com.fenrebex.trackkit.ui.label.list;

import com.fenrebex.trackkit.label.Label;

import java.util.ArrayList;

public interface LabelListDelegate {

	void labelListMapButtonClick(LabelListFragment fragment);
	void labelListDeleteLabels(LabelListFragment fragment, ArrayList<Label> deleteLabelArray);
	void labelListScrollMap(LabelListFragment fragment, Label label);
	void labelListSelectLabel(LabelListFragment fragment, Label label);

}
