/*
 * Holds one string key, and its value is the same text as its name.
 */
package com.qd.qdcode.payment.constants;

/**
 * 随约行
 */
public class GlobeBillConst {

    public static final String KEY_LOCAL_TN = "KEY_LOCAL_TN";

}
