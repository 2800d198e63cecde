/*
 * Lets callers switch a row's delete mode and set its checked state.
 */
package com.fenrebex.trackkit.ui.track.list.row;

public interface ListRow {
    void setDeleteButtonChecked(boolean deleteState);
    void setDeleteMode(boolean deleteMode);
}
