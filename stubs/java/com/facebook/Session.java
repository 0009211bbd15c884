/*
 * Stand-in for the Facebook Android SDK 3.x Session: the sign-in of the local account in the
 * stand-in's graph (LocalGraph). getActiveSession() is null until a login opens one and again
 * after logout.
 */
package com.facebook;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Session {

	private static volatile Session activeSession;

	private final String accessToken;
	final Set<String> permissions = new LinkedHashSet<String>();

	Session(String accessToken, Collection<String> permissions) {
		this.accessToken = accessToken;
		this.permissions.addAll(permissions);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Package-private here, so only LocalGraph sets it; in the SDK setActiveSession is public.
	 */
	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final String getAccessToken() {
		return accessToken;
	}
}
