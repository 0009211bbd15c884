/*
 * Stand-in for the Parse Android SDK 1.x ParseObject: a row of a class in the local store
 * (ParseStore). Values keep the type they were put with.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ParseObject {

	final String className;
	String objectId;
	final Map<String, Object> data = new HashMap<String, Object>();

	public ParseObject(String className) {
		this.className = className;
	}

	public void put(String key, Object value) {
		data.put(key, value);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public double getDouble(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(final SaveCallback callback) {
		// Saved at once on the calling thread, unlike the library's background save; only the
		// callback goes through the main thread.
		ParseStore.save(this);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.done(null);
				}
			});
		}
	}

	@Override
	public String toString() {
		return className + "{objectId=" + objectId + ", " + data + "}";
	}
}
