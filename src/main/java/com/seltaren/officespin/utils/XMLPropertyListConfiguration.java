/*
 * Parses a plist XML stream once, in the constructor, into a HashMap that the getters then read.
 * The constructor skips to the first element inside plist and hands it to readValue. readValue
 * recurses through dicts and arrays and leaves the parser on each value's end tag, so the caller's
 * next nextTag lands on the sibling or on the parent's end tag.
 */
package com.seltaren.officespin.utils;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An Apple property list (XML plist) read into nested collections: dict becomes
 * HashMap<String, Object>, array ArrayList<Object>, string and date String, integer Integer (Long
 * when it does not fit), real Double, true and false Boolean. The root dict is mPlistHashMap;
 * a file that cannot be read leaves it empty.
 */
public class XMLPropertyListConfiguration {

	protected HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public XMLPropertyListConfiguration(InputStream inputStream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(inputStream, null);
			// The first element below <plist> is the root value.
			int event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !parser.getName().equals("plist")) {
					Object root = readValue(parser);
					if (root instanceof HashMap) {
						// Assigned only once the whole tree is read. A root that is an array or a
						// string is dropped, and the map stays empty.
						mPlistHashMap = (HashMap<String, Object>) root;
					}
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("OFFICE SPIN", e.toString());
		} catch (IOException e) {
			Log.e("OFFICE SPIN", e.toString());
		}
	}

	/** Reads the value whose start tag the parser is on, up to its end tag. */
	private static Object readValue(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			// Each entry is a key element followed by a value element. nextText reads the key and
			// stops on </key>, and nextTag moves to the value's start tag. The loop ends at
			// </dict>, and a repeated key keeps its last value.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, readValue(parser));
			}
			return dict;
		} else if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readValue(parser));
			}
			return array;
		} else if (tag.equals("true") || tag.equals("false")) {
			// An empty element such as <true/> still reports a start tag and an end tag, so this
			// steps onto the end tag.
			parser.nextTag();
			return Boolean.valueOf(tag.equals("true"));
		} else if (tag.equals("integer")) {
			long value = Long.parseLong(parser.nextText().trim());
			// Example: 42 fits an int and becomes an Integer; 3000000000 does not fit and stays a
			// Long.
			if (value == (int) value) {
				return Integer.valueOf((int) value);
			}
			return Long.valueOf(value);
		} else if (tag.equals("real")) {
			return Double.valueOf(parser.nextText().trim());
		}
		// string, date (kept as its ISO text) and data (kept as its Base64 text)
		return parser.nextText();
	}

	/** The root value under key, as the caller's type; null when absent. */
	@SuppressWarnings("unchecked")
	public <T> T getConfiguration(String key) {
		return (T) mPlistHashMap.get(key);
	}

	public <T> T getConfigurationWithDefault(String key, T defaultValue) {
		T value = getConfiguration(key);
		return value != null ? value : defaultValue;
	}

	public Object getConfigurationObject(String key) {
		return mPlistHashMap.get(key);
	}
}
