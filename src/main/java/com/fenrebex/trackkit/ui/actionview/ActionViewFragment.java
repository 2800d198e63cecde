/*
 * Builds a popup menu of buttons over a dimmed background and reports taps to a delegate. Entries
 * are queued with addButton and setTitle before show() adds the fragment to the activity's content
 * container. onCreateView then turns each entry into a bottom-anchored row, slides the rows up
 * into a stack by animating bottom margins, and places the optional title above the last row.
 * Single buttons report their row index, group rows report the row and the position inside the row
 * to an IActionViewGroupDelegate, and background taps report -1. hide() marks the fragment as
 * closing, may notify forceClose, and removes it either at once or after the rows slide off
 * screen.
 */
package com.fenrebex.trackkit.ui.actionview;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AutoHighlightedButton;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.ui.CustomFragmentHide;

import java.util.ArrayList;

/**
 *
 * An ActionViewFragment is a popup menu of buttons shown over a blackout view.  If the user chooses
 * to set themself as the delegate, they will be able to hear when one of the buttons has been pressed
 * through buttonClick(index), where index is the position of the button in the order it was added
 * (the first added button sits at the bottom), or -1 when the background is tapped.
 *
 * It adds the fragment to the content view of the current activity when shown.
 */
public class ActionViewFragment extends Fragment implements CustomFragmentHide {
    private IActionViewDelegate delegate;
    private RelativeLayout fragmentView;
    /**
     * Base time step for every animation timing here; hide passes multiples of it to postDelayed,
     * which takes milliseconds.
     */
    private final int time = 100;
    private String title;
    private View blackoutView = null;
    /**
     * Rows actually placed in the layout, in build order; a row's position here is the index the
     * delegates receive, and its size also drives row ids and target margins.
     */
    private ArrayList<View> buttons = new ArrayList<>();
    /**
     * Entries queued by addButton and read only in onCreateView, so entries added after the view
     * exists are not laid out unless the view is created again.
     */
    private ArrayList<ActionViewButton> actionButtons = new ArrayList<>();
    private TextView textView;
    /**
     * Set by hide so that the onPause caused by the removal hide starts does not call hide a
     * second time.
     */
    private boolean closing;


    public ActionViewFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        fragmentView = (RelativeLayout) inflater.inflate(R.layout.action_view, container, false);
        blackoutView = fragmentView.findViewById(R.id.blackoutView);

        // The first entry becomes the bottom row and each later entry is stacked above it.
        for (ActionViewButton button : actionButtons) {
            if (button instanceof ActionViewGroupButtons) {
                addGroupButtonToLayout((ActionViewGroupButtons) button);
            } else {
                addButtonToLayout(button);
            }
        }

        // Runs after the rows exist because the title is anchored above the last row; with a title
        // but no rows, buttons.get(-1) throws, the catch passes it to Debugger, and no title is
        // shown.
        addTitleToLayout();

