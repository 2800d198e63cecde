/*
 * Shows and edits one waypoint label: its name, note, URL, icon type, a single audio recording and
 * a list of images kept in the label's folder under the app directory. onCreateView takes the
 * label given by setLabel, or the one restored from saved state, binds the views in setOutlers,
 * wires the handlers in setListeners and then fills and locks the screen. The host activity is
 * cast to LabelPropertiesHandler and receives save, cancel, back and delete. The host also has to
 * call audioPermissionGranted after the audio permission is granted and pass activity results to
 * onActivityResult, because the camera and gallery pickers are started on the activity. Recording
 * and playback share the recorder, player and timer fields, and stopSoundRecordOrPlay resets all
 * three before pausing or moving to another label. The top gallery takes turns between two
 * ImageViews: the next image loads in the background while both views slide, and galleryAnimated
 * blocks new navigation until the slide ends.
 */
package com.fenrebex.trackkit.ui.label.properties;

import android.Manifest;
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

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.Formatter;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.MainActivity;
import com.fenrebex.trackkit.OnSwipeTouchListener;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.sound.SoundPlayer;
import com.fenrebex.trackkit.sound.SoundPlayerListener;
import com.fenrebex.trackkit.sound.SoundRecorder;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.label.imagegallery.LabelImageGalleryFragment;
import com.fenrebex.trackkit.ui.label.imagegallery.LabelImageGalleryHandler;
import com.fenrebex.trackkit.ui.marks.MarkIconsPickerFragment;
import com.fenrebex.trackkit.ui.marks.MarkIconsPickerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LabelPropertiesFragment extends Fragment
{
    /**
     * Root view inflated in onCreateView; every outlet is looked up inside it and returned as the
     * fragment's view.
     */
    private RelativeLayout fragmentView = null;
    /**
     * Panel under the image gallery. Its topMargin is dragged and animated to reveal the gallery
     * above it, and showBottomView and hideBottomView set its height.
     */
    private RelativeLayout contentView = null;
    /**
     * Holds the two gallery image views. Its top margin is kept at half of (contentView top margin
     * minus its own height), which centres it in the space above contentView.
     */
    private RelativeLayout imageContentView = null;

    private Button backButton = null;
    private Button moreIconButton = null;
    private Button soundButton = null;
    private Button saveButton = null;
    private Button cancelButton = null;
    private Button deleteButton = null;
    private Button fotoButton = null;
    /**
     * Buttons that step the top gallery forward and back through the label's images, wrapping at
     * the ends.
     */
    private Button galleryNextButton = null;
    private Button galleryPreviousButton = null;

    /**
     * imageView1 and imageView2 take turns. One shows the current image while the other loads the
     * next one and slides in, and currentImageView records which one is showing.
     */
    private ImageView imageView1 = null;
    private ImageView imageView2 = null;

    /**
     * Made visible when TopGalleryImageLoader starts decoding and hidden again in its
     * onPostExecute.
     */
    private ProgressBar imageProgressBar = null;
    /**
     * Extra touch target for vertical drags. It is hidden when the gallery snaps fully open to the
     * largest margin and shown at the smaller two positions.
     */
    private View imageGallerySwipeView = null;

    /**
     * Visible only while the top gallery is open: showTopGallery shows it and hideTopGallery hides
     * it.
     */
    private ImageView sliderImageView = null;
    private View iconImageView;
    private TextView dateTextView;
    private TextView coordinateTextView;
    private TextView dateSoundTextView;
    private TextView timeSoundTextView;
    private TextView deleteSoundTextView;
    private TextView galleryImageCountTextView;
    private EditText nameEditText;
    private EditText noteEditText;
    private EditText urlEditText;
    private Button urlEditButton;
    private Button urlLinkButton;
    private Button galleryAddFotoButton;
    private Button galleryDeleteButton;

    private View bottomView = null;
    private Button nextButton = null;
    private Button previousButton = null;
    private TextView labelsTextView = null;

    /**
     * Set by onAttach from the host activity or by setDelegate. The button handlers and
     * updateBottomView do nothing while it is null.
     */
    private LabelPropertiesHandler delegate = null;

    /**
     * Label being edited. Handlers write to it directly as text changes, icons are picked or
     * images are added. It must be set through setLabel before the view is created, unless it is
     * restored from saved state.
     */
    private Label label = null;

    /**
     * Non-null only between a successful recorder.start() and the stop that ends the recording.
     */
    private SoundRecorder recorder = null;
    /**
     * Plays the label's sound.m4a. It is created lazily by audioButtonClick or setSound(true) and
     * released by setSound(false) or stopSoundRecordOrPlay.
     */
    private SoundPlayer player = null;
    /**
     * Refreshes the time text once a second while a recording or playback runs. Every path cancels
     * and nulls it before a new one is scheduled, so at most one update task runs.
     */
    private Timer timer = null;

    /**
     * Defaults to true. setEditable(boolean) may change it before the view exists, and
     * setEditable() applies it to the views during onCreateView.
     */
    private boolean editable = true;
    /**
     * Chooses between the save/cancel buttons and the back/delete buttons. It also decides how the
     * label survives recreation: a new label is parceled whole, an existing one is stored by its
     * index in LabelManager.
     */
    private boolean newLabel;

    /**
     * Zero-based index into the label's image list for the image now shown. updateGalleryTitle
     * displays it plus one.
     */
    private int currentContentItemIndex = 0;

    private ImageView currentImageView = null;

    /**
     * True while a slide animation runs. nextContentItem and previousContentItem ignore calls
     * until onAnimationEnd clears it, and hideTopGallery also clears it.
     */
    private boolean galleryAnimated = false;

    /**
     * File the camera app writes its photo into. It is kept across recreation and deleted once
     * onActivityResult has read it or the capture was cancelled.
     */
    private File tempCameraFile;

    //fragments
    private LabelImageGalleryFragment gallery = null;
    /**
     * Icon picker now shown. The selection callback clears it.
     */
    private MarkIconsPickerFragment iconsFragment = null;

    /**
     * Whether the label shown before the last setNextLabel had images. setLabelInformation(false)
     * reopens the gallery only when it was not already open for that label.
     */
    private boolean prewLabelHasImage = false;

    /**
     * Restored state is read first, so label, newLabel and editable are final before any view is
     * filled. setLabelInformation runs while currentImageView is still null, and currentImageView
     * is only assigned afterwards. onAttach has already run, so delegate is set when setEditable
     * calls updateBottomView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        fragmentView = (RelativeLayout) inflater.inflate(
                R.layout.label_properties, container, false);
        fragmentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // consumes clicks on the fragment background
            }
        });

        // A non-null bundle means recreation. A new label comes back whole from its parcel, while
        // an existing label is looked up again by the index saved in onSaveInstanceState, so the
        // manager's list must keep the same order.
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            newLabel = savedInstanceState.getBoolean("newLabel");

            if (newLabel)
            {
                label = savedInstanceState.getParcelable("label");
            }
            else
            {
                label = LabelManager.INSTANCE.getLabel(savedInstanceState.getInt("labelIndex"));
            }

            editable = savedInstanceState.getBoolean("editable");
            tempCameraFile = (File) savedInstanceState.getSerializable("tempCameraFile");
        }

        // Views must be bound before listeners are set and fields are filled. setNewLabel and
        // setEditable run after setLabelInformation because they change only visibility and
        // enabled state.
        setOutlers();
        setListeners();
        setLabelInformation(true);
        setNewLabel();
        setEditable();
        setSwipeListener();

        currentImageView = imageView1;

        return fragmentView;
    }

    /**
     * Older overload of onAttach. Like the Context overload, it casts the host to
     * LabelPropertiesHandler, so a host that does not implement it fails here with
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        delegate = (LabelPropertiesHandler) activity;
    }

    /**
     * Same cast for the Context overload. On platforms that call both overloads, delegate is
     * simply assigned twice.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        delegate = (LabelPropertiesHandler) activity;
    }

    /**
     * Leaving the screen ends any recording (it is kept and marked on the label), stops and
     * releases the player, cancels the timer and closes the keyboard.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        stopSoundRecordOrPlay();
        hideKeyboard();
    }


    /**
     * Writes the same keys that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("newLabel", newLabel);
        if(newLabel)
        {
            outState.putParcelable("label", label);
        }
        else
        {
            // An existing label is saved only as its position in LabelManager's list, and getLabel
            // resolves that position again on restore.
            outState.putInt("labelIndex", LabelManager.INSTANCE.getLabels().indexOf(label));
        }

        outState.putBoolean("editable", editable);
        // the camera app may outlive this screen; its photo comes back to the recreated one
        outState.putSerializable("tempCameraFile", tempCameraFile);
    }

    /**
     * after grant audio permission, starting sound recorder
     */
    public void audioPermissionGranted()
    {
        // Called by the host once RECORD_AUDIO is granted. It repeats the tap that asked for the
        // permission: a label without a recording now starts recording.
        audioButtonClick();
    }

    /**
     * Outlets setup
     */
    private void setOutlers()
    {
        // All lookups share one try. If one throws, Debugger receives the exception and the
        // lookups after it are skipped.
        try
        {
            backButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesBackButton);
            moreIconButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesIconMenuButton);
            soundButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesSoundButton);
            fotoButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesAddFotoButton);
            iconImageView = fragmentView
                    .findViewById(R.id.labelPropertiesIconView);
            dateTextView = (TextView) fragmentView
                    .findViewById(R.id.labelPropertiesDateTextView);
            coordinateTextView = (TextView) fragmentView
                    .findViewById(R.id.labelPropertiesCoordinateTextView);
            nameEditText = (EditText) fragmentView
                    .findViewById(R.id.labelPropertiesNameEditText);
            noteEditText = (EditText) fragmentView
                    .findViewById(R.id.labelPropertiesNoteEditText);
            urlEditText = (EditText) fragmentView
                    .findViewById(R.id.labelPropertiesURLEditText);
            dateSoundTextView = (TextView) fragmentView
                    .findViewById(R.id.labelPropertiesSoundDateTextView);
            timeSoundTextView = (TextView) fragmentView
                    .findViewById(R.id.labelPropertiesSoundTimeTextView);
            deleteSoundTextView = (TextView) fragmentView
                    .findViewById(R.id.labelPropertiesDeleteSoundTextVIew);
            urlEditButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesUrlEditButton);
            urlLinkButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesURLLinkButton);

            saveButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesSaveButton);
            cancelButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesCancelButton);
            deleteButton = (Button) fragmentView
                    .findViewById(R.id.labelPropertiesDeleteButton);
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
            sliderImageView = (ImageView) fragmentView.findViewById(R.id.labelPropertiesSliderImageView);
            imageGallerySwipeView = fragmentView.findViewById(R.id.labelPropertiesImageSwipeView);
            bottomView = fragmentView.findViewById(R.id.labelPropertiesBottomView);
            nextButton = (Button) fragmentView.findViewById(R.id.labelPropertiesNextButton);
            previousButton = (Button) fragmentView.findViewById(R.id.labelPropertiesPreviousWaypointButton);
            labelsTextView = (TextView) fragmentView.findViewById(R.id.labelPropertiesWaypointsNumTextView);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * View listener setup
     */
    private void setListeners()
    {
        // Every handler is registered in one try. An exception from an unbound view stops the
        // registrations that follow it.
        try
        {
            // back button click handler
            backButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (delegate != null)
                    {
                        // The label was edited in place; its list is saved so the edits last.
                        stopSoundRecordOrPlay();
                        // The save happens only after stopSoundRecordOrPlay, so a recording
                        // stopped by this tap is already marked on the label.
                        LabelManager.INSTANCE.saveLabelList();
                        delegate.backButtonClick(LabelPropertiesFragment.this);
                    }
                }
            });

            // cancel button click handler
            cancelButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (delegate != null)
                    {
                        // The keyboard is closed before the host replaces this screen.
                        hideKeyboard();
                        // A new label is dropped with its files, so the next label, which gets
                        // the same id, starts empty.
                        if (newLabel)
                        {
                            stopSoundRecordOrPlay();
                            deleteLabelContent();
                        }
                        delegate.cancelButtonClick(LabelPropertiesFragment.this);
                    }
                }
            });

            // save button click handler
            saveButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (delegate != null)
                    {
                        // A running recording is stopped first, so the label is saved with it.
                        stopSoundRecordOrPlay();
                        // The host decides what saving means. This fragment passes only itself,
                        // and the host reads the label through getLabel.
                        delegate.saveButtonClick(LabelPropertiesFragment.this);
                    }
                }
            });

            // delete button click handler
            deleteButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Two buttons are added in order, so the dialog reports index 0 for cancel
                    // (white) and index 1 for delete (red).
                    if (delegate != null)
                    {
                        //need show action view question delete or not delete...
                        final ActionViewFragment actionView = new ActionViewFragment();

                        actionView.addButton(new ActionViewButton(
                                ActionViewButtonType.WHITE_BUTTON, getActivity()
                                .getString(R.string.cancel)));
                        actionView.addButton(new ActionViewButton(
                                ActionViewButtonType.RED_BUTTON, getActivity()
                                .getString(R.string.delete)));
                        actionView.setDelegate(new IActionViewDelegate()
                        {

                            @Override
                            public void forceClose(ActionViewFragment view,
                                                   boolean animated)
                            {
                            }

                            @Override
                            public void buttonClick(int buttonIndex)
                            {
                                switch (buttonIndex)
                                {

                                    case 0 :
                                        // user cancel action, not do any...
                                        break;
                                    case 1 :
                                    {
                                        // Audio is stopped and the recorder and player are
                                        // released before the label's content is deleted and the
                                        // host is told. The dialog is hidden after either choice.
                                        hideKeyboard();
                                        stopSoundRecordOrPlay();
                                        deleteLabelContent();
                                        delegate.deleteButtonClick(LabelPropertiesFragment.this);
                                    }
                                }
                                actionView.hide(false, true, false);
                            }
                        });


                        actionView.show();
                    }
                }
            });

            // icon picker click handler
            moreIconButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // set delegate
                    iconsFragment = new MarkIconsPickerFragment();
                    iconsFragment.setListener(new MarkIconsPickerListener()
                    {

                        @Override
                        public void selectIcon(int index)
                        {
                            label.setType(index + 1);
                            setIcon(index + 1);
                            iconsFragment = null;
                        }
                    });

                    // show icon picker
                    iconsFragment.showScaled(label.getType() - 1);
                }
            });

            // name edit text change handler
            nameEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i,
                                              int i1, int i2)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i,
                                          int i1, int i2)
                {
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // The label is updated only when the text differs. The setText calls in
                    // setLabelInformation, which pass the label's own name, therefore do not call
                    // setName again.
                    String string = nameEditText.getText().toString();
                    if (!string.equals(label.getName()))
                    {
                        label.setName(string);
                    }
                }
            });

            // note edit text handler
            noteEditText.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence text, int start,
                                          int lengthBefore, int lengthAfter)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence text, int start,
                                              int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable text)
                {
                    // Same rule as the name field: setNote runs only for text that differs from
                    // the label's current note.
                    String string = noteEditText.getText().toString();
                    if (!string.equals(label.getNote()))
                    {
                        label.setNote(string);
                    }
                }
            });

            // sound button click handler
            soundButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Same path as the permission callback: it toggles playback when a recording
                    // exists and toggles recording otherwise.
                    audioButtonClick();
                }
            });

            //  sound button for long click handler
            soundButton.setOnLongClickListener(new View.OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View v)
                {
                    boolean result;

                    // A long press opens the delete dialog only when the screen is editable and a
                    // recording exists, and returns true to consume the press. Otherwise it
                    // returns false, so the press is handled as a normal click.
                    if (editable && label.isAudioRecord())
                    {
                        //need show action view delete and execute delete
                        final ActionViewFragment actionView = new ActionViewFragment();

                        actionView.addButton(new ActionViewButton(
                                ActionViewButtonType.WHITE_BUTTON, getActivity()
                                .getString(R.string.cancel)));
                        actionView.addButton(new ActionViewButton(
                                ActionViewButtonType.RED_BUTTON, getActivity()
                                .getString(R.string.delete)));
                        actionView.setDelegate(new IActionViewDelegate()
                        {

                            @Override
                            public void forceClose(ActionViewFragment view,
                                                   boolean animated)
                            {
                            }

                            @Override
                            public void buttonClick(int buttonIndex)
                            {
                                switch (buttonIndex)
                                {

                                    case 0 :
                                        // user cancel action, not do any...
                                        break;
                                    case 1 :
                                    {
                                        // Playback or recording is stopped first. The label's flag
                                        // is then cleared, and setSound(false) releases the player
                                        // and hides the sound texts. Last, sound.m4a is removed
                                        // from the same labels/<id> folder that the recorder and
                                        // player use.
                                        stopSoundRecordOrPlay();
                                        label.setAudioRecord(false);
                                        setSound(false);
                                        File file = new File(AdditionalFunctions.trackKitDirectory() +
                                                "/labels/" + label.getLabelId() + "/" + "sound.m4a");
                                        file.delete();
                                    }
                                }
                                actionView.hide(false, true, false);
                            }
                        });


                        actionView.show();
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }

                    return result;
                }
            });

            // URL link handler
            urlLinkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url = urlLinkButton.getText().toString();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                    {
                        url = "http://" + url;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });

            // URL edit click handler
            urlEditButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Switches to edit mode. The link and its edit button are hidden, the current
                    // URL is copied into the field, and the field gets focus and asks for the soft
                    // keyboard.
                    urlEditText.setVisibility(View.VISIBLE);
                    urlLinkButton.setVisibility(View.INVISIBLE);
                    urlEditButton.setVisibility(View.INVISIBLE);
                    urlEditText.setText(urlLinkButton.getText());
                    urlEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // URL edit text change handler
            urlEditText.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
                {
                }

                @Override
                public void afterTextChanged(Editable arg0)
                {
                    // Only non-empty text is written back. Clearing the field therefore leaves the
                    // label's previous URL in place, and setUrl shows that URL again when focus
                    // leaves.
                    String url = urlEditText.getText().toString();
                    if (!url.isEmpty())
                    {
                        label.setUrl(url);
                    }
                }
            });

            // URL focus handler
            urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // On losing focus, setUrl switches back to link mode when the label has a URL,
                    // or resets to an empty field when it has none.
                    if (!hasFocus)
                    {
                        setUrl();
                    }
                }
            });

            //foto click handler
            View.OnClickListener fotoListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The gallery/camera choice is offered only on devices with a camera feature;
                    // other devices go straight to the gallery picker.
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.select_source);
                        // The dialog maps its positive button to the gallery, the neutral button
                        // to the camera and the negative button to cancel.
                        builder.setPositiveButton(R.string.gallery, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                showGallery();
                            }
                        });

                        builder.setNeutralButton(R.string.camera, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                showCamera();
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                //user click cancel
                            }
                        });

                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                    else
                    {
                        showGallery();
                    }
                }
            };

            //foto button click handler
            fotoButton.setOnClickListener(fotoListener);

            //gallery next button click handler
            galleryNextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    nextContentItem();
                }
            });

            //gallery previous button click handler
            galleryPreviousButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    previousContentItem();
                }
            });

            //add foto button click handler
            galleryAddFotoButton.setOnClickListener(fotoListener);

            //delete image button click handler
            galleryDeleteButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    //need show action view question delete or not delete...
                    final ActionViewFragment actionView = new ActionViewFragment();

                    actionView.addButton(new ActionViewButton(
                            ActionViewButtonType.WHITE_BUTTON, getActivity()
                            .getString(R.string.cancel)));
                    actionView.addButton(new ActionViewButton(
                            ActionViewButtonType.RED_BUTTON, getActivity()
                            .getString(R.string.delete)));
                    actionView.setDelegate(new IActionViewDelegate()
                    {

                        @Override
                        public void forceClose(ActionViewFragment view,
                                               boolean animated)
                        {
                        }

                        @Override
                        public void buttonClick(int buttonIndex)
                        {
                            switch (buttonIndex)
                            {

                                case 0 :
                                    // user cancel action, not do any...
                                    break;
                                case 1 :
                                {
                                    // The index is captured before navigation changes
                                    // currentContentItemIndex, and label.deleteImage runs last, so
                                    // navigation still sees the old image count. With 3 images and
                                    // index 0 deleted, nextContentItem moves to 1 and the index is
                                    // then lowered to 0, which is the same image once the list
                                    // shifts. With index 2 deleted, previousContentItem moves to
                                    // 1, which stays valid after removal.
                                    int index = currentContentItemIndex;
                                    //need delete current image
                                    File file = new File(AdditionalFunctions.trackKitDirectory(), "/labels/" + label.getLabelId() + "/" + label.getImage(index));
                                    file.delete();

                                    if (label.getImageCount() > 1)
                                    {
                                        if (index == 0)
                                        {
                                            nextContentItem();
                                            if (currentContentItemIndex > 0)
                                            {
                                                currentContentItemIndex--;
                                            }
                                        }
                                        else
                                        {
                                            previousContentItem();
                                        }
                                    }
                                    else
                                    {
                                        // The last image is being removed, so the gallery panel
                                        // closes and the showing view is cleared.
                                        hideTopGallery();
                                        currentImageView.setImageDrawable(null);
                                    }
                                    label.deleteImage(index);
                                    updateGalleryTitle();
                                }
                            }
                            actionView.hide(false, true, false);
                        }
                    });

                    actionView.show();
                }
            });

            //next button clieck handler
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Navigation needs at least two labels and wraps around. With 3 labels and the
                    // current one at index 2, index 3 reaches the count and becomes 0.
                    if (LabelManager.INSTANCE.getLabelsCount() > 1)
                    {
                        int index = LabelManager.INSTANCE.getLabels().indexOf(label);
                        index++;
                        if (index >= LabelManager.INSTANCE.getLabelsCount())
                        {
                            index = 0;
                        }

                        setNextLabel(LabelManager.INSTANCE.getLabel(index));
                    }
                }
            });

            //previous button click handler
            previousButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Wraps backwards: from index 0, -1 becomes getLabelsCount() - 1.
                    if (LabelManager.INSTANCE.getLabelsCount() > 1)
                    {
                        int index = LabelManager.INSTANCE.getLabels().indexOf(label);
                        index--;
                        if (index < 0)
                        {
                            index = LabelManager.INSTANCE.getLabelsCount() - 1;
                        }

                        setNextLabel(LabelManager.INSTANCE.getLabel(index));
                    }
                }
            });
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * sound button click handler
     */
    private void audioButtonClick()
    {
        // There are two modes. A label with a recording toggles playback; a label without one
        // toggles recording, after making sure the audio permission is granted.
        if (label.isAudioRecord()) //need play audio
        {
            //label has audio record
            if (player == null)
            {
                // The player is built for labels/<id>/sound.m4a. When playback completes, its
                // listener stops it, restores the play icon, shows the delete hint if the screen
                // is editable, cancels the timer and shows the full duration.
                player = new SoundPlayer("sound.m4a", AdditionalFunctions.trackKitDirectory() + "/labels/" + label.getLabelId(), new SoundPlayerListener()
                {

                    @Override
                    public void compleat()
                    {
                        player.stop();
                        soundButton.setBackgroundResource(R.drawable.play_sound);
                        if (editable)
                        {
                            deleteSoundTextView.setVisibility(View.VISIBLE);
                        }
                        if (timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }
                        timeSoundTextView.setText(Formatter.timeIntToString(player.getDuration()));
                    }
                });
            }

            // A tap during playback stops it, cancels the timer and puts the total duration back
            // in place of the running position.
            if (player.isPlaying())
            {
                // if sound play - need stop play and set title

                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }

                player.stop();
                soundButton.setBackgroundResource(R.drawable.play_sound);
                timeSoundTextView.setText(Formatter.timeIntToString(player.getDuration()));
                if (editable)
                {
                    deleteSoundTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // If start() reports failure, the button and texts stay as they were.
                if (player.start())
                {
                    // set stop button in button
                    soundButton.setBackgroundResource(R.drawable.stop_record);
                    deleteSoundTextView.setVisibility(View.INVISIBLE);

                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    // TimerTask runs on a background thread, so each tick posts the text update to
                    // the UI thread. The first tick runs at once, and later ticks follow every
                    // 1000 ms.
                    timer.scheduleAtFixedRate(new TimerTask()
                    {
                        public void run()
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    // The player is checked again on the UI thread because
                                    // stopSoundRecordOrPlay may have nulled it after the tick was
                                    // posted.
                                    if (player != null)
                                    {
                                        int time = player.getCurrentDuration();
                                        String str = Formatter.timeIntToString(time);
                                        timeSoundTextView.setText(str);
                                    }
                                }
                            });
                        }

                    }, 0, 1000);
                }
            }
        }
        else
        {
            boolean result;

            // Without the permission, the system request is made with
            // MainActivity.PERMISSIONS_REQUEST_AUDIO. Nothing else happens until the host calls
            // audioPermissionGranted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                result = true;
            }
            else
            {
                result = false;
            }

            if (!result)
            {
                // no permision for record audio
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.PERMISSIONS_REQUEST_AUDIO);
            }
            else
            {
                // A null recorder means no recording is running, so the first tap creates and
                // starts one. If start() fails, recorder goes back to null so a later tap can try
                // again.
                if (recorder == null)
                {
                    recorder = new SoundRecorder("sound.m4a", AdditionalFunctions.trackKitDirectory() + "/labels/" + label.getLabelId());

                    if (recorder.start())
                    {
                        // start timer for update recording time
                        if (timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask()
                        {
                            public void run()
                            {
                                // Same tick pattern as playback: the recorder's elapsed duration
                                // is formatted on the UI thread, and the null check covers a
                                // recorder that was stopped after the tick was posted.
                                getActivity().runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        if (recorder != null)
                                        {
                                            int time = recorder.getDuration();
                                            String str = Formatter.timeIntToString(time);
                                            timeSoundTextView.setText(str);
                                        }
                                    }
                                });
                            }

                        }, 0, 1000);

                        // set stop button in button
                        dateSoundTextView.setText(R.string.recording_audio);
                        soundButton.setBackgroundResource(R.drawable.stop_record);
                        dateSoundTextView.setVisibility(View.VISIBLE);
                        timeSoundTextView.setVisibility(View.VISIBLE);
                        deleteSoundTextView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        recorder = null;
                    }
                }
                else
                {
                    // The second tap stops and drops the recorder and marks the label as having
                    // audio. setSound(true) then builds the player and shows the recording's
                    // duration and file date.
                    if (recorder.isRecording())
                    {
                        if (timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }
                        recorder.stop();
                        recorder = null;

                        label.setAudioRecord(true);
                        setSound(true);
                    }
                }
            }
        }
    }

    /**
     * set label information
     */
    private void setLabelInformation(boolean setInitialImageGalleryLocation)
    {
        // Fills every field from the current label. The argument is true only for the first fill
        // from onCreateView; setNextLabel passes false.
        try
        {
            nameEditText.setText(label.getName());
            noteEditText.setText(label.getNote());
            coordinateTextView.setText(Formatter.latLngToString(label.getCoordinate()));

            //set marks create date
            SimpleDateFormat dateFormater = new SimpleDateFormat();
            dateTextView.setText(dateFormater.format(label.getCreateDate()));

            setIcon(label.getType());
            setSound(label.isAudioRecord());
            setUrl();
            // Each label shown starts its gallery at the first image.
            currentContentItemIndex = 0;
            if (label.getImageCount() > 0)
            {
                // The gallery starts at the first image, in the view that is showing (imageView1
                // before onCreateView sets currentImageView).
                setImage(label.getImage(0), currentImageView != null ? currentImageView : imageView1);
                // The gallery animates open on the first fill, or after switching from a label
                // without images. Otherwise it is already open and stays where it is.
                if (setInitialImageGalleryLocation || !prewLabelHasImage)
                {
                    showTopGallery();
                }
                // Shows "1 <from> N" for the new label's N images, since the index was just reset.
                updateGalleryTitle();
            }
            else
            {
                // A label without images closes the gallery panel, so the gallery controls stay
                // out of view.
                hideTopGallery();
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * add swipe listener for view for show gallery interface
     */
    private void setSwipeListener()
    {
        // Two listeners are built here. The first drags contentView up and down to open and close
        // the gallery; the second turns horizontal swipes and taps on the images into navigation
        // and the full-screen gallery.
        try
        {
            //used for top interface, for swipe up down.
            View.OnTouchListener listener = new View.OnTouchListener()
            {

                // Fling thresholds converted from dp to pixels: at least 50 dp of travel and 700
                // dp per second.
                private final int SWIPE_THRESHOLD = (int) LSAnimation.convertDpToPixel(50, LSApplication.getAppContext());
                private final int SWIPE_VELOCITY_THRESHOLD = (int) LSAnimation.convertDpToPixel(700, LSApplication.getAppContext());

                // The three resting top margins for contentView: 0 dp (closed), 100 dp (gallery
                // strip) and 242 dp (fully open).
                private final int minValue = (int) LSAnimation.convertDpToPixel(0, getActivity());
                private final int middleValue = (int) LSAnimation.convertDpToPixel(100, getActivity());
                private final int maxValue = (int) LSAnimation.convertDpToPixel(242, getActivity());

                // Per-gesture state: the last finger Y, the touched view's margin at the last
                // event, and the gesture's start time and starting contentView margin.
                private float prevValue = 0;
                private float initialValue = 0;
                private long startTime = 0;
                private float startY = 0;

                @Override
                public boolean onTouch(View view, MotionEvent event)
                {

                    // Drags do nothing for a label without images, but every event is still
                    // consumed because the method always returns true.
                    if (label.getImageCount() > 0)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                            {
                                // Records the touch start: finger Y, time in ms, and the top
                                // margins of the touched view and of contentView.
                                prevValue = event.getY();
                                startTime = new Date().getTime();
                                initialValue = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
                                startY = ((ViewGroup.MarginLayoutParams) contentView.getLayoutParams()).topMargin;

                                break;
                            }

                            case MotionEvent.ACTION_MOVE:
                            {

                                //moving view
                                float newTop = event.getY() - prevValue + (((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin - initialValue);
                                initialValue = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;

                                //get view params
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                                params.topMargin = (int) (params.topMargin + newTop);

                                // The margin is clamped to [minValue, maxValue], so the panel can
                                // never cover the top or go below the fully open position.
                                if (params.topMargin > maxValue)
                                {
                                    params.topMargin = maxValue;
                                }
                                else if (params.topMargin < minValue)
                                {
                                    params.topMargin = minValue;
                                }

                                contentView.setLayoutParams(params);

                                //calculate params image container
                                ViewGroup.MarginLayoutParams imageContainerParams = (ViewGroup.MarginLayoutParams) imageContentView.getLayoutParams();
                                // Centres the image container in the area above the panel. For a
                                // 600 px margin and a 400 px container, its top becomes (600 -
                                // 400) / 2 = 100.
                                imageContainerParams.topMargin = (params.topMargin - imageContentView.getMeasuredHeight()) / 2;
                                imageContentView.setLayoutParams(imageContainerParams);

                                prevValue = event.getY();

                                break;
                            }

                            case MotionEvent.ACTION_UP:
                            {
                                // case up, need start animation
                                int endValue;
                                boolean topSwipe = false;
                                boolean bottomSwipe = false;

                                //get view params
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();

                                //check for gestures
                                float y = params.topMargin - startY;
                                // y is the net panel movement in px since ACTION_DOWN, and speed
                                // is converted to px per second. For example, 300 px over 200 ms
                                // gives 1500 px/s.
                                float speed = Math.abs((y / ((new Date().getTime()) - startTime)) * 1000);
                                // A fling needs both enough speed and enough distance. Downward
                                // movement opens the panel fully and upward movement closes it,
                                // whatever the position when the finger lifts.
                                if (speed > SWIPE_VELOCITY_THRESHOLD && Math.abs(y) > SWIPE_THRESHOLD)
                                {
                                    if (y > 0)
                                    {
                                        bottomSwipe = true;
                                    }
                                    else
                                    {
                                        topSwipe = true;
                                    }
                                }

                                if (bottomSwipe)
                                {
                                    endValue = maxValue;
                                    imageGallerySwipeView.setVisibility(View.INVISIBLE);
                                }
                                else if (topSwipe)
                                {
                                    endValue = minValue;
                                    imageGallerySwipeView.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // Without a fling, the panel snaps to the nearest resting
                                    // position using midpoints. A margin at or above (242+100)/2 =
                                    // 171 dp goes to 242, at or above 50 dp goes to 100, and
                                    // anything lower goes to 0.
                                    if (params.topMargin >= (maxValue + middleValue) / 2)
                                    {
                                        endValue = maxValue;
                                        imageGallerySwipeView.setVisibility(View.INVISIBLE);
                                    }
                                    else if (params.topMargin >= (middleValue + minValue) / 2)
                                    {
                                        endValue = middleValue;
                                        imageGallerySwipeView.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        endValue = minValue;
                                        imageGallerySwipeView.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Duration is the remaining distance divided by the release speed,
                                // with a floor of half a millisecond per pixel. For 200 px left:
                                // at 400 px/s it is 500 ms; at 4000 px/s it would be 50 ms and is
                                // raised to 100.
                                int currSpeed = Math.abs(params.topMargin - endValue);
                                int duration = (int) (currSpeed * 1000.0 / speed);

                                if (duration < currSpeed / 2)
                                {
                                    duration = currSpeed / 2;
                                }


                                LSAnimation.topMarginAnimation(contentView, params.topMargin, endValue, duration);

                                //get view params
                                ViewGroup.MarginLayoutParams imageContainerParams = (ViewGroup.MarginLayoutParams) imageContentView.getLayoutParams();
                                // The image container animates over the same duration to the
                                // centred position for the panel's end margin.
                                LSAnimation.topMarginAnimation(imageContentView, imageContainerParams.topMargin, (endValue - imageContentView.getMeasuredHeight()) / 2, duration);

                                break;
                            }
                        }
                    }

                    return true;
                }
            };

            // Both the panel and the swipe strip share one listener, so a drag on either moves the
            // panel.
            contentView.setOnTouchListener(listener);
            imageGallerySwipeView.setOnTouchListener(listener);

            //used for top interface, for swipe left right and tap on image
            OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(
                    getActivity())
            {
                //add handler for swipe right
                @Override
                public void onSwipeRight()
                {
                    previousContentItem();
                }

                //add handler for swipe left
                @Override
                public void onSwipeLeft()
                {
                    nextContentItem();
                }

                //add handler for click
                @Override
                public void onClick()
                {
                    // A tap opens the full-screen gallery for the same label at the image now
                    // shown. The fragment reference is dropped when its back button closes it.
                    gallery = new LabelImageGalleryFragment();
                    gallery.setLabel(label);
                    gallery.setListener(new LabelImageGalleryHandler()
                    {

                        @Override
                        public void backButtonClick()
                        {
                            gallery.hide();
                            gallery = null;
                        }

                        // Deletes an image chosen in the full-screen gallery. The file goes first,
                        // the top gallery is adjusted as in the delete button handler, and the
                        // list entry is removed last so navigation still sees the old count.
                        @Override
                        public void deleteImage(int index)
                        {
                            //delete image file
                            File file = new File(AdditionalFunctions.trackKitDirectory(), "/labels/" + label.getLabelId() + "/" + label.getImage(index));
                            file.delete();

                            if (index == currentContentItemIndex)
                            { //need show next or prewise image

                                if (label.getImageCount() > 1)
                                {
                                    if (index == 0)
                                    {
                                        nextContentItem();
                                        if (currentContentItemIndex > 0)
                                        {
                                            currentContentItemIndex--;
                                        }
                                    }
                                    else
                                    {
                                        previousContentItem();
                                    }
                                    previousContentItem();
                                }
                                else
                                {
                                    hideTopGallery();
                                    currentImageView.setImageDrawable(null);
                                }
                            }
                            else if (index < currentContentItemIndex)
                            { //current image moves one position down
                                // Removing an image before the shown one shifts the list, so the
                                // index drops by one to keep pointing at the same image. For
                                // example, with index 2 shown and index 0 removed, the index
                                // becomes 1.
                                currentContentItemIndex--;
                            }

                            label.deleteImage(index);
                            updateGalleryTitle();

                        }
                    });
                    // The full-screen gallery opens at the image shown in the top gallery.
                    gallery.show(currentContentItemIndex);
                }
            };

            imageView1.setOnTouchListener(swipeListener);
            imageView2.setOnTouchListener(swipeListener);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * view to mode for new label or modify old label
     */
    private void setNewLabel()
    {
        try
        {
            // A new label offers save and cancel; an existing one offers back and delete. Each
            // pair is shown while the other pair is hidden.
            if (newLabel)
            {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                saveButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * change interface lock
     */
    private void setEditable()
    {
        // Applies the editable flag to every input. The recording's delete hint is shown only when
        // a recording exists.
        if (editable)
        {
            fotoButton.setEnabled(true);
            deleteButton.setEnabled(true);
            soundButton.setEnabled(true);

            if (label.isAudioRecord())
            {
                deleteSoundTextView.setVisibility(View.VISIBLE);
            }

            nameEditText.setEnabled(true);
            noteEditText.setEnabled(true);
            moreIconButton.setEnabled(true);
            urlEditText.setEnabled(true);
            urlEditButton.setEnabled(true);
            galleryAddFotoButton.setEnabled(true);
            galleryDeleteButton.setEnabled(true);
        }
        else
        {
            // In read-only mode the sound button stays enabled when a recording exists, so it can
            // still be played; only a label with nothing to play disables it.
            fotoButton.setEnabled(false);
            deleteButton.setEnabled(false);
            if (!label.isAudioRecord())
            {
                soundButton.setEnabled(false);
            }

            deleteSoundTextView.setVisibility(View.INVISIBLE);

            nameEditText.setEnabled(false);
            noteEditText.setEnabled(false);
            moreIconButton.setEnabled(false);
            urlEditText.setEnabled(false);
            urlEditButton.setEnabled(false);
            galleryAddFotoButton.setEnabled(false);
            galleryDeleteButton.setEnabled(false);
        }
        // Refreshes the bottom label navigation, whether the screen is editable or not.
        updateBottomView();
    }

    /**
     * set label icon by id
     */
    private void setIcon(int iconId)
    {
        try
        {
            // Looks the icon drawable up by name, so type 3 maps to a drawable named icon_3.
            // getIdentifier returns 0 for an unknown name, and setBackgroundResource(0) removes
            // the background.
            int resIconID = LSApplication.getAppContext().getResources()
                    .getIdentifier(
                            "icon_" + iconId,
                            "drawable",
                            LSApplication.getAppContext().getPackageName());
            iconImageView.setBackgroundResource(resIconID);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * show or hide the sound record information
     */
    private void setSound(boolean isRecordLabel)
    {
        try
        {
            // With a recording, the play icon and the date, time and delete texts are shown. The
            // player is built if needed, and its total duration and file date fill the texts.
            if (isRecordLabel)
            {
                soundButton.setBackgroundResource(R.drawable.play_sound);
                dateSoundTextView.setVisibility(View.VISIBLE);
                timeSoundTextView.setVisibility(View.VISIBLE);
                deleteSoundTextView.setVisibility(View.VISIBLE);

                // A player built here uses this completion listener, which leaves the delete hint
                // alone. audioButtonClick reuses an existing player, so its own listener applies
                // only to players it creates.
                if (player == null)
                {
                    player = new SoundPlayer("sound.m4a", AdditionalFunctions.trackKitDirectory() + "/labels/" + label.getLabelId(), new SoundPlayerListener()
                    {

                        @Override
                        public void compleat()
                        {
                            player.stop();
                            soundButton
                                    .setBackgroundResource(R.drawable.play_sound);

                            if (timer != null)
                            {
                                timer.cancel();
                                timer = null;
                            }
                            timeSoundTextView.setText(Formatter
                                    .timeIntToString(player.getDuration()));
                        }
                    });
                }
                timeSoundTextView.setText(Formatter.timeIntToString(player
                        .getDuration()));

                //set sound file date
                SimpleDateFormat dateFormater = new SimpleDateFormat();
                String dateString = dateFormater
                        .format(player.getFileDate());
                dateSoundTextView.setText(dateString);
            }
            else
            {
                // Without a recording, the player is released and dropped, the plain sound icon
                // returns and all three sound texts are hidden.
                if (player != null)
                {
                    player.release();
                }
                player = null;

                soundButton.setBackgroundResource(R.drawable.sound_button);
                timeSoundTextView.setVisibility(View.INVISIBLE);
                dateSoundTextView.setVisibility(View.INVISIBLE);
                deleteSoundTextView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Link mode versus edit mode. A non-empty URL shows the link button and the edit button; a
     * null or empty URL shows an empty edit field instead.
     */
    private void setUrl()
    {
        try
        {
            String url = label.getUrl();
            if (url != null && !url.isEmpty())
            {
                urlLinkButton.setText(url);
                urlLinkButton.setVisibility(View.VISIBLE);
                urlEditButton.setVisibility(View.VISIBLE);
                urlEditText.setVisibility(View.INVISIBLE);
            }
            else
            {
                urlLinkButton.setVisibility(View.INVISIBLE);
                urlEditButton.setVisibility(View.INVISIBLE);
                urlEditText.setText("");
                urlEditText.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * delete label content
     */
    private void deleteLabelContent()
    {
        try
        {
            // Errors from deleteContent go to Debugger, so the callers still go on to tell the
            // delegate.
            label.deleteContent();
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * stop sound record or play if exist
     */
    private void stopSoundRecordOrPlay()
    {
        // A running recording is stopped and kept: the label is marked and setSound(true) may
        // build a player, which the next steps stop and release. After the call, recorder, player
        // and timer are all null.
        try
        {
            if (recorder != null)
            {
                if (recorder.isRecording())
                {
                    // need stop record
                    recorder.stop();
                    label.setAudioRecord(true);
                    setSound(true);
                }
            }

            if (player != null)
            {
                if (player.isPlaying())
                {
                    // need stop play
                    player.stop();
                }
            }

            recorder = null;
            if (player != null)
            {
                player.release();
            }
            player = null;
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * hide keyboard
     */
    private void hideKeyboard()
    {
        try
        {
            // Only the focused field's window token is used to close the keyboard. If no text
            // field has focus, nothing is done.
            if (nameEditText.isFocused())
            {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
            else if (noteEditText.isFocused())
            {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            }
            else if (urlEditText.isFocused())
            {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * run camera activity for foto
     */
    private void showCamera()
    {
        try
        {
            // The camera writes into a temp file in the app's external Pictures folder, exposed
            // through the FileProvider authority. Request code 1 is started on the activity, which
            // passes the result back to onActivityResult.
            Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // create temp file
            tempCameraFile = createImageFile();
            Uri photoFile = FileProvider.getUriForFile(getActivity(), "com.fenrebex.trackkit.fileprovider", tempCameraFile);

            photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
            // Without an app that can handle the capture intent, nothing is started, but
            // tempCameraFile still names the empty temp file.
            if (photoPickerIntent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                getActivity().startActivityForResult(photoPickerIntent, 1);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * run gallery activity for foto
     */
    private void showGallery()
    {
        try
        {
            // Picks an image from the external MediaStore. Request code 2 is started on the
            // activity, and the result arrives in onActivityResult.
            Intent photoPickerIntent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getActivity().startActivityForResult(photoPickerIntent, 2);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * save file from one to other place
     *
     * @param sourceUri  source file
     * @param outputFile destination file
     * @throws IOException if closing a stream fails
     */
    private void savefile(Uri sourceUri, File outputFile)
            throws IOException
    {
        InputStream inStream = null;
        OutputStream outStream = null;

        try
        {
            // The Uri is turned into a file path through MediaStore. A null path makes the
            // FileInputStream constructor throw NullPointerException, which goes to Debugger, and
            // nothing is written.
            String sourceFilename = getPath(sourceUri);

            inStream = new FileInputStream(sourceFilename);
            outStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];

            int length;

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((length = inStream.read(buffer)) > 0)
            {
                outStream.write(buffer, 0, length);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
        finally
        {
            // Both streams are closed in finally; an IOException from close goes to the caller.
            if (inStream != null)
            {
                inStream.close();
            }
            if (outStream != null)
            {
                outStream.close();
            }
        }
    }
    /**
     * save bitmap for file from one to other place
     *
     * @param bitmap  image bitmap
     * @param outputFile destination file
     * @throws IOException if closing the stream fails
     */
    private void saveBitmap(Bitmap bitmap, File outputFile)
            throws IOException
    {
        OutputStream outStream = null;

        try
        {
            outStream = new FileOutputStream(outputFile);

            // Writes the bitmap as a JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
        finally
        {
            if (outStream != null)
            {
                outStream.close();
            }
        }
    }

    /**
     * get real path for file
     *
     * @param uri - uri for file location
     */
    private String getPath(Uri uri)
    {
        // Asks the content resolver for the MediaStore DATA column of the Uri. The result is null
        // when no cursor comes back or when any step throws.
        String result = null;

        try
        {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null)
            {
                result = null;
            }
            else
            {
                try
                {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                }
                finally
                {
                    // The cursor is closed in finally, whether or not reading the column
                    // succeeded.
                    cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            result = null;
            new Debugger(e, this);
        }

        return result;
    }

    private void setImage(File imageFile)
    {
        try
        {
            // Decodes on the calling thread and always targets imageView1. A missing file leaves
            // the view unchanged.
            if (imageFile.exists())
            {
                BitmapDrawable contactImage = (BitmapDrawable) BitmapDrawable.createFromPath(imageFile.getAbsolutePath());
                imageView1.setImageDrawable(contactImage);
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private void setImage(Bitmap bitmap)
    {
        // Shows an already decoded bitmap in the current view without reading it from disk again.
        // onActivityResult uses this for a label's first image.
        if (bitmap != null)
        {
            try
            {
                (currentImageView != null ? currentImageView : imageView1).setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                new Debugger(e, this);
            }
        }
    }

    private void setImage(String imageFileName, ImageView imageView)
    {
        try
        {
            // Images live at labels/<id>/<name> under the app directory. If the file is missing,
            // the target view keeps its old drawable and no progress bar is shown.
            File imageFile = new File(AdditionalFunctions.trackKitDirectory(), "labels/" + label.getLabelId() + "/" + imageFileName);
            if (imageFile.exists())
            {
                startProgressBarAnimation();
                // Decoding runs in TopGalleryImageLoader. The target view is set on the task
                // before execute, so onPostExecute knows where to put the result.
                TopGalleryImageLoader task = new TopGalleryImageLoader();
                task.imageView = imageView;
                task.execute(imageFile.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * show top gallery interface
     */
    private void showTopGallery()
    {
        try
        {
            // Opens the panel to the 100 dp gallery strip over 200 ms. The image container is
            // centred using its layout-params height, while the drag listener uses the measured
            // height.
            int endValue = (int) LSAnimation.convertDpToPixel(100, getActivity());

            //get view params
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            LSAnimation.topMarginAnimation(contentView, params.topMargin, endValue, 200);

            //get view params
            ViewGroup.MarginLayoutParams imageContainerParams = (ViewGroup.MarginLayoutParams) imageContentView.getLayoutParams();
            LSAnimation.topMarginAnimation(imageContentView, imageContainerParams.topMargin, (endValue - imageContainerParams.height) / 2, 200);

            sliderImageView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * hide top gallery interface
     */
    private void hideTopGallery()
    {
        try
        {
            //get view params
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            // Animates the panel's margin to 0 over 200 ms without moving the image container.
            // galleryAnimated is cleared so navigation is not left blocked.
            LSAnimation.topMarginAnimation(contentView, params.topMargin, 0, 200);

            galleryAnimated = false;

            sliderImageView.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * show next label image in gallery
     */
    private void nextContentItem()
    {
        try
        {
            // Needs at least two images and no slide in progress. Stepping from the last image
            // wraps to the first: with 3 images, index 2 becomes 0.
            if (galleryAnimated == false)
            {
                int contentItemsCount = label.getImageCount();
                if (contentItemsCount > 1)
                {
                    galleryAnimated = true;

                    currentContentItemIndex++;

                    if (currentContentItemIndex >= contentItemsCount)
                    {
                        currentContentItemIndex = 0;
                    }

                    // The hidden view of the pair receives the next image while the shown view
                    // slides out.
                    final ImageView nextImageView;
                    if (currentImageView.equals(imageView1))
                    {
                        nextImageView = imageView2;
                    }
                    else
                    {
                        nextImageView = imageView1;
                    }

                    // The load starts and the title updates before the slide, so the counter
                    // changes right away while the bitmap may arrive after the animation starts.
                    setImage(label.getImage(currentContentItemIndex), nextImageView);
                    updateGalleryTitle();

                    Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left);
                    Animation animationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_left_next);

                    animationNext.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Only when the incoming slide ends do the views swap roles. The old
                            // view is hidden and cleared, and galleryAnimated is released.
                            nextImageView.setVisibility(View.VISIBLE);
                            currentImageView.setVisibility(View.INVISIBLE);
                            currentImageView.setImageDrawable(null);
                            currentImageView = nextImageView;
                            galleryAnimated = false;
                        }
                    });

                    //start animation
                    currentImageView.startAnimation(animation);
                    nextImageView.startAnimation(animationNext);
                }
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }

    }

    /**
     * show previous label image in gallery
     */
    private void previousContentItem()
    {
        try
        {
            // Mirror of nextContentItem, using the right-swipe animations. Stepping back from
            // index 0 wraps to the last image.
            if (galleryAnimated == false)
            {
                int contentItemsCount = label.getImageCount();
                if (contentItemsCount > 1)
                {
                    galleryAnimated = true;

                    currentContentItemIndex--;

                    if (currentContentItemIndex < 0)
                    {
                        currentContentItemIndex = contentItemsCount - 1;
                    }

                    final ImageView nextImageView;
                    if (currentImageView.equals(imageView1))
                    {
                        nextImageView = imageView2;
                    }
                    else
                    {
                        nextImageView = imageView1;
                    }

                    // Loads the previous image into the hidden view before the slide starts, the
                    // same way nextContentItem does.
                    setImage(label.getImage(currentContentItemIndex), nextImageView);
                    updateGalleryTitle();

                    Animation animation = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right);
                    Animation animationNext = AnimationUtils.loadAnimation(LSApplication.getAppContext(), R.anim.swipe_right_next);

                    animationNext.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            nextImageView.setVisibility(View.VISIBLE);
                            currentImageView.setVisibility(View.INVISIBLE);
                            currentImageView.setImageDrawable(null);
                            currentImageView = nextImageView;
                            galleryAnimated = false;
                        }
                    });

                    //start animation
                    currentImageView.startAnimation(animation);
                    nextImageView.startAnimation(animationNext);
                }
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * show or hide bottom navigation menu
     */
    private void updateBottomView()
    {
        try
        {
            // The bottom navigation appears only for an existing label when the manager holds at
            // least two labels, and only while a delegate is attached.
            if (delegate != null)
            {

                if (LabelManager.INSTANCE.getLabelsCount() > 1 && !newLabel)
                {
                    showBottomView();
                }
                else
                {
                    hideBottomView();
                }
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }


    /**
     * hide bottom navigation menu
     */
    private void hideBottomView()
    {
        try
        {
            // With the bar gone, the panel's height is the display height minus 75 dp.
            bottomView.setVisibility(View.GONE);
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            //get view params
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = (int) (display.getHeight() - LSAnimation.convertDpToPixel(75, getActivity()));
            contentView.setLayoutParams(params);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * show bottom navigation menu
     */
    private void showBottomView()
    {
        try
        {
            bottomView.setVisibility(View.VISIBLE);
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            //get view params
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            // With the bar shown, the panel's height is the display height minus 121 dp in
            // portrait and minus 75 dp in landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                params.height = (int) (display.getHeight() - LSAnimation.convertDpToPixel(121, getActivity()));
            }
            else
            {
                params.height = (int) (display.getHeight() - LSAnimation.convertDpToPixel(75, getActivity()));
            }
            contentView.setLayoutParams(params);


            //set label number
            int currNum = LabelManager.INSTANCE.getLabels().indexOf(label) + 1;
            labelsTextView.setText(currNum + " " + getActivity().getString(R.string.from) + " " + LabelManager.INSTANCE.getLabelsCount());
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * update gallery image number
     */
    private void updateGalleryTitle()
    {
        try
        {
            // Shows the image position counting from 1 against the label's current image count.
            // Index 1 of 3 images reads "2 <from> 3".
            galleryImageCountTextView.setText((currentContentItemIndex + 1) + " " + getActivity().getString(R.string.from) + " " + label.getImageCount());
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Decodes one image file on a background thread and sets it on the chosen view on the UI
     * thread.
     */
    private class TopGalleryImageLoader extends AsyncTask<String, Void, BitmapDrawable>
    {
        /**
         * Target view, set by setImage before execute.
         */
        public ImageView imageView = null;

        @Override
        protected BitmapDrawable doInBackground(String... params)
        {
            // createFromPath returns null when the file cannot be decoded.
            BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable.createFromPath(params[0]);
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable)
        {
            // A null drawable or target leaves the view as it was. The progress bar is hidden
            // either way, by whichever load finishes.
            if (drawable != null && imageView != null)
            {
                imageView.setImageDrawable(drawable);
            }

            stopProgressBarAnimation();
        }
    }

    /**
     * start progress bar animation
     */
    private void startProgressBarAnimation()
    {
        try
        {
            imageProgressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * stop progress bar animation
     */
    private void stopProgressBarAnimation()
    {
        try
        {
            imageProgressBar.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private File createImageFile() throws IOException
    {
        // Creates a new empty file with the trackkitimage prefix and the .jpg suffix in the app's
        // external Pictures folder. IOException goes to showCamera's catch.
        File storageDir = LSApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile("trackkitimage", ".jpg", storageDir);
        return image;
    }

    /****
     * Show new label
     *
     * @param label
     */
    public void setNextLabel(Label label)
    {
        try
        {
            // Whether the old label had images is recorded before the swap. Its sound is stopped
            // while label still points at it, and then every field is refilled for the new label
            // without the first-display gallery animation.
            prewLabelHasImage = this.label.getImageCount() > 0;
            stopSoundRecordOrPlay();
            this.label = label;

            setLabelInformation(false);
            // Refreshes the "n <from> N" counter for the new label's position.
            updateBottomView();
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The host activity must pass its results here. Code 1 is the camera capture and code 2 is
        // the gallery pick.
        try
        {
            switch (requestCode)
            {
                case 1: // from camera
                    // The whole capture is decoded and its EXIF orientation read before the temp
                    // file is deleted, because the orientation comes from that file.
                    if ((resultCode == Activity.RESULT_OK) && (tempCameraFile != null) && tempCameraFile.exists())
                    {
                        InputStream inStream = new FileInputStream(tempCameraFile);
                        Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                        inStream.close();

                        int orientation = AdditionalFunctions.getExifOrientationAttribute(tempCameraFile);

                        tempCameraFile.delete(); // delete file
                        tempCameraFile = null;

                        if (bitmap != null)
                        {
                            //calculate folder for save
                            File dir = new File(AdditionalFunctions.trackKitDirectory(), "labels/" + label.getLabelId());
                            dir.mkdirs();

                            // The file is named by the bitmap's hashCode. Collisions add a counter
                            // after the extension: if h.jpg exists, h.jpg_2 is tried, then
                            // h.jpg_3, and so on.
                            String imageName = bitmap.hashCode() + ".jpg";
                            File outputFile = new File(dir, imageName);

                            //check that image with name exist. if exist change name
                            //algorithm: NAME EXIST -> NAME_2 EXIST -> NAME_3 EXIST -> ...
                            int counter = 2;
                            while(outputFile.exists())
                            {
                                imageName = String.format("%s_%d", (bitmap.hashCode() + ".jpg"), counter);
                                counter++;
                                outputFile = new File(dir, imageName);
                            }

                            //scale and rotate image by max track kit size
                            bitmap = AdditionalFunctions.createTrackKitBitmap(bitmap, orientation);

                            if(bitmap != null)
                            {
                                //save data for file
                                saveBitmap(bitmap, outputFile);

                                // The saved file gets read, write and execute permission for all
                                // users, not only the owner.
                                outputFile.setExecutable(true, false);
                                outputFile.setReadable(true, false);
                                outputFile.setWritable(true, false);

                                // The name goes into the label's list. Only a first image is shown
                                // directly and opens the gallery; later images just update the
                                // count.
                                label.addImage(imageName);

                                //need add gallery image.
                                if (label.getImageCount() == 1)
                                {
                                    setImage(bitmap);
                                    showTopGallery();
                                }
                                updateGalleryTitle();
                            }
                        }
                    }
                    else if (tempCameraFile != null)
                    {
                        // On a cancelled or failed capture, the temp file is removed so it does
                        // not pile up.
                        tempCameraFile.delete();
                        tempCameraFile = null;
                    }
                    break;
                case 2: // from gallery
                    if(resultCode == Activity.RESULT_OK)
                    {
                        Uri selectedImage = data.getData();

                        // The picked Uri is read through its MediaStore file path.
                        InputStream inStream = new FileInputStream(getPath(selectedImage));
                        Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                        inStream.close();

                        if (bitmap != null)
                        {
                            //calculate folder for save
                            File dir = new File(AdditionalFunctions.trackKitDirectory(), "labels/" + label.getLabelId());
                            dir.mkdirs();

                            // Same naming and collision rule as the camera branch, so a repeat of
                            // h.jpg becomes h.jpg_2.
                            String imageName = bitmap.hashCode() + ".jpg";
                            File outputFile = new File(dir, imageName);

                            //check that image with name exist. if exist change name
                            //algorithm: NAME EXIST -> NAME_2 EXIST -> NAME_3 EXIST -> ...
                            int counter = 2;
                            while(outputFile.exists())
                            {
                                imageName = String.format("%s_%d", (bitmap.hashCode() + ".jpg"), counter);
                                counter++;
                                outputFile = new File(dir, imageName);
                            }

                            //scale image by max track kit size
                            bitmap = AdditionalFunctions.resizeImageTo1280(bitmap);

                            //save data for file
                            saveBitmap(bitmap, outputFile);

                            outputFile.setExecutable(true, false);
                            outputFile.setReadable(true, false);
                            outputFile.setWritable(true, false);

                            // As in the camera branch, only a first image is shown directly and
                            // opens the gallery; the count is updated in every case.
                            label.addImage(imageName);

                            //need add gallery image.
                            if (label.getImageCount() == 1)
                            {
                                setImage(bitmap);
                                showTopGallery();
                            }
                            updateGalleryTitle();
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Set delegate
     *
     * @param delegate - delegate for delegated action view
     */
    public void setDelegate(LabelPropertiesHandler delegate)
    {
        // Replaces the handler set by onAttach. Button handlers and updateBottomView read the
        // current value each time.
        this.delegate = delegate;
    }

    /**
     * function for setup view data
     *
     * @param label    - setup label
     * @param newLabel - create new or not label
     */
    public void setLabel(Label label, boolean newLabel)
    {
        // Must be called before the view is created for a fresh fragment. After recreation,
        // onCreateView replaces both values from the bundle.
        this.label = label;
        this.newLabel = newLabel;
    }

    /**
     * get label
     *
     * @return - label object
     */
    public Label getLabel()
    {
        return label;
    }

    /**
     * get view editable or not
     *
     * @return - view editable or not
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * get view new or not
     *
     * @return - view new or not
     */
    public boolean isNewLabel()
    {
        return newLabel;
    }

    /**
     * set user interface lock or unlock
     *
     * @param editable - lock ui or not
     */
    public void setEditable(boolean editable)
    {
        // Only stores the flag. The views are locked or unlocked by setEditable() during
        // onCreateView, so calling this later changes isEditable but not the screen.
        this.editable = editable;
    }
}
