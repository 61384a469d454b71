package com.lenovo.lenovoabout.update.base;

import android.content.pm.ComponentInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Looks up what a package's manifest declares: components, requested permissions and meta-data.
 */
public class ClassChecker {
    private final PackageManager pm;
    private String packageName;

    public ClassChecker(Context context) {
        this.pm = context.getPackageManager();
        this.packageName = context.getPackageName();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean hasActivity(String className) {
        return contains(info(PackageManager.GET_ACTIVITIES).activities, className);
    }

    public boolean hasService(String className) {
        return contains(info(PackageManager.GET_SERVICES).services, className);
    }

    public boolean hasReceiver(String className) {
        return contains(info(PackageManager.GET_RECEIVERS).receivers, className);
    }

    public boolean hasProvider(String className) {
        return contains(info(PackageManager.GET_PROVIDERS).providers, className);
    }

    public boolean hasPermission(String permission) {
        PackageInfo info = info(PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            for (String p : info.requestedPermissions) {
                if (p.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getValue(String metaKey) {
        try {
            ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return app.metaData == null || app.metaData.get(metaKey) == null ? null : String.valueOf(app.metaData.get(metaKey));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private PackageInfo info(int flags) {
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    private static boolean contains(ComponentInfo[] components, String className) {
        if (components != null) {
            for (ComponentInfo c : components) {
                if (c.name.equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }
}
