/*
 * Opens the system add-account screen and returns at once, without learning whether an account was
 * added.
 */
package com.seltaren.officespin.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * In-app billing needs a Google account on the device; this opens the system screen to add one.
 */
public class CheckGoogleAccount {

	public static void setUpAccount(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		// The extra narrows the screen to Google accounts instead of listing every account
		// provider.
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
		activity.startActivity(intent);
	}
}
