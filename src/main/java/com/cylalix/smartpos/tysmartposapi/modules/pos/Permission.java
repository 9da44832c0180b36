/*
 * Maps each grantable permission to its Android permission string, which getValue returns.
 * PosTerminal.setPermissions takes a list of these constants, so only these five permissions can
 * be requested through it.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos;

/**
 * 可授予应用的运行时权限
 */
public enum Permission {
    CAMERA("android.permission.CAMERA"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE");

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
