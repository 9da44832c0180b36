/*
 * Fills an OrderInfo with the app's package name and version from the Context, the store code, and
 * the trade and encrypt keys from AppUtil. It also sets the given device licence plus fixed
 * update-time and last-sign-in values.
 */
package com.qd.qdcode.utils;

import android.content.Context;

import com.qd.common.commonutils.PackageUtils;
import com.qd.qdcode.entity.OrderInfo;

public class PayUtil {

    /**
     * 设置基本信息
     */
    public static void setSandOrderInfo(Context context, OrderInfo orderInfo, String deviceLicence) {
        orderInfo.setPackageName(PackageUtils.getPackageName(context));
        orderInfo.setVersionName(PackageUtils.getVersionName(context));
        orderInfo.setUpdateTime("20240625");
        orderInfo.setNetId(AppUtil.getStoreCode());
        orderInfo.setLastSignInDate("00000000000000");
        orderInfo.setDeviceLicence(deviceLicence);
        orderInfo.setTradeKey(AppUtil.getTradeKey());
        orderInfo.setEncryptKey(AppUtil.getEncryptKey());

    }
}
