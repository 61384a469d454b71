/*
 * Turns each key/value pair present in the named preferences file at construction time into one
 * NORMAL leaf, with the value's toString as summary. Later changes to the file are not reflected,
 * and item order follows iteration of the map returned by getAll.
 */
package com.lenovo.lenovoabout.info.collect;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lenovoabout.info.model.InfoGroup;

import java.util.Map;
import java.util.Set;

/**
 * 枚举指定的Preferences文件中所有的值。
 */
public class PreferencesInfo extends InfoGroup {
    SharedPreferences preferences;

    public PreferencesInfo(Context context, String preferencesName) {
        super("Preference-" + preferencesName, "Preference 配置信息");
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        Map<String, ?> values = this.preferences.getAll();
        Set<String> keySet = values.keySet();
        for (String key : keySet) {
            Object value = values.get(key);
            addInfo(key, value.toString());
        }
    }
}
