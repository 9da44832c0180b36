/*
 * Format checks for account fields: phone number, email, password strength and account name. Each
 * returns a boolean. isPhoneNo and isEmail return false on null, while the other two pass their
 * argument straight to a regex matcher.
 */
package com.qd.emalls_retail.common.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldValidateUtil {
    /**
     * 验证手机号是否符合格式
     * @param mobiles
     */
    public static boolean isPhoneNo(String mobiles) {
        // Only the length of 11 and the leading "1" are checked; the other characters are not
        // inspected.
        if(TextUtils.isEmpty(mobiles))
            return false;
        if (mobiles.length() != 11  || !mobiles.startsWith("1")) {
            return false;
        }
        return true;
    }

    public static boolean isEmail(String email){
        boolean flag = false;
        try
        {
            String check ;
            if (email.contains("qq")) {
                check = "^(?!_)[\\w-]{2,17}[a-zA-Z0-9]@qq.com$";
            } else if (email.contains("126") || email.contains("163")) {
                check = "^[a-zA-Z]\\w{4,16}[a-zA-Z0-9]@(126|163)\\.com(\\.cn)?$";
            } else if (email.contains("sina")) {
                check = "^(\\w*[a-zA-Z]+\\w*)*+@sina+(\\.com|\\.cn)+$";
            } else if (email.contains("yahoo")) {
                check = "^[a-zA-Z][\\w.]{3,31}+@yahoo+(\\.com|\\.cn)+$";
            } else if (email.contains("sohu")) {
                check = "^[a-z]\\w{3,15}+@sohu+(\\.com|\\.cn)+$";
            } else {
                check = "^\\w{3,32}+@+\\w{2,7}+[(.com)(.cn)]+$";
            }
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        }
        catch(Exception e)
        {
            flag = false;
        }
        return flag;
    }

    /**
     * 验证密码复杂度
     * @param psw
     */
    public static boolean isPsw(String psw) {
        // Accepts 8 to 16 characters containing at least two kinds among digits, letters and the
        // listed symbols. "abcd1234" matches the first pattern, "12345678!" matches the second,
        // and "abcdefgh" matches none.
        Pattern pattern1 = Pattern.compile("((?=.*[0-9])(?=.*[a-zA-Z]).{8,16})");
        Pattern pattern2 = Pattern.compile("((?=.*[0-9])(?=.*[,.!#$@&%^*]).{8,16})");
        Pattern pattern3 = Pattern.compile("((?=.*[a-zA-Z])(?=.*[,.!#$@&%^*]).{8,16})");
        Pattern pattern4 = Pattern.compile("((?=.*[a-zA-Z])(?=.*[0-9]).{8,16})");//第四种情况，数字加字母
        Matcher matcher1 = pattern1.matcher(psw);
        Matcher matcher2 = pattern2.matcher(psw);
        Matcher matcher3 = pattern3.matcher(psw);
        Matcher matcher4 = pattern4.matcher(psw);
        if (matcher1.matches()||matcher2.matches()||matcher3.matches()||matcher4.matches())
            return true;
        return false;
    }

    /**
     * 验证账号--6-18位字母数字
     * @param userName
     */
    public static boolean isUserName(String userName) {
        // Accepts 6 to 18 ASCII letters or digits and nothing else. "user01" passes, while
        // "user_01" fails on the underscore.
        Pattern p = Pattern.compile("^[0-9a-zA-Z]{6,18}$");
        Matcher m = p.matcher(userName);
        if(m.matches())
            return true;
        return false;
    }

}
