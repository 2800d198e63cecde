package com.fenrebex.trackkit.ui.actionview;

/**
 * Group rows report clicks only to delegates of this type. Under a plain delegate, taps on a group
 * do nothing, including the highlight change.
 */
public interface IActionViewGroupDelegate extends IActionViewDelegate {
    /**
     * This method is the delegate event when the group button is pressed.
     * @param index The index of the group button among the fragment's buttons, in the order
     *              they were added.
     * @param groupIndex The index in the group button.  This goes from left to right in the ordering.  If you
     *                   have four buttons inside a group, the left most button would be index 0 and the right
     *                   most button would be index 3.
     */
    public abstract void groupButtonClick(int index, int groupIndex);
}
