package com.fenrebex.trackkit.ui.actionview;

/**
 * ActionViewButtonTypes are used to describe the different types of buttons used in the ActionViewFragment
 */
public enum ActionViewButtonType {
    /**
     * Any value without its own switch case falls back to the white style with dark text.
     */
    WHITE_BUTTON, RED_BUTTON, GREEN_BUTTON, BLUE_BUTTON;
}
