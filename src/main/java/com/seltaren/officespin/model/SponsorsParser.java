/*
 * Loads a sponsor property list through the inherited XMLPropertyListConfiguration, whose parsed
 * root is the shared mPlistHashMap. The string getters look up fixed keys with getConfiguration or
 * getConfigurationWithDefault, getSponsor returns one raw top-level entry, and getRootObj hands
 * out the root map itself. The dump methods walk that map or this class's getters and only produce
 * log output, under the tag "sponsors".
 */
package com.seltaren.officespin.model;

import android.util.Log;

import com.seltaren.officespin.utils.XMLPropertyListConfiguration;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SponsorsParser extends XMLPropertyListConfiguration {

	private final static String TAG = "sponsors";
	public SponsorsParser(InputStream inputStream) {
		super(inputStream);
	}

	public String getResultPageRemarks() {
		return getConfigurationWithDefault(KEY_RESULT_PAGE_REMARKS, "");
	}

	public String getFacebookId() {
		return getConfiguration(KEY_FACEBOOK_ID);
	}

	public String getFacebookUrl() {
		return getConfiguration(KEY_FACEBOOK_URL);
	}

	public String getWebsite() {
		return getConfiguration(KEY_WEBSITE);
	}

	public void dumpKeys() {
		printHashKeys("root", mPlistHashMap);
	}

	public void dumpKeys(String key) {
		printHashKeys(key, mPlistHashMap);
	}

	/**
	 * Counts only the top-level keys of the parsed root map, not the entries of any array.
	 */
	public int getArrayLength() {
		Set<String> keys 	= mPlistHashMap.keySet();
		return keys.size();
	}

	/**
	 * Returns the value stored under one fixed top-level key, uncast, as whatever type the parser
	 * produced for it.
	 */
	public Object getSponsor() {
		return getConfigurationObject("seltaren-mobile");
	}

	public HashMap<String, Object> getRootObj() {
		return mPlistHashMap;
	}

	/**
	 * Prints values to the console for all getXxx methods (where Xxx is 
	 * the key in the .plist file).
	 * Does it all with reflection so no need to hard-code specific getXxx methods
	 * above.
	 */
	public void dumpValues() {
		// Only methods declared in this class are listed, not inherited getters. Each is invoked
		// with no arguments, and the whole loop sits inside one try, so the first getter that
		// throws ends the dump.
		try {
			Class<? extends XMLPropertyListConfiguration> c = getClass();
			Method[] m = c.getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				if (m[i].getName().startsWith("get")) {
					// Return types are compared exactly: getArrayLength returns int, not Integer,
					// and getRootObj returns HashMap, so both of them, like getSponsor, are logged
					// as UNSUPPORTED TYPE.
					if (m[i].getReturnType() == Integer.class) {
						Log.d(TAG, m[i].getName() + " --> " + 
								((Integer) m[i].invoke(this, null)));
					} else if (m[i].getReturnType() == ArrayList.class) {
						Log
								.d(TAG, m[i].getName() + " --> " + "Array");
						dumpArrayList(((ArrayList<?>) m[i].invoke(this, null)));
					} else if (m[i].getReturnType() == Date.class) {
						Log.d(TAG, m[i].getName() + " --> " + 
								((Date) m[i].invoke(this, null)));
					} else if (m[i].getReturnType() == Boolean.class) {
						Log.d(TAG, m[i].getName() + " --> " + 
								((Boolean) m[i].invoke(this, null)));
					} else if (m[i].getReturnType() == String.class) {
						Log.d(TAG, m[i].getName() + " --> " + 
								((String) m[i].invoke(this, null)));
					} else {
						Log.d(TAG, m[i].getName() + " --> " + 
								"UNSUPPORTED TYPE");
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints items out to the console for the input array list
	 *
	 */
	private void dumpArrayList(ArrayList<?> aArray) {
		// Logs String and Integer elements and one level of HashMap entries; other element types,
		// and map values that are neither Integer nor String, are skipped.
		Iterator<?> iter = aArray.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof String) {
				Log.d(TAG, "\t" + (String) o);
			} else if (o instanceof Integer) {
				Log.d(TAG, "\t" +(Integer) o);
			} else if (o instanceof HashMap) {
				Log.d(TAG, "\tHashMap");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hash = (HashMap<String, Object>) o;
				Iterator<String> hashIter = hash.keySet().iterator();
				while (hashIter.hasNext()) {
					String key = hashIter.next();
					Object value = hash.get(key);
					if (value instanceof Integer) {
						Log.d(TAG, "\t\t " + key + " = " + 
								((Integer) value));
					} else if (value instanceof String) {
						Log.d(TAG, "\t\t " + key + " = " + 
								((String) value));
					}
				}
			}
		}
	}
	
	/**
	 * Works depth-first: logs this map's key set, then recurses into each value that is itself a
	 * HashMap; maps held inside lists are not visited.
	 */
	private void printHashKeys(String key, HashMap<String, Object> map) {
		Set<String> keys = map.keySet();
		Log.d(TAG, key + " --> " + keys.toString());
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key1 = iter.next();
			Object o = map.get(key1);
			if (o instanceof HashMap) {
				printHashKeys(key1, (HashMap<String, Object>) o);
			}
		}
	}
	

	public static final String KEY_FACEBOOK_ID 			= "facebookPageId";
	public static final String KEY_FACEBOOK_URL 		= "facebookPageUrl";
	public static final String KEY_WEBSITE				= "websiteUrl";
	public static final String KEY_RESULT_PAGE_REMARKS 	= "catchPhrase";
	public static final String KEY_DAILY_CHALLENGE 		= "dailyChallenge";
	
}
