// Stand-in for AndPermission 1.x (com.yanzhenjie.permission): the permission groups the app asks for.
package com.yanzhenjie.permission;

import android.Manifest;

/**
 * The library's Permission also defines CALENDAR, CONTACTS, PHONE, SENSORS and SMS groups, which
 * this stub omits.
 */
public final class Permission {

    public static final String[] CAMERA = {Manifest.permission.CAMERA};

    public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Permission() {
    }
}
