/*
 * Chinese prompt texts shown when a permission request fails or was refused earlier.
 */
package com.qd.emalls_retail.common.constant;

/**
 * 权限申请提示文字
 */
public class PermissionConstant {

    public static final String FAILE_TIP_PERMISSION = "权限申请失败，部分功能无法使用，请前往设置开启权限";

    public static final String RATIONALE_TIP_PERMISSION = "您已拒绝过该权限，使用该功能需要授予权限";
}
