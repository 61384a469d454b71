package com.lenovo.webservice;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Turns a JSON array into an array of the given response class (matched on its public fields);
 * null when the text is not such an array.
 */
public class ResponseParser {
	@SuppressWarnings("unchecked")
	public static <T> T[] parseArray(String json, Class<T> cls) {
		try {
			return (T[]) new Gson().fromJson(json, Array.newInstance(cls, 0).getClass());
		} catch (RuntimeException e) {
			Log.w("ResponseParser", "not a " + cls.getSimpleName() + " array: " + e);
			return null;
		}
	}
}
