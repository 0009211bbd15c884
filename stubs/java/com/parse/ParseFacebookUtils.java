/*
 * Stand-in for the Parse Android SDK 1.x ParseFacebookUtils: the app never starts a Parse
 * sign-in through Facebook, so finishAuthentication has nothing pending to finish.
 */
package com.parse;

import android.content.Intent;

public class ParseFacebookUtils {

	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
	}
}
