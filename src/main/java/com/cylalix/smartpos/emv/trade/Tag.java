package com.cylalix.smartpos.emv.trade;

/**
 * EMV 交易相关的标签（标记接口）
 */
public interface Tag {
}
