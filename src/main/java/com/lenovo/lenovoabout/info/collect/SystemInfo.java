/*
 * Group holding two nested groups with the static fields of Build and Build.VERSION, whose
 * combined level becomes its own.
 */
package com.lenovo.lenovoabout.info.collect;

import android.os.Build;

import com.lenovo.lenovoabout.info.model.InfoGroup;

public class SystemInfo extends InfoGroup {
    public SystemInfo() {
        super("系统信息", "系统相关的信息");
        addItem(new StaticFieldsInfo(Build.class));
        addItem(new StaticFieldsInfo(Build.VERSION.class));
    }
}
