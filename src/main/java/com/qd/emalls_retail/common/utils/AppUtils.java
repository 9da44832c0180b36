/*
 * Static helpers for account screens and runtime permissions. Two length checks and a
 * weak-password test work on raw strings. isWeekPassword combines a keyword match, a minimum
 * length and isWeek, which counts consecutive characters and distinct characters. setPermission
 * drives an AndPermission request and shows text dialogs for the rationale and for a refusal.
 * goIntentSetting opens the app's system settings page when the user chooses to go there after a
 * refusal.
 */
package com.qd.emalls_retail.common.utils;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.qd.common.base.BaseActivity;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.dialog.BaseDialog;
import com.qd.emalls_retail.common.dialog.DialogUtils;
import com.qd.emalls_retail.common.listener.PermListener;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.LinkedHashSet;
import java.util.List;

public class AppUtils {

    /**
     * 密码长度是否为6-20位
     */
    public static boolean isNewPwdUnValid(String pwd) {
        boolean b1 = false;
        try {
            if (pwd.length() >= 6 && pwd.length() <= 20) {
                b1 = true;
            } else {
                b1 = false;
            }
        } catch (Exception e) {
            b1 = false;
        }
        return b1;
    }

    /**
     * 密码长度是否为6-20位
     */
    public static boolean isOldPwdUnValid(String pwd) {
        boolean b1 = false;
        try {
            if (pwd.length() >= 6 && pwd.length() <= 20) {
                b1 = true;
            } else {
                b1 = false;
            }
        } catch (Exception e) {
            b1 = false;
        }
        return b1;
    }

    /**
     * 判断是否为弱密码：admin、不足6位，或由连续字符、同一字符组成
     */
    public static boolean isWeekPassword(String password) {
        password = password.trim();
        //兼容admin
        return "admin".equalsIgnoreCase(password) || password.length() < 6 || isWeek(password);
    }

    /**
     * 6位以上大小写键盘上的字母以及数字组成的弱密码
     *
     * @param weekPassword 密码原文
     */
    private static boolean isWeek(String weekPassword) {
        char[] chars = weekPassword.toCharArray();
        //相邻且序号相差1的字符对数，如 123456 => 5
        int sameSum = 0;
        //前一个字符的序号
        int base;
        //统计数字、大写字母、小写字母中相邻且连续的字符
        for (int cIdx = 0; cIdx < chars.length; cIdx++) {
            if (cIdx == 0) {
                base = -999;
                continue;
            } else {
                base = chars[cIdx - 1] - 0;
            }
            // The sum of the pair's codes must fall in one of three windows. The double negation
            // below means the codes differ by exactly 1, so descending runs such as "654321" count
            // as well.
            int typex = (base + (chars[cIdx] - 0));
            if (((96 <= typex && typex <= 114) || (130 <= typex && typex <= 180) || (194 <= typex && typex <= 244))
                    && !(Math.abs(base - (chars[cIdx] - 0)) != 1)) {
                sameSum++;
            }
        }
        // Collects characters in first-seen order; only the number of distinct characters is used
        // afterwards.
        LinkedHashSet<Character> linkedHashSet = new LinkedHashSet<>();
        StringBuilder uniqueWeak = new StringBuilder();
        for (int idx = 0; idx < chars.length; idx++) {
            if (!linkedHashSet.contains(chars[idx])) {
                linkedHashSet.add(chars[idx]);
                uniqueWeak.append(chars[idx]);
            }
        }
        String rUniqueWeak = String.valueOf(uniqueWeak);
        // The password is not weak only if at least one pair breaks the run and there are at least
        // two distinct characters.
        if (sameSum != (chars.length - 1) && rUniqueWeak.length() > 1) {
            return false;
        }
        return true;
    }

    /**
     * permListener is called only when the permissions end up granted. It is not called after a
     * refusal dialog or when the user picks the ignore button.
     */
    public static void setPermission(BaseActivity mInstance, int request, String[] permissions, String faileTip, String rationaleTip, PermListener permListener){
        AndPermission.with(mInstance)
                .requestCode(request)
                .permission(permissions)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, List<String> grantPermissions) {
                        permListener.onSuccess();
                    }

                    @Override
                    public void onFailed(int requestCode, List<String> deniedPermissions) {
                        // The denied list is re-checked; if those permissions turn out to be held,
                        // the failure is treated as a grant.
                        if (AndPermission.hasPermission(mInstance, deniedPermissions)) {
                            permListener.onSuccess();
                        } else {
                            DialogUtils.showTextDialog(mInstance, faileTip, new BaseDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick(int type, View btn) {
                                    // Both buttons dismiss the activity's progress dialog; only
                                    // this one then opens the app's settings page.
                                    mInstance.stopProgressDialog();
                                    goIntentSetting(mInstance);
                                }
                            }, new BaseDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick(int type, View btn) {
                                    mInstance.stopProgressDialog();
                                }
                            },  mInstance.getResources().getString(R.string.to_set),  mInstance.getResources().getString(R.string.ignore));
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        DialogUtils.showTextDialog(mInstance, rationaleTip, new BaseDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int type, View btn) {
                                mInstance.stopProgressDialog();
                                // resume lets the paused request continue. The ignore button does
                                // not call it, and nothing is reported to permListener.
                                rationale.resume();
                            }
                        }, new BaseDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int type, View btn) {
                                mInstance.stopProgressDialog();
                            }
                        },  mInstance.getResources().getString(R.string.to_set),  mInstance.getResources().getString(R.string.ignore));
                    }
                })
                .start();
    }

    /**
     * 跳转去系统设置
     */
    public static void goIntentSetting(BaseActivity activity) {
        // Builds an application-details settings intent whose data is a package URI of the form
        // package:<package name>. A failure to start it is printed and otherwise ignored.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
