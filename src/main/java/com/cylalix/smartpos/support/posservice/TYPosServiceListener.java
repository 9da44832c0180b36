/*
 * Receives card-search and security-chip callbacks from the POS service and passes them to
 * listeners registered by the app. The RF and IC search callbacks first write the event type and
 * status into PosEvent's static fields, then notify the card listener. The magnetic-card callback
 * forwards its bytes without touching PosEvent. Security-chip start sets the
 * TYUpdate.isSecurityChipStart flag before notifying its listener. The EMV transaction callbacks
 * do nothing and return null or 0. Both listeners may be left unset; each callback then only logs
 * and updates the static state.
 */
package com.cylalix.smartpos.support.posservice;

import com.cylalix.smartpos.service.OnlineResult;
import com.cylalix.smartpos.service.PINResult;
import com.cylalix.smartpos.service.PosServiceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.List;

public class TYPosServiceListener extends PosServiceListener.Stub {
    private final String TAG = TYPosServiceListener.class.getSimpleName();
    /**
     * Null until the matching setter is called; every callback checks for null before forwarding.
     */
    private TYCardSearchedListener mCardSearchedListener;
    private TYSecurityChipStartedListener mSecurityChipStartedListener;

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
     * These EMV callbacks are empty: void ones do nothing, PIN and online results are null, and
     * int results are 0.
     */
    @Override
    public void getChannelType(int arg0) {
    }

    @Override
    public PINResult onCardHolderPwd(boolean isOnline, int leftTimes) {
        return null;
    }

    @Override
    public int onCertVerfiy(String certType, String certNumber) {
        return 0;
    }

    @Override
    public int onConfirmCardNo(String cardNo) {
        return 0;
    }

    @Override
    public int onConfirmEC() {
        return 0;
    }

    @Override
    public void onGetPinBlock(byte[] arg0) {
    }

    @Override
    public OnlineResult onOnlineProc() {
        return null;
    }

    @Override
    public void onPbocTerGetInputDisp(byte[] data) {
    }

    @Override
    public void onTransResult(int arg0, String arg1) {
    }

    @Override
    public int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) {
        return 0;
    }

    @Override
    public void onSearchMagCard(final byte[] arg0) {
        TYLog.i( TAG, ">>> onSearchMagCard <<<" );
        TYLog.i( TAG, "arg0 : " + GPMethods.bytesToHexString( arg0 ) );

        if (mCardSearchedListener != null) {
            mCardSearchedListener.onMAGCardSearched( arg0 );
        }
    }

    @Override
    public void onSearchRFCard(final byte[] status) {
        TYLog.d( TAG, ">>> onSearchRFCard <<<" );
        TYLog.i( TAG, "status : " + GPMethods.bytesToHexString( status ) );

        // Type 5 is the same code TYPosServiceListenerV30 stores for RF card events.
        PosEvent.eventType = 5;
        // Only the first byte is used as the status, so the array must hold at least one byte or
        // this throws before any listener is called.
        PosEvent.nfcStatus = status[0];
        if (mCardSearchedListener != null) {
            mCardSearchedListener.onRFCardSearched( status[0] );
        }
    }

    @Override
    public void onSearchSmartCard(final int status) {
        TYLog.i( TAG, ">>> onSearchSmartCard <<<" );
        TYLog.i( TAG, "status : " + status );

        // Type 3 is the same code TYPosServiceListenerV30 stores for IC card events.
        PosEvent.eventType = 3;
        PosEvent.icStatus = status;
        if (mCardSearchedListener != null) {
            mCardSearchedListener.onICCardSearched( status );
        }
    }

    @Override
    public void onSecurityChipStarted(final byte[] arg0) {
        TYLog.i( TAG, ">>> onSecurityChipStarted <<<" );
        TYLog.i( TAG, "arg0 : " + GPMethods.bytesToHexString( arg0 ) );

        // The flag is set whether or not a listener is registered, so TYUpdate sees the chip as
        // started even with no listener.
        TYUpdate.isSecurityChipStart = true;
        if (mSecurityChipStartedListener != null) {
            mSecurityChipStartedListener.onSecurityChipStarted( arg0 );
        }
    }
}
