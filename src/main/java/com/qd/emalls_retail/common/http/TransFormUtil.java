/*
 * Provides one lazily created shared TransFormUtil through getInstance, which takes the class lock
 * on each call so every caller gets the same instance; the class declares no other members.
 */
package com.qd.emalls_retail.common.http;

/**
 * 转换工具
 */

public class TransFormUtil {
    private static volatile TransFormUtil transFormUtil = null;

    public static TransFormUtil getInstance() {
        synchronized (TransFormUtil.class) {
            if (transFormUtil == null) {
                synchronized (TransFormUtil.class) {
                    if (transFormUtil == null) {
                        transFormUtil = new TransFormUtil();
                    }
                }
            }
            return transFormUtil;
        }
    }

}
