/*
 * Builds the option Bundle for PIN entry, each setter writing one key. create() presets timeout
 * 60, minLen 0 and maxLen 12, and any later setter overwrites its key.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

import android.os.Bundle;

/**
 * 密码键盘配置，getConfig() 的 Bundle 传给密码键盘应用
 */
public class PinPadConfig {

    /**
     * getConfig returns this same Bundle, not a copy, so setters called after getConfig still
     * change what the holder of the Bundle sees.
     */
    private final Bundle bundle = new Bundle();

    public static PinPadConfig create() {
        PinPadConfig config = new PinPadConfig();
        config.setTimeout(60);
        config.setMinLen(0);
        config.setMaxLen(12);
        return config;
    }

    public PinPadConfig setTimeout(int timeout) {
        bundle.putInt("timeout", timeout);
        return this;
    }

    /**
     * The is-prefixed methods are setters: each writes a boolean key and returns this for
     * chaining. setTimeout also chains, while setCardNum, setAmount, setMinLen, setMaxLen and
     * setKeyIndex return void and end a chain.
     */
    public PinPadConfig isTurnOnSound(boolean on) {
        bundle.putBoolean("sound", on);
        return this;
    }

    public PinPadConfig isOfflinePin(boolean offline) {
        bundle.putBoolean("offlinePin", offline);
        return this;
    }

    public PinPadConfig isDisplayBar(boolean display) {
        bundle.putBoolean("displayBar", display);
        return this;
    }

    public void setCardNum(String cardNum) {
        bundle.putString("cardNum", cardNum);
    }

    public void setAmount(long amount) {
        bundle.putLong("amount", amount);
    }

    public void setMinLen(int minLen) {
        bundle.putInt("minLen", minLen);
    }

    public void setMaxLen(int maxLen) {
        bundle.putInt("maxLen", maxLen);
    }

    public void setKeyIndex(int keyIndex) {
        bundle.putInt("keyIndex", keyIndex);
    }

    public Bundle getConfig() {
        return bundle;
    }
}