        // Taps on the root view outside any button report -1; the fragment does not close itself,
        // so the delegate decides.
        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.buttonClick(-1);
            }
        });

        LSAnimation.alphaAnimation(blackoutView, 300, 0, 0.0f, 1.0f);

        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the fragment is paused without going through hide, it is removed at once without
        // animation, and the delegate gets forceClose with backButton false.
        if (!closing) {
            hide(true, false, false);
        }
    }

    /**
     * This sets the delegate of the ActionViewFragment.  You have to use a delegate or you
     * can never do anything with the buttons.
     *
     * @param delegate The delegate to be used.
     */
    public void setDelegate(IActionViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * This method adds another button to the fragment to be shown.
     *
     * @param button The button to be added.
     */
    public void addButton(ActionViewButton button) {
        actionButtons.add(button);
    }

    /**
     * This sets the title of the menu ONLY if you choose to have one.  The title
     * will show up in white font just above the top set of buttons.
     *
     * @param title The title of the menu
     */
    public void setTitle(String title) {
        this.title = title;
    }

    private void addTitleToLayout() {
        try {
            if (title != null) {
                // The title fades in after a delay of time times the row count, so with three rows
                // and time 100 the delay is 300.
                textView = new TextView(getActivity());
                //Parameters
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) LSAnimation.convertDpToPixel(304.0f, getActivity()), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // This rule depends on the last row carrying the id given in addButtonToLayout or
                // addGroupButtonToLayout.
                params.addRule(RelativeLayout.ABOVE, buttons.get(buttons.size() - 1).getId());
                params.setMargins(0, 0, 0, (int) LSAnimation.convertDpToPixel(20.0f, getActivity()));
                textView.setLayoutParams(params);
                textView.setTextSize(20.0f);
                textView.setText(title);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                //Add the layout to the rootView
                fragmentView.addView(textView);
                //The Animation
                LSAnimation.alphaAnimation(textView, time * 2, time * buttons.size(), 0.0f, 1.0f);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    private void addButtonToLayout(ActionViewButton button) {
        try {
            Button bt = new AutoHighlightedButton(getActivity());
            if (button.getSubTitle() != null) {
                // The subtitle becomes a smaller second line; because the title goes through
                // Html.fromHtml, markup in either string is interpreted.
                bt.setText(Html.fromHtml(button.getTitle() + "<br/>" + "<small>" + button.getSubTitle() + "</small>"));
            } else {
                bt.setText(button.getTitle());
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) LSAnimation.convertDpToPixel(304.0f, getActivity()), (int) LSAnimation.convertDpToPixel(44.0f, getActivity()));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // A -44dp bottom margin on a 44dp-high row aligned to the parent bottom puts the row
            // just below the visible area, and the animation raises it from there.
            params.setMargins(0, 0, 0, (int) LSAnimation.convertDpToPixel(-44.0f, getActivity()));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bt.setLayoutParams(params);
            bt.setTextSize(18);
            // Coloured backgrounds keep white text; only the default case uses a white background
            // with dark grey text.
            int textcolor = Color.WHITE;
            switch (button.getType()) {
                case BLUE_BUTTON:
                    bt.setBackgroundResource(R.drawable.blue_button);
                    break;
                case GREEN_BUTTON:
                    bt.setBackgroundResource(R.drawable.green_button);
                    break;
                case RED_BUTTON:
                    bt.setBackgroundResource(R.drawable.red_button);
                    break;
                default:
                    bt.setBackgroundResource(R.drawable.white_button);
                    textcolor = Color.parseColor("#333333");
                    break;
            }
            bt.setTextColor(textcolor);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null)
                        delegate.buttonClick(buttons.indexOf(v));
                }
            });
            // Gives each row a distinct id (11, 22, 33, ...) so the title's ABOVE rule can refer to
            // the last row.
            bt.setId((buttons.size() + 1) * 11);
            buttons.add(bt);
            fragmentView.addView(bt);
            //Animation
            int endingMargin = (int) LSAnimation.convertDpToPixel(10.0f + ((buttons.size() - 1) * 54.0f), getActivity());
            // Rows land 54dp apart (44dp height plus 10dp gap), so the third row ends at 10 + 2 *
            // 54 = 118dp; with three entries and time 100, the fourth argument runs 200, 250, 300
            // and the fifth 150, 75, 0 from bottom to top.
            LSAnimation.bottomMarginAnimation(bt, params.bottomMargin, endingMargin, (((buttons.size() - 1) * time) / 2) + (time * 2), ((actionButtons.size() - buttons.size()) * 3 * time) / 4);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void addGroupButtonToLayout(ActionViewGroupButtons button) {
        try {
            //Get the number of buttons
            int size = button.size();
            // A one-button group becomes an ordinary row, so it uses the inner button's own type
            // and reports through buttonClick; an empty group adds no row.
            if (size == 1) {
                addButtonToLayout(button.getButtons().get(0));
            } else if (size > 1) {
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setWeightSum(3.0f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) LSAnimation.convertDpToPixel(304.0f, getActivity()), (int) LSAnimation.convertDpToPixel(44.0f, getActivity()));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.setMargins(0, 0, 0, (int) LSAnimation.convertDpToPixel(-44.0f, getActivity()));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layout.setLayoutParams(params);
                //Setup the select and unselect backgrounds and textcolors and settings
                int selectedResourceId, resourceId, selectedColorValue, colorValue;
                //Selected Group Button settings
                switch (button.getSelectType()) {
                    case BLUE_BUTTON:
                        selectedResourceId = R.drawable.blue_button;
                        selectedColorValue = Color.WHITE;
                        break;
                    case GREEN_BUTTON:
                        selectedResourceId = R.drawable.green_button;
                        selectedColorValue = Color.WHITE;
                        break;
                    case RED_BUTTON:
                        selectedResourceId = R.drawable.red_button;
                        selectedColorValue = Color.WHITE;
                        break;
                    default:
                        selectedResourceId = R.drawable.white_button;
                        selectedColorValue = Color.parseColor("#333333");
                        break;
                }
                //Default Group Button settings
                switch (button.getType()) {
                    case BLUE_BUTTON:
                        resourceId = R.drawable.blue_button;
                        colorValue = Color.WHITE;
                        break;
                    case GREEN_BUTTON:
                        resourceId = R.drawable.green_button;
                        colorValue = Color.WHITE;
                        break;
                    case RED_BUTTON:
                        resourceId = R.drawable.red_button;
                        colorValue = Color.WHITE;
                        break;
                    default:
                        resourceId = R.drawable.white_button;
                        colorValue = Color.parseColor("#333333");
                        break;
                }
                View.OnClickListener listener = new View.OnClickListener() {
                    // selectedIndex starts at 0 to match the first button being drawn selected in
                    // the loop below.
                    private int selectedIndex = 0, selectedResource, resource, selectedColor, color;

                    // Anonymous classes cannot declare constructors, so the colours and
                    // backgrounds are passed through init, which returns this for use in the same
                    // expression.
                    private View.OnClickListener init(int selectedResource, int resource, int selectedColor, int color) {
                        this.selectedResource = selectedResource;
                        this.resource = resource;
                        this.selectedColor = selectedColor;
                        this.color = color;
                        return this;
                    }

                    @Override
                    public void onClick(View v) {
                        // Only a group delegate gets this callback and the moving highlight; with
                        // a plain delegate, tapping a group button does nothing.
                        if (delegate != null && delegate instanceof IActionViewGroupDelegate) {
                            IActionViewGroupDelegate iDelegate = (IActionViewGroupDelegate) delegate;
                            LinearLayout parent = (LinearLayout) v.getParent();
                            // Scans the row's children to find the tapped button's position,
                            // counted from the left.
                            int index = 0;
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                if (parent.getChildAt(i).equals(v)) {
                                    index = i;
                                    break;
                                }
                            }
                            // The row index comes from the same buttons list as single-button
                            // indexes, so both kinds of index share one numbering.
                            iDelegate.groupButtonClick(buttons.indexOf(parent), index);
                            //Add formatting for highlighting the button that is selected
                            Button selected = (Button) parent.getChildAt(selectedIndex);
                            // The previous selection is reset before the pressed button is
                            // highlighted, so tapping the already selected button leaves it
                            // highlighted.
                            selected.setTextColor(color);
                            selected.setBackgroundResource(resource);
                            Button pressed = (Button) v;
                            pressed.setTextColor(selectedColor);
                            pressed.setBackgroundResource(selectedResource);

                            selectedIndex = index;
                        }
                    }
                }.init(selectedResourceId, resourceId, selectedColorValue, colorValue);
                for (int i = 0; i < size; i++) {
                    //Create the button and add the options
                    ActionViewButton actionViewButton = button.getButtons().get(i);
                    Button bt = new AutoHighlightedButton(getActivity());
                    if (actionViewButton.getSubTitle() != null) {
                        bt.setText(Html.fromHtml(actionViewButton.getTitle() + "<br/>" + "<small><small><small>" + actionViewButton.getSubTitle() + "</small></small></small>"));
                    } else {
                        bt.setText(actionViewButton.getTitle());
                    }
                    LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) LSAnimation.convertDpToPixel(44.0f, getActivity()), 1.0f);
                    // Every button except the last gets a 5dp right margin as a gap between
                    // neighbours.
                    if (i != size - 1)
                        btParams.setMargins(0, 0, (int) LSAnimation.convertDpToPixel(5.0f, getActivity()), 0);
                    bt.setLayoutParams(btParams);
                    bt.setTextSize(16);

                    if (i == 0) {
                        bt.setTextColor(selectedColorValue);
                        bt.setBackgroundResource(selectedResourceId);
                    } else {
                        bt.setTextColor(colorValue);
                        bt.setBackgroundResource(resourceId);
                    }

                    // One listener instance is shared by all buttons of this row, so its
                    // selectedIndex tracks this row's selection only.
                    bt.setOnClickListener(listener);
                    layout.addView(bt);
                }

                //Add to the main layout
                layout.setId((buttons.size() + 1) * 11);
                // The row gets the same id, margin and timing scheme as a single button, so
                // indexes and the title anchor treat both kinds of row alike.
                buttons.add(layout);
                fragmentView.addView(layout);
                //Animation
                int endingMargin = (int) LSAnimation.convertDpToPixel(10.0f + ((buttons.size() - 1) * 54.0f), getActivity());
                LSAnimation.bottomMarginAnimation(layout, params.bottomMargin, endingMargin, (((buttons.size() - 1) * time) / 2) + (time * 2), ((actionButtons.size() - buttons.size()) * 3 * time) / 4);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * When the ActionViewFragment is ready to be set live just call this method
     * from anywhere in the code.
     */
    public void show() {
        try {
            // The buttons and title are read when the view is created after this transaction runs,
            // so set them before calling show; a failing cast or lookup is passed to Debugger and
            // nothing is shown.
            FragmentManager manager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content, this, "ActionViewFragment");
            transaction.commit();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    @Override
    public void hide(final boolean force, boolean animation, final boolean backButton) {

        try {
            // Set first so that onPause, which removing the fragment triggers, skips its own call
            // to hide.
            closing = true;
            // forceClose is sent only when force is true; onPause always passes true with
            // backButton false.
            if (delegate != null && force) {
                delegate.forceClose(this, backButton);
            }

            // A disabled view does not fire its click listener, so background taps stop reporting
            // -1 while closing; the row buttons stay enabled.
            fragmentView.setEnabled(false);
            if (animation) {
                if (textView != null)
                    LSAnimation.alphaAnimation(textView, time * 3, 0, 1.0f, 0.0f);
                LSAnimation.alphaAnimation(blackoutView, time * 3, 0, 1.0f, 0.0f);
                //iterate of the buttons and send them offscreen in order
                int i = 0;
                // Row i moves back to -44dp with a fifth argument of i * time / 4, so with three
                // rows it is 0, 25 and 50 from bottom to top.
                for (View button : buttons) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                    // The cast holds because every row was added directly to the RelativeLayout
                    // root.
                    LSAnimation.bottomMarginAnimation(button, params.bottomMargin, (int) LSAnimation.convertDpToPixel(-44.0f, getActivity()), ((i * time) / 2) + (time * 2), (i * time) / 4);
                    i++;
                }

                //Queue the fragment removal after the animations
                Handler mainHandler = new Handler();
                // Captured because this inside the Runnable would refer to the Runnable, not to
                // the fragment.
                final ActionViewFragment fragment = this;

                // commitAllowingStateLoss lets the delayed removal go through even if the activity
                // has saved its state in the meantime.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager manager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.remove(fragment);
                        transaction.commitAllowingStateLoss();
                    }
                }, (time * 2) + (((actionButtons.size() - 1) * time * 3) / 4));
            } else {
                // Without animation the fragment is removed at once; onPause takes this path.
                FragmentManager manager = ((FragmentActivity)LSApplication.getActivityContext()).getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(this);
                transaction.commit();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
}
