/*
 * Stand-in for simple-fb's Permissions: the read permissions the app asks at login, by their
 * graph names.
 */
package com.sromku.simple.fb;

public enum Permissions {
	PUBLIC_PROFILE("public_profile"),
	EMAIL("email"),
	USER_LIKES("user_likes"),
	USER_ACTIVITIES("user_activities"),
	USER_FRIENDS("user_friends");

	private final String value;

	Permissions(String value) {
		this.value = value;
	}

	String getValue() {
		return value;
	}
}
