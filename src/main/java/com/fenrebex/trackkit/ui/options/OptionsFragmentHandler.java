/*
 * Callbacks an options fragment uses to ask its host to close it, open a user profile or clear the
 * map cache.
 */
package com.fenrebex.trackkit.ui.options;

public interface OptionsFragmentHandler {
	public void closeOptionsFragment(OptionsFragment fragment);
	public void showUserProfileFragment(OptionsFragment fragment, int userId);
	public void clearMapCache(OptionsFragment fragment);
}
