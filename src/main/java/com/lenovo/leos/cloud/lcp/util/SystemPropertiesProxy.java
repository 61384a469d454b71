/*
 * Reads Android system properties by reflection on android.os.SystemProperties, loaded through the
 * caller's class loader. The Class and its get(String) Method are looked up once, cached in static
 * fields, and accessed only under one shared lock.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertiesProxy {
  private static Class<?> systemPropertiesClass = null;
  private static Method getMethod = null;
  private static Method setPropertyMethod = null;
  private static Object lock = new Object();

  private static void loadSystemPropertiesClass(Context context)
      throws ClassNotFoundException {
    synchronized (lock) {
      if (systemPropertiesClass == null) {
        systemPropertiesClass = context.getClassLoader().loadClass(
            "android.os.SystemProperties");
      }
    }
  }

  /**
   * Returns null on any failure, such as the class or method being unavailable, and logs the error
   * together with the key.
   */
  public static String getSystemProperty(Context context, String key) {
    String value = null;
    try {
      loadSystemPropertiesClass(context);
      synchronized (lock) {
        if (getMethod == null) {
          getMethod = systemPropertiesClass.getMethod("get", String.class);
        }
        value = (String) getMethod.invoke(null, key);
      }
    } catch (Exception e) {
      Log.e("SystemPropertiesProxy", "get:" + key, e);
    }
    return value;
  }
}
