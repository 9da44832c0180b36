/*
 * Checks whether location is turned on and opens the system location settings for a result.
 */
package com.qd.emalls_retail.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * @描述: GPS开关
 */
public class GpsUtil {

    /** 打开定位设置页的请求码（WebViewHostActivity 收到后重新申请定位） */
    public static final int REQUEST_OPEN_GPS = 38;

    /**
     * GPS或网络定位是否开启
     */
    public static boolean isOPen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts; a missing LocationManager counts as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 打开系统定位设置
     */
    public static void openGPS(Activity activity, String permissions) {
        // The result arrives in the activity's onActivityResult under REQUEST_OPEN_GPS.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_OPEN_GPS);
    }
}
