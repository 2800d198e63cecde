/*
 * Callbacks that let a host close a UserProfileFragment and learn that it has closed.
 */
package com.fenrebex.trackkit.ui.server.userprofile;

public interface UserProfileFragmentHandler {
    void closeUserProfileFragment(UserProfileFragment fragment);
    void userProfileFragmentClosed(UserProfileFragment fragment);
}
