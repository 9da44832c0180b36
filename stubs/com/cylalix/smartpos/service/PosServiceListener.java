/*
 * Stand-in for the old POS service's callback binder interface (card search, security chip and
 * EMV kernel callbacks).
 */
package com.cylalix.smartpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface PosServiceListener extends IInterface {

    void getChannelType(int type) throws RemoteException;

    PINResult onCardHolderPwd(boolean isOnline, int leftTimes) throws RemoteException;

    int onCertVerfiy(String certType, String certNumber) throws RemoteException;

    int onConfirmCardNo(String cardNo) throws RemoteException;

    int onConfirmEC() throws RemoteException;

    void onGetPinBlock(byte[] pinBlock) throws RemoteException;

    OnlineResult onOnlineProc() throws RemoteException;

    void onPbocTerGetInputDisp(byte[] data) throws RemoteException;

    void onTransResult(int result, String message) throws RemoteException;

    int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) throws RemoteException;

    void onSearchMagCard(byte[] data) throws RemoteException;

    void onSearchRFCard(byte[] status) throws RemoteException;

    void onSearchSmartCard(int status) throws RemoteException;

    void onSecurityChipStarted(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements PosServiceListener {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
