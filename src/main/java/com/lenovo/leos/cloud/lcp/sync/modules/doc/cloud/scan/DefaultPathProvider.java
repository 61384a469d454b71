/*
 * Supplies the set of document paths to scan by delegating to DocumentLocalQuery.getExistingPaths
 * with the caller's Context.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.scan;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager.DocumentLocalQuery;

import java.util.Set;

public class DefaultPathProvider implements PathProvider {

    @Override
    public Set<String> getPaths(Context context) {
        return DocumentLocalQuery.getExistingPaths(context);
    }
}
