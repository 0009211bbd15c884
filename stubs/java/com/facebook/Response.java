/*
 * Stand-in for the Facebook Android SDK 3.x Response: the answer of the stand-in's graph to
 * a Request, either a graph object or an error (then getGraphObject() is null).
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final GraphObject graphObject;
	/**
	 * The error is kept only as text for toString; the SDK exposes it through getError(), which
	 * this stub lacks.
	 */
	private final String error;

	Response(final JSONObject json, String error) {
		this.error = error;
		if (json == null) {
			graphObject = null;
		} else {
			graphObject = new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		}
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: "
				+ (graphObject == null ? "null" : graphObject.getInnerJSONObject().toString())
				+ ", error: " + error + "}";
	}
}
