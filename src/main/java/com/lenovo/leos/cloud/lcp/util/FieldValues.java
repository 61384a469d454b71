package com.lenovo.leos.cloud.lcp.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON text of contact field values, and the test for values that carry nothing.
 */
public final class FieldValues {

	private FieldValues() {
	}

	public static String quote(String s) {
		return JSONObject.quote(s);
	}

	/**
	 * The value as JSON text: strings quoted, maps and collections as objects and arrays.
	 */
	public static String toJson(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return "null";
		}
		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value).toString();
		}
		if (value instanceof Collection) {
			return new JSONArray((Collection<?>) value).toString();
		}
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number
				|| value instanceof Boolean) {
			return value.toString();
		}
		return quote(value.toString());
	}

	/**
	 * True for null, blank text, "null", an empty array, and an object whose entries are all empty.
	 */
	public static boolean isEmptyValue(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return true;
		}
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				if (!isEmptyValue(json.opt(keys.next()))) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).length() == 0;
		}
		String s = value.toString().trim();
		return s.length() == 0 || "null".equals(s);
	}

	public static boolean isExcluded(Object value) {
		return isEmptyValue(value);
	}

	public static boolean isIgnoredValue(Object value) {
		return isEmptyValue(value);
	}
}
