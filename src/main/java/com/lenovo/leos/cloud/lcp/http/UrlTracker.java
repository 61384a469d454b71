/*
 * Keeps one process-wide list of distinct URL strings; adding a URL that is already present does
 * nothing.
 */
package com.lenovo.leos.cloud.lcp.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UrlTracker {

    private final static List<String> urls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Removes every equal entry, not just the first one.
     */
    public static synchronized void removeUrl(String url) {
        Iterator<String> it = urls.iterator();
        while (it.hasNext()) {
            String item = it.next();
            if (item.equals(url)) {
                it.remove();
            }
        }
    }

    public static synchronized void addUrl(String url) {
        if (!urls.contains(url)) {
            urls.add(url);
        }
    }

    /**
     * Returns the live shared list, not a copy. Code that iterates it must synchronize on the list
     * itself.
     */
    public static List<String> getUrls() {
        return urls;
    }

}
