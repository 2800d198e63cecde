/*
 * Shows one waypoint for viewing or editing: its name, note, icon type, first URL, one voice
 * recording and a top gallery of photos, cached URL images and downloaded thumbnails. For an
 * existing waypoint, edits go to a clone while a WaypointChangeLog keeps the original and lists
 * files added or deleted during the session. The first edit switches the buttons to save/cancel
 * through setChangedMode. Deletions are carried out only on save, and added files are removed on
 * cancel. The host activity must implement WaypointPropertiesHandler, receives every navigation
 * and save decision, and should call setWaypoint before the view is created. State goes into the
 * Bundle as Gson JSON, so a recreated screen resumes with its unsaved edits.
 */
package com.fenrebex.trackkit.ui.waypoint.properties;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.Formatter;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.MainActivity;
import com.fenrebex.trackkit.OnSwipeTouchListener;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.internet.FileLoader;
import com.fenrebex.trackkit.internet.FileLoaderHandler;
import com.fenrebex.trackkit.server.track.ServerWaypointField;
import com.fenrebex.trackkit.sound.SoundPlayer;
import com.fenrebex.trackkit.sound.SoundPlayerListener;
import com.fenrebex.trackkit.sound.SoundRecorder;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.marks.MarkIconsPickerFragment;
import com.fenrebex.trackkit.ui.marks.MarkIconsPickerListener;
import com.fenrebex.trackkit.ui.waypoint.imagegallery.ImageGalleryFragment;
import com.fenrebex.trackkit.ui.waypoint.imagegallery.ImageGalleryHandler;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera and gallery pictures are requested through the activity with request codes 1 and 2, and
 * onActivityResult below handles those two codes. Most UI steps are wrapped in try/catch and
 * report failures to Debugger, so a failing step is logged and skipped instead of ending the
 * screen.
 */
public class WaypointPropertiesFragment extends Fragment {

    /**
     * Root of the inflated layout; every outlet is looked up inside it, so setOutlers must run
     * after it is assigned.
     */
    private RelativeLayout fragmentView = null;

    /**
     * The instance being edited. For an existing waypoint this is a clone made in onCreateView or
     * setNextWaypoint, so edits never reach the source until the host takes it from
     * saveButtonClick.
     */
    private Waypoint waypoint;
    /**
     * True means the waypoint is not yet stored: save/cancel show from the start, no change log is
     * kept, and cancel removes all of its content files.
     */
    private boolean newWaypoint;
    /**
     * Holds a source waypoint that arrives through setSourceWaypoint while log is still null;
     * onCreateView gives it to the restored log and clears it.
     */
    private Waypoint restoreSourceWaypoint;
    /**
     * The changed flag read back from saved state; while true, onResume leaves the save/cancel
     * layout in place.
     */
    private boolean restoredChange;

    private Button backButton = null;
    private Button moreIconButton = null;

    private Button soundButton = null;
    private Button saveButton = null;
    private Button cancelButton = null;
    private Button deleteButton = null;
    private Button fotoButton = null;

    private Button galleryNextButton = null;
    private Button galleryPreviousButton = null;
    private Button galleryAddFotoButton = null;
    private Button galleryDeleteButton = null;
    private TextView galleryImageCountTextView;

    private View iconImageView;
    private TextView dateTextView;
    private TextView coordinateTextView;
    private EditText nameEditText;
    private EditText noteEditText;
    private EditText urlEditText;

    private TextView dateSoundTextView;
    private TextView timeSoundTextView;
    private TextView deleteSoundTextView;

    private Button urlEditButton;
    private Button urlLinkButton;

    private ImageView imageView1 = null;
    private ImageView imageView2 = null;
    private ProgressBar imageProgressBar = null;
    private RelativeLayout contentView = null;
    private RelativeLayout imageContentView = null;

    private View bottomView = null;
    private Button nextButton = null;
    private Button previousButton = null;
    private TextView waypointsTextView = null;
    private ImageView sliderImageView = null;

    private View imageGallerySwipeView = null;

    private WaypointPropertiesHandler delegate = null;

    private SoundRecorder recorder = null;
    private SoundPlayer player = null;
    private Timer timer = null;

    /**
     * Subdirectory under trackKitDirectory() that holds this waypoint's sound and image files;
     * replaced by setWaypointDirectory or by restored state.
     */
    private String waypointDirectory = "recordingTrack";

    /**
     * Temporary file that the camera app writes into; it is kept in saved state and deleted once
     * its picture has been copied or the capture was cancelled.
     */
    private File tempCameraFile;

    /**
     * When false, setEditable() disables every editing control but keeps playback of an existing
     * recording.
     */
    private boolean editable = true;

    /**
     * Zero-based index of the media item in the top gallery; updateGalleryTitle shows it plus one.
     */
    private int currentContentItemIndex = 0;

    /**
     * The running download for a URL image or thumbnail, or null when idle; a gallery slide
     * cancels it so a late result does not land in the wrong view.
     */
    private FileLoader fileLoader = null;

    /**
     * The two image views take turns: the incoming item is drawn into the hidden one, both slide,
     * and this reference is moved to the new one when the animation ends.
     */
    private ImageView currentImageView = null;
    /**
     * Lock against a second slide starting before the first has swapped the views.
     */
    private boolean galleryAnimated = false;

    /**
     * Full-screen gallery opened by tapping the top image; it is set back to null when its back
     * button closes it.
     */
    private ImageGalleryFragment gallery = null;
    private MarkIconsPickerFragment iconsFragment = null;

    /**
     * Whether the waypoint shown before setNextWaypoint had media items; if it did, the top
     * gallery is already open and is not animated open again.
     */
    private boolean prewWaypointHasImage = false;

    /**
     * Change log for an existing waypoint, created with the original waypoint. It collects files
     * created during the session (deleted on cancel) and files to delete (deleted only on save).
     * It stays null for a new waypoint.
     */
    private WaypointChangeLog log = null;

    /**
     * Set to true by setChangedMode on the first edit of an existing waypoint. For a new waypoint
     * it stays false, so the file handlers below delete removed files at once instead of deferring
     * them.
     */
    private boolean changed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        fragmentView = (RelativeLayout) inflater.inflate(R.layout.waypoint_properties, container, false);

        // Consumes clicks so they don't pass through to views underneath
        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // All view references must exist before the restore, listener and fill steps below use
        // them.
        setOutlers();

        // newWaypoint is read first because it decides whether a change log was saved at all.
        if (savedInstanceState!=null) {

            newWaypoint = savedInstanceState.getBoolean("newWaypoint");

            if (!newWaypoint) {
                // The log comes back from its JSON form. If the host already called
                // setSourceWaypoint while log was still null, that parked waypoint is handed to
                // the log now.
                log = new Gson().fromJson(savedInstanceState.getString("log"), WaypointChangeLog.class);
                if (log != null && restoreSourceWaypoint != null) {
                    log.setSourceWaypoint(restoreSourceWaypoint);
                    restoreSourceWaypoint = null;
                }
            }

            // The saved JSON holds the edited clone, so unsaved edits survive recreation.
            waypoint = new Gson().fromJson(savedInstanceState.getString("waypoint"), Waypoint.class);
            editable = savedInstanceState.getBoolean("editable");
            waypointDirectory = savedInstanceState.getString("waypointDirectory");
            // File is Serializable, so the pending camera target can travel in the Bundle.
            tempCameraFile = (File) savedInstanceState.getSerializable("tempCameraFile");
        }

        // First display of an existing waypoint, or a restore without a log: the log takes the
        // original object and the fragment switches to a clone. If cloning fails, waypoint stays
        // the same object the log holds.
        if (!newWaypoint && log == null) {
            log = new WaypointChangeLog(waypoint);
            try {
                waypoint = (Waypoint) waypoint.clone();
            }
            catch (CloneNotSupportedException e) {
            }
        }

        // Listeners are attached before the views are filled, so the setText calls in
        // setWaypointInformation trigger the text watchers; their equality checks keep that fill
        // from counting as an edit. Passing true opens the top gallery whenever there are media
        // items.
        setListeners();
        setWaypointInformation(true);
        setNewWaypoint();
        setEditable();
        setSwipeListener();

        // Set after the fill, which falls back to imageView1 while this is still null.
        currentImageView = imageView1;

