/*
 * Callbacks a TrackListRow sends to its owner for swipes, button taps, check-box changes and row
 * taps, each passing the row so the owner can tell which row acted.
 */
package com.fenrebex.trackkit.ui.track.list.row;

/**
 * The track row listener
 */
public interface TrackListRowListener {
    void rightSwipe(TrackListRow view);

    void leftSwipe(TrackListRow view);

    void deleteButtonClick(TrackListRow view);

    void deleteButtonChangeState(TrackListRow view, boolean state);

    void optimizeButtonClick(TrackListRow view);

    void uploadButtonClick(TrackListRow view);

    void updateButtonClick(TrackListRow view);

    void shareButtonClick(TrackListRow view);

    void editButtonClick(TrackListRow view);

    void selectRow(TrackListRow view);
}
