/*
 * Shows a form for saving a recorded track: a file name built from the creation date, plus a name,
 * note, tag and activity type. Setters or the saved-state bundle fill the plain fields, and
 * onCreateView pushes them into the views; the getters read what the widgets currently hold. The
 * host activity must implement SaveTrackFragmentDelegate. Each button click hides the keyboard and
 * forwards to that delegate, and a save click also shows a progress bar that swallows touches
 * until it is hidden again.
 */
package com.fenrebex.trackkit.ui.savetrackdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
public class SaveTrackFragment extends Fragment {

    /**
     * Set in onAttach by casting the host, so a host that does not implement
     * SaveTrackFragmentDelegate fails there with a ClassCastException.
     */
    public SaveTrackFragmentDelegate delegate;
    private EditText nameEditText = null;
    private EditText tagEditText = null;
    private EditText noteEditText = null;
    private TextView fileNameTextView = null;
    private Spinner activitySpinner = null;
    private Button saveButton = null;
    private Button cancelButton = null;
    private String fileName = null;
    private String name = null;
    private String note = null;
    private String tag = null;
    private View fragmentView;
    private int activity = 0;
    private Date createDate;
    private ProgressBar progressBar;


    public SaveTrackFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.save_track_fragment, container, false);

        // Returning true consumes the touch, so while the progress bar is visible the views under
        // the overlay get no input. progressBar is only assigned later in setOutlers, but this
        // listener cannot run before the view is shown.
        fragmentView.findViewById(R.id.saveTrackProgressView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return progressBar.getVisibility() == View.VISIBLE;
            }
        });

        // Restores what onSaveInstanceState stored, including createDate, which a recreated
        // fragment would otherwise lack.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("fileName");
            name = savedInstanceState.getString("name");
            note = savedInstanceState.getString("note");
            tag = savedInstanceState.getString("tag");
            activity = savedInstanceState.getInt("activity");
            createDate = (Date)savedInstanceState.getSerializable("createDate");

        }

        // setOutlers must run first because the other three use the view fields it assigns. The
        // spinner needs its adapter before setValues selects the stored activity index.
        setOutlers();
        setSpinnerData();
        setButtonsListener();
        setValues();

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // try to  Use this instance of the interface to deliver action events
        delegate = (SaveTrackFragmentDelegate) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // try to  Use this instance of the interface to deliver action events
        delegate = (SaveTrackFragmentDelegate) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putString("fileName", fileName);
            outState.putString("name", name);
            outState.putString("note", note);
            outState.putString("tag", tag);
            outState.putInt("activity", activity);
            outState.putSerializable("createDate", createDate);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * The system recreates fragments through the no-argument constructor, so after recreation
     * createDate comes only from the bundle entry saved in onSaveInstanceState.
     */
    @SuppressLint("ValidFragment")
    public SaveTrackFragment(Date createDate) {
        this();
        this.createDate = createDate;

    }


    private void setOutlers() {
        try {
            cancelButton = fragmentView.findViewById(R.id.saveTrackDialogCancelButton);
            saveButton = fragmentView.findViewById(R.id.saveTrackDialogOkButton);
            activitySpinner = fragmentView.findViewById(R.id.typeSpinner);
            fileNameTextView = fragmentView.findViewById(R.id.saveTrackDialogFileTextView);
            nameEditText = fragmentView.findViewById(R.id.nameEditText);
            noteEditText = fragmentView.findViewById(R.id.noteEditText);
            tagEditText = fragmentView.findViewById(R.id.tagEditText);
            progressBar = fragmentView.findViewById(R.id.saveTrackProgressBar);

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Does nothing when no delegate is attached.
     */
    private void cancelButtonClick() {
        if (this.delegate != null) {
            hideKeyboard();
            delegate.cancelButtonClick(SaveTrackFragment.this);
        }
    }

    private void saveButtonClick() {
        if (this.delegate != null) {
            hideKeyboard();
            // The overlay is shown before the delegate is called, so touches are blocked while the
            // save runs.
            startProgressBarAnimation();
            delegate.saveButtonClick(SaveTrackFragment.this);
        }
    }

    private void setButtonsListener() {
        try {

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelButtonClick();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveButtonClick();
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setSpinnerData() {
        try {

            // Each entry of AdditionalFunctions.activityTypes is a string resource id, so a
            // spinner position is the same index into that array. getActivityType and setActivity
            // use that index.
            String[] data = new String[AdditionalFunctions.activityTypes.length];
            for (int i = 0; i < AdditionalFunctions.activityTypes.length; i++) {
                data[i] = getString(AdditionalFunctions.activityTypes[i]);
            }

            ArrayAdapter<String> spinnerAdapter =
                    new ArrayAdapter<String>(LSApplication.getActivityContext(), R.layout.simple_spinner_item,
                            data);

            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            activitySpinner.setAdapter(spinnerAdapter);

            activitySpinner.setPrompt(getString(R.string.activity_type));

            // Only a default; setValues later selects the stored activity.
            activitySpinner.setSelection(0);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void setValues() {
        try {
            if (createDate != null) {
                // Day, month, year, hours, minutes and seconds, joined by underscores. Each part
                // is zero-padded, to four digits for the year and two for the rest, and HH gives a
                // 24-hour clock.
                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                // When a creation date exists, it replaces any name given through setDirName.
                fileName = sdf.format(createDate);
                fileNameTextView.setText(fileName);
            }
            fileNameTextView.setText(fileName);
            nameEditText.setText(name);
            noteEditText.setText(note);
            tagEditText.setText(tag);
            activitySpinner.setSelection(activity);
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    private void hideKeyboard() {
        try {
            // Only the focused one of the three text fields is checked, since the keyboard is
            // hidden through the window token of the view that holds focus.
            if (nameEditText.isFocused()) {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            } else if (noteEditText.isFocused()) {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            } else if (tagEditText.isFocused()) {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
            }

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void startProgressBarAnimation() {
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void stopProgressBarAnimation() {
        try {
            // INVISIBLE keeps the bar's layout space and also ends the touch blocking set up in
            // onCreateView.
            progressBar.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Returns the stored field, not widget text, because the file name is only displayed and never
     * edited.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the live widget text, so edits made after setName are included.
     */
    public String getName() {
        return nameEditText.getText().toString();
    }

    public int getActivityType() {
        return activitySpinner.getSelectedItemPosition();
    }

    public String getTrackTag() {
        return tagEditText.getText().toString();
    }

    public String getNote() {
        return noteEditText.getText().toString();
    }

    /**
     * Stores into the same field as the file name and is shown by setValues unless a creation date
     * overrides it.
     */
    public void setDirName(String dirName) {
        this.fileName = dirName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }



}
