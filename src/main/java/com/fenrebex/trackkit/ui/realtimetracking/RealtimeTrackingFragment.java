/*
 * Manages real-time tracking groups on one screen: it lists the joined groups, creates a group,
 * joins one by key, and shows one group's members with actions to share its key or leave it. A
 * ViewFlipper switches between the main list, the create form, the join form and the properties
 * panel, and each show/hide method swaps the header buttons and title to match. Create, join and
 * leave requests go through the RealtimeTrackingManager singleton, and their callbacks refresh the
 * lists, clear the progress overlay or show an error dialog. The host activity, held as delegate,
 * closes the fragment and redraws map markers, while propertiesGroup decides what the members list
 * shows.
 */
package com.fenrebex.trackkit.ui.realtimetracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingCreateGroupHandler;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingDisconnectGroupHandler;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingJoinGroupHandler;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.server.UserInfo;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.adapters.FrequencyTypeAdapter;
import com.fenrebex.trackkit.ui.realtimetracking.row.GroupRow;
import com.fenrebex.trackkit.ui.realtimetracking.row.GroupRowListener;
import com.fenrebex.trackkit.ui.realtimetracking.row.MemberRow;
import com.fenrebex.trackkit.ui.realtimetracking.row.MemberRowListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds direct references to every widget it drives, bound once per view creation in setOutlets,
 * so every other method assumes onCreateView has already run and the view hierarchy is live.
 */
public class RealtimeTrackingFragment extends Fragment {
    private View fragmentView = null;
    private View mainView = null;
    private Button createGroupButton = null;
    private Button connectButton = null;
    private Button backButton = null;
    private ViewFlipper viewFlipper = null;
    private TextView titleTextView = null;
    private ListView groupListView = null;

    private View createGroupView = null;
    private Button cancelCreateGroupButton = null;
    private Button startCreateGroupButton = null;
    private EditText createGroupNameEditText = null;
    private Button createGroupMarkerButton1 = null;
    private Button createGroupMarkerButton2 = null;
    private Button createGroupMarkerButton3 = null;
    private Button createGroupMarkerButton4 = null;
    private Button createGroupMarkerButton5 = null;
    private Spinner createGroupUpdateTimeSpinner = null;
    private ImageView createGroupSelectedCircleImageView = null;

    private View groupPropertiesView = null;
    private Button propertiesBackButton = null;
    private Button propertiesShareButton = null;
    private Button propertiesDisconnectButton = null;
    private ListView propertiesMembersListView = null;
    private TextView propertiesDateTextView = null;

    private View joinView = null;
    private Button joinCancleButton = null;
    private Button joinButton = null;
    private EditText joinNameEditText = null;
    private EditText joinKeyEditText = null;
    private Button joinMarkerButton1 = null;
    private Button joinMarkerButton2 = null;
    private Button joinMarkerButton3 = null;
    private Button joinMarkerButton4 = null;
    private Button joinMarkerButton5 = null;
    private ImageView joinSelectedCircleImageView = null;

    private View progressView = null;
    private ProgressBar progressBar = null;

    /**
     * Index from 0 to 4 of the marker chosen on the create form, sent as the marker argument of
     * requestCreateNewGroup; it starts at the first marker and keeps its value when the form is
     * reopened.
     */
    private int createGroupSelectedMarker = 0;
    /**
     * Same role as createGroupSelectedMarker, but for the join form and sent with
     * requestJoinToGroup.
     */
    private int joinSelectedMarker = 0;

    /**
     * The host activity, cast in onAttach; listeners call it to close this fragment, redraw map
     * markers and focus a member's marker.
     */
    private RealtimeTrackingFragmentHandler delegate = null;

    /**
     * Group whose details are open, or null when the properties panel is closed; the members
     * adapter returns a count of 0 while it is null, so no member row is built without a group.
     */
    private RealtimeTrackingGroup propertiesGroup = null;

    /**
     * Key handed in through opentJointToGroup before the view exists; onCreateView reads it once
     * and clears it so a later view rebuild does not reopen the join form.
     */
    private String joinToGroupKey = null;

