/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
 * here): why a connection failed, and the screen (a PendingIntent) that can resolve it, if any.
 * The stand-in's GoogleApiClient always connects, so it makes none itself.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

	/**
	 * The library's error-code constants, such as SIGN_IN_REQUIRED, are absent here; any int is
	 * taken as the code.
	 */
	private final int errorCode;
	private final PendingIntent resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(resolution.getIntentSender(),
					requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
