package com.fenrebex.trackkit.ui.actionview;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is used by the ActionViewFragment to describes the group buttons which creates buttons
 * on a linear layout.
 * </p>
 *
 * <p>
 * The way to implement this class is to create an ArrayList of ActionViewButtons and
 * then use that to create the ActionViewGroupButtons class.  Then you just add it to
 * your ActionViewFragment as if it were a single button.
 * </p>
 */
public class ActionViewGroupButtons extends ActionViewButton {
    /**
     * May be null. size() then reports 0, and addButton creates the list on first use.
     */
    private List<ActionViewButton> buttons;
    /**
     * Style used for the highlighted button in the row. getType styles the others.
     */
    private ActionViewButtonType selectType;

    /**
     * The constuctor for the ActionViewGroupButtons.
     *
     * @param buttons A list of the buttons you choose to create.
     * @param selectType The selected type so the different types are highlighted for clicks.
     * @param type The general type the buttons.
     */
    public ActionViewGroupButtons(List<ActionViewButton> buttons, ActionViewButtonType selectType, ActionViewButtonType type) {
        // The group has no title of its own, and only its child buttons are shown.
        super(type, null);
        this.buttons = buttons;
        this.selectType = selectType;
    }

    /**
     * Retrieve the buttons for this button group.
     *
     * @return a List of the ActionViewButtons in this ActionViewGroupButton.
     */
    public List<ActionViewButton> getButtons() {
        // Returns the stored list itself, so changes to it change the group.
        return buttons;
    }

    /**
     * This replaces the buttons list with a new list of buttons.
     * @param buttons The list of buttons to set as the buttons.
     */
    public void setButtons(List<ActionViewButton> buttons) {
        this.buttons = buttons;
    }

    /**
     * This gets the button type used for the selected button in the group.
     * @return The selected button type.
     */
    public ActionViewButtonType getSelectType() {
        return selectType;
    }

    /**
     * This sets the button type used for the selected button in the group.
     * @param selectType The selected button type.
     */
    public void setSelectType(ActionViewButtonType selectType) {
        this.selectType = selectType;
    }

    /**
     * @return Returns the number of buttons set in this button group.
     */
    public int size() {
        return buttons != null ? buttons.size() : 0;
    }

    /**
     * Appends to the same list object that was passed to the constructor or to setButtons.
     */
    public void addButton(ActionViewButton button) {
        if (buttons == null) {
            buttons = new ArrayList<ActionViewButton>();
        }
        buttons.add(button);
    }
}
