/*
 * Stand-in for simple-fb's Profile: a user of the stand-in's graph, as getFriends hands it out.
 */
package com.sromku.simple.fb.entities;

import org.json.JSONObject;

public class Profile {

	private final JSONObject user;

	public Profile(JSONObject user) {
		this.user = user;
	}

	public String getId() {
		return user.optString("id", null);
	}

	@Override
	public String toString() {
		return user.toString();
	}
}
