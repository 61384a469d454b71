/*
 * Builds a group describing one installed package, by default the caller's own, as a flat list of
 * name/value leaves. Everything is gathered once in the constructor from PackageManager, in this
 * order: the label, version code and name, each meta-data entry, then declared activities,
 * requested permissions and receivers. Any failure, such as an unknown package name, is swallowed.
 * The group then keeps the items added so far and its default title.
 */
package com.lenovo.lenovoabout.info.collect;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoItem;
import com.lenovo.lenovoabout.info.model.InfoLeaf;

import java.util.Set;

public class AppInfoCollector extends InfoGroup {
    PackageManager packageManager;
    Context context;

    public AppInfoCollector(Context context) {
        this(context, context.getPackageName());
    }

    public AppInfoCollector(Context context, String packageName) {
        super("本地应用程序", "应用程序相关信息");
        this.context = context;
        this.packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = this.packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_RECEIVERS |
                            PackageManager.GET_META_DATA |
                            PackageManager.GET_PERMISSIONS);
            ApplicationInfo info = this.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // Concatenating with an empty string turns the loaded CharSequence label into a
            // String.
            String appName = info.loadLabel(this.packageManager) + "";
            this.title = appName + "-应用信息";
            InfoItem item = new InfoLeaf("Name", appName, InfoItem.Level.NORMAL);
            addItem(item);

            item = new InfoLeaf("VERSION_CODE", packageInfo.versionCode + "", InfoItem.Level.NORMAL);
            addItem(item);

            item = new InfoLeaf("VERSION_NAME", packageInfo.versionName, InfoItem.Level.NORMAL);
            addItem(item);

            // Meta-data comes from the separate ApplicationInfo lookup. getString yields null for
            // entries that are not strings, and these then show as the text "null".
            if (info.metaData != null) {
                Set<String> keySet = info.metaData.keySet();
                for (String key : keySet) {
                    item = new InfoLeaf("metaData." + key, info.metaData.getString(key) + "", InfoItem.Level.NORMAL);
                    addItem(item);
                }
            }


            if (packageInfo.activities != null) {
                for (ActivityInfo group : packageInfo.activities) {
                    item = new InfoLeaf(shortName(group.name), group.name, InfoItem.Level.NORMAL);
                    addItem(item);
                }
            }

            if (packageInfo.requestedPermissions != null) {
                for (String group : packageInfo.requestedPermissions) {
                    item = new InfoLeaf(shortName(group), group, InfoItem.Level.NORMAL);
                    addItem(item);
                }
            }

            if (packageInfo.receivers != null) {
                for (ActivityInfo group : packageInfo.receivers) {
                    item = new InfoLeaf(shortName(group.name), group.name, InfoItem.Level.NORMAL);
                    addItem(item);
                }
            }
        } catch (Exception e) {
            //nothing
        }
    }

    /**
     * Keeps the text after the last dot, so "android.permission.INTERNET" gives "INTERNET". A name
     * with no dot gives lastIndexOf -1, so the whole string is returned.
     */
    String shortName(String name) {
        return name.substring(name.lastIndexOf(".") + 1);
    }
}
