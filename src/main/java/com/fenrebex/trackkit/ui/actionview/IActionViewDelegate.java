/*
 * Callbacks an ActionViewFragment sends for button taps and forced closes.
 */
package com.fenrebex.trackkit.ui.actionview;

public interface IActionViewDelegate {
    public void buttonClick(int index);
    public void forceClose(ActionViewFragment view, boolean backButton);
}
