/*
 * Static helpers with no state that BaseGameActivity calls around a Play Games connection.
 * resolveConnectionFailure tells the caller whether a resolution screen is now open, and
 * showActivityResultError explains a non-OK answer from that screen; both end in showMessage's
 * dialog. verifySampleSetup is a separate check of string resources that reports only through the
 * log.
 */
package com.seltaren.officespin.gamebaseutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.seltaren.officespin.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.Locale;

/**
 * Helpers for signing in to Play Games: explain a failed sign-in screen, open the screen that can
 * resolve a failed connection, and check that the game's ids are filled in.
 */
public class BaseGameUtils {

	private static final String TAG = "BaseGameUtils";

	/**
	 * Shows why a Games screen opened with requestCode came back with resultCode. The codes
	 * Games itself gives have their own message; any other shows errorDescription.
	 */
	public static void showActivityResultError(Activity activity, int requestCode,
			int resultCode, int errorDescription) {
		// With no activity there is no window for a dialog, so the error only goes to the log.
		if (activity == null) {
			Log.e(TAG, "No activity to show the result " + resultCode + " of request " + requestCode);
			return;
		}
		int message;
		// Each case picks a string resource id; message stays an id, not text, until getString
		// below.
		switch (resultCode) {
		case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
			message = R.string.app_misconfigured;
			break;
		case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
			message = R.string.sign_in_failed;
			break;
		case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
			message = R.string.license_failed;
			break;
		default:
			message = errorDescription;
			break;
		}
		showMessage(activity, activity.getString(message));
	}

	/**
	 * Opens the screen that resolves a failed connection, whose answer comes back to the
	 * activity's onActivityResult with requestCode. Returns true while that screen is open. With
	 * no such screen the player sees fallbackErrorMessage; when the screen cannot be opened the
	 * client simply tries to connect again.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				// true tells BaseGameActivity to ignore further failures until onActivityResult
				// arrives with requestCode.
				return true;
			} catch (IntentSender.SendIntentException e) {
				Log.w(TAG, "Sign-in screen cannot be opened, connecting again", e);
				// The new attempt reports through the client's own listeners, so a second failure
				// reaches the caller again.
				client.connect();
				return false;
			}
		}
		Log.w(TAG, "Connection failed without resolution: " + result);
		showMessage(activity, fallbackErrorMessage);
		return false;
	}

	/**
	 * True when each of the string resources holds a value, not an empty or placeholder one. The
	 * problems found are logged.
	 */
	public static boolean verifySampleSetup(Activity activity, int... resIds) {
		StringBuilder problems = new StringBuilder();
		for (int id : resIds) {
			// Trimmed first, so a value of only spaces counts as empty.
			String value = activity.getString(id).trim();
			String lower = value.toLowerCase(Locale.US);
			// The check ignores case. Example: "REPLACEME_APP_ID" lowers to "replaceme_app_id",
			// which contains "replaceme", so it fails.
			if (value.length() == 0 || lower.contains("placeholder") || lower.contains("replaceme")) {
				// The resource's entry name, not its value, goes into the log, and every bad id is
				// collected before returning.
				problems.append(" ").append(activity.getResources().getResourceEntryName(id))
						.append(" is not set;");
			}
		}
		if (problems.length() == 0) {
			return true;
		}
		Log.w(TAG, "Setup problems:" + problems);
		return false;
	}

	/**
	 * The neutral OK button has no listener, so tapping it only closes the dialog.
	 */
	private static void showMessage(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).show();
	}
}
