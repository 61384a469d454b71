package com.lenovo.RPSFeedback.sdk.util;

import com.google.gson.Gson;

public final class JsonUtil {
	private static final Gson GSON = new Gson();

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> cls) {
		return GSON.fromJson(json, cls);
	}
}
