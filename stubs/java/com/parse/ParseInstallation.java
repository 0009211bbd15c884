/*
 * Stand-in for the Parse Android SDK 1.x ParseInstallation: this app's installation, an
 * object of class "_Installation" saved to the local store like any other.
 */
package com.parse;

import java.util.UUID;

public class ParseInstallation extends ParseObject {

	private static ParseInstallation current;

	private ParseInstallation() {
		super("_Installation");
		put("installationId", UUID.randomUUID().toString());
		put("deviceType", "android");
	}

	public static synchronized ParseInstallation getCurrentInstallation() {
		// Kept in memory only; the library keeps it across launches.
		if (current == null) {
			current = new ParseInstallation();
		}
		return current;
	}

	static synchronized void clearCurrent() {
		current = null;
	}
}
