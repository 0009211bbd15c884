/*
 * Stand-in for the Parse Android SDK 1.x SaveCallback: told on the main thread that a save
 * finished.
 */
package com.parse;

public interface SaveCallback {

	void done(ParseException e);
}
