/*
 * Serializable holder of one user's two maps between cache keys and image ids. ChooserCache
 * persists it to a file named after userName.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrivateTable implements Serializable {

    public String userName = null;

    public Map<String, Long> idsByCacheKey = null;
    /**
     * The reverse direction of idsByCacheKey.
     */
    public Map<Long, String> cacheKeysById = null;

    public PrivateTable(String currentUser) {
        // An empty or null user becomes "default", so userName is never null after construction.
        if(TextUtils.isEmpty(currentUser)) {
            Log.e("Photo PrivateTable","UserName is empty, set to default");
            userName = "default";
        } else {
            userName = currentUser;
        }
        idsByCacheKey = new HashMap<String, Long>();
        cacheKeysById = new HashMap<Long, String>();
    }
}
