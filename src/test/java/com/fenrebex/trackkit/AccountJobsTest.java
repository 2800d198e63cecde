/*
 * Drives the whole account flow through the profile screen as a user would: registering, logging
 * in, viewing the profile, changing the password, logging out, failing to log in, and asking for
 * the password again. The steps run in one test because each depends on the server state the
 * previous one left. Server calls finish on other threads, so each step that waits on one polls
 * with waitFor or waitShown before asserting. assertShown and waitShown identify the profile page
 * by the id of the flipper's current view.
 */
package com.fenrebex.trackkit;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenrebex.trackkit.server.ServerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The account jobs on the profile screen, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private MainActivityHost host;
    /**
     * A fresh address per run, "u" plus the first 8 characters of a random UUID, so registration
     * never meets an account that already exists.
     */
    private final String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@account.example";

    @Before
    public void setUp() {
        host = new MainActivityHost();
        // Starts each test with no stored authorization, so the track list offers registration
        // rather than the profile.
        ServerManager.INSTANCE.logOut();
    }

    /**
     * Unlike host.type, this sets the text without idling the looper; nothing reacts to the typing
     * until a click.
     */
    private void type(int id, String text) {
        ((TextView) host.activity.findViewById(id)).setText(text);
    }

    /** The profile's flipper shows the view with this id. */
    private void assertShown(int id) {
        ViewFlipper flipper = (ViewFlipper) host.activity.findViewById(R.id.userProfileViewFlipper);
        assertEquals(id, flipper.getCurrentView().getId());
    }

    private void waitShown(final int id) throws Exception {
        final ViewFlipper flipper = (ViewFlipper) host.activity.findViewById(R.id.userProfileViewFlipper);
        // Polls up to 100 times, 50 ms apart with an idle between, for the page a server reply
        // switches to.
        host.waitFor(() -> flipper.getCurrentView().getId() == id);
    }

    @Test
    public void registerLogInProfileChangePasswordRetrieveAndLogOut() throws Exception {
        // register from the track list's server tab
        host.menu(R.string.main_track_list);
        host.click(R.id.serverTracksButton);
        // Opens the profile on its registration page, which assertShown then confirms.
        host.click(R.id.trackListRegistrationButton);
        assertShown(R.id.userProfileRegistrationView);
        type(R.id.userProfileRegistrationViewNameEditText, "Ann");
        type(R.id.userProfileRegistrationViewEmailEditText, email);
        type(R.id.userProfileRegistrationViewPasswordEditText, "secret1");
        host.click(R.id.userProfileRegistrationViewRegistrationButton);
        // The reply arrives off the main thread, so the test waits for the log-in page and its
        // confirmation message.
        waitShown(R.id.userProfileLogInView);
        assertEquals(host.activity.getString(R.string.registration_message_confirm), host.text(R.id.userProfileLogInViewMessageTextView));

        // Nothing is typed here; the test expects the log-in fields to hold what registration
        // entered.
        host.click(R.id.userProfileLogInViewLogInButton);
        waitShown(R.id.userProfileView);
        // The profile fields fill only after the server answers, so the name is polled before the
        // email is compared.
        host.waitFor(() -> "Ann".equals(host.text(R.id.userProfileViewNameEditText)));
        assertEquals(email, host.text(R.id.userProfileViewEmailEditText));
        host.click(R.id.userProfileOkButton);

        // the options' profile button now shows the profile
        host.click(R.id.trackListMapButton);
        host.menu(R.string.main_options);
        assertEquals(host.activity.getString(R.string.profile), host.text(R.id.optionsUserProfileButton));
        host.click(R.id.optionsUserProfileButton);
        assertShown(R.id.userProfileView);
        assertEquals("Ann", host.text(R.id.userProfileViewNameEditText));
        host.click(R.id.userProfileViewChangePasswordButton);
        // A wrong old password must leave the page and show the invalid-password message once the
        // server answers.
        type(R.id.userProfileChangePasswordOldPasswordEditText, "wrong1");
        type(R.id.userProfileChangePasswordNewPasswordEditText, "secret2");
        type(R.id.userProfileChangeNewPasswordReplayEditText, "secret2");
        host.click(R.id.userProfileChangePasswordChangePasswordButton);
        host.waitFor(() -> host.activity.findViewById(R.id.userProfileChangePasswordMessageTextView).isShown());
        assertEquals(host.activity.getString(R.string.invalid_password), host.text(R.id.userProfileChangePasswordMessageTextView));
        type(R.id.userProfileChangePasswordOldPasswordEditText, "secret1");
        host.click(R.id.userProfileChangePasswordChangePasswordButton);
        waitShown(R.id.userProfileView);
        // After a successful change, the profile's password field shows the new password.
        assertEquals("secret2", host.text(R.id.userProfileViewPasswordEditText));
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.userProfileProgressBar).getVisibility());

        host.click(R.id.userProfileViewLogOutButton);
        // The confirmation dialog's button carries the same label; withText looks in the latest
        // dialog first.
        host.click(host.withText(host.activity.getString(R.string.log_out)));
        assertShown(R.id.userProfileLogInView);
        // Logging out clears the stored authorization as well as switching to the log-in page.
        assertFalse(ServerManager.INSTANCE.isHasAuthorizationInfo());

        type(R.id.userProfileLogInViewEmailEditText, email);
        type(R.id.userProfileLogInViewPasswordEditText, "");
        host.click(R.id.userProfileLogInViewLogInButton);
        // No wait comes before this check, so the empty-password message must be set during the
        // click itself.
        assertEquals(host.activity.getString(R.string.registration_error_message_password), host.text(R.id.userProfileLogInViewMessageTextView));
        type(R.id.userProfileLogInViewPasswordEditText, "secret1");
        host.click(R.id.userProfileLogInViewLogInButton);
        // The old password no longer works after the change, so log-in fails with the registration
        // error and stays on its page.
        host.waitFor(() -> host.activity.getString(R.string.registration_error_message_registration).equals(host.text(R.id.userProfileLogInViewMessageTextView)));
        assertShown(R.id.userProfileLogInView);

        host.click(R.id.userProfileLogInViewForgetPasswordButton);
        type(R.id.userProfileForgetPasswordViewEmailEditText, email);
        host.click(R.id.userProfileForgetPasswordViewSendButton);
        waitShown(R.id.userProfileLogInView);
        // Asking for the password again for the registered address returns to the log-in page with
        // the success message.
        assertEquals(host.activity.getString(R.string.retrieve_password_successful), host.text(R.id.userProfileLogInViewMessageTextView));
    }
}
