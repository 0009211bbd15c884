/*
 * Stand-in for the Parse Android SDK 1.x FindCallback: told on the main thread what a query
 * found (null and the error when it failed).
 */
package com.parse;

import java.util.List;

public interface FindCallback<T extends ParseObject> {

	void done(List<T> objects, ParseException e);
}
