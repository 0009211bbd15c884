/*
 * Stand-in for the Parse Android SDK 1.x ParseException: why a query against the local store
 * failed.
 */
package com.parse;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Lacks Parse's error code.
	 */
	public ParseException(String message) {
		super(message);
	}
}
