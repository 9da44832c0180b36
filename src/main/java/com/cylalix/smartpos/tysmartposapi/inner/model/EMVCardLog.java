package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 卡片交易日志记录
 */
public class EMVCardLog {
}
