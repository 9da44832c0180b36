package com.cylalix.smartpos.support.posservice;

import com.cylalix.smartpos.service.v30.CcidListener;

/**
 * v30 服务的 CCID 回调，转交给 SDK 的 TYCcidListener
 */
public abstract class TYCcidDelegateV30 extends CcidListener.Stub {

    @Override
    public abstract byte[] onCcidReceived(byte cmd, byte desMark, byte[] data);
}