    public RealtimeTrackingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.realtime_tracking_fragment, container,
                false);

        // Order matters: setOutlets binds the fields that setListeners and the adapter setup then
        // use, so running them first would hit null widgets.
        setOutlets();
        setListeners();

        // The spinner needs its adapter before showCreateView selects position 2 in it.
        initCreateGroupFrequencySpinner();
        setGroupListViewAdapter();
        setMembersListViewAdapter();

        // A pending key opens the join form straight away with the key filled in, which also fires
        // the key field's watcher so the join button's enabled state follows the name field.
        if (joinToGroupKey != null) {
            showJoinView();
            joinKeyEditText.setText(joinToGroupKey);
            joinToGroupKey = null;
        }

        // When the server already has user info with a name, both the join and create name fields
        // are prefilled, which fires their watchers and enables the create button.
        if (ServerManager.INSTANCE.isUserInfo()) {
            UserInfo userInfo = ServerManager.INSTANCE.getUserInfo();
            if (userInfo.getName() != null) {
                joinNameEditText.setText(userInfo.getName());
                createGroupNameEditText.setText(userInfo.getName());
            }
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platform entry point; like the Context overload below it requires the host to
        // implement RealtimeTrackingFragmentHandler, otherwise the cast throws ClassCastException
        // during attach.
        delegate = (RealtimeTrackingFragmentHandler) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        delegate = (RealtimeTrackingFragmentHandler) context;
    }

    /**
     * Only stores the key; it takes effect on the next onCreateView, so it must be called before
     * the fragment's view is created to open the join form prefilled.
     */
    public void opentJointToGroup(String key) {
        try {
            joinToGroupKey = key;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Forces both lists to redraw their visible rows, so the adapters re-read group and member
     * data from RealtimeTrackingManager and propertiesGroup.
     */
    public void updateContent() {
        try {
            groupListView.invalidateViews();
            propertiesMembersListView.invalidateViews();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    //ANIMATIONS
    private void startProgressBarAnimation() {
        // Only toggles the bar's visibility; the progressView touch listener reads this state to
        // decide whether to block touches.
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void stopProgressBarAnimation() {
        try {
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    //SET LISTENERS & INITIAL DATA
    private void setOutlets() {
        try {
            // Looks up each widget by id inside the inflated layout; a missing id leaves a null
            // field, and the first cast or call on it throws into the catch below.
            mainView = fragmentView.findViewById(R.id.realtimeTrackingMainView);
            createGroupButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupButton);
            connectButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingConnectButton);
            backButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingBackButton);
            viewFlipper = (ViewFlipper) fragmentView.findViewById(R.id.realtimeTrackingContentViewSwitcher);
            titleTextView = (TextView) fragmentView.findViewById(R.id.realtimeTrackingTitleTextView);
            groupListView = (ListView) fragmentView.findViewById(R.id.realtimeTrackingGroupListView);
            // An empty header view pads the top of the list; it shifts list positions by one,
            // which the adapter's getView accounts for as its own comment explains.
            groupListView.addHeaderView(new View(getActivity()));

            createGroupView = fragmentView.findViewById(R.id.realtimeTrackingCreateGroupView);
            cancelCreateGroupButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingCancelCreateGroupButton);
            startCreateGroupButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateCreateGroupButton);
            createGroupNameEditText = (EditText) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupNameEditText);
            createGroupMarkerButton1 = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupMarker1Button);
            createGroupMarkerButton2 = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupMarker2Button);
            createGroupMarkerButton3 = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupMarker3Button);
            createGroupMarkerButton4 = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupMarker4Button);
            createGroupMarkerButton5 = (Button) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupMarker5Button);
            createGroupUpdateTimeSpinner = (Spinner) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupFrequencySpinner);
            createGroupSelectedCircleImageView = (ImageView) fragmentView.findViewById(R.id.realtimeTrackingCreateGroupSelectedCircleImageView);

            groupPropertiesView = fragmentView.findViewById(R.id.realtimeTrackingPropertiesView);
            propertiesBackButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingPropertiesBackButton);
            propertiesShareButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingPropertiesShareButton);
            propertiesDisconnectButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingPropertiesLeave);
            propertiesMembersListView = (ListView) fragmentView.findViewById(R.id.realtimeTrackingPropertiesListView);
            // The members list gets the same empty header as the group list.
            propertiesMembersListView.addHeaderView(new View(getActivity()));
            propertiesDateTextView = (TextView) fragmentView.findViewById(R.id.realtimeTrackingPropertiesDateTextView);

            joinView = fragmentView.findViewById(R.id.realtimeTrackingJoinView);
            joinCancleButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinCancelButton);
            joinButton = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinJoinButton);
            joinNameEditText = (EditText) fragmentView.findViewById(R.id.realtimeTrackingJoinNameEditText);
            joinKeyEditText = (EditText) fragmentView.findViewById(R.id.realtimeTrackingJoinKeyEditText);
            joinMarkerButton1 = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinMarker1Button);
            joinMarkerButton2 = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinMarker2Button);
            joinMarkerButton3 = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinMarker3Button);
            joinMarkerButton4 = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinMarker4Button);
            joinMarkerButton5 = (Button) fragmentView.findViewById(R.id.realtimeTrackingJoinMarker5Button);
            joinSelectedCircleImageView = (ImageView) fragmentView.findViewById(R.id.realtimeTrackingJoinSelectCircleImageView);

            progressView = fragmentView.findViewById(R.id.realtimeTrackingProgressBarView);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.realtimeTrackingProgressBar);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setListeners() {
        try {
            // Each handler below is an anonymous class that reads the fragment's fields when it
            // fires, not when it is registered.
            createGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreateView();
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is delegated to the host activity, which receives this fragment to
                    // remove it.
                    delegate.closeReatimeTrackingFragment(RealtimeTrackingFragment.this);
                }
            });

            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showJoinView();
                }
            });
            
            // Returning true consumes the touch, so while the bar is visible the overlay swallows
            // taps and the widgets beneath cannot be used during a request; when hidden, touches
            // pass through.
            progressView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return progressBar.getVisibility() == View.VISIBLE;
                }
            });
            
            cancelCreateGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the view switch so the focused field's window
                    // token is still valid.
                    hideKeyboard();
                    hideCreateView();
                }
            });

            // The five marker buttons map to indices 0 through 4, which setCreateGroupMarker uses
            // to position the selection circle.
            createGroupMarkerButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCreateGroupMarker(0);
                }
            });

            createGroupMarkerButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCreateGroupMarker(1);
                }
            });

            createGroupMarkerButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCreateGroupMarker(2);
                }
            });

            createGroupMarkerButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCreateGroupMarker(3);
                }
            });

            createGroupMarkerButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCreateGroupMarker(4);
                }
            });

            // Only afterTextChanged matters: the create button is enabled exactly while the name
            // field is non-empty; the other two callbacks are required by TextWatcher.
            createGroupNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    startCreateGroupButton.setEnabled(!s.toString().isEmpty());
                }
            });

            startCreateGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay goes up first so no second tap can send a duplicate request
                    // while this one is pending.
                    startProgressBarAnimation();
                    hideKeyboard();

                    // The update interval comes from AdditionalFunctions.frequency at the
                    // spinner's selected position, so that array must line up with
                    // frequencyString, the labels the spinner shows; the name is sent as typed,
                    // without trimming.
                    RealtimeTrackingManager.INSTANCE.requestCreateNewGroup(null, createGroupNameEditText.getText().toString(), createGroupSelectedMarker, AdditionalFunctions.frequency[createGroupUpdateTimeSpinner.getSelectedItemPosition()], new RealtimeTrackingCreateGroupHandler() {
                        @Override
                        public void successful() {
                            // On success the group list redraws to show the new group before the
                            // form closes.
                            groupListView.invalidateViews();
                            stopProgressBarAnimation();
                            hideCreateView();
                        }

                        @Override
                        public void error(String error) {
                            // Errors show the message in a modal dialog that can only be dismissed
                            // with OK, and the form stays open so the user can retry.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(error);
                            builder.setTitle(R.string.error_title);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setCancelable(false);
                            builder.create().show();
                            stopProgressBarAnimation();
                        }
                    });
                }
            });

            propertiesBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePropertiesView();
                }
            });

            propertiesShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share sheet only opens while a group is selected in the properties
                    // panel.
                    if (propertiesGroup != null) {
                        final ActionViewFragment actionViewFragment = new ActionViewFragment();
                        // Button order sets the indices handled in buttonClick: 0 shares the key,
                        // 1 copies it.
                        actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getResources().getString(R.string.share_key)));
                        actionViewFragment.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getResources().getString(R.string.copy_key)));
                        actionViewFragment.setDelegate(new IActionViewDelegate() {
                            @Override
                            public void buttonClick(int button) {
                                if (button == 0) {
                                    // The email intent has an empty recipient and a body holding a
                                    // join link followed by the bare key, so receivers can either
                                    // tap the link or paste the key.
                                    String emailAdress = "";
                                    String emailSubject = "Join to group";
                                    String emailText = "http://groups.example/maps_s3/?spy_on=" + propertiesGroup.getGroupKey() + "\n\n" + "Key:\n" + propertiesGroup.getGroupKey();

                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    // The message/rfc822 type narrows the chooser to apps that
                                    // handle email.
                                    emailIntent.setType("message/rfc822");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailAdress });
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

                                    String fileName = "group.trackkitrttgroup";
                                    FileOutputStream outputStream = null;
                                    try {
                                        // The key is also written as a small file in the app's
                                        // TrackKit directory, replacing any earlier one of the
                                        // same name, so it can travel as an attachment.
                                        File file = new File(AdditionalFunctions.trackKitDirectory(), fileName);

                                        outputStream = new FileOutputStream(file);
                                        // getBytes uses the platform default charset to encode the
                                        // key.
                                        byte[] data = propertiesGroup.getGroupKey().getBytes();
                                        outputStream.write(data);
                                        outputStream.close();

                                        // The attachment is added only if the file now exists and
                                        // is readable; FileProvider turns it into a content URI
                                        // under the given authority, which must match a provider
                                        // declared for the app.
                                        if (file.exists() && file.canRead()) {
                                            Uri path = FileProvider.getUriForFile(getActivity(), "com.fenrebex.trackkit.fileprovider", file);
                                            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                                        }
                                    } catch (IOException e) {
                                    } finally {
                                        // The finally block closes the stream when an exception
                                        // skipped the close inside the try.
                                        if (outputStream != null) {
                                            try {
                                                outputStream.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }

                                    // The chooser is always shown, even if the attachment step
                                    // failed.
                                    startActivity(Intent.createChooser(emailIntent, "Email custom data using..."));
                                } else if (button == 1) {
                                    // Below API 11 only the older text-based ClipboardManager
                                    // exists; from API 11 the content ClipboardManager stores the
                                    // key as a labelled plain-text ClipData.
                                    if (Build.VERSION.SDK_INT < 11) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity()
                                                .getSystemService(getActivity().CLIPBOARD_SERVICE);
                                        clipboard.setText(propertiesGroup.getGroupKey());
                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
                                                .getSystemService(getActivity().CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Group key", propertiesGroup.getGroupKey());
                                        clipboard.setPrimaryClip(clip);
                                    }
                                    Toast.makeText(getActivity(), R.string.key_copy_to_clipboard, Toast.LENGTH_SHORT).show();
                                }
                                // Hides the action view after either button is handled.
                                actionViewFragment.hide(false, true, false);
                            }

                            @Override
                            public void forceClose(ActionViewFragment actionViewFragment, boolean forceCloseDismiss) {

                            }
                        });
                        actionViewFragment.show();
                    }
                }
            });

            propertiesDisconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving needs a selected group, whose public key, secret key and group key
                    // identify the membership to the server.
                    if (propertiesGroup != null) {
                        startProgressBarAnimation();
                        RealtimeTrackingManager.INSTANCE.requestDisconnect(propertiesGroup.getPublicKey(), propertiesGroup.getSecretKey(), propertiesGroup.getGroupKey(), new RealtimeTrackingDisconnectGroupHandler() {
                            @Override
                            public void successful() {
                                // The group is removed locally only after the server confirms;
                                // this must run before hidePropertiesView, which sets
                                // propertiesGroup to null.
                                RealtimeTrackingManager.INSTANCE.deleteGroup(propertiesGroup);
                                // The host redraws map markers so the removed group's members
                                // disappear from the map.
                                delegate.updateMarkers(RealtimeTrackingFragment.this);

                                groupListView.invalidateViews();
                                hidePropertiesView();
                                stopProgressBarAnimation();
                            }

                            @Override
                            public void error(String error) {
                                // On failure the group stays and the panel stays open, with the
                                // server's message in a dialog.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(error);
                                builder.setTitle(R.string.error_title);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setCancelable(false);
                                builder.create().show();
                                stopProgressBarAnimation();
                            }
                        });
                    }
                }
            });

            // Cancelling discards nothing; the typed name and key stay in the fields for the next
            // time the join form opens.
            joinCancleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    hideJoinView();

                }
            });

            // Join marker buttons map to indices 0 through 4, the same layout as the create form.
            joinMarkerButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setJoinMarker(0);
                }
            });

            joinMarkerButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setJoinMarker(1);
                }
            });

            joinMarkerButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setJoinMarker(2);
                }
            });

            joinMarkerButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setJoinMarker(3);
                }
            });

            joinMarkerButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setJoinMarker(4);
                }
            });

            // The join button is enabled only when both the name and the key fields are non-empty;
            // each watcher checks its own text and reads the other field.
            joinNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    joinButton.setEnabled(!s.toString().isEmpty() && !joinKeyEditText.getText().toString().isEmpty());
                }
            });

            joinKeyEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    joinButton.setEnabled(!s.toString().isEmpty() && !joinNameEditText.getText().toString().isEmpty());
                }
            });

            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressBarAnimation();
                    hideKeyboard();

                    // A pasted share link is reduced to the bare key by removing the fixed link
                    // prefix; a key typed alone passes through unchanged.
                    String key = joinKeyEditText.getText().toString();
                    key = key.replace("http://groups.example/maps_s3/?spy_on=", "");
                    // A key the manager already has joined is refused locally with a toast, with
                    // no server request, and the form stays open.
                    if (RealtimeTrackingManager.INSTANCE.isJoinedToGroup(key)) {
                        Toast.makeText(getActivity(), R.string.already_connect, Toast.LENGTH_LONG).show();
                        stopProgressBarAnimation();
                    } else {
                        // The second argument is passed as null, and the name and chosen marker
                        // index go with the key.
                        RealtimeTrackingManager.INSTANCE.requestJoinToGroup(key, null, joinNameEditText.getText().toString(), joinSelectedMarker, new RealtimeTrackingJoinGroupHandler() {
                            @Override
                            public void successful() {
                                // On success the group list redraws and the form closes; failure
                                // leaves the form open for a retry.
                                groupListView.invalidateViews();
                                stopProgressBarAnimation();
                                hideJoinView();
                            }

                            @Override
                            public void error(String error) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(error);
                                builder.setTitle(R.string.error_title);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setCancelable(false);
                                builder.create().show();
                                stopProgressBarAnimation();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setGroupListViewAdapter() {
        try {
            // The adapter holds no data of its own: each call reads the current group count and
            // groups from RealtimeTrackingManager, so invalidateViews is enough to reflect
            // changes.
            groupListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return RealtimeTrackingManager.INSTANCE.getGroupCount();
                }

                @Override
                public Object getItem(int position) {
                    // Returns the group's name rather than the group object.
                    return RealtimeTrackingManager.INSTANCE.getGroup(position).getName();
                }

                @Override
                public long getItemId(int position) {
                    // Every row reports id 0, so row ids cannot tell items apart.
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused as a GroupRow, which holds because this list only
                    // contains GroupRow views.
                    GroupRow row = (GroupRow) convertView;
                    if (row == null) {
                        row = GroupRow.loadView(getActivity());
                    }
                    // The position stored is the adapter position, which excludes the header.
                    // groupRowListener passes it straight to getGroup. It is set before the
                    // content, whose setChecked calls the listener.
                    row.setPosition(position);
                    // Every row shares the one groupRowListener, which finds its group again
                    // through the row's stored position.
                    row.setHandler(groupRowListener);
                    row.setContent(RealtimeTrackingManager.INSTANCE.getGroup(position));
                    return row;
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setMembersListViewAdapter() {
        try {
            // Like the group adapter, this one reads live data, here from propertiesGroup, so
            // showPropertiesView only needs to set the field and invalidate.
            propertiesMembersListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    if (propertiesGroup != null) {
                        // With HIDE_INACTIVE_USERS on, which is the default, only active members
                        // are counted; getView and memberRowListener make the same choice, so a
                        // row's position indexes the same list in all three.
                        return OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true) ? propertiesGroup.getActiveMembersCount() : propertiesGroup.getMembersCount();
                    } else {
                        return 0;
                    }
                }

                @Override
                public Object getItem(int position) {
                    // Returns null and id 0 for every member; rows carry their own position
                    // instead.
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    MemberRow row = (MemberRow) convertView;
                    if (row == null) {
                        row = MemberRow.loadView(getActivity());
                    }
                    // Position is set before the listener and content, matching the group rows, so
                    // any callback fired while content is applied sees the right index.
                    row.setPosition(position);
                    row.setHandler(memberRowListener);
                    if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true)) {
                        // Reads the same list that getCount counted, so position stays within that
                        // list's size.
                        row.setContent(propertiesGroup.getActiveMembers().get(position));
                    } else {
                        row.setContent(propertiesGroup.getMembers().get(position));
                    }
                    return row;
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Moves the selection circle under marker index by animating its left margin; the five markers
     * are spread evenly across the root view's width minus 84dp, giving four equal gaps.
     */
    private void setCreateGroupMarker(int index) {
        try {
            // Uses the measured width, which is 0 before the first layout pass, so this only gives
            // correct offsets once the screen has been laid out.
            int width = createGroupMarkerButton1.getRootView().getMeasuredWidth();
            // Example: if the width is 1080 px and convertDpToPixel returns 252 px for 84dp, the
            // difference 828 is cast to int and divided by 4.0, giving a gap of 207.0 px.
            double delta = (int) (width - LSAnimation.convertDpToPixel(84.0f, getActivity())) / 4.0;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) createGroupSelectedCircleImageView.getLayoutParams();
            // Continuing the example, index 2 gives 414 px; index 0 always gives 0, the first
            // marker's slot.
            int newValue = (int) (index * delta);
            // The animation duration equals the distance moved in pixels, so longer jumps take
            // longer; moving from 414 to 207 passes 207 as the duration.
            LSAnimation.leftMarginAnimation(createGroupSelectedCircleImageView, params.leftMargin, newValue, Math.abs(params.leftMargin - newValue));
            // The index is stored only after the animation starts; if anything above throws, the
            // previous selection is kept.
            createGroupSelectedMarker = index;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Same margin arithmetic as setCreateGroupMarker, applied to the join form's circle and index.
     */
    private void setJoinMarker(int index) {
        try {
            int width = joinMarkerButton1.getRootView().getMeasuredWidth();
            double delta = (int) (width - LSAnimation.convertDpToPixel(84.0f, getActivity())) / 4.0;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) joinSelectedCircleImageView.getLayoutParams();
            int newValue = (int) (index * delta);
            LSAnimation.leftMarginAnimation(joinSelectedCircleImageView, params.leftMargin, newValue, Math.abs(params.leftMargin - newValue));
            joinSelectedMarker = index;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void initCreateGroupFrequencySpinner() {
        try {
            // The spinner shows the labels from AdditionalFunctions.frequencyString in a custom
            // item layout, with the platform's standard layout for the dropdown list.
            final FrequencyTypeAdapter frequencyTypeDataAdapter = new FrequencyTypeAdapter(getActivity(), R.layout.frequency_type_spinner_item, AdditionalFunctions.frequencyString);
            frequencyTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            createGroupUpdateTimeSpinner.setAdapter(frequencyTypeDataAdapter);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    //GROUPS
    private GroupRowListener groupRowListener = new GroupRowListener() {
        // A tap on a group row opens its properties panel for the group at the row's stored
        // position.
        @Override
        public void rowSelecting(GroupRow row) {
            showPropertiesView(row.getPosition());
        }

        @Override
        public void rowShowCheckChange(GroupRow row, boolean isChecked) {
            // The show toggle is saved and the host redraws markers, so hiding a group takes its
            // members off the map right away.
            RealtimeTrackingGroup rttGroup = RealtimeTrackingManager.INSTANCE.getGroup(row.getPosition());
            // A null group from the manager is ignored, so no save or redraw happens.
            if (rttGroup != null) {
                rttGroup.setShow(isChecked);
                RealtimeTrackingManager.INSTANCE.saveGroupList();
                delegate.updateMarkers(RealtimeTrackingFragment.this);
            }
        }

        @Override
        public void rowUpdateCheckChange(GroupRow row, boolean isChecked) {
            // The update-location flag is saved but does not redraw markers, since it changes what
            // is sent, not what is shown.
            RealtimeTrackingGroup rttGroup = RealtimeTrackingManager.INSTANCE.getGroup(row.getPosition());
            if (rttGroup != null) {
                rttGroup.setUpdateLocation(isChecked);
                RealtimeTrackingManager.INSTANCE.saveGroupList();
            }
        }
    };

    private MemberRowListener memberRowListener = new MemberRowListener() {
        @Override
        public void rowSelecting(MemberRow row) {
            RealtimeTrackingUser rttUser;
            // Picks the active or full member list by the same preference as the adapter, so the
            // row position lines up with the row that was tapped.
            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true)) {
                rttUser = propertiesGroup.getActiveMembers().get(row.getPosition());
            } else {
                rttUser = propertiesGroup.getMembers().get(row.getPosition());
            }
            if (rttUser != null) {
                // Passes the chosen member to the host, which shows that member's marker.
                delegate.showMemberMarker(RealtimeTrackingFragment.this, rttUser);
            }
        }

        @Override
        public void rowShowCheckChange(MemberRow row, boolean isChecked) {
            RealtimeTrackingUser rttUser;
            if (OptionsManager.INSTANCE.getBooleanValue(OptionsManager.PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true)) {
                // Same list choice as the adapter, so the toggle reaches the member shown in the
                // tapped row.
                rttUser = propertiesGroup.getActiveMembers().get(row.getPosition());
            } else {
                rttUser = propertiesGroup.getMembers().get(row.getPosition());
            }

            if (rttUser != null) {
                // The member's visibility is saved through the manager's group list and the map
                // markers are redrawn.
                rttUser.setShow(isChecked);
                RealtimeTrackingManager.INSTANCE.saveGroupList();
                delegate.updateMarkers(RealtimeTrackingFragment.this);
            }
        }
    };

    //VIEW`s AND BUTTONS ANIMATIONS
    private void showPropertiesView(int group) {
        try {
            // Each switch goes through indexOfChild, so it does not depend on the order of the
            // flipper's children in the layout.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(groupPropertiesView));

            // The panel's own back button replaces the fragment's back button, so a back tap
            // returns to the list instead of closing the fragment.
            propertiesBackButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.INVISIBLE);

            titleTextView.setText(R.string.realtime_tracking);

            // propertiesGroup is set before invalidating so the members adapter rebuilds its rows
            // from the newly chosen group.
            propertiesGroup = RealtimeTrackingManager.INSTANCE.getGroup(group);
            propertiesMembersListView.invalidateViews();

            // A connected date of 0 or less counts as unknown and clears the label; otherwise the
            // millisecond timestamp is formatted in the device's default time zone, for example as
            // 2024.03.05 14:07:09.
            if (propertiesGroup.getConnectedDate() > 0) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                propertiesDateTextView.setText(getText(R.string.group_connected) + ": " + df.format(new Date(propertiesGroup.getConnectedDate())));
            } else {
                propertiesDateTextView.setText("");
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hidePropertiesView() {
        try {
            // Back to the main list, restoring the fragment's back button and the title.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(mainView));

            propertiesBackButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.realtime_tracking);

            // Clearing the group drops the members count to 0, so the members list is empty if it
            // is drawn again.
            propertiesGroup = null;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showJoinView() {
        try {
            // The join form's title is cleared rather than set to a string.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(joinView));
            backButton.setVisibility(View.INVISIBLE);
            // The join and cancel buttons are shown only while this form is displayed and hidden
            // again by hideJoinView.
            joinButton.setVisibility(View.VISIBLE);
            joinCancleButton.setVisibility(View.VISIBLE);
            titleTextView.setText((CharSequence) null);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideJoinView(){
        try {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(mainView));
            backButton.setVisibility(View.VISIBLE);
            joinButton.setVisibility(View.INVISIBLE);
            joinCancleButton.setVisibility(View.INVISIBLE);
            titleTextView.setText(R.string.realtime_tracking);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showCreateView(){
        try {
            // Opening the form resets the interval spinner to position 2 each time but keeps the
            // typed name and marker from before.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(createGroupView));
            startCreateGroupButton.setVisibility(View.VISIBLE);
            cancelCreateGroupButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            titleTextView.setText(R.string.group);
            createGroupUpdateTimeSpinner.setSelection(2);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideCreateView() {
        try {
            // Returns to the main list and hides the create form's header buttons.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(mainView));
            startCreateGroupButton.setVisibility(View.INVISIBLE);
            cancelCreateGroupButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.realtime_tracking);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Only one field can hold focus, so the checks run in order and close the keyboard for the
     * first focused field found; if none of the three fields is focused, nothing is done.
     */
    private void hideKeyboard() {
        try {
            if (joinKeyEditText.isFocused()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(joinKeyEditText.getWindowToken(), 0);
            } else if (joinNameEditText.isFocused()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(joinNameEditText.getWindowToken(), 0);
            } else if (createGroupNameEditText.isFocused()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(createGroupNameEditText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
}
