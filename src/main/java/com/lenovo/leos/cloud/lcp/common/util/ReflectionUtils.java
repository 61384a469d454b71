package com.lenovo.leos.cloud.lcp.common.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Reads a field of the object, declared by its class or any superclass, whatever its access.
     */
    public static Object getFieldValue(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // try the superclass
            } catch (IllegalAccessException e) {
                throw new NoSuchFieldException(name);
            }
        }
        throw new NoSuchFieldException(name);
    }
}
