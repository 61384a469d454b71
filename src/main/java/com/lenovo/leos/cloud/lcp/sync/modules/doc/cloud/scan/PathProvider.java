/*
 * Contract for supplying, from an Android Context, the set of paths to scan.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.scan;

import android.content.Context;

import java.util.Set;

public interface PathProvider {

    public Set<String> getPaths(Context context);
}
