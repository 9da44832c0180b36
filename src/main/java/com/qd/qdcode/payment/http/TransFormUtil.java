/*
 * Lazily creates one shared TransFormUtil instance; the class has no other members.
 */
package com.qd.qdcode.payment.http;

/**
 * 信息转换类
 */
public class TransFormUtil {

    /**
     * Volatile, so a thread that passes the unlocked null check never sees a half-built instance.
     */
    private volatile static TransFormUtil transFormUtil;

    public static TransFormUtil getInstance(){
        if (transFormUtil == null){
            synchronized (TransFormUtil.class){
                if (transFormUtil == null){
                    transFormUtil = new TransFormUtil();
                }
            }
        }
        return transFormUtil;
    }

}
