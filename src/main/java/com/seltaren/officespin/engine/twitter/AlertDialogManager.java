/*
 * Builds and shows a one-button alert in a single call, so nothing is kept between calls and each
 * call opens a new dialog.
 */
package com.seltaren.officespin.engine.twitter;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in an alert with an OK button.
 */
public class AlertDialogManager {

	/**
	 * status true marks a success, false a failure (by the dialog's icon); null shows no icon.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (status != null)
			builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.ok, null);
		// The OK button has no listener, so tapping it only dismisses the dialog; show() needs a
		// context that can host a window, such as a visible Activity.
		builder.show();
	}
}
