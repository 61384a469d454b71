/*
 * Wraps a ModelDao of AppSelectItem rows. Each method is synchronized on the store, so saves,
 * deletes and clears on one instance do not interleave. The Context argument is not used.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.select;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ModelDao;

import java.util.List;

public class AppSelectStore {

    private ModelDao<AppSelectItem> dao = new ModelDao<AppSelectItem>(
            AppSelectItem.class);

    public AppSelectStore(Context context) {

    }

    public synchronized void saveItems(List<AppSelectItem> list) {
        if (list != null)
            dao.saveAll(list);
    }


    public synchronized void deleteByPackageName(String packageName) {
        // Deletes every row whose package_name column equals the argument.
        dao.delete("package_name = ?", new Object[]{packageName});
    }

    public synchronized void clearAll() {
        dao.deleteAll();
    }

}
