/*
 * Pads an amount string to twelve zero-filled digits, treating null or empty input as zero, so
 * "250" becomes "000000000250".
 */
package com.qd.qdcode.deivce.liandi.MPos;

import android.text.TextUtils;

import java.util.Locale;

public class LandiMPosUtil {

    public static String amountFormat(String amount){
        if (TextUtils.isEmpty(amount)){
            amount = "0";
        }
        return String.format(Locale.CHINA,"%012d",Long.valueOf(amount));
    }
}
