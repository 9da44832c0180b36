/*
 * Reads an Android system property by calling the static android.os.SystemProperties.get(String)
 * through reflection, and returns null if the class or method cannot be reached or the call fails.
 */
package com.landicorp.communication;

import java.lang.reflect.Method;

/**
 * 读取系统属性（android.os.SystemProperties 为隐藏接口，通过反射调用）
 */
public class MySystemProperties {

    /**
     * @param key 属性名
     * @return 属性值，未设置时为空串，读取失败时为 null
     */
    public static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
