/*
 * Single callback taking command, destination mark and payload, returning reply bytes.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.listener;

/**
 * CCID 数据监听，返回值作为应答
 */
public interface TYCcidListener {

    byte[] onCcidReceived(byte cmd, byte desMark, byte[] data);
}
