/*
 * Runs each tag operation in its own session. open switches tag mode on, opens the NFC channel and
 * resets the card. The operation then runs, and close, called from a finally block, switches both
 * off again. Any failure during open undoes what was started, and the public method returns false
 * or null.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;

/**
 * 标签（NFC Tag，每页4字节）读写：打开标签模式及非接通道，复位卡片后操作，结束时关闭
 */
public class TagHelper {

    private static final int PAGE_SIZE = 4;

    private static TagHelper mTagHelper;
    private final DeviceApi mDeviceApi;

    private TagHelper(Context context, DeviceApi deviceApi) {
        this.mDeviceApi = deviceApi;
    }

    public static synchronized TagHelper getInstance(Context context, DeviceApi deviceApi) {
        if (mTagHelper == null) {
            mTagHelper = new TagHelper(context, deviceApi);
        }
        return mTagHelper;
    }

    private boolean open() {
        if (mDeviceApi == null) {
            return false;
        }
        // || stops at the first failure, so the channel is not opened when tag mode cannot be
        // switched on. close() still runs both switch-off steps.
        if (!mDeviceApi.tagSwitch(1) || !mDeviceApi.openNfcChannel()) {
            close();
            return false;
        }
        CommandResponseData reset = mDeviceApi.cardReset();
        if (reset.getStatusCode() == 0x9000) {
            return true;
        }
        close();
        return false;
    }

    private void close() {
        mDeviceApi.closeNfcChannel();
        mDeviceApi.tagSwitch(0);
    }

    public boolean writeTagData(int pageIndex, byte[] pageData) {
        if (pageData == null || pageData.length == 0 || !open()) {
            return false;
        }
        try {
            return mDeviceApi.writeTagData(pageIndex, pageData);
        } finally {
            close();
        }
    }

    /**
     * 从 pageAddress 页起读 len 字节（按整页读出）
     */
    public CommandResponseData readTagData(int pageAddress, int len) {
        if (!open()) {
            return null;
        }
        try {
            // Reads whole 4-byte pages, with the end page inclusive. len 10 gives 3 pages, from
            // pageAddress to pageAddress + 2. len 0 or less still reads one page.
            int pages = Math.max(1, (len + PAGE_SIZE - 1) / PAGE_SIZE);
            return mDeviceApi.readTagData(pageAddress, pageAddress + pages - 1);
        } finally {
            close();
        }
    }

    /**
     * 标签在场且能读出 UID
     */
    public boolean verifyTag() {
        if (!open()) {
            return false;
        }
        try {
            CommandResponseData uid = mDeviceApi.readTagUid();
            // The data is cast to String, so it must come back as a string. Success needs status
            // 0x9000 and a non-empty value.
            return uid.getStatusCode() == 0x9000 && uid.getData() != null && ((String) uid.getData()).length() > 0;
        } finally {
            close();
        }
    }
}
