package com.lenovo.common;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Stand-in for the maker's JSON helper: hands the work to Gson.
 */
public class JsonParser {

    /** A JSON array as an array of the given type. */
    @SuppressWarnings("unchecked")
    public static <T> T[] parseArray(String json, Class<T> type) {
        return new Gson().fromJson(json, (Class<T[]>) Array.newInstance(type, 0).getClass());
    }
}
