package com.fenrebex.trackkit.ui.actionview;

/**
 * ActionViewButtons are the buttons used in the ActionViewFragment Custom View that the user
 * interacts with.  This class describes the button itself, where ActionViewButtonType describes
 * the type.
 *
 * IMPORTANT: ActionViewButtons needs to be used in ActionViewFragments for them to be useful.
 */
public class ActionViewButton {
    /**
     * The type picks the background, and WHITE_BUTTON or any type without its own case gets dark
     * text.
     */
    private ActionViewButtonType type;
    private String title;
    /**
     * A null subTitle shows the title alone. Otherwise title and subTitle are passed through
     * Html.fromHtml, so any markup in either is parsed.
     */
    private String subTitle;

    /**
     * Creates a button with only a title.  The subTitle is then set to null.
     *
     * @param type The type of button.
     * @param title The title of the button.
     */
    public ActionViewButton(ActionViewButtonType type, String title) {
        this(type, title, null);
    }

    /**
     * Creates a button with a title and a subTitle.
     *
     * @param type The type of button.
     * @param title The title of the button.
     * @param subTitle The subTitle of the button.
     */
    public ActionViewButton(ActionViewButtonType type, String title, String subTitle) {
        this.type = type;
        this.title = title;
        this.subTitle = subTitle;
    }

    /**
     * @return The type of the button.
     */
    public ActionViewButtonType getType() {
        return type;
    }

    /**
     * @return The title of the button.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return The subTitle of the button.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
