/*
 * Stand-in for the Facebook Android SDK 3.x GraphObject: the JSON of a graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	/**
	 * The SDK's GraphObject also offers getProperty, setProperty, cast and asMap.
	 */
	JSONObject getInnerJSONObject();
}
