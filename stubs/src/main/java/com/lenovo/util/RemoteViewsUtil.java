package com.lenovo.util;

/**
 * Stand-in for the maker's ROM widget-layout helper: a plain launcher lays every widget out in
 * the default style, never as a single row.
 */
public class RemoteViewsUtil {

    public static String getLayoutType(int widget) {
        return "default";
    }
}
