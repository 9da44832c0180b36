/*
 * Converts amounts between yuan and cents and formats them as text with two decimal places. Inputs
 * arrive either as doubles or as numeric strings; the cent-based methods divide by 100 and the
 * yuan-based ones multiply by 100. Some methods fall back to "0.00" or "" on empty or bad input,
 * while others let parse exceptions reach the caller.
 */
package com.qd.common.commonutils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class MoneyUtil {

    public static String moneyFomatWithTwoPoint(double num) {
        // "#.##" drops trailing zeros, so 12.50 prints as "12.5" and 3.0 prints as "3".
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(num);
    }

    public static String formatMoney(String amount){
        try {
            Double tmpAmount = Double.parseDouble(amount);
            DecimalFormat df = new DecimalFormat("0.00");
            return df.format(tmpAmount);
        } catch (Exception e) {
            // Null or non-numeric text lands here instead of throwing.
            return "0.00";
        }
    }

    public static String formatMoney(double amount){
        return formatMoney(String.valueOf(amount));
    }


    public static String moneyFormatFromCent(String u){
        if(TextUtils.isEmpty(u))
            return "0.00";
        double p = Double.parseDouble(u) / 100;
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(p);
    }


    public static String yuanToCent(String mMoney) {
        DecimalFormat df = new DecimalFormat("0");
        return df.format(Double.parseDouble(mMoney) * 100).toString();
    }


    /**
     * 把分转换成元
     * @return
     */
    public static String fen2yuan(String yuanStr){
        long yuan;
        if(TextUtils.isEmpty(yuanStr)){
            yuan = 0;
        }else{
            // Must be a whole number of cents; text such as "12.5" throws NumberFormatException to
            // the caller.
            yuan = Long.parseLong(yuanStr);
        }
        NumberFormat format  = NumberFormat.getCurrencyInstance(Locale.CHINA);
        format.setMaximumFractionDigits(2);//显示两位小数
        format.setMinimumFractionDigits(2);
        String money = format.format(BigDecimal.valueOf(yuan).divide(BigDecimal.valueOf(100)));
        // The currency format adds grouping, so "123456" becomes "1,234.56" once either form of
        // the currency sign is stripped.
        return money.replace("￥","").replace("\u00A5","");
    }

    /**
     * 把元转换成分
     * @param yuan
     * @return
     */
    public static int yuan2fen(double yuan){
        // Formatting with Locale.US keeps '.' as the separator so Double.valueOf can parse it; 0.5
        // becomes ".50", then 50.0, which rounds to 50.
        return (int) Math.round(Double.valueOf(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(yuan)) * 100);
    }


    /**
     * 获取金额显示
     * @param money 分
     * @return
     */
    public static String getShowMoney(String money) {
        if (TextUtils.isEmpty(money))
            return "";
        String showMoney;
        // Pads the cent digits to at least three places: "5" gives "0.05", "50" gives "0.50" and
        // "12345" gives "123.45".
        if(money.length()==1){
            showMoney = String.format(Locale.getDefault(),"0.0%s",money);
        }else if(money.length()==2){
            showMoney = String.format(Locale.getDefault(),"0.%s",money);
        }else{
            String last2 = money.substring(0,money.length()-2);
            String first = money.substring(money.length()-2);
            showMoney = String.format(Locale.getDefault(),"%s.%s",last2, first);
        }
        return showMoney;
    }
}
