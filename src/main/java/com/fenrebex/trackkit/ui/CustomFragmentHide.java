package com.fenrebex.trackkit.ui;

/**
 * Implemented by fragments that handle their own closing.  The hide function needs to
 * handle the closing and removing or redirecting of the fragment.
 *
 */
public interface CustomFragmentHide {
    /**
     * ActionViewFragment calls this itself, forced and unanimated, when paused before closing.
     */
    void hide(boolean force, boolean animation, boolean backButton);
}
