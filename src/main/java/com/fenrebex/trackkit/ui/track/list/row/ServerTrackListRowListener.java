/*
 * Callbacks that a ServerTrackListRow sends for swipes, taps and button presses. Each method
 * receives the row, so a handler can read its position, lock or deletable state.
 */
package com.fenrebex.trackkit.ui.track.list.row;

public interface ServerTrackListRowListener {
    void leftSwipe(ServerTrackListRow row);
    void selectRow(ServerTrackListRow row);
    void rightSwipe(ServerTrackListRow row);
    void deleteButtonClick(ServerTrackListRow row);
    void downloadButtonClick(ServerTrackListRow row);
    void linkButtonClick(ServerTrackListRow row);
    void lockButtonClick(ServerTrackListRow row);
    void deleteButtonChangeState(ServerTrackListRow row, boolean checked);
    void updateButtonClick(ServerTrackListRow row);
}
