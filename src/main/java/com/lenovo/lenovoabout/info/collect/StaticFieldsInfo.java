/*
 * Group listing the static values of a class found by ReflectiveValueReader. Every result the
 * reader reports becomes a NORMAL leaf titled with the simple class name and key, so key SDK_INT
 * read from Build.VERSION gives "VERSION.SDK_INT". Exceptions from the reader are dropped, and the
 * group keeps whatever items it has at that point.
 */
package com.lenovo.lenovoabout.info.collect;

import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoItem;
import com.lenovo.lenovoabout.info.model.InfoLeaf;
import com.lenovo.lenovoabout.update.base.ReflectiveValueReader;

/**
 * 扫描全部的静态变量
 */
public class StaticFieldsInfo extends InfoGroup {
    public StaticFieldsInfo(Class clazz) {
        super(clazz.getSimpleName(), "scan all static fields");
        final String name = clazz.getSimpleName();
        ReflectiveValueReader invoker = new ReflectiveValueReader();
        try {
            invoker.readConstants(clazz, new ReflectiveValueReader.ResultListener() {
                @Override
                public void onResult(String key, String result) {
                    addItem(new InfoLeaf(name + "." + key, result, InfoItem.Level.NORMAL));
                }
            });
        } catch (Exception e) {
        }
    }

}
