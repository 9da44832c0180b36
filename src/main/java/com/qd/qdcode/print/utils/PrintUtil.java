/*
 * Splits a combined print string from a transaction record on a marker, returning null when the
 * string is empty or lacks the marker.
 */
package com.qd.qdcode.print.utils;

import android.text.TextUtils;

public class PrintUtil {

    /**
     * 针对交易记录中一串组合的打印信息，用某个标识符对其进行切割后，输出数组
     */
    public static String[] getOtherPrintInfoArray(String flagStr, String printInfo){
        if(!TextUtils.isEmpty(printInfo) && printInfo.contains(flagStr)){
            String[] printArray = printInfo.split(flagStr);
            return printArray;
        }
        return null;
    }
}
