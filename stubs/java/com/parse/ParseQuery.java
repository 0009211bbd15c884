/*
 * Stand-in for the Parse Android SDK 1.x ParseQuery: evaluated over the local store
 * (ParseStore). Constraints on different keys all hold; a second one on a key replaces the
 * first. Numbers match and sort by value, whatever their type. The callback runs on the main
 * thread.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

	private final String className;
	// key -> the values it may have (null: a contained-in constraint given no list)
	private final Map<String, Collection<?>> constraints = new LinkedHashMap<String, Collection<?>>();
	private String orderKey;
	/**
	 * No limit by default; the library's queries return at most 100 objects unless setLimit asks
	 * otherwise.
	 */
	private int limit = -1;

	private ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		constraints.put(key, Collections.singletonList(value));
		return this;
	}

	public ParseQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
		constraints.put(key, values == null ? null : new ArrayList<Object>(values));
		return this;
	}

	public ParseQuery<T> orderByAscending(String key) {
		orderKey = key;
		return this;
	}

	public ParseQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public void findInBackground(final FindCallback<T> callback) {
		List<T> found = null;
		ParseException error = null;
		try {
			// The query runs at once on the calling thread; the library runs it in the background
			// and only calls back on the main thread.
			found = find();
		} catch (ParseException e) {
			error = e;
		}
		final List<T> objects = found;
		final ParseException exception = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.done(objects, exception);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private List<T> find() throws ParseException {
		for (Map.Entry<String, Collection<?>> constraint : constraints.entrySet()) {
			if (constraint.getValue() == null) {
				throw new ParseException("whereContainedIn(\"" + constraint.getKey()
						+ "\") needs a list");
			}
		}
		List<ParseObject> objects = ParseStore.all(className);
		for (Iterator<ParseObject> it = objects.iterator(); it.hasNext();) {
			if (!matches(it.next())) {
				it.remove();
			}
		}
		if (orderKey != null) {
			Collections.sort(objects, new Comparator<ParseObject>() {
				@Override
				public int compare(ParseObject a, ParseObject b) {
					return compareValues(a.get(orderKey), b.get(orderKey));
				}
			});
		}
		if (limit >= 0 && objects.size() > limit) {
			objects = new ArrayList<ParseObject>(objects.subList(0, limit));
		}
		return (List<T>) objects;
	}

	private boolean matches(ParseObject object) {
		for (Map.Entry<String, Collection<?>> constraint : constraints.entrySet()) {
			Object value = object.get(constraint.getKey());
			boolean found = false;
			for (Object allowed : constraint.getValue()) {
				if (sameValue(value, allowed)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return a == null ? b == null : a.equals(b);
	}

	// Missing values come first; numbers by value; strings alphabetically.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return 0;
	}
}
