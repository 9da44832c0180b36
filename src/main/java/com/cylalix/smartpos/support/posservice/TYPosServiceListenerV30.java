/*
 * Receives events from the v30 POS service as one integer type plus a byte array and routes them
 * by type. Type 11 marks the security chip as started and notifies its listener. Type 13 passes
 * one key byte to the keyboard listener. Types 2, 5 and 3 (magnetic, RF and IC card) first start
 * the pinpad service through InitPinpad, then update shared static card state, then notify the
 * card listener. That shared state is EmvTerminalImpl's isRF/isIC flags, PosEvent's type and
 * status, and the CardReaderHelper ATR. Any other type is only logged.
 */
package com.cylalix.smartpos.support.posservice;

import android.content.Intent;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.service.v30.PosServiceListener;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.inner.helper.CardReaderHelper;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class TYPosServiceListenerV30 extends PosServiceListener.Stub {
    private final String TAG = TYPosServiceListenerV30.class.getSimpleName();

    /**
     * Each listener is optional; a null one means the matching event updates static state and logs
     * only.
     */
    private TYCardSearchedListener mCardSearchedListener;
    private TYSecurityChipStartedListener mSecurityChipStartedListener;
    private KeyboardListener mKeyboardListener;

    /**
     * 设置
     *
     * @param securityChipStartedListener：监听
     */
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener securityChipStartedListener) {
        this.mSecurityChipStartedListener = securityChipStartedListener;
    }

    /**
     * 设置
     *
     * @param smartCardSearchListener：智能卡监听
     */
    public void setCardSearchedListener(TYCardSearchedListener smartCardSearchListener) {
        this.mCardSearchedListener = smartCardSearchListener;
    }

    /**
     * 设置键盘事件监听
     *
     * @param keyboardListener
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.mKeyboardListener = keyboardListener;
    }

    @Override
    public void onPosEvent(int type, byte[] data) {
        TYLog.d( TAG, "type : " + type );
        TYLog.d( TAG, "data : " + GPMethods.bytesToHexString( data ) );
        if (type == 11) {
            TYLog.d( TAG, ">>> security chip started <<<" );

            TYUpdate.isSecurityChipStart = true;
            if (mSecurityChipStartedListener != null) {
                mSecurityChipStartedListener.onSecurityChipStarted( data );
            }
        } else if (type == 13) {
            TYLog.d( TAG, ">>> onKeyDown <<<" );

            if (mKeyboardListener != null) {
                // The key code is byte 5 of the payload, so a key event must carry at least 6
                // bytes.
                mKeyboardListener.onKeyDown( data[5] );
            }
        } else if (type == 2){
            TYLog.d( TAG, ">>> onSearchMagCard <<<" );

            // Starts the pinpad service before the listener is notified, on every magnetic, RF or
            // IC event.
            InitPinpad.getInstance().init();//初始化pinpad
            // A magnetic card clears the stored ATR, so it no longer holds data from an earlier RF
            // or IC event.
            CardReaderHelper.cardAtr.setAtr( null );
            if (mCardSearchedListener != null) {
                mCardSearchedListener.onMAGCardSearched( data );
            }
        } else if (type == 5){
            TYLog.d( TAG, ">>> onSearchRFCard <<<" );

            InitPinpad.getInstance().init();//初始化pinpad
            // The RF status is byte 2 of the payload, so the array needs at least 3 bytes.
            byte status = data[2];
            // isRF and isIC are set as opposites, so only the most recent RF or IC event is
            // marked.
            EmvTerminalImpl.isRF = true;
            EmvTerminalImpl.isIC = false;
            PosEvent.nfcStatus = status;
            PosEvent.eventType = type;
            // The whole payload, not just the status byte, is stored as the ATR.
            CardReaderHelper.cardAtr.setAtr( data );
            if (mCardSearchedListener != null) {
                mCardSearchedListener.onRFCardSearched( status );
            }
        } else if (type == 3){
            TYLog.d( TAG, ">>> onSearchSmartCard <<<" );

            InitPinpad.getInstance().init();//初始化pinpad
            // Status is the low nibble of byte 2: 0x21 gives 1, and 0x9F gives 15.
            int status = data[2] & 0x0F;
            // Same steps as the RF branch with the flags reversed; status is an int from 0 to 15,
            // not a raw byte.
            EmvTerminalImpl.isIC = true;
            EmvTerminalImpl.isRF = false;
            PosEvent.icStatus = status;
            PosEvent.eventType = type;
            CardReaderHelper.cardAtr.setAtr( data );
            if (mCardSearchedListener != null) {
                mCardSearchedListener.onICCardSearched( status );
            }
        }
    }

    /**
     * 获取pinpad绑定
     */
    static class InitPinpad extends BasePos{
        private static InitPinpad initPinpad = null;
        /**
         * 获取单例对象
         */
        public static InitPinpad getInstance() {
            // Double-checked: the outer null test skips the lock once the instance exists, and the
            // inner test stops two threads from both creating one.
            if (null == initPinpad) {
                synchronized (InitPinpad.class) {
                    if (null == initPinpad) {
                        initPinpad = new InitPinpad();
                    }
                }
            }

            return initPinpad;
        }

        private InitPinpad() {
        }

        /**
         * Sends an explicit intent, matched by action and package, through BasePos's context;
         * repeated calls deliver another start request to a service that is already running.
         */
        private void init() {
            Intent intent = new Intent();
            intent.setAction("com.cylalix.tysecuritypin.EmptyService");
            intent.setPackage("com.cylalix.tysecuritypin");
            getContext().startService(intent);
        }
    }
}
