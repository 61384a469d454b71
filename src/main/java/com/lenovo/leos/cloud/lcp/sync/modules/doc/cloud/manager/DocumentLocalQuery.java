/*
 * Static entry point that returns the still-existing file paths recorded in file_info, newest
 * first, pruning rows for missing files as a side effect.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.db.FileInfoManager;

import java.util.Set;

public final class DocumentLocalQuery {
    
    public static Set<String> getExistingPaths(Context context) {
        return FileInfoManager.getInstance(context).getExistingPaths(null);
    }

}
