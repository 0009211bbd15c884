/*
 * Builds and shows the game's standard dialogs with fixed English labels. Each call returns as
 * soon as the dialog is shown. Any button action runs later on the main thread through the given
 * listener, and every button closes the dialog.
 */
package com.seltaren.officespin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

	/** A message with an OK button that only closes it. */
	public static void showAlertDialog(String title, String message, Context context) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** A message with one OK button; listener (may be null) runs when it is pressed. */
	public static void showConfirmDialog(String title, String message, Activity activity,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", listener).show();
	}

	/** As showConfirmDialog, plus a Cancel button that only closes the dialog. */
	public static void showConfirmDialogWithNegativeOption(String title, String message,
			Activity activity, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", listener).setNegativeButton("Cancel", null).show();
	}

	/** Shows a spinner with the message until the caller dismisses the returned dialog. */
	public static ProgressDialog showLoadingDialog(String message, Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		// Neither Back nor a touch outside closes it, so it stays until the returned dialog is
		// dismissed; a caller that drops the reference cannot close it.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
