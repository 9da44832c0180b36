/*
 * Validates and grades passwords with regular expressions: one check enforces the three-of-four
 * character-kind rule, while two classifiers report which kinds a password mixes, as a level
 * constant or as a label.
 */
package com.qd.emalls_retail.common.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtil {

    /**  低级  */
    public static final int LOW_LEVEL = 1;
    /**  中级 */
    public static final int MIDDLE_LEVEL = 2;
    /**  高级 */
    public static final int HIGH_LEVEL = 3;

    /**
     * 8-16位，数字、大写字母、小写字母、符号(@*.,)至少三种组合
     * @param password
     */
    public static boolean isPassword(String password){
        // Negative lookaheads reject strings built from only one kind or only two kinds, so at
        // least three of digits, upper case, lower case and @*., must appear; abcD1234 passes,
        // abcd1234 fails.
        String rule="^(?!\\d+$)(?![A-Z]+$)(?![a-z]+$)(?![\\@\\*\\.\\,]+$)(?![\\dA-Z]+$)(?![\\da-z]+$)(?![\\d\\@\\*\\.\\,]+$)(?![A-Za-z]+$)(?![A-Z\\@\\*\\.\\,]+$)(?![a-z\\@\\*\\.\\,]+$)[A-Za-z0-9\\@\\*\\.\\,]{8,16}$";
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * The first matching branch wins, narrowest first: abc12345 gives MIDDLE_LEVEL and a1@b2#c3
     * gives HIGH_LEVEL; a length outside 8 to 16 or a character outside ASCII letters, digits and
     * punctuation keeps LOW_LEVEL.
     */
    public static int getPswLevel(String str){
        //  等级初始化为1
        int level = LOW_LEVEL;
        if(TextUtils.isEmpty(str)){
            return level;
        }
        //  数字
        if(str.matches("^\\d{8,16}$")){
            level = LOW_LEVEL;
        }
        //  字母
        else if(str.matches("^[\\p{Alpha}]{8,16}$")){
            level = LOW_LEVEL;
        }
        //  特殊符号
        else if(str.matches("^[\\p{Punct}]{8,16}$")){
            level = LOW_LEVEL;
        }
        //  数字+字母
        else if(str.matches("^[a-zA-Z0-9]{8,16}$")){
            level = MIDDLE_LEVEL;
        }
        //  特殊符号+数字
        else if(str.matches("^[\\p{Punct}0-9]{8,16}$")){
            level = MIDDLE_LEVEL;
        }
        //  特殊符号+字母
        else if(str.matches("^[\\p{Punct}a-zA-Z]{8,16}$")){
            level = MIDDLE_LEVEL;
        }
        //  特殊符号+字母+数字
        else if(str.matches("^[\\p{Punct}a-zA-Z0-9]{8,16}$")){
            level = HIGH_LEVEL;
        }
        return level;

    }

    /**
     * Same first-match chain as getPswLevel, but yields a label, or an empty string when nothing
     * matches, such as for a seven-character input.
     */
    public static String testPswLevel(String str){
        String rule="";

        //  数字
        if(str.matches("^\\d{8,16}$")){
            rule= "数字";
        }
        //  字母
        else if(str.matches("^[\\p{Alpha}]{8,16}$")){
            rule= "字母";
        }
        //  特殊符号
        else if(str.matches("^[\\p{Punct}]{8,16}$")){
            rule= "符号";
        }
        //  数字+字母
        else if(str.matches("^[a-zA-Z0-9]{8,16}$")){
            rule= "数字+字母";
        }
        //  特殊符号+字母
        else if(str.matches("^[\\p{Punct}a-zA-Z]{8,16}$")){
            rule= "符号+字母";
        }
        //  特殊符号+数字
        else if(str.matches("^[\\p{Punct}0-9]{8,16}$")){
            rule= "符号+数字";
        }
        //  特殊符号+字母+数字
        else if(str.matches("^[\\p{Punct}a-zA-Z0-9]{8,16}$")){
            rule= "符号+字母+数字";
        }
        return rule;

    }
}
