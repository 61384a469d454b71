/*
 * Group that records failed dependency checks against a target package. Each check method asks a
 * ClassChecker about one activity, service, receiver, permission, provider or value, and adds an
 * ERROR leaf only when the check fails. The group therefore holds only failures, and its computed
 * level is ERROR if any check failed and NORMAL otherwise. Checks must run before the group is
 * displayed or reported, and repeating a failing check adds its failure twice.
 */
package com.lenovo.lenovoabout.info.collect;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoItem;
import com.lenovo.lenovoabout.info.model.InfoLeaf;
import com.lenovo.lenovoabout.update.base.ClassChecker;

/**
 * 依赖关系检测
 */
public class DependencyCheck extends InfoGroup {
    ClassChecker checker;

    public DependencyCheck(String title, String summary, Context context, String tagPackageName) {
        super(title, summary);
        this.checker = new ClassChecker(context);
        this.checker.setPackageName(tagPackageName);
    }

    public void checkActivity(String activityName) {
        if (!this.checker.hasActivity(activityName)) {
            InfoItem item = new InfoLeaf(shortName(activityName), activityName, InfoItem.Level.ERROR);
            addItem(item);
        }
    }

    public void checkService(String className) {
        if (!this.checker.hasService(className)) {
            InfoItem item = new InfoLeaf(shortName(className), className, InfoItem.Level.ERROR);
            addItem(item);
        }
    }

    public void checkReceiver(String className) {
        if (!this.checker.hasReceiver(className)) {
            addItem(new InfoLeaf(shortName(className), className, InfoItem.Level.ERROR));
        }
    }

    public void checkPermission(String permission) {
        if (!this.checker.hasPermission(permission)) {
            addItem(new InfoLeaf(shortName(permission), permission, InfoItem.Level.ERROR));
        }
    }

    public void checkProvider(String className) {
        if (!this.checker.hasProvider(className)) {
            InfoItem item = new InfoLeaf(shortName(className), className, InfoItem.Level.ERROR);
            addItem(item);
        }
    }

    /**
     * A value counts as missing when the checker returns null or an empty string.
     */
    public void checkValue(String value) {
        if (TextUtils.isEmpty(this.checker.getValue(value))) {
            InfoItem item = new InfoLeaf(shortName(value), value, InfoItem.Level.ERROR);
            addItem(item);
        }
    }

    /**
     * Text after the last dot, so "a.b.MainActivity" gives "MainActivity"; without a dot the whole
     * name is kept.
     */
    String shortName(String name) {
        return name.substring(name.lastIndexOf(".") + 1);
    }

}
