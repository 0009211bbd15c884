/*
 * Immutable pair of code and message; isSuccess compares with IabHelper.RESPONSE_OK, so every
 * non-zero code, from the service or the helper, is a failure.
 */
package com.seltaren.officespin.inappbilling;

/**
 * Outcome of an in-app billing operation: the billing service's response code (0 when all went
 * well), or one of IabHelper's own negative codes, with a message for the logs.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Used in IabHelper's debug log lines.
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
