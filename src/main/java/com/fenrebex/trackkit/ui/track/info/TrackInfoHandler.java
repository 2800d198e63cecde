/*
 * Callback letting the host react to the back button of TrackInfoFragment.
 */
package com.fenrebex.trackkit.ui.track.info;

public interface TrackInfoHandler {
    void backButtonClick(TrackInfoFragment fragment);
}
