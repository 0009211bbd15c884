/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served here):
 * an OAuth scope asked of the sign-in; the local player of the stand-in grants every scope.
 */
package com.google.android.gms.common.api;

public final class Scope {

	/**
	 * The library reads the uri through getScopeUri(), which this stub lacks.
	 */
	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
