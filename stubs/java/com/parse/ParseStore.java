/*
 * Stand-in for the game's Parse server: the saved objects, kept in memory by class name and
 * object id. Saving copies an object's fields in; queries get fresh copies out, so changes
 * count only once saved.
 */
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ParseStore {

	private static final Map<String, Map<String, Map<String, Object>>> classes =
			new HashMap<String, Map<String, Map<String, Object>>>();

	private ParseStore() {
	}

	static synchronized void clear() {
		classes.clear();
	}

	static synchronized void save(ParseObject object) {
		if (object.objectId == null) {
			object.objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		}
		Map<String, Map<String, Object>> rows = classes.get(object.className);
		if (rows == null) {
			rows = new LinkedHashMap<String, Map<String, Object>>();
			classes.put(object.className, rows);
		}
		rows.put(object.objectId, new HashMap<String, Object>(object.data));
	}

	/** Copies of all saved objects of a class, oldest first. */
	static synchronized List<ParseObject> all(String className) {
		List<ParseObject> list = new ArrayList<ParseObject>();
		Map<String, Map<String, Object>> rows = classes.get(className);
		if (rows != null) {
			for (Map.Entry<String, Map<String, Object>> row : rows.entrySet()) {
				ParseObject object = new ParseObject(className);
				object.objectId = row.getKey();
				object.data.putAll(row.getValue());
				list.add(object);
			}
		}
		return list;
	}
}
