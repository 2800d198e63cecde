/*
 * A cancellable progress overlay that puts itself into the current activity's R.id.content
 * container. show() adds it, and setProgress can then be called from any thread because each text
 * update is posted to the UI thread. A title or infinity mode set before the view exists is stored
 * and applied in onCreateView. The cancel button sets a one-way canceled flag, tells the delegate
 * and disables itself, after which progress updates are dropped. hide() fades and hides the
 * overlay and removes it 300 ms later; onPause removes it at once unless hide() has already begun.
 */
package com.fenrebex.trackkit.ui.progressdialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;

public class ProgressDialogFragment extends Fragment {

    /**
     * Set by hide() so that the onPause caused by the delayed removal does not call close() a
     * second time.
     */
    private boolean closing;
    private RelativeLayout fragmentView = null;
    private Button cancelButton = null;
    private TextView titleTextView = null;
    private TextView progressTextView = null;
    private View blackoutView = null;

    private ProgressDialogFragmentHandler delegate = null;
    /**
     * Becomes true only when the cancel button is pressed with a delegate set, and is never reset,
     * so later progress updates are ignored for the life of this instance.
     */
    private boolean canceled = false;
    /**
     * Holds a title given before the title view was bound; onCreateView applies it and then clears
     * it.
     */
    private String title = null;
    /**
     * Remembered so that onCreateView applies infinity mode to freshly inflated views.
     */
    private boolean infinity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            fragmentView = (RelativeLayout) inflater.inflate(R.layout.progress_dialog_fragment, container, false);

            blackoutView = fragmentView.findViewById(R.id.blackoutView);
            // The empty listener makes the root clickable, so taps on the overlay are consumed
            // instead of reaching the views beneath it.
            fragmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


            // Views must be bound before listeners are attached and before the pending title and
            // mode are applied, since all of these use them.
            setOutlets();
            setListeners();

            // Fades the blackout in from 0f to 1f; hide() runs the same call in reverse.
            LSAnimation.alphaAnimation(blackoutView, 300, 0, 0f, 1f);

            if (title != null) {
                setTitle(title);
                title = null;
            }

            if (infinity) {
                setInfinityMode();
            }

            return fragmentView;
        } catch (Exception e) {
            // On any failure no view is returned.
            new Debugger(e, this);
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If the host pauses while the dialog is still showing, the fragment is removed at once
        // and without the exit fade.
        if (!closing) {
            close();
        }
    }

    // ------------------------------------------------------------
    // Outlets
    // ------------------------------------------------------------

    private void setOutlets() {
        try {
            cancelButton = (Button) fragmentView.findViewById(R.id.progressDialogButton);
            titleTextView = (TextView) fragmentView.findViewById(R.id.progressDialogTitleTextView);
            progressTextView = (TextView) fragmentView.findViewById(R.id.progressDialogProgressTextView);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setListeners() {
        try {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a delegate the press does nothing: the flag stays false and the
                    // button stays enabled.
                    if (delegate != null) {
                        // Set before the delegate is notified, so any progress update arriving
                        // during or after delegate.cancel() is skipped and the canceling text
                        // stays.
                        canceled = true;

                        delegate.cancel();

                        progressTextView.setText(R.string.canceling);
                        cancelButton.setEnabled(false);
                    }
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    // ------------------------------------------------------------
    // ProgressDialog methods
    // ------------------------------------------------------------

    public void setProgress(final Integer progress) {
        try {
            // When the fragment is not attached, getActivity() is null and the update is skipped.
            final FragmentActivity activity = getActivity();
            if (!isCanceled() && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCanceled()) {
                            progressTextView.setText(progress + "% " + activity.getString(R.string.done));
                        }
                    }
                });
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Before onCreateView has bound the title view, the text is only saved and is applied there
     * later.
     */
    public void setTitle(String title) {
        try {
            if (titleTextView != null) {
                titleTextView.setText(title);
            } else {
                this.title = title;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Hides the cancel button and shows the please-wait text in place of a percentage; views not
     * yet bound get this from the infinity flag in onCreateView.
     */
    public void setInfinityMode() {
        try {
            if (cancelButton != null)
                cancelButton.setVisibility(View.GONE);

            if (progressTextView != null)
                progressTextView.setText(getString(R.string.please_wait));

            infinity = true;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The transaction runs some time after commit(), so the view and its outlets are not ready
     * when this returns; this is why setTitle and setInfinityMode buffer their values.
     */
    public void show() {
        try {
            // The activity comes from LSApplication because getActivity() is still null before the
            // fragment is added.
            FragmentManager fragmentManager = ((FragmentActivity) LSApplication
                    .getActivityContext()).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom);
            fragmentTransaction.add(R.id.content, ProgressDialogFragment.this);
            fragmentTransaction.show(ProgressDialogFragment.this);
            fragmentTransaction.commit();

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Needs the fragment to be attached, since it calls getActivity() directly.
     */
    public void hide() {
        try {
            // Set before anything is removed, so onPause sees it and skips close().
            closing = true;

            // Posting to the UI thread lets worker threads call hide().
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LSAnimation.alphaAnimation(blackoutView, 300, 0, 1f, 0f);

                    final FragmentManager fragmentManager = ((FragmentActivity) LSApplication
                            .getActivityContext()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom);
                    // Hiding first plays the exit_to_bottom animation; the removal waits 300 ms,
                    // the same value given to the fade, so the animations can run before the view
                    // is torn down.
                    fragmentTransaction.hide(ProgressDialogFragment.this);
                    fragmentTransaction.commit();

                    // Created inside the UI-thread runnable, so it posts to the main looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(ProgressDialogFragment.this);
                            // Allows state loss because, 300 ms later, the activity may already
                            // have saved its state, and then commit() would throw.
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 300);
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * While this is null, the cancel button has no effect.
     */
    public void setDelegate(ProgressDialogFragmentHandler delegate) {
        this.delegate = delegate;
    }

    // ------------------------------------------------------------
    // Close
    // ------------------------------------------------------------

    private void close() {
        try {
            FragmentManager fragmentManager = ((FragmentActivity) LSApplication.getActivityContext()).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

}
