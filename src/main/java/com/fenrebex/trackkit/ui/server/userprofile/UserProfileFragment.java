/*
 * Drives an account screen that flips among registration, log-in, password-recovery, profile and
 * change-password panels inside one ViewFlipper, with a shared title and a progress overlay.
 * onCreateView inflates the layout, binds every widget in setOutlets, wires clicks in
 * setListeners, and then picks the first panel from startView, which setStartView must set before
 * the view is created. Each action method reads and validates its fields, shows the progress
 * overlay and calls ServerManager.INSTANCE with a handler whose callbacks switch panels, fill
 * fields or show a message. The hosting activity is cast to UserProfileFragmentHandler on attach
 * and is told when to close and when the fragment has detached.
 */
package com.fenrebex.trackkit.ui.server.userprofile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.server.ServerManagerAuthorizationHandler;
import com.fenrebex.trackkit.server.ServerManagerChangePasswordHandler;
import com.fenrebex.trackkit.server.ServerManagerPasswordRetrieveHandler;
import com.fenrebex.trackkit.server.ServerManagerRegistrationHandler;
import com.fenrebex.trackkit.server.ServerManagerUserInfoRequestHandler;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;

/**
 * Every widget field stays null until setOutlets runs from onCreateView, so the listeners and
 * action methods below assume the view has already been created.
 */
public class UserProfileFragment extends Fragment {
    private RelativeLayout fragmentView = null;
    private Button okButton = null;

    private ViewFlipper viewFlipper;

    private View registrationView = null;
    private View logInView = null;
    private View forgetPasswordView = null;

    private TextView titleTextView = null;

    private Button registrationViewLogInButton = null;
    private Button registrationViewRegistrationButton = null;
    private EditText registrationViewNameEditText = null;
    private EditText registrationViewEmailEditText = null;
    private EditText registrationViewPasswordEditText = null;
    private TextView registrationViewMessageTextView = null;

    private Button logInViewRegistrationButton = null;
    private Button logInViewForgetPasswordButton = null;
    private TextView logInViewMessageTextView = null;
    private EditText logInViewEmailEditText = null;
    private EditText logInViewPasswordEditText = null;
    private Button logInViewLogInButton = null;

    private Button forgetPasswordViewLogInButton = null;
    private Button forgetPasswordViewSendButton = null;
    private EditText forgetPasswordViewEmailEditText = null;
    private TextView forgetPasswordViewMessageTextView = null;

    private View userProfileView = null;
    private EditText userProfileViewEmailEditText = null;
    private EditText userProfileViewPasswordEditText = null;
    private EditText userProfileViewNameEditText = null;
    private Button userProfileViewEyeButton = null;
    private Button userProfileViewLogOutButton = null;
    private Button userProfileViewChangePasswordButton = null;

    private View changePasswordView = null;
    private Button changePasswordViewEyeButton = null;
    private Button changePasswordViewEye2Button = null;
    private Button changePasswordViewEye3Button = null;
    private Button changePasswordViewCancelButton = null;
    private Button changePasswordViewChangePasswordButton = null;
    private EditText changePasswordViewOldPasswordEditText = null;
    private EditText changePasswordViewNewPasswordEditText = null;
    private EditText changePasswordViewRepeatNewPasswordEditText = null;
    private TextView changePasswordViewMessageTextView = null;
    private TextView changePasswordViewMessage2TextView = null;
    private TextView changePasswordViewMessage3TextView = null;

    private ProgressBar progressBar = null;

    /**
     * showView only switches panels and titles while this is false.
     */
    private boolean animation = false;
    /**
     * Host activity cast in onAttach; it receives the close request from the OK button and the
     * closed notice from onDetach. It is null until attach, so both uses check it first.
     */
    private UserProfileFragmentHandler delegate = null;
    /**
     * Chooses the first panel in onCreateView: 1 opens log-in, 2 opens the profile, and any other
     * value, including the default 0, leaves the flipper on whichever child the layout shows
     * first.
     */
    private int startView = 0;

    /**
     * Log-out confirmation sheet, held only while it is open and set back to null after a button
     * is chosen.
     */
    private ActionViewFragment actionView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            fragmentView = (RelativeLayout) inflater.inflate(R.layout.user_profile, container, false);
            // Outlets must be bound before listeners, because setListeners dereferences every
            // button and field it wires.
            setOutlets();
            setListeners();

