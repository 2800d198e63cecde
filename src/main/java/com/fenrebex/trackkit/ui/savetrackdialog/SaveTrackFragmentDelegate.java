/*
 * Callbacks through which SaveTrackFragment hands its save and cancel clicks to its host.
 */
package com.fenrebex.trackkit.ui.savetrackdialog;

public interface SaveTrackFragmentDelegate {

    void saveButtonClick(SaveTrackFragment dialog);
    void cancelButtonClick(SaveTrackFragment dialog);
}
