/*
 * Receives the zero-based index, 0 to 174, of the tapped picker icon.
 */
package com.fenrebex.trackkit.ui.marks;

public interface MarkIconsPickerListener {
	void selectIcon(int type);
}