            fragmentView.findViewById(R.id.userProfileProgressView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the progress bar is visible the touch is consumed, so taps cannot
                    // reach the panels beneath the overlay during a request; once it is hidden,
                    // returning false lets touches pass through.
                    return progressBar.getVisibility() == View.VISIBLE;
                }
            });

            switch (startView) {
                case 1:
                    showView(logInView, R.string.authorization);
                    break;
                case 2:
                    // With cached user info the fields are filled at once and loadUserInfo runs in
                    // background mode (true), refreshing silently with no spinner or error toast.
                    // Without cached info it runs with the spinner and shows a toast on failure.
                    if (ServerManager.INSTANCE.isUserInfo()) {
                        setUserInfo();
                    }
                    loadUserInfo(ServerManager.INSTANCE.isUserInfo());
                    showView(userProfileView, R.string.profile);
                    break;
            }

            return fragmentView;
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // UserProfileFragmentHandler, so any host must implement it.
        delegate = (UserProfileFragmentHandler) activity;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Same cast as the Activity overload above; whichever of the two the platform calls sets
        // delegate.
        delegate = (UserProfileFragmentHandler) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (delegate != null) {
            // Notifies the host after super.onDetach. delegate is still set here because nothing
            // in this class clears it.
            delegate.userProfileFragmentClosed(this);
        }
    }

    /**
     * Must be called before the fragment's view is created. startView is read only in
     * onCreateView, so a later change has no effect until the view is built again.
     */
    public void setStartView(int startView) {
        this.startView = startView;
    }

    /**
     * Looks up each widget by id in the inflated layout. An id absent from the layout leaves its
     * field null. A widget of the wrong type throws ClassCastException, which goes to Debugger and
     * leaves every later field unbound.
     */
    private void setOutlets() {
        try {
            okButton = (Button) fragmentView.findViewById(R.id.userProfileOkButton);
            titleTextView = (TextView) fragmentView.findViewById(R.id.userProfileTitleTextView);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.userProfileProgressBar);
            viewFlipper = (ViewFlipper) fragmentView.findViewById(R.id.userProfileViewFlipper);

            //region registration
            registrationView = fragmentView.findViewById(R.id.userProfileRegistrationView);
            registrationViewLogInButton = (Button) fragmentView.findViewById(R.id.userProfileRegistrationViewLogInButton);
            registrationViewRegistrationButton = (Button) fragmentView.findViewById(R.id.userProfileRegistrationViewRegistrationButton);
            registrationViewNameEditText = (EditText) fragmentView.findViewById(R.id.userProfileRegistrationViewNameEditText);
            registrationViewEmailEditText = (EditText) fragmentView.findViewById(R.id.userProfileRegistrationViewEmailEditText);
            registrationViewPasswordEditText = (EditText) fragmentView.findViewById(R.id.userProfileRegistrationViewPasswordEditText);
            registrationViewMessageTextView = (TextView) fragmentView.findViewById(R.id.userProfileRegistrationViewMessageTextView);
            //endregion

            //region logIn
            logInView = fragmentView.findViewById(R.id.userProfileLogInView);
            logInViewRegistrationButton = (Button) fragmentView.findViewById(R.id.userProfileLogInViewRegistrationButton);
            logInViewForgetPasswordButton = (Button) fragmentView.findViewById(R.id.userProfileLogInViewForgetPasswordButton);
            logInViewMessageTextView = (TextView) fragmentView.findViewById(R.id.userProfileLogInViewMessageTextView);
            logInViewEmailEditText = (EditText) fragmentView.findViewById(R.id.userProfileLogInViewEmailEditText);
            logInViewPasswordEditText = (EditText) fragmentView.findViewById(R.id.userProfileLogInViewPasswordEditText);
            logInViewLogInButton = (Button) fragmentView.findViewById(R.id.userProfileLogInViewLogInButton);
            //endregion

            //region forgetPassword
            forgetPasswordView = fragmentView.findViewById(R.id.userProfileForgetPasswordView);
            forgetPasswordViewLogInButton = (Button) fragmentView.findViewById(R.id.userProfileForgetPasswordViewLogInButton);
            forgetPasswordViewSendButton = (Button) fragmentView.findViewById(R.id.userProfileForgetPasswordViewSendButton);
            forgetPasswordViewEmailEditText = (EditText) fragmentView.findViewById(R.id.userProfileForgetPasswordViewEmailEditText);
            forgetPasswordViewMessageTextView = (TextView) fragmentView.findViewById(R.id.userProfileForgetPasswordViewMessageTextView);
            //endregion

            //region userProfile
            userProfileView = fragmentView.findViewById(R.id.userProfileView);
            userProfileViewNameEditText = (EditText) fragmentView.findViewById(R.id.userProfileViewNameEditText);
            userProfileViewEmailEditText = (EditText) fragmentView.findViewById(R.id.userProfileViewEmailEditText);
            userProfileViewPasswordEditText = (EditText) fragmentView.findViewById(R.id.userProfileViewPasswordEditText);
            userProfileViewEyeButton = (Button) fragmentView.findViewById(R.id.userProfileViewShowPasswordButton);
            userProfileViewLogOutButton = (Button) fragmentView.findViewById(R.id.userProfileViewLogOutButton);
            userProfileViewChangePasswordButton = (Button) fragmentView.findViewById(R.id.userProfileViewChangePasswordButton);
            //endregion

            //region changePassword
            changePasswordView = fragmentView.findViewById(R.id.userProfileChangePasswordView);
            changePasswordViewEyeButton = (Button) fragmentView.findViewById(R.id.userProfileChangePasswordEyeButton);
            changePasswordViewEye2Button = (Button) fragmentView.findViewById(R.id.userProfileChangePasswordEye2Button);
            changePasswordViewEye3Button = (Button) fragmentView.findViewById(R.id.userProfileChangePasswordEye3Button);
            changePasswordViewCancelButton = (Button) fragmentView.findViewById(R.id.userProfileChangePasswordCancleButton);
            changePasswordViewChangePasswordButton = (Button) fragmentView.findViewById(R.id.userProfileChangePasswordChangePasswordButton);
            changePasswordViewNewPasswordEditText = (EditText) fragmentView.findViewById(R.id.userProfileChangePasswordNewPasswordEditText);
            changePasswordViewOldPasswordEditText = (EditText) fragmentView.findViewById(R.id.userProfileChangePasswordOldPasswordEditText);
            changePasswordViewRepeatNewPasswordEditText = (EditText) fragmentView.findViewById(R.id.userProfileChangeNewPasswordReplayEditText);
            changePasswordViewMessageTextView = (TextView) fragmentView.findViewById(R.id.userProfileChangePasswordMessageTextView);
            changePasswordViewMessage2TextView = (TextView) fragmentView.findViewById(R.id.userProfileChangePasswordMessage2TextView);
            changePasswordViewMessage3TextView = (TextView) fragmentView.findViewById(R.id.userProfileChangePasswordMessage3TextView);
            //endregion

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Navigation buttons call showView with the target panel and its title string, and submit
     * buttons call the matching action method. An exception on any one assignment stops the
     * remaining listeners from being wired.
     */
    private void setListeners() {
        try {
            //Set OK button
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        // The fragment does not remove itself; it asks the host to do so.
                        delegate.closeUserProfileFragment(UserProfileFragment.this);
                    }
                }
            });

            //region registration
            registrationViewLogInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns from registration to log-in without clearing anything typed on
                    // either panel.
                    showView(logInView, R.string.authorization);
                }
            });

            registrationViewRegistrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registration();
                }
            });

            //endregion

            //region logIn
            logInViewRegistrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(registrationView, R.string.registration);
                }
            });

            logInViewForgetPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(forgetPasswordView, R.string.retrieve_password);
                }
            });

            logInViewLogInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logIn();
                }
            });
            //endregion

            //region forgetPassword
            forgetPasswordViewLogInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(logInView, R.string.authorization);
                }
            });

            forgetPasswordViewSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordRetrieve();
                }
            });
            //endregion

            //region userProfile

            userProfileViewEyeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press-and-hold reveal: ACTION_DOWN switches the profile password field to
                    // plain text so it is readable, and ACTION_UP restores the password variation
                    // and the masking transformation, so releasing the finger hides it again.
                    // Returning false lets the button process the touch normally as well.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        userProfileViewPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        userProfileViewPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        userProfileViewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    return false;
                }
            });

            userProfileViewLogOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set action view
                    actionView = new ActionViewFragment();
                    actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, getActivity().getString(R.string.cancel)));
                    actionView.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, getActivity().getString(R.string.log_out)));
                    actionView.setDelegate(new IActionViewDelegate() {
                        @Override
                        public void buttonClick(int viewTag) {
                            // Only tag 1 logs out through ServerManager and returns to the log-in
                            // panel. Every tag, including the cancel choice, then hides the sheet
                            // and drops the reference.
                            switch (viewTag) {
                                case 1:
                                    ServerManager.INSTANCE.logOut();
                                    showView(logInView, R.string.authorization);
                                    break;
                            }
                            actionView.hide(false, true, false);
                            actionView = null;
                        }

                        @Override
                        public void forceClose(ActionViewFragment fragment, boolean onDismiss) {
                        }
                    });
                    actionView.show();
                }
            });

            userProfileViewChangePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(changePasswordView, R.string.change_password);
                }
            });

            //endregion

            //region changePassword
            changePasswordViewCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(userProfileView, R.string.profile);
                }
            });

            changePasswordViewChangePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePassword();
                }
            });

            changePasswordViewEyeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        changePasswordViewOldPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Masking is restored only when the field no longer holds the
                        // R.string.old_password text, so that text stays readable as plain text
                        // while nothing else has been typed. Eye2 and Eye3 below follow the same
                        // rule with R.string.new_password and R.string.repeat_new_password.
                        if (!changePasswordViewOldPasswordEditText.getText().toString().equals(LSApplication.getAppContext().getString(R.string.old_password))) {
                            changePasswordViewOldPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            changePasswordViewOldPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                    return false;
                }
            });

            changePasswordViewEye2Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        changePasswordViewNewPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!changePasswordViewNewPasswordEditText.getText().toString().equals(LSApplication.getAppContext().getString(R.string.new_password))) {

                            changePasswordViewNewPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            changePasswordViewNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                    return false;
                }
            });

            changePasswordViewEye3Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        changePasswordViewRepeatNewPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!changePasswordViewRepeatNewPasswordEditText.getText().toString().equals(LSApplication.getAppContext().getString(R.string.repeat_new_password))) {
                            changePasswordViewRepeatNewPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            changePasswordViewRepeatNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                    return false;
                }
            });
            //endregion
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    //region actions

    private void registration() {
        try {
            // Dismisses the keyboard and moves focus to the root view before the fields are read,
            // so no field keeps focus while the request runs.
            hideKeyboard();
            fragmentView.requestFocus();
            String name = registrationViewNameEditText.getText().toString();
            // A field whose text equals its resource string (R.string.name here) counts as empty,
            // so the validation below rejects it as if nothing had been typed.
            if (name.equals(LSApplication.getAppContext().getString(R.string.name))) {
                name = "";
            }
            String email = registrationViewEmailEditText.getText().toString();
            if (email.equals(LSApplication.getAppContext().getString(R.string.email))) {
                email = "";
            }
            String password = registrationViewPasswordEditText.getText().toString();
            if (password.equals(LSApplication.getAppContext().getString(R.string.password))) {
                password = "";
            }


            // Checks run in the order name, email, password, and only the first failure is
            // reported, in the #FF8000 message colour. The password needs more than 5 characters:
            // "abc12" fails and "abc123" passes.
            if (name.length() > 0) {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    if (password.length() > 5) {

                        // The overlay appears only after all checks pass, so a validation failure
                        // never shows the spinner.
                        startProgressBarAnimation();
                        // These effectively final copies exist because email and password are
                        // reassigned above and so cannot be captured by the anonymous handler.
                        String finalEmail = email;
                        String finalPassword = password;
                        ServerManager.INSTANCE.requestRegistration(name, finalEmail, finalPassword, new ServerManagerRegistrationHandler() {
                            @Override
                            public void successful() {
                                // On success the user lands on log-in with the confirmation
                                // message in grey #666666 and both fields prefilled. The password
                                // field is masked explicitly because setText does not change the
                                // input type the field already had.
                                stopProgressBarAnimation();
                                showView(logInView, R.string.authorization);
                                logInViewMessageTextView.setText(R.string.registration_message_confirm);
                                logInViewMessageTextView.setTextColor(Color.parseColor("#666666"));
                                logInViewEmailEditText.setText(finalEmail);
                                logInViewPasswordEditText.setText(finalPassword);

                                logInViewPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                logInViewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }

                            @Override
                            public void error(REGISTRATION_ERRORS code, String message) {
                                // EMAIL_ERROR and INTERNET_ERROR get their own messages; every
                                // other code shows the generic registration failure. The spinner
                                // is stopped after the switch for every code.
                                switch (code) {
                                    case EMAIL_ERROR:
                                        registrationViewMessageTextView.setText(R.string.registration_error_message_email_is_used);
                                        registrationViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                        break;
                                    case INTERNET_ERROR:
                                        registrationViewMessageTextView.setText(R.string.internet_access_error);
                                        registrationViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                        break;

                                    default:
                                        registrationViewMessageTextView.setText(R.string.registration_error_message_registration);
                                        registrationViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                        stopProgressBarAnimation();
                                        break;
                                }
                                stopProgressBarAnimation();
                            }
                        });
                    } else {
                        registrationViewMessageTextView.setText(R.string.registration_error_message_password);
                        registrationViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                    }
                } else {
                    registrationViewMessageTextView.setText(R.string.registration_error_message_email);
                    registrationViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                }
            } else {
                registrationViewMessageTextView.setText(R.string.registration_error_message_name);
                registrationViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void logIn() {
        try {
            hideKeyboard();
            fragmentView.requestFocus();
            // Same treatment as registration: text equal to R.string.email or R.string.password
            // counts as empty.
            String email = logInViewEmailEditText.getText().toString();
            if (email.equals(LSApplication.getAppContext().getString(R.string.email))) {
                email = "";
            }
            String password = logInViewPasswordEditText.getText().toString();
            if (password.equals(LSApplication.getAppContext().getString(R.string.password))) {
                password = "";
            }

            // Log-in requires only a well-formed email and a non-empty password; the length limit
            // applies only at registration and password change.
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (password.length() > 0) {
                    startProgressBarAnimation();
                    ServerManager.INSTANCE.requestAuthorization(email, password, new ServerManagerAuthorizationHandler() {
                        @Override
                        public void successful() {
                            // The overlay is not stopped here. loadUserInfo(false) shows it again
                            // and hides it when the user-info request succeeds or fails, so it
                            // stays up across both requests.
                            showView(userProfileView, R.string.profile);
                            loadUserInfo(false);
                        }

                        @Override
                        public void error(AUTHORIZATION_ERRORS code, String message) {
                            // EMPTY_CREDENTIALS and WRONG_CREDENTIALS show the same credentials
                            // message, EMAIL_NOT_CONFIRMED asks the user to confirm registration,
                            // and unlisted codes fall back to the internet-access message.
                            switch (code) {
                                case EMAIL_NOT_CONFIRMED:
                                    logInViewMessageTextView.setText(R.string.confirm_registration);
                                    logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                    break;
                                case EMPTY_CREDENTIALS:
                                    logInViewMessageTextView.setText(R.string.registration_error_message_registration);
                                    logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                    break;
                                case INTERNET_ERROR:
                                    logInViewMessageTextView.setText(R.string.internet_access_error);
                                    logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                    break;
                                case WRONG_CREDENTIALS:
                                    logInViewMessageTextView.setText(R.string.registration_error_message_registration);
                                    logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                    break;

                                default:
                                    logInViewMessageTextView.setText(R.string.internet_access_error);
                                    logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                    break;
                            }
                            stopProgressBarAnimation();
                        }
                    });
                } else {
                    logInViewMessageTextView.setText(R.string.registration_error_message_password);
                    logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                }
            } else {
                logInViewMessageTextView.setText(R.string.registration_error_message_email);
                logInViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void passwordRetrieve() {
        try {
            hideKeyboard();
            fragmentView.requestFocus();
            String email = forgetPasswordViewEmailEditText.getText().toString();
            if (email.equals(LSApplication.getAppContext().getString(R.string.email))) {
                email = "";
            }

            // Only the email is needed. An address that fails Patterns.EMAIL_ADDRESS shows the
            // email message on this panel without contacting the server.
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                startProgressBarAnimation();
                String finalEmail = email;
                ServerManager.INSTANCE.requestPasswordRetrieve(finalEmail, new ServerManagerPasswordRetrieveHandler() {
                    @Override
                    public void successful() {
                        // Success is reported on the log-in panel in grey, so the recovery panel's
                        // message view shows only errors.
                        showView(logInView, R.string.authorization);
                        logInViewMessageTextView.setText(R.string.retrieve_password_successful);
                        logInViewMessageTextView.setTextColor(Color.parseColor("#666666"));
                        stopProgressBarAnimation();
                    }

                    @Override
                    public void error(PASSWORD_RETRIEVE_ERRORS code, String message) {
                        // Every error code, INTERNET_ERROR included, shows the same
                        // internet-access message on the recovery panel.
                        switch (code) {
                            case INTERNET_ERROR:
                                forgetPasswordViewMessageTextView.setText(R.string.internet_access_error);
                                forgetPasswordViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                break;
                            default:
                                forgetPasswordViewMessageTextView.setText(R.string.internet_access_error);
                                forgetPasswordViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
                                break;
                        }
                        stopProgressBarAnimation();
                    }
                });
            } else {
                forgetPasswordViewMessageTextView.setText(R.string.registration_error_message_email);
                forgetPasswordViewMessageTextView.setTextColor(Color.parseColor("#FF8000"));
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * background chooses between a silent refresh and a visible one. With false the overlay covers
     * the request and a failure also raises a short toast; with true a failure shows nothing. In
     * both modes success calls setUserInfo.
     */
    private void loadUserInfo(final boolean background) {
        try {
            if (!background) {
                startProgressBarAnimation();
            }
            ServerManager.INSTANCE.requestUserInfo(new ServerManagerUserInfoRequestHandler() {
                @Override
                public void successful() {
                    setUserInfo();
                    if (!background) {
                        stopProgressBarAnimation();
                    }
                }

                @Override
                public void error(USER_INFO_ERRORS code, String message) {
                    if (!background) {
                        stopProgressBarAnimation();
                        Toast.makeText(LSApplication.getAppContext(), R.string.internet_access_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void changePassword() {
        try {
            // Clears earlier messages before validating. The first message becomes GONE and takes
            // no space, while the second and third become INVISIBLE and keep their slots. Only the
            // first gets its text set in code; the other two keep the text from the layout.
            changePasswordViewMessageTextView.setVisibility(View.GONE);
            changePasswordViewMessage2TextView.setVisibility(View.INVISIBLE);
            changePasswordViewMessage3TextView.setVisibility(View.INVISIBLE);

            hideKeyboard();
            fragmentView.requestFocus();
            String oldPassword = changePasswordViewOldPasswordEditText.getText().toString();
            if (oldPassword.equals(LSApplication.getAppContext().getString(R.string.old_password))) {
                oldPassword = "";
            }
            String newPassword = changePasswordViewNewPasswordEditText.getText().toString();
            if (newPassword.equals(LSApplication.getAppContext().getString(R.string.new_password))) {
                newPassword = "";
            }

            String repeatPassword = changePasswordViewRepeatNewPasswordEditText.getText().toString();
            if (repeatPassword.equals(LSApplication.getAppContext().getString(R.string.repeat_new_password))) {
                repeatPassword = "";
            }

            // The old password must be non-empty, the new one longer than 5 characters, and the
            // repeat equal to it. Example: new "secret1" with repeat "secret2" passes the length
            // check but shows the third message; new "abc" shows the second.
            if (oldPassword.length() > 0) {
                if (newPassword.length() > 5) {
                    if (newPassword.equals(repeatPassword)) {
                        startProgressBarAnimation();
                        ServerManager.INSTANCE.requestChangePassword(oldPassword, newPassword, new ServerManagerChangePasswordHandler() {
                            @Override
                            public void successful() {
                                // On success the profile panel is refilled from ServerManager's
                                // user info, so its fields show whatever that info holds after the
                                // change.
                                stopProgressBarAnimation();
                                showView(userProfileView, R.string.profile);
                                setUserInfo();
                            }

                            @Override
                            public void error(CHANGE_PASSWORD_ERRORS code, String message) {
                                // WRONG_CREDENTIALS reports an invalid password; every other code
                                // shows the internet-access message in the same first message
                                // view.
                                switch (code) {
                                    case WRONG_CREDENTIALS:
                                        changePasswordViewMessageTextView.setText(R.string.invalid_password);
                                        changePasswordViewMessageTextView.setVisibility(View.VISIBLE);
                                        break;
                                    case INTERNET_ERROR:
                                        changePasswordViewMessageTextView.setText(R.string.internet_access_error);
                                        changePasswordViewMessageTextView.setVisibility(View.VISIBLE);
                                        break;

                                    default:
                                        changePasswordViewMessageTextView.setText(R.string.internet_access_error);
                                        changePasswordViewMessageTextView.setVisibility(View.VISIBLE);
                                        break;
                                }
                                stopProgressBarAnimation();
                            }
                        });
                    } else {
                        changePasswordViewMessage3TextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    changePasswordViewMessage2TextView.setVisibility(View.VISIBLE);
                }
            } else {
                changePasswordViewMessageTextView.setText(R.string.invalid_password);
                changePasswordViewMessageTextView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Reads ServerManager's user info three times, once per field. If getUserInfo returns null,
     * the NullPointerException goes to Debugger and the fields stay as they were.
     */
    private void setUserInfo() {
        try {
            userProfileViewEmailEditText.setText(ServerManager.INSTANCE.getUserInfo().getEmail());
            userProfileViewNameEditText.setText(ServerManager.INSTANCE.getUserInfo().getName());
            userProfileViewPasswordEditText.setText(ServerManager.INSTANCE.getUserInfo().getPassword());

            // Masks the field after filling it, so the password is shown only while the eye button
            // is held.
            userProfileViewPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            userProfileViewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }
    //endregion

    private void hideKeyboard() {
        try {
            // getActivity supplies the system service, so the fragment must be attached when this
            // runs.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Tests the fields in a fixed order and hides the keyboard with the window token of
            // the first focused one. If no listed field has focus, nothing is hidden.
            if (registrationViewEmailEditText.isFocused()) {
                imm.hideSoftInputFromWindow(registrationViewEmailEditText.getWindowToken(), 0);
            } else if (registrationViewNameEditText.isFocused()) {
                imm.hideSoftInputFromWindow(registrationViewNameEditText.getWindowToken(), 0);
            } else if (registrationViewPasswordEditText.isFocused()) {
                imm.hideSoftInputFromWindow(registrationViewPasswordEditText.getWindowToken(), 0);
            } else if (logInViewEmailEditText.isFocused()) {
                imm.hideSoftInputFromWindow(logInViewEmailEditText.getWindowToken(), 0);
            } else if (logInViewPasswordEditText.isFocused()) {
                imm.hideSoftInputFromWindow(logInViewPasswordEditText.getWindowToken(), 0);
            } else if (forgetPasswordViewEmailEditText.isFocused()) {
                imm.hideSoftInputFromWindow(forgetPasswordViewEmailEditText.getWindowToken(), 0);
            } else if (changePasswordViewOldPasswordEditText.isFocused()) {
                imm.hideSoftInputFromWindow(changePasswordViewOldPasswordEditText.getWindowToken(), 0);
            } else if (changePasswordViewNewPasswordEditText.isFocused()) {
                imm.hideSoftInputFromWindow(changePasswordViewNewPasswordEditText.getWindowToken(), 0);
            } else if (changePasswordViewRepeatNewPasswordEditText.isFocused()) {
                imm.hideSoftInputFromWindow(changePasswordViewRepeatNewPasswordEditText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void startProgressBarAnimation() {
        try {
            // While the bar is visible, the overlay touch listener set in onCreateView swallows
            // touches.
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    public void stopProgressBarAnimation() {
        try {
            // INVISIBLE is used here, and the overlay's touch check compares only against VISIBLE,
            // so touches pass through again after this call.
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void showView(View view, int title) {
        try {
            if (!animation) {
                // Displays the panel by its index among the flipper's children and then sets the
                // title from the string resource. A view that is not a direct child of the flipper
                // gives index -1.
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(view));
                titleTextView.setText(title);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }
}
