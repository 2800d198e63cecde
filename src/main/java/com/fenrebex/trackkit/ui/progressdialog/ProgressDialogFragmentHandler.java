/*
 * Callback run when the progress dialog's cancel button is pressed.
 */
package com.fenrebex.trackkit.ui.progressdialog;

public interface ProgressDialogFragmentHandler {
	public void cancel();
}