        // Runs after setNewWaypoint so a restored changed state puts save/cancel back over the
        // plain layout.
        if (savedInstanceState!=null && !newWaypoint) {
            restoredChange = savedInstanceState.getBoolean("changed");
            if (restoredChange)
                setChangedMode();
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no changed state was restored and nothing was changed yet (a camera or gallery
        // result arrives before onResume), this sets the buttons to the plain layout for a new or
        // existing waypoint.
        if (!restoredChange && !changed) {
            // Both flags are false in this branch, so changed stays false here; only the button
            // layout is reset.
            changed = restoredChange;
            setNewWaypoint();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen finishes a recording in progress, with its hash and log entry, and
        // releases the player and timer.
        stopSoundRecordOrPlay();
        hideKeyboard();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // WaypointPropertiesHandler.
        delegate = (WaypointPropertiesHandler) activity;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Same host assignment as the Activity overload; whichever overload the framework calls,
        // delegate ends up as the attaching host.
        delegate = (WaypointPropertiesHandler) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("newWaypoint", newWaypoint);
        // The waypoint is stored as JSON. The change log and changed flag exist only for an
        // existing waypoint, so they are saved only then.
        outState.putString("waypoint", new Gson().toJson(waypoint));
        if (!newWaypoint) {
            outState.putBoolean("changed", changed);
            outState.putString("log", new Gson().toJson(log));
        }
        outState.putBoolean("editable", editable);
        outState.putString("waypointDirectory", waypointDirectory);
        // the camera app may outlive this screen; its photo comes back to the recreated one
        outState.putSerializable("tempCameraFile", tempCameraFile);
    }

    /**
     * Gives the change log the waypoint that getWaypoint returns for an existing waypoint. Before
     * onCreateView has built or restored the log, the value is parked in restoreSourceWaypoint.
     */
    public void setSourceWaypoint(Waypoint wp) {
        try {
            if (log != null)
                log.setSourceWaypoint(wp);
            else
                restoreSourceWaypoint = wp;
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void updateBottomView() {

        try {

            if (bottomView!=null && delegate!=null) {

                // The previous/next bar appears only when the host reports more than one waypoint
                // and this one is already stored; for example, a count of 1 or a new waypoint
                // hides it.
                if (delegate.waypointCount(this)>1 && !newWaypoint)
                    showBottomView();
                else
                    hideBottomView();
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Entry point once RECORD_AUDIO has been granted: it repeats the sound-button click, which now
     * finds the permission and starts recording.
     */
    public void audioPermissionGranted() {
        audioButtonClick ();
    }

    // Private Methods

    private void setOutlers() {

        // Looks up every view of the layout once. Later methods use these fields without null
        // checks, so an id missing from the layout ends in the Debugger catch blocks.
        try {

            backButton = (Button) fragmentView.findViewById(R.id.labelPropertiesBackButton);
            moreIconButton = (Button) fragmentView.findViewById(R.id.labelPropertiesIconMenuButton);
            soundButton = (Button) fragmentView.findViewById(R.id.labelPropertiesSoundButton);
            fotoButton = (Button) fragmentView.findViewById(R.id.labelPropertiesAddFotoButton);
            iconImageView = fragmentView.findViewById(R.id.labelPropertiesIconView);
            dateTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesDateTextView);
            coordinateTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesCoordinateTextView);
            nameEditText = (EditText) fragmentView.findViewById(R.id.labelPropertiesNameEditText);
            noteEditText = (EditText) fragmentView.findViewById(R.id.labelPropertiesNoteEditText);
            urlEditText = (EditText) fragmentView.findViewById(R.id.labelPropertiesURLEditText);
            dateSoundTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesSoundDateTextView);
            timeSoundTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesSoundTimeTextView);
            deleteSoundTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesDeleteSoundTextVIew);
            urlEditButton = (Button) fragmentView.findViewById(R.id.labelPropertiesUrlEditButton);
            urlLinkButton = (Button) fragmentView.findViewById(R.id.labelPropertiesURLLinkButton);
            saveButton = (Button) fragmentView.findViewById(R.id.labelPropertiesSaveButton);
            cancelButton = (Button) fragmentView.findViewById(R.id.labelPropertiesCancelButton);
            deleteButton = (Button) fragmentView.findViewById(R.id.labelPropertiesDeleteButton);
            imageView1 = (ImageView) fragmentView.findViewById(R.id.labelPropertiesTouchImageView1);
            imageView2 = (ImageView) fragmentView.findViewById(R.id.labelPropertiesTouchImageView2);
            contentView = (RelativeLayout) fragmentView.findViewById(R.id.labelPropertiesContentContainer);
            imageContentView = (RelativeLayout) fragmentView.findViewById(R.id.labelPropertiesImageContainer);
            galleryNextButton = (Button) fragmentView.findViewById(R.id.labelPropertiesGalleryNextImageButton);
            galleryPreviousButton = (Button) fragmentView.findViewById(R.id.labelPropertiesGalleryPreviousButton);
            galleryImageCountTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesGalleryImageCountTextVIew);
            imageProgressBar = (ProgressBar) fragmentView.findViewById(R.id.labelPropertiesImageProgressBar);
            galleryAddFotoButton = (Button) fragmentView.findViewById(R.id.labelPropertiesGalleryAddFoto);
            galleryDeleteButton = (Button) fragmentView.findViewById(R.id.labelPropertiesGalleryDeleteButton);
            bottomView = fragmentView.findViewById(R.id.labelPropertiesBottomView);
            nextButton = (Button) fragmentView.findViewById(R.id.labelPropertiesNextButton);
            previousButton = (Button) fragmentView.findViewById(R.id.labelPropertiesPreviousWaypointButton);
            waypointsTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesWaypointsNumTextView);
            sliderImageView = (ImageView) fragmentView.findViewById(R.id.labelPropertiesSliderImageView);
            imageGallerySwipeView = fragmentView.findViewById(R.id.labelPropertiesImageSwipeView);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setListeners() {

        try {

            // Back leaves without saving. It is visible only while nothing has changed, and it
            // first closes the keyboard and stops audio so a running recording is finalized.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delegate!=null) {
                        hideKeyboard();
                        stopSoundRecordOrPlay();
                        delegate.backButtonClick(WaypointPropertiesFragment.this);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delegate!=null) {
                        hideKeyboard();
                        stopSoundRecordOrPlay();

                        // A new waypoint is discarded with all its files. For an existing one,
                        // only files created in this session are removed; files marked for
                        // deletion were never deleted, so they remain.
                        if (newWaypoint)
                            deleteWaypointContent();
                        else {
                            if (changed) {
                                if (log.getAddedFiles()!=null) {
                                    for (File file : log.getAddedFiles())
                                        file.delete();
                                }
                            }
                        }

                        delegate.cancelButtonClick(WaypointPropertiesFragment.this);
                    }
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delegate!=null) {
                        hideKeyboard();
                        stopSoundRecordOrPlay();

                        // Deletions recorded in the log happen only here, which lets cancel
                        // restore the previous state just by not doing them.
                        if (changed) {
                            if (log.getDeletedFiles() != null) {
                                for (File file : log.getDeletedFiles())
                                    file.delete();
                            }
                        }

                        // The host receives the edited instance, not the original held by the log.
                        delegate.saveButtonClick(WaypointPropertiesFragment.this, waypoint);
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delegate!=null) {

                        // Confirmation sheet: buttons are numbered in the order added, so 0 is
                        // Cancel and 1 is the red Delete.
                        final ActionViewFragment actionView = new ActionViewFragment();

                        ActionViewButton cancelActionButton = new ActionViewButton (ActionViewButtonType.WHITE_BUTTON, getActivity().getString(R.string.cancel));
                        actionView.addButton(cancelActionButton);

                        ActionViewButton deleteActionButton = new ActionViewButton(ActionViewButtonType.RED_BUTTON, getActivity().getString(R.string.delete));
                        actionView.addButton(deleteActionButton);

                        actionView.setDelegate(new IActionViewDelegate() {
                            @Override
                            public void buttonClick(int button) {

                                switch (button) {
                                    case 1:
                                        hideKeyboard();
                                        stopSoundRecordOrPlay();
                                        deleteWaypointContent();
                                        delegate.deleteButtonClick(WaypointPropertiesFragment.this);
                                        break;
                                }

                                // Runs for every button, so Cancel just closes the sheet.
                                actionView.hide(false, true, false);
                            }

                            @Override
                            public void forceClose(ActionViewFragment actionView, boolean canceledByButton) {
                            }
                        });

                        actionView.show();
                    }
                }
            });

            moreIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    iconsFragment = new MarkIconsPickerFragment();
                    iconsFragment.setListener(new MarkIconsPickerListener() {
                        @Override
                        public void selectIcon(int iconID) {

                            // Choosing the same icon again is not an edit and leaves the buttons
                            // as they are.
                            if (waypoint.getType() != iconID) {

                                waypoint.setType(iconID);
                                setIcon(iconID);
                                setChangedMode();
                            }

                            iconsFragment = null;
                        }
                    });

                    // The picker opens with the waypoint's current type preselected.
                    iconsFragment.showScaled(waypoint.getType());
                }
            });

            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // setText in setWaypointInformation also fires this watcher. The equality
                    // check (null as "") keeps that fill from marking the waypoint as changed.
                    String name = nameEditText.getText().toString();
                    if (!name.equals(waypoint.getName() == null ? "" : waypoint.getName())) {
                        waypoint.setName(name);
                        setChangedMode();
                    }
                }
            });

            noteEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Same pattern as the name watcher: a null note compares as empty, so filling
                    // the field does not mark a change.
                    String note = noteEditText.getText().toString();
                    if (!note.equals(waypoint.getNote() == null ? "" : waypoint.getNote())) {
                        waypoint.setNote(note);
                        setChangedMode();
                    }
                }
            });

            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    audioButtonClick();
                }
            });

            soundButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Returning false leaves the long press unconsumed, so without a deletable
                    // recording the normal click handling still runs.
                    boolean isProcessed = false;

                    if (editable && waypoint.isSound()) {

                        final ActionViewFragment actionView = new ActionViewFragment();

                        ActionViewButton cancelActionButton = new ActionViewButton (ActionViewButtonType.WHITE_BUTTON, getActivity().getString(R.string.cancel));
                        actionView.addButton(cancelActionButton);

                        ActionViewButton deleteActionButton = new ActionViewButton(ActionViewButtonType.RED_BUTTON, getActivity().getString(R.string.delete));
                        actionView.addButton(deleteActionButton);

                        actionView.setDelegate(new IActionViewDelegate() {
                            @Override
                            public void buttonClick(int button) {

                                switch (button) {
                                    case 1:
                                        stopSoundRecordOrPlay();
                                        waypoint.setSoundMD5(null);
                                        setSound(false);

                                        // The recording always lives at sound_<id>.m4a inside
                                        // waypointDirectory; clearing soundMD5 and calling
                                        // setSound(false) removes it from the waypoint and the UI
                                        // first.
                                        File file = new File(AdditionalFunctions.trackKitDirectory()+"/"+waypointDirectory+"/sound_"+waypoint.getId()+".m4a");

                                        // setChangedMode runs before the check: for an existing
                                        // waypoint changed is then true and the deletion is
                                        // deferred to save; for a new waypoint changed stays false
                                        // and the file goes at once.
                                        setChangedMode();
                                        if (changed)
                                            log.addDeletedFile(file);
                                        else
                                            file.delete();
                                        break;
                                }

                                actionView.hide(false, true, false);
                            }

                            @Override
                            public void forceClose(ActionViewFragment actionView, boolean canceledByButton) {
                            }
                        });

                        actionView.show();

                        isProcessed = true;
                    }

                    return isProcessed;
                }
            });

            urlLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String targetURL = urlLinkButton.getText().toString();
                    if (!targetURL.startsWith("http://") && !targetURL.startsWith("https://"))
                        targetURL = "http://"+targetURL;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
                    startActivity(browserIntent);
                }
            });

            urlEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    urlEditText.setVisibility(View.VISIBLE);
                    urlLinkButton.setVisibility(View.INVISIBLE);
                    urlEditButton.setVisibility(View.INVISIBLE);

                    // This setText also triggers the URL watcher, but the text equals the stored
                    // value, so nothing is marked as changed.
                    urlEditText.setText(urlLinkButton.getText());

                    // Focus plus SHOW_IMPLICIT opens the keyboard on the field straight away.
                    urlEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            urlEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String url = urlEditText.getText().toString();

                    // Only the first URL is edited. With one stored, non-empty text replaces it
                    // when different and empty text deletes it; with none stored, the first
                    // non-empty text adds one. For example, typing "a" then "ab" into an empty
                    // field adds once and then updates once.
                    if (waypoint.getURLCount()>0) {
                        if (!url.isEmpty()) {
                            if (!url.equals(waypoint.getURL(0).getValue())) {
                                waypoint.updateURL(0, new ServerWaypointField("URL", url));
                                setChangedMode();
                            }
                        }
                        else {
                            waypoint.deleteURL(0);
                            setChangedMode();
                        }
                    }
                    else {
                        if (!url.isEmpty()) {
                            waypoint.addURL(new ServerWaypointField("URL", url));
                            setChangedMode();
                        }
                    }
                }
            });

            urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Leaving the field switches back to link display when a non-empty URL now
                    // exists.
                    if (!hasFocus)
                        setUrl();
                }
            });

            View.OnClickListener fotoButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On a device with a camera the user picks camera or gallery in a dialog;
                    // without one the gallery opens directly.
                    boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

                    if (hasCamera) {

                        AlertDialog.Builder openDialog = new AlertDialog.Builder(getActivity());
                        openDialog.setTitle(R.string.select_source);
                        openDialog.setPositiveButton(R.string.gallery, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showGallery();
                            }
                        });

                        openDialog.setNeutralButton(R.string.camera, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showCamera();
                            }
                        });

                        openDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });


                        openDialog.create().show();
                    }
                    else
                        showGallery();
                }
            };

            // One listener serves both add-photo buttons, the one in the form and the one over the
            // top gallery.
            fotoButton.setOnClickListener(fotoButtonListener);

            galleryNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextContentItem();
                }
            });

            galleryPreviousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousContentItem();
                }
            });

            galleryAddFotoButton.setOnClickListener(fotoButtonListener);

            galleryDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ActionViewFragment actionView = new ActionViewFragment();

                    ActionViewButton cancelActionButton = new ActionViewButton (ActionViewButtonType.WHITE_BUTTON, getActivity().getString(R.string.cancel));
                    actionView.addButton(cancelActionButton);

                    ActionViewButton deleteActionButton = new ActionViewButton(ActionViewButtonType.RED_BUTTON, getActivity().getString(R.string.delete));
                    actionView.addButton(deleteActionButton);

                    actionView.setDelegate(new IActionViewDelegate() {
                        @Override
                        public void buttonClick(int button) {

                            switch (button) {
                                case 1:

                                    // The index is copied because the navigation calls below
                                    // change currentContentItemIndex before the item is removed.
                                    int mediaItemIndex = currentContentItemIndex;
                                    WaypointMediaItem item = waypoint.getMediaItem(mediaItemIndex);

                                    File file = null;

                                    // Stored pictures are named image_<waypoint id>_<item id>.jpg;
                                    // URL images are cached under the hash code of their URL.
                                    // Other types have no file of their own here, so file stays
                                    // null.
                                    if (item.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE)
                                        file = new File (AdditionalFunctions.trackKitDirectory(),
                                                waypointDirectory+"/image_"+waypoint.getId()+"_"+item.getId()+".jpg");
                                    else if (item.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.URL_IMAGE)
                                        file = new File (AdditionalFunctions.trackKitDirectory(),
                                                waypointDirectory+"/"+item.getUrl().hashCode()+".jpg");

                                    if (file!=null) {
                                        // As with the recording, an existing waypoint defers the
                                        // file deletion to save, while a new waypoint deletes the
                                        // file right away.
                                        setChangedMode();
                                        if (changed)
                                            log.addDeletedFile(file);
                                        else
                                            file.delete();
                                    }

                                    // The gallery first slides away from the doomed item. At index
                                    // 0 with 3 items, nextContentItem shows item 1 and the index
                                    // is lowered back to 0, which is where that item sits once
                                    // item 0 is removed. At index 2, previousContentItem moves to
                                    // index 1.
                                    if (waypoint.getMediaItemCount() > 1) {

                                        if (mediaItemIndex==0) {
                                            nextContentItem();
                                            if (currentContentItemIndex>0)
                                                currentContentItemIndex--;
                                        }
                                        else {
                                           previousContentItem();
                                        }

                                        previousContentItem();
                                    }
                                    else {
                                        // The last item is going, so the gallery closes and the
                                        // visible view is cleared.
                                        hideTopGallery();
                                        currentImageView.setImageDrawable(null);
                                    }

                                    // Removal happens last, so the title computed next reads the
                                    // new count, for example "1 from 2".
                                    waypoint.deleteMediaItem(item);
                                    updateGalleryTitle();
                                    break;
                            }

                            actionView.hide(false, true, false);
                        }

                        @Override
                        public void forceClose(ActionViewFragment actionView, boolean canceledByButton) {
                        }
                    });

                    actionView.show();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delegate!=null)
                        delegate.nextWaypoint(WaypointPropertiesFragment.this);
                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delegate!=null)
                        delegate.previousWaypoint(WaypointPropertiesFragment.this);
                }
            });
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Three paths: with a recording, the tap toggles playback; without one and without permission,
     * it requests RECORD_AUDIO; with permission, it starts recording or stops a running one.
     */
    private void audioButtonClick () {

        if (waypoint.isSound()) {

            // The player is created on first use; its completion callback resets the button, shows
            // the delete label again and stops the ticker.
            if (player == null)
                player = new SoundPlayer("sound_" + waypoint.getId() + ".m4a", AdditionalFunctions.trackKitDirectory() + "/" + waypointDirectory, new SoundPlayerListener() {
                    @Override
                    public void compleat() {
                        player.stop();
                        soundButton.setBackgroundResource(R.drawable.play_sound);
                        if (editable)
                            deleteSoundTextView.setVisibility(View.VISIBLE);

                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        timeSoundTextView.setText(Formatter.timeIntToString(player.getDuration()));
                    }
                });

            // A tap during playback stops it and shows the total duration instead of the running
            // time.
            if (player.isPlaying()) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                player.stop();
                soundButton.setBackgroundResource(R.drawable.play_sound);
                timeSoundTextView.setText(Formatter.timeIntToString(player.getDuration()));
                if (editable)
                    deleteSoundTextView.setVisibility(View.VISIBLE);
            } else {
                // If the player cannot start, the UI stays in its stopped state.
                if (player.start()) {
                    soundButton.setBackgroundResource(R.drawable.stop_record);
                    deleteSoundTextView.setVisibility(View.INVISIBLE);

                    // An earlier ticker is cancelled so only one timer updates the label.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    // The ticker fires at once and then every 1000 ms on a timer thread; the label
                    // itself is set on the UI thread through runOnUiThread.
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (player != null) {
                                        int time = player.getCurrentDuration();
                                        timeSoundTextView.setText(Formatter.timeIntToString(time));
                                    }
                                }
                            });
                        }
                    }, 0, 1000);
                }
            }
        } else {

            boolean granted;

            granted = (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);

            // The permission result goes to the activity with code PERMISSIONS_REQUEST_AUDIO;
            // nothing starts here, and audioPermissionGranted repeats this click once access is
            // given.
            if (!granted)
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        MainActivity.PERMISSIONS_REQUEST_AUDIO);
            else {

                // With no recorder, a new one starts writing sound_<id>.m4a. If start fails, the
                // recorder is dropped so the next tap tries again.
                if (recorder == null) {

                    recorder = new SoundRecorder("sound_" + waypoint.getId() + ".m4a", AdditionalFunctions.trackKitDirectory() + "/" + waypointDirectory);

                    if (recorder.start()) {

                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (recorder != null) {
                                            int time = recorder.getDuration();
                                            timeSoundTextView.setText(Formatter.timeIntToString(time));
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);

                        dateSoundTextView.setText(R.string.recording_audio);
                        soundButton.setBackgroundResource(R.drawable.stop_record);
                        dateSoundTextView.setVisibility(View.VISIBLE);
                        timeSoundTextView.setVisibility(View.VISIBLE);

                        deleteSoundTextView.setVisibility(View.INVISIBLE);
                    }
                    else
                        recorder = null;
                }
                else if (recorder.isRecording()) {

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    recorder.stop();
                    recorder = null;

                    try {

                        // The finished file is hashed into soundMD5, and for an existing waypoint
                        // it is logged as added, so cancel removes it again.
                        final File soundFile = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory+"/sound_"+waypoint.getId()+".m4a");
                        waypoint.setSoundMD5(AdditionalFunctions.md5(new FileInputStream(soundFile)));

                        setChangedMode();
                        if (changed)
                            log.addFile(soundFile);
                    }
                    catch (FileNotFoundException e) {;}
                    catch (IOException e) {;}

                    // If the file cannot be read, the exceptions are swallowed and soundMD5 keeps
                    // its value, yet the play layout is still shown.
                    setSound(true);
                }
            }
        }
    }

    /**
     * Fills every view from the current waypoint and resets the gallery to its first item.
     * openGallery is true on first display and false when setNextWaypoint swaps waypoints.
     */
    private void setWaypointInformation(boolean openGallery) {

        try {

            // A null name or note is shown as empty, so no text stays from the previous waypoint.
            nameEditText.setText(waypoint.getName() == null ? "" : waypoint.getName());
            noteEditText.setText(waypoint.getNote() == null ? "" : waypoint.getNote());

            // Coordinates and creation date are display-only; SimpleDateFormat without a pattern
            // uses the default short pattern of the default locale.
            coordinateTextView.setText(Formatter.latLngToString(waypoint.getCoordinate()));

            SimpleDateFormat dateFormater = new SimpleDateFormat();
            dateTextView.setText(dateFormater.format(waypoint.getCreateDate()));

            setIcon(waypoint.getType());

            setSound(waypoint.isSound());

            setUrl();

            currentContentItemIndex = 0;
            if (waypoint.getMediaItemCount() > 0) {
                // The gallery starts at the first item, in the view that is showing (imageView1
                // before onCreateView sets currentImageView).
                setImage(waypoint.getMediaItem(0), currentImageView != null ? currentImageView : imageView1);

                // When switching waypoints, the gallery animates open only if the previous
                // waypoint had none open; with images before and after, it simply stays open.
                if (openGallery || !prewWaypointHasImage)
                    showTopGallery();

                updateGalleryTitle();
            }
            else
                hideTopGallery();
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setSwipeListener() {

        try {

            // Vertical drag of the form panel over the top gallery. Its top margin is clamped
            // between 0, 100 and 242 dp, and it snaps to one of these three stops when the finger
            // lifts. The same listener serves the panel and the swipe overlay.
            View.OnTouchListener touchListener = new View.OnTouchListener() {

                // Distance and speed limits for a fling, converted from dp so they feel the same
                // on any density: 50 dp of travel and 700 dp per second.
                private final int SWIPE_THRESHOLD = (int)LSAnimation.convertDpToPixel (50, LSApplication.getAppContext());
                private final int SWIPE_VELOCITY_THRESHOLD = (int)LSAnimation.convertDpToPixel (700, LSApplication.getAppContext());

                private final int minValue = (int)LSAnimation.convertDpToPixel(0, getActivity());
                private final int middleValue = (int)LSAnimation.convertDpToPixel(100, getActivity());
                private final int maxValue = (int)LSAnimation.convertDpToPixel(242, getActivity());

                // Per-gesture state: last finger y, v's own margin at the previous event, start
                // time, and the panel's margin when the finger went down.
                private float prevValue = 0;
                private float initialValue = 0;
                private long startTime = 0;
                private float startY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Without media items the top area is empty, so drags are ignored; the event
                    // is still consumed.
                    if (waypoint.getMediaItemCount() > 0) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                prevValue = event.getY();
                                startTime = new Date().getTime();
                                initialValue = ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).topMargin;
                                startY = ((ViewGroup.MarginLayoutParams)contentView.getLayoutParams()).topMargin;
                                break;

                            case MotionEvent.ACTION_MOVE:

                                // getY is measured relative to v, and v moves when it is the panel
                                // itself. Adding v's own margin change since the last event turns
                                // the finger delta into movement on screen; when v does not move,
                                // that term is zero.
                                float newValue = event.getY() - prevValue+(((ViewGroup.MarginLayoutParams)v.getLayoutParams()).topMargin-initialValue);
                                initialValue = ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).topMargin;

                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();

                                layoutParams.topMargin = (int) (layoutParams.topMargin + newValue);

                                // Clamped to the range between fully closed (0 dp) and fully open
                                // (242 dp).
                                if (layoutParams.topMargin > maxValue)
                                    layoutParams.topMargin = maxValue;
                                else if (layoutParams.topMargin < minValue)
                                    layoutParams.topMargin = minValue;

                                contentView.setLayoutParams(layoutParams);

                                ViewGroup.MarginLayoutParams imageContentLayoutParams = (ViewGroup.MarginLayoutParams)imageContentView.getLayoutParams();
                                // The image container stays centred in the uncovered gap: a 300 px
                                // margin with a 200 px tall container gives (300 - 200) / 2 = 50
                                // px.
                                imageContentLayoutParams.topMargin = (layoutParams.topMargin-imageContentView.getMeasuredHeight())/2;

                                imageContentView.setLayoutParams(imageContentLayoutParams);

                                prevValue = event.getY();
                                break;

                            case MotionEvent.ACTION_UP:
                                ViewGroup.MarginLayoutParams contentViewLayoutParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();

                                boolean swipeTop = false;
                                boolean swipeBottom = false;
                                int topMargin = 0;

                                float deltaTime = 0;
                                // The release speed is measured in pixels per second: 150 px in
                                // 100 ms gives |150 / 100| * 1000 = 1500.
                                float deltaY = (contentViewLayoutParams.topMargin - startY);

                                deltaTime = new Date().getTime() - startTime;
                                float vY = Math.abs((deltaY/deltaTime) * 1000);

                                // A fast and long enough flick goes all the way in its direction,
                                // downward to fully open and upward to closed.
                                if (vY > SWIPE_VELOCITY_THRESHOLD) {

                                    if (Math.abs(deltaY) > SWIPE_THRESHOLD) {

                                        if (deltaY > 0)
                                            swipeBottom = true;
                                        else
                                            swipeTop = true;
                                    }
                                }

                                // At fully open the overlay is hidden so touches reach the images
                                // below; in the other two positions it stays to catch drags.
                                if (swipeBottom) {
                                    topMargin = maxValue;
                                    imageGallerySwipeView.setVisibility(View.INVISIBLE);
                                }
                                else if (swipeTop) {
                                    topMargin = minValue;
                                    imageGallerySwipeView.setVisibility(View.VISIBLE);
                                }
                                else {

                                    // Otherwise the panel snaps to the nearest stop using the
                                    // midpoints between them. At density 1 the midpoints are 171
                                    // and 50 px, so a margin of 120 snaps to 100.
                                    if (contentViewLayoutParams.topMargin >= ((maxValue+middleValue)/2)) {
                                       topMargin = maxValue;
                                       imageGallerySwipeView.setVisibility(View.INVISIBLE);
                                    }
                                    else if (contentViewLayoutParams.topMargin >= ((middleValue+minValue)/2)) {
                                        topMargin = middleValue;
                                        imageGallerySwipeView.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        topMargin = minValue;
                                        imageGallerySwipeView.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The snap keeps the release speed: 100 px at 1000 px/s takes 100
                                // ms. A minimum of half a millisecond per pixel stops very fast
                                // flicks from jumping, so 100 px never takes under 50 ms.
                                int animationDuration = (int) (Math.abs(contentViewLayoutParams.topMargin - topMargin) * 1000.0 / vY);
                                if (animationDuration < Math.abs(contentViewLayoutParams.topMargin - topMargin) /2 )
                                    animationDuration = Math.abs(contentViewLayoutParams.topMargin - topMargin) /2;

                                // Panel and image container animate together with the same
                                // duration, so the image stays centred in the gap.
                                LSAnimation.topMarginAnimation(contentView, contentViewLayoutParams.topMargin, topMargin, animationDuration);

                                ViewGroup.MarginLayoutParams imageContentViewParams = (ViewGroup.MarginLayoutParams)imageContentView.getLayoutParams();
                                LSAnimation.topMarginAnimation(imageContentView, imageContentViewParams.topMargin, (topMargin-imageContentView.getMeasuredHeight())/2, animationDuration);
                                break;
                        }
                    }

                    return true;
                }
            };

            contentView.setOnTouchListener(touchListener);
            imageGallerySwipeView.setOnTouchListener(touchListener);

            // Horizontal swipes on either image view step through the items, and a tap opens the
            // full-screen gallery.
            View.OnTouchListener imageTouchListener = new OnSwipeTouchListener(getActivity()) {

                @Override
                public void onSwipeRight() {
                    previousContentItem();
                }

                @Override
                public void onSwipeLeft() {
                    nextContentItem();
                }

                @Override
                public void onClick() {

                    // The full-screen gallery gets a list holding only this waypoint, and it opens
                    // at the item now shown.
                    gallery = new ImageGalleryFragment();
                    ArrayList<Waypoint> waypoints = new ArrayList<>();
                    waypoints.add(waypoint);
                    gallery.setItems(waypoints);
                    gallery.setWaypointDirectory(waypointDirectory);
                    gallery.setListener(new ImageGalleryHandler() {
                        @Override
                        public void backButtonClick() {

                            if (gallery != null) {
                                gallery.hide();
                                gallery = null;
                            }
                        }

                        @Override
                        public void deleteImage(int itemIndex) {

                            // Deletion from the full-screen gallery always builds the
                            // image_<waypoint id>_<item id>.jpg name, and as elsewhere it is
                            // deferred for an existing waypoint or done at once for a new one.
                            File file = new File (AdditionalFunctions.trackKitDirectory(),
                                    waypointDirectory+"/image_"+waypoint.getId()+"_"+waypoint.getMediaItem(itemIndex).getId()+".jpg");

                            setChangedMode();
                            if (changed)
                                log.addDeletedFile(file);
                            else
                                file.delete();

                            // The top gallery follows the deletion. If the shown item is removed,
                            // it slides as in the delete button. If an earlier item is removed,
                            // the index drops by one so the same picture stays shown: showing
                            // index 2 while index 0 goes leaves index 1.
                            if (itemIndex == currentContentItemIndex) {

                                if (waypoint.getMediaItemCount() > 1) {

                                    if (itemIndex == 0) {
                                        nextContentItem();
                                        if (currentContentItemIndex>0)
                                            currentContentItemIndex--;
                                    }
                                    else
                                        previousContentItem();

                                    previousContentItem();
                                }
                                else {
                                    hideTopGallery();
                                    currentImageView.setImageDrawable(null);
                                }
                            }
                            else if (itemIndex < currentContentItemIndex)
                                currentContentItemIndex--;

                            // Removed by index after the top gallery has been adjusted, so the
                            // title reads the new count.
                            waypoint.deleteMediaItem(itemIndex);
                            updateGalleryTitle();
                        }
                    });

                    gallery.show(currentContentItemIndex);
                }
            };

            imageView1.setOnTouchListener(imageTouchListener);
            imageView2.setOnTouchListener(imageTouchListener);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * A new waypoint offers save/cancel; an existing one offers back/delete until its first edit.
     */
    private void setNewWaypoint() {

        try {

            if (newWaypoint) {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
            }
            else {
                saveButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * One-time switch on the first edit of an existing waypoint. For a new waypoint it does
     * nothing and changed stays false, which the file handlers rely on.
     */
    private void setChangedMode() {

        try {

            if (!changed && !newWaypoint) {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                changed = true;

                // The previous/next bar is hidden while edits are unsaved, so the user cannot
                // leave for another waypoint without saving or cancelling.
                hideBottomView();
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Applies the editable flag to every control. It is read when onCreateView runs, so
     * setEditable(boolean) has to be called before that.
     */
    private void setEditable() {

        if (editable) {
            fotoButton.setEnabled(true);
            deleteButton.setEnabled(true);
            soundButton.setEnabled(true);
            if (waypoint.isSound())
                deleteSoundTextView.setVisibility(View.VISIBLE);
            nameEditText.setEnabled(true);
            noteEditText.setEnabled(true);
            moreIconButton.setEnabled(true);
            urlEditText.setEnabled(true);
            urlEditButton.setEnabled(true);
            galleryAddFotoButton.setEnabled(true);
            galleryDeleteButton.setEnabled(true);

            updateBottomView();
        }
        else {
            fotoButton.setEnabled(false);
            deleteButton.setEnabled(false);
            // In read-only mode the sound button stays enabled when a recording exists, so it can
            // still be played.
            if (!waypoint.isSound())
                soundButton.setEnabled(false);
            deleteSoundTextView.setVisibility(View.INVISIBLE);
            nameEditText.setEnabled(false);
            noteEditText.setEnabled(false);
            moreIconButton.setEnabled(false);
            urlEditText.setEnabled(false);
            urlEditButton.setEnabled(false);
            galleryAddFotoButton.setEnabled(false);
            galleryDeleteButton.setEnabled(false);

            updateBottomView();
        }
    }

    private void setIcon(int number) {

        try {

            // Icon types start at 0 while drawables are named from 1: type 0 shows icon_1. An
            // unknown name gives id 0, which removes the background.
            int resIconID = LSApplication.getAppContext().getResources().getIdentifier("icon_" + (number + 1), "drawable", LSApplication.getAppContext().getPackageName());
            iconImageView.setBackgroundResource(resIconID);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * true shows the play layout with the recording's duration and file date, creating a player if
     * none exists; false releases the player and hides the sound labels.
     */
    private void setSound(boolean onOff) {

        try {

            if (onOff) {

                soundButton.setBackgroundResource(R.drawable.play_sound);
                dateSoundTextView.setVisibility(View.VISIBLE);
                timeSoundTextView.setVisibility(View.VISIBLE);
                deleteSoundTextView.setVisibility(View.VISIBLE);

                if (player == null) {

                    player = new SoundPlayer("sound_" + waypoint.getId() + ".m4a", AdditionalFunctions.trackKitDirectory() + "/" + waypointDirectory, new SoundPlayerListener() {
                        @Override
                        public void compleat() {
                            player.stop();
                            soundButton.setBackgroundResource(R.drawable.play_sound);

                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }

                            timeSoundTextView.setText(Formatter.timeIntToString(player.getDuration()));
                        }
                    });
                }

                // The duration and date come from the player, so a player must exist by this
                // point; the branch above ensures that.
                timeSoundTextView.setText(Formatter.timeIntToString(player.getDuration()));
                SimpleDateFormat dateFormater = new SimpleDateFormat();
                dateSoundTextView.setText(dateFormater.format(player.getFileDate()));
            } else {
                if (player != null)
                    player.release();
                player = null;
                soundButton.setBackgroundResource(R.drawable.sound_button);
                timeSoundTextView.setVisibility(View.INVISIBLE);
                dateSoundTextView.setVisibility(View.INVISIBLE);
                deleteSoundTextView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setUrl() {

        try {

            final ServerWaypointField url = waypoint.getURL(0);

            // A missing first URL or an empty value both show the plain input field; otherwise the
            // URL shows as a link with an edit button.
            if (url != null && !url.getValue().isEmpty()) {
                urlLinkButton.setText(url.getValue());
                urlLinkButton.setVisibility(View.VISIBLE);
                urlEditButton.setVisibility(View.VISIBLE);
                urlEditText.setVisibility(View.INVISIBLE);
            } else {
                urlLinkButton.setVisibility(View.INVISIBLE);
                urlEditButton.setVisibility(View.INVISIBLE);
                urlEditText.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void deleteWaypointContent() {

        try {
            // The waypoint removes its own content under waypointDirectory; used on cancel for a
            // new waypoint and on confirmed delete.
            waypoint.deleteContent(waypointDirectory);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Shared shutdown for audio: a running recording is finalized exactly as a second tap would,
     * and then any playback is stopped and the player, recorder and timer are released.
     */
    private void stopSoundRecordOrPlay() {

        try {

            if (recorder != null && recorder.isRecording()) {
                recorder.stop();

                try {

                    final File file = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory+"/sound_"+waypoint.getId()+".m4a");
                    waypoint.setSoundMD5(AdditionalFunctions.md5(new FileInputStream(file)));

                    setChangedMode();
                    if (changed)
                        log.addFile(file);
                }
                catch (FileNotFoundException e) {;}
                catch (IOException e) {;}

                setSound(true);
            }
            if (player != null && player.isPlaying())
                player.stop();

            // The player is released even though setSound(true) just created one; the play layout
            // stays, and the next tap on the sound button creates a fresh player.
            recorder = null;
            if (player != null)
                player.release();
            player = null;

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideKeyboard() {

        try {

            // Only the focused field's window token is used, so the keyboard closes whichever of
            // the three fields is being edited.
            if (nameEditText.isFocused()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
            else if (noteEditText.isFocused()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            }
            else if (urlEditText.isFocused()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showCamera() {

        try {

            Intent  photoPickerIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
            // A fresh temp file is created per capture and kept in tempCameraFile so the result
            // handler can find it, even after recreation.
            tempCameraFile = createImageFile();
            // The camera app gets a content URI instead of a file path. The authority string must
            // match a FileProvider declared by the app.
            Uri photoFile = FileProvider.getUriForFile(getActivity(), "com.fenrebex.trackkit.fileprovider", tempCameraFile);

            photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);

            // If no app can take a picture, nothing starts and the temp file is left in place.
            if (photoPickerIntent.resolveActivity(getActivity().getPackageManager()) != null)
                getActivity().startActivityForResult(photoPickerIntent, 1);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showGallery() {

        try {
            // Picks from the shared image collection; the result arrives with request code 2.
            Intent  photoPickerIntent = new Intent (Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getActivity().startActivityForResult(photoPickerIntent , 2);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Copies the file behind a content URI by resolving its path through getPath and reading it in
     * 1024-byte chunks. Errors are logged and end the copy; only a failing close throws to the
     * caller.
     */
    private void savefile(Uri sourceuri, File destination) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {

            String sourceFilename = getPath(sourceuri);
            in = new FileInputStream(sourceFilename);
            out = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
        catch (Exception e) {

            new Debugger(e, this);
        }
        finally {

            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    private void saveBitmap(Bitmap finalBitmap, File destination) throws IOException {

        OutputStream out = null;

        try {
            out = new FileOutputStream(destination);
            // Encoded as JPEG at quality 80; the stream is closed in finally, and only a failing
            // close reaches the caller.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        catch (Exception e) {

            new Debugger(e, this);
        }
        finally {

            if (out != null) {

                out.close();
            }
        }
    }

    /**
     * Resolves a media content URI to a file path through the MediaStore DATA column. It returns
     * null when the query gives no cursor or anything fails; the cursor is always closed.
     */
    private String getPath(Uri uri) {

        String result = null;

        try {

            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(uri,  proj, null, null, null);
            if (cursor == null) {
                result = null;
            }
            else {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                }
                finally {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {

            new Debugger(e, this);
        }

        return result;
    }

    private void setImage (File imageFile) {

        try {

            // Decodes synchronously into imageView1 only; a missing file leaves the view
            // unchanged.
            if (imageFile.exists()) {
                final BitmapDrawable image = (BitmapDrawable) BitmapDrawable.createFromPath(imageFile.getAbsolutePath());
                imageView1.setImageDrawable(image);
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Draws into the image view currently shown, for the first item just added.
     */
    private void setImage (Bitmap image) {

        // A null bitmap is ignored, leaving the view as it was.
        if (image != null) {

            try {
                (currentImageView != null ? currentImageView : imageView1).setImageBitmap(image);
            }
            catch (Exception e) {
                new Debugger(e, this);
            }
        }
    }

    /**
     * Fills imageView with a media item by its type, showing the progress bar while work is
     * pending.
     */
    private void setImage(final WaypointMediaItem item, final ImageView imageView) {

        try {

            switch (item.getType()) {
                case IMAGE:

                    final File file = new File(AdditionalFunctions.trackKitDirectory(),
                            waypointDirectory + "/image_" + waypoint.getId() + "_"+item.getId()+".jpg");

                    // A local picture is decoded off the UI thread by TopGalleryImageLoader; if
                    // the file is missing, the view stays as it was.
                    if (file.exists()) {

                        TopGalleryImageLoader loader = new TopGalleryImageLoader();
                        loader.imageView = imageView;
                        loader.execute(new String[]{file.getAbsolutePath()});
                    }
                    break;

                case URL_IMAGE:

                    startProgressBarAnimation();

                    File appDirectory = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory);
                    appDirectory.mkdirs();

                    // URL images are cached under the hash code of their URL, so the same URL maps
                    // to the same file and is downloaded only once.
                    final String imageName = item.getUrl().hashCode() + ".jpg";

                    final File outputImageFile = new File(appDirectory, imageName);

                    // Not cached yet: download into the cache file, then decode on completion.
                    if (!outputImageFile.exists()) {

                        fileLoader = new FileLoader(new FileLoaderHandler() {
                            @Override
                            public void progressChange(Integer progress) {

                            }

                            @Override
                            public void error(Exception error) {

                                // a partial file would be taken as cached next time
                                outputImageFile.delete();
                                fileLoader = null;
                                stopProgressBarAnimation();
                            }

                            @Override
                            public void compleat(File file) {

                                final BitmapDrawable image = (BitmapDrawable) BitmapDrawable.createFromPath(outputImageFile.getAbsolutePath());
                                imageView.setImageDrawable(image);

                                fileLoader = null;
                                stopProgressBarAnimation();
                            }

                            @Override
                            public void canceled() {
                                outputImageFile.delete();
                                fileLoader = null;
                                stopProgressBarAnimation();
                            }
                        });
                        // A URL string that cannot be parsed makes the URL constructor throw,
                        // which the outer catch logs; the progress bar then stays visible.
                        fileLoader.load(new URL(item.getUrl()), outputImageFile);
                    }
                    else {

                        // A cached file is decoded in the background; onPostExecute hides the
                        // progress bar.
                        TopGalleryImageLoader loader = new TopGalleryImageLoader();
                        loader.imageView = imageView;
                        loader.execute(new String[]{outputImageFile.getAbsolutePath()});
                    }
                    break;

                // Thumbnails are not cached per item: every display downloads again into one
                // shared file in the public Pictures directory, overwriting the previous
                // thumbnail.
                case YOUTUBE:

                    startProgressBarAnimation();

                    File appDirectoryForYouTube = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    final String imageNameForYouTube = "trackkitthumbnail.jpg";
                    final File outputThumbnailFile = new File(appDirectoryForYouTube, imageNameForYouTube);

                    fileLoader = new FileLoader(new FileLoaderHandler() {
                        @Override
                        public void progressChange(Integer progress) {

                        }

                        @Override
                        public void error(Exception error) {

                            fileLoader = null;
                            stopProgressBarAnimation();
                        }

                        @Override
                        public void compleat(File file) {

                            final BitmapDrawable image = (BitmapDrawable) BitmapDrawable.createFromPath(outputThumbnailFile.getAbsolutePath());
                            imageView.setImageDrawable(image);

                            fileLoader = null;
                            stopProgressBarAnimation();
                        }

                        @Override
                        public void canceled() {
                            fileLoader = null;
                            stopProgressBarAnimation();
                        }
                    });
                    // The base address can be replaced through the trackkit.youtube.thumbnails
                    // system property; the item's url string goes between the base and /0.jpg.
                    fileLoader.load(new URL(System.getProperty("trackkit.youtube.thumbnails", "http://img.youtube.com/vi/") + item.getUrl() + "/0.jpg"), outputThumbnailFile);
                    break;
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showTopGallery() {

        try {
            // The panel slides to the middle stop of 100 dp over 200 ms, the same value the drag
            // handler snaps to.
            int newTopMargin = (int) LSAnimation.convertDpToPixel(100, getActivity());

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            LSAnimation.topMarginAnimation(contentView, marginLayoutParams.topMargin, newTopMargin, 200);

            ViewGroup.MarginLayoutParams imageContainerLayoutParams = (ViewGroup.MarginLayoutParams) imageContentView.getLayoutParams();
            // The container is centred in the gap using its layout height, unlike the drag
            // handler, which uses the measured height.
            LSAnimation.topMarginAnimation(imageContentView, imageContainerLayoutParams.topMargin, (newTopMargin - imageContainerLayoutParams.height) / 2, 200);

            sliderImageView.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideTopGallery() {

        try {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            LSAnimation.topMarginAnimation(contentView, marginLayoutParams.topMargin, 0, 200);
            // Clearing the lock here keeps a slide that was under way when the gallery closed from
            // blocking later slides.
            galleryAnimated = false;

            sliderImageView.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void nextContentItem() {

        try {
            // galleryAnimated blocks re-entry until the slide ends. It is set only when a slide
            // starts, so a tap with one item does not block later slides.
            if (!galleryAnimated) {

                // A download still running for the outgoing item is cancelled; its canceled
                // callback removes the partial file and hides the progress bar.
                if (fileLoader!=null && fileLoader.isLoading())
                    fileLoader.cancel();

                int contentItemsCount = waypoint.getMediaItemCount();

                if (contentItemsCount > 1) {

                    galleryAnimated = true;

                    // The index wraps around: with 3 items, index 2 goes to 0.
                    currentContentItemIndex++;

                    if (currentContentItemIndex >= contentItemsCount)
                        currentContentItemIndex = 0;

                    final WaypointMediaItem item = waypoint.getMediaItem(currentContentItemIndex);

                    // The incoming item is drawn into whichever view is not current, so both can
                    // be on screen during the slide.
                    ImageView nextImageView;

                    if (currentImageView == null)
                        nextImageView = imageView1;
                    else {
                        if (currentImageView.equals(imageView1))
                            nextImageView = imageView2;
                        else
                            nextImageView = imageView1;
                    }

                    setImage(item, nextImageView);

                    updateGalleryTitle();

                    // The current view slides out to the left while the next one slides in; only
                    // the incoming animation has a listener, and it completes the swap.
                    Animation slideLeftAnimation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left);

                    Animation slideLeftAnimationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left_next);
                    final ImageView finalNextImageView = nextImageView;
                    slideLeftAnimationNext.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // After the slide, the old view is hidden and emptied to drop its bitmap,
                        // the new one becomes current, and further slides are allowed.
                        @Override
                        public void onAnimationEnd(Animation animation) {

                            finalNextImageView.setVisibility(View.VISIBLE);
                            currentImageView.setVisibility(View.INVISIBLE);
                            currentImageView.setImageDrawable(null);

                            currentImageView = finalNextImageView;

                            galleryAnimated = false;
                        }
                    });

                    currentImageView.startAnimation(slideLeftAnimation);
                    nextImageView.startAnimation(slideLeftAnimationNext);
                }
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void previousContentItem() {

        try {
            if (!galleryAnimated) {

                if (fileLoader!=null && fileLoader.isLoading())
                    fileLoader.cancel();

                int contentItemsCount = waypoint.getMediaItemCount();

                if (contentItemsCount > 1) {

                    galleryAnimated = true;

                    // Mirror of nextContentItem: index 0 wraps to the last item, for example 0
                    // becomes 2 with 3 items, and the views slide to the right.
                    currentContentItemIndex--;

                    if (currentContentItemIndex < 0)
                        currentContentItemIndex = contentItemsCount - 1;

                    final WaypointMediaItem item = waypoint.getMediaItem(currentContentItemIndex);

                    ImageView nextImageView;

                    if (currentImageView == null)
                        nextImageView = imageView1;
                    else {
                        if (currentImageView.equals(imageView1))
                            nextImageView = imageView2;
                        else
                            nextImageView = imageView1;
                    }

                    setImage(item, nextImageView);

                    updateGalleryTitle();

                    Animation slideLeftAnimation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right);

                    Animation slideLeftAnimationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right_next);
                    final ImageView finalNextImageView = nextImageView;
                    slideLeftAnimationNext.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {


                            finalNextImageView.setVisibility(View.VISIBLE);

                            currentImageView.setVisibility(View.INVISIBLE);
                            currentImageView.setImageDrawable(null);

                            currentImageView = finalNextImageView;

                            galleryAnimated = false;
                        }
                    });

                    currentImageView.startAnimation(slideLeftAnimation);
                    nextImageView.startAnimation(slideLeftAnimationNext);
                }
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateGalleryTitle() {

        try {

            // Reads as position out of count with the localized word for "from": the second of
            // five items shows "2 <from> 5".
            galleryImageCountTextView.setText((currentContentItemIndex + 1) + " " + getActivity().getString(R.string.from) + " " + waypoint.getMediaItemCount());
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void hideBottomView() {

        try {

            bottomView.setVisibility(View.GONE);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            // Without the bar, the panel fills the display height minus 75 dp.
            layoutParams.height = (int) (display.getHeight() - LSAnimation.convertDpToPixel(75, getActivity()));
            contentView.setLayoutParams(layoutParams);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void showBottomView() {

        try {

            bottomView.setVisibility(View.VISIBLE);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            // In portrait the panel is 121 dp shorter than the display to make room for the bar;
            // in landscape it keeps the same 75 dp as without the bar.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                layoutParams.height = (int) (display.getHeight() - LSAnimation.convertDpToPixel(121, getActivity()));
            else
                layoutParams.height = (int) (display.getHeight() - LSAnimation.convertDpToPixel(75, getActivity()));
            contentView.setLayoutParams(layoutParams);

            // The host supplies the position and total, for example "3 <from> 7".
            waypointsTextView.setText (delegate.waypointNumber(WaypointPropertiesFragment.this) + " " + getActivity().getString(R.string.from) + " " + delegate.waypointCount(WaypointPropertiesFragment.this));
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Only toggles visibility; each path that starts the bar stops it in its completion, error or
     * cancel callback.
     */
    private void startProgressBarAnimation() {

        try {
            imageProgressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void stopProgressBarAnimation() {

        try {
            imageProgressBar.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Cancels a running download without touching the view; the loader's canceled callback does
     * the cleanup.
     */
    private void stopLoadImage() {

        try {

            if (fileLoader!=null && fileLoader.isLoading())
                fileLoader.cancel();
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private File createImageFile() throws IOException {

        File storageDir = LSApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part between the prefix and .jpg, so repeated captures
        // never overwrite each other. The directory is the app's own external Pictures folder.
        File image = File.createTempFile("trackkitimage",".jpg", storageDir);
        return image;
    }

    /**
     * Handles the camera (1) and gallery (2) results. Each successful picture is saved as a new
     * media item file, hashed, logged for an existing waypoint, and added to the waypoint.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        try {

            switch(requestCode) {

                case 1 : //camera

                    if (resultCode == Activity.RESULT_OK) {

                        if (tempCameraFile!=null && tempCameraFile.exists()) {

                            final InputStream is = new FileInputStream(tempCameraFile);

                            Bitmap imageBitmap = BitmapFactory.decodeStream(is);
                            is.close();

                            // The EXIF orientation is read before the temp file is deleted,
                            // because once deleted it can no longer be read.
                            int rotated = AdditionalFunctions.getExifOrientationAttribute(tempCameraFile);

                            tempCameraFile.delete();
                            tempCameraFile = null;

                            if (imageBitmap!=null) {

                                // The new item gets the next free id from the waypoint, and its
                                // file name uses that id; it has no URL because it is a local
                                // image.
                                WaypointMediaItem item = new WaypointMediaItem(waypoint.getNewMediaItemId(), null, WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE);

                                final File appDirectory = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory);
                                appDirectory.mkdirs();
                                File out = new File(appDirectory, "image_"+waypoint.getId()+"_"+item.getId()+".jpg");

                                // The camera picture is rotated by its EXIF orientation through
                                // createTrackKitBitmap; a null result skips saving.
                                imageBitmap = AdditionalFunctions.createTrackKitBitmap(imageBitmap, rotated);

                                if (imageBitmap != null) {

                                    saveBitmap(imageBitmap, out);

                                    // The saved file is made readable, writable and executable for
                                    // everyone, since the false argument lifts the owner-only
                                    // limit.
                                    out.setExecutable(true,false);
                                    out.setReadable(true,false);
                                    out.setWritable(true,false);

                                    // The hash is taken from the written file, not the bitmap, so
                                    // it matches what is stored on disk.
                                    item.setMd5(AdditionalFunctions.md5(new FileInputStream(out)));

                                    // setChangedMode runs before the check, so an existing
                                    // waypoint logs the file as added and cancel removes it; a new
                                    // waypoint does not log it, and its cancel deletes all content
                                    // anyway.
                                    setChangedMode();

                                    if (changed)
                                        log.addFile(out);

                                    waypoint.addMediaItem(item);

                                    // With the first item the gallery was closed, so the fresh
                                    // bitmap is drawn straight into the visible view and the
                                    // gallery opens; later items only update the count.
                                    if (waypoint.getMediaItemCount() == 1) {
                                        setImage(imageBitmap);
                                        showTopGallery();
                                    }

                                    updateGalleryTitle();
                                }
                            }
                        }
                    }
                    else if (tempCameraFile != null) {
                        // Capture cancelled or failed: the empty temp file is removed.
                        tempCameraFile.delete();
                        tempCameraFile = null;
                    }
                    break;

                case 2 : // gallery
                    if (resultCode == Activity.RESULT_OK) {

                        // A null path from getPath makes FileInputStream throw, which the outer
                        // catch logs; no item is added then.
                        Uri selectedImage = imageReturnedIntent.getData();

                        WaypointMediaItem item = new WaypointMediaItem(waypoint.getNewMediaItemId(), null, WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE);

                        final File appDirectory = new File(AdditionalFunctions.trackKitDirectory(), waypointDirectory);
                        appDirectory.mkdirs();

                        final File outputImageFile = new File(appDirectory, "image_" + waypoint.getId() + "_" + item.getId()+".jpg");

                        final InputStream is = new FileInputStream(getPath(selectedImage));

                        Bitmap imageBitmap = BitmapFactory.decodeStream(is);
                        is.close();

                        if (imageBitmap!=null) {

                            // Gallery pictures are only resized by resizeImageTo1280, with no EXIF
                            // rotation, before being saved like camera pictures.
                            imageBitmap = AdditionalFunctions.resizeImageTo1280(imageBitmap);

                            saveBitmap(imageBitmap, outputImageFile);

                            outputImageFile.setExecutable(true,false);
                            outputImageFile.setReadable(true,false);
                            outputImageFile.setWritable(true,false);

                            item.setMd5(AdditionalFunctions.md5(new FileInputStream(outputImageFile)));

                            setChangedMode();

                            if (changed)
                                log.addFile(outputImageFile);

                            waypoint.addMediaItem(item);

                            if (waypoint.getMediaItemCount() == 1) {
                                setImage(imageBitmap);
                                showTopGallery();
                            }

                            updateGalleryTitle();
                        }
                    }
                    break;
            }
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Decodes a picture file on a background thread and sets it on the chosen view on the UI
     * thread. imageView must be assigned before execute.
     */
    private class TopGalleryImageLoader extends AsyncTask <String, Void, BitmapDrawable> {

        public ImageView imageView = null;

        @Override
        protected BitmapDrawable doInBackground(String... urls) {

            // createFromPath returns null for a missing or undecodable file.
            final BitmapDrawable image = (BitmapDrawable) BitmapDrawable.createFromPath(urls[0]);
            return image;
        }

        @Override
        protected void onPostExecute(BitmapDrawable image) {

            // A failed decode leaves the view unchanged, but the progress bar is hidden in every
            // case.
            if (image!=null && imageView != null)
                imageView.setImageDrawable(image);

            stopProgressBarAnimation();
        }
    }

    /**
     * Must be called before the view is created. For an existing waypoint, onCreateView later
     * keeps this object in the log and edits a clone; the views are not refreshed here.
     */
    public void setWaypoint (Waypoint waypoint, boolean isNewWaypoint) {
        this.waypoint = waypoint;
        newWaypoint = isNewWaypoint;
    }

    /**
     * A new waypoint returns the edited instance itself. An existing one returns the log's source,
     * not the edited clone, which reaches the host only through saveButtonClick.
     */
    public Waypoint getWaypoint () {
        return newWaypoint?waypoint:log.getSourceWaypoint();
    }

    /**
     * Used for every sound and image path built afterwards, so it should be set before the view is
     * created.
     */
    public void setWaypointDirectory(String directory) {
        waypointDirectory = directory;
    }

    /**
     * Switches the open screen to another stored waypoint without recreating it: audio is stopped,
     * a new log takes the original, a clone is edited, and the views are refilled.
     */
    public void setNextWaypoint(Waypoint nextWaypoint) {

        try {
            // Recorded before the switch so setWaypointInformation can leave an already open
            // gallery in place.
            prewWaypointHasImage = (this.waypoint.getMediaItemCount() > 0);
            stopSoundRecordOrPlay();

            this.waypoint = nextWaypoint;
            log = new WaypointChangeLog(this.waypoint);
            this.waypoint = (Waypoint) this.waypoint.clone();
            // false keeps the gallery from animating open again when it was already shown.
            setWaypointInformation(false);
            updateBottomView();
        }
        catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Only stores the flag; controls change when onCreateView applies it, so later calls do not
     * update the screen.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Reflects the mode passed to setWaypoint or restored from saved state.
     */
    public boolean isNewWaypoint() {
        return newWaypoint;
    }
}
