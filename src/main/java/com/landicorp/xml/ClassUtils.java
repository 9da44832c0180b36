/*
 * Converts between objects and maps by reflection. getClassToMap copies the runtime class's own
 * instance fields into a LinkedHashMap. setFiled assigns one named field declared on the given
 * class, turning a string into the field's primitive or boxed type. Failures are logged or
 * printed, never thrown.
 */
package com.landicorp.xml;

import com.landicorp.poslog.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用例配置对象与 Map 之间的转换（按字段名）
 */
public class ClassUtils {
	private final static String TAG = "landi_tag_andcomlib_ClassUtils";

	/**
	 * 对象的实例字段转为 Map：字段名 -> 字段值，按声明顺序
	 */
	public static Map<?, ?> getClassToMap(Object object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Only fields declared on the runtime class are read. Inherited fields are not included.
		for (Field field : object.getClass().getDeclaredFields()) {
			// Static fields and compiler-added synthetic fields are left out.
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			try {
				// setAccessible allows private fields to be read.
				field.setAccessible(true);
				map.put(field.getName(), field.get(object));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 给对象的字段赋值，字符串按字段类型转换（如 "12" 赋给 int 字段得到 12）
	 */
	public static void setFiled(Class cls, Object object, String name, Object value) {
		try {
			// cls may be a superclass of the object's class, which reaches fields that
			// getClassToMap skips.
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, convert(field.getType(), value));
		} catch (Exception e) {
			Log.i(TAG, "setFiled " + name + " error:" + e);
		}
	}

	private static Object convert(Class<?> type, Object value) {
		// Values that are not strings, and strings for String fields, pass through unchanged.
		// field.set then unboxes them or fails.
		if (!(value instanceof String) || type == String.class) {
			return value;
		}
		// The text is trimmed, so " 12 " becomes 12. Boolean.valueOf gives true only for "true"
		// ignoring case, so "yes" gives false.
		String s = ((String) value).trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(s);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(s);
		}
		// Other types, such as char or enums, keep the string, and the set then fails unless the
		// field accepts a String.
		return value;
	}
}
