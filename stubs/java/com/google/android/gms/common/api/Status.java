/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served here):
 * a status code, where 0 and below mean success.
 */
package com.google.android.gms.common.api;

public final class Status {

	/**
	 * The library's Status also carries a message and a resolution, absent here.
	 */
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + "}";
	}
}
