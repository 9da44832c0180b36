/*
 * Public static fields shared process-wide; each write replaces the last value.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.model;

/**
 * 最近一次寻卡事件：类型（3 IC，5 非接）及状态
 */
public class PosEvent {

    public static int eventType;

    public static int nfcStatus;

    public static int icStatus;
}
