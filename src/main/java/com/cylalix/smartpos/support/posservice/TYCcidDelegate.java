package com.cylalix.smartpos.support.posservice;

import com.cylalix.smartpos.service.CcidListener;

/**
 * 旧版服务的 CCID 回调，转交给 SDK 的 TYCcidListener
 */
public abstract class TYCcidDelegate extends CcidListener.Stub {

    @Override
    public abstract byte[] onCcidReceived(byte cmd, byte desMark, byte[] data);
}
