/*
 * Stand-in for the Facebook Android SDK 3.x FacebookException: the error a request dialog
 * completes with when it is cancelled or has no open session.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
