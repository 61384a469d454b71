package com.lenovo.lenovoabout.update.base;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reports public getter results or public constants of a target as name and string-value pairs
 * through a ResultListener.
 */
public class ReflectiveValueReader {
    public interface ResultListener {
        /**
         * send the result to Listener
         * 
         * @param name
         *            name of method or field
         * @param value
         *            value of method or field
         */
        public void onResult(String name, String value);
    }

    /**
     * Invokes the public methods of the specified Object that receive no
     * parameters and return int, boolean, long or String. Methods declared in
     * the Object class are skipped.
     * 
     * @param object
     *            , the object whose methods are invoked.
     * @param cb
     *            , callback
     * @throws Exception
     */
    public void readGetters(Object object, ResultListener cb) throws Exception {
        // getMethods returns inherited public methods too, so public getters of superclasses are
        // reported as well, except those declared by Object.
        Method[] methods = object.getClass().getMethods();
        for (Method method : methods) {
            if (method.getDeclaringClass().equals(Object.class)) {
                /* Skip Object methods */
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 0) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (returnType.equals(int.class)) {
                // invoke returns primitives boxed, so the cast unboxes them; an exception thrown
                // by a getter propagates and stops the loop, leaving later methods unreported.
                int value = (Integer) method.invoke(object, (Object[]) null);
                cb.onResult(method.getName(), "" + value);
            } else if (returnType.equals(String.class)) {
                String value = (String) method.invoke(object, (Object[]) null);
                // A null String result is passed on as null, while primitive results are always
                // turned into text.
                cb.onResult(method.getName(), value);
            } else if (returnType.equals(boolean.class)) {
                boolean value = (Boolean) method.invoke(object, (Object[]) null);
                cb.onResult(method.getName(), "" + value);
            } else if (returnType.equals(long.class)) {
                long value = (Long) method.invoke(object, (Object[]) null);
                cb.onResult(method.getName(), "" + value);
            }
        }
    }

    /**
     * Gets the values of the public static final String, int and boolean
     * fields of a class
     * 
     * @param cls
     *            the certain class
     * @param cb
     *            , callback
     * @throws Exception
     */
    public void readConstants(Class cls, ResultListener cb) throws Exception {
        Field[] fields = cls.getFields();
        for (Field f : fields) {
            int modifiers = f.getModifiers();
            // Only static final fields pass; their values are read without an instance.
            if (!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)
                    || !Modifier.isFinal(modifiers)) {
                continue;
            }
            Class<?> type = f.getType();
            String name = f.getName();
            if (type.equals(String.class)) {
                // For a static field the argument to get is ignored, so passing the class works.
                String constVal = (String) f.get(cls);
                cb.onResult(name, constVal);
            } else if (type.equals(int.class)) {
                int constVal = (Integer) f.get(cls);
                cb.onResult(name, "" + constVal);
            } else if (type.equals(boolean.class)) {
                boolean constVal = (Boolean) f.get(cls);
                cb.onResult(name, "" + constVal);
            } else if (type.equals(Boolean.class)) {
                // A Boolean constant holding null throws NullPointerException on unboxing and ends
                // the scan.
                boolean constVal = (Boolean) f.get(cls);
                cb.onResult(name, "" + constVal);
            }
        }
    }
}
