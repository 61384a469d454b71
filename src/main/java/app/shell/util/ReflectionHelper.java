package app.shell.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to a class given by name, and optionally to one instance of it. The class is
 * loaded when first used.
 */
public class ReflectionHelper {
	private final String className;
	private Class<?> targetClass;
	private Object target;

	public ReflectionHelper(String className) {
		this(className, null);
	}

	public ReflectionHelper(String className, Object target) {
		this.className = className;
		this.target = target;
	}

	public ReflectionHelper(Class<?> cls) {
		this.className = cls.getName();
		this.targetClass = cls;
	}

	public Class<?> getTargetClass() throws ClassNotFoundException {
		if (targetClass == null) {
			targetClass = Class.forName(className);
		}
		return targetClass;
	}

	public boolean hasField(String name) throws ClassNotFoundException {
		try {
			findField(name);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	public Object getFieldValue(String name) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		return findField(name).get(target);
	}

	public int getIntField(String name) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		return findField(name).getInt(target);
	}

	/**
	 * A missing method is reported as an InvocationTargetException carrying the NoSuchMethodException.
	 */
	public Object invokeMethod(String name, Class[] types, Object... args) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		Method method;
		try {
			method = getTargetClass().getDeclaredMethod(name, types);
		} catch (NoSuchMethodException e) {
			throw new InvocationTargetException(e);
		}
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	/**
	 * Creates an instance with the no-argument constructor; it becomes the target of later calls.
	 */
	public Object newInstance() throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		java.lang.reflect.Constructor<?> constructor = getTargetClass().getDeclaredConstructor();
		constructor.setAccessible(true);
		target = constructor.newInstance();
		return target;
	}

	private Field findField(String name) throws ClassNotFoundException, NoSuchFieldException {
		Field field = getTargetClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
