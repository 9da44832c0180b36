/*
 * Stand-in for the terminal POS service binder interface (com.cylalix.smartpos.service.IPosService), as the SDK reaches it
 * through SmartPosService.get(). The calls are served in-process by PosServiceHost.
 */
package com.cylalix.smartpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * POS 服务（旧版接口）
 */
public interface IPosService extends IInterface {

    byte[] transceive(byte[] data) throws RemoteException;

    void cancel() throws RemoteException;

    String loadSystemFile(String name) throws RemoteException;

    boolean saveSystemFile(String name, String data) throws RemoteException;

    boolean deleteSystemFile(String name) throws RemoteException;

    String[] querySystemFiles(String dir) throws RemoteException;

    String appInstall(String apkPath) throws RemoteException;

    String appUninstall(String packageName) throws RemoteException;

    boolean setSystemClock(String dateTime) throws RemoteException;

    void hideNavigation(int[] what) throws RemoteException;

    void reboot() throws RemoteException;

    boolean setProperties(String key, String value) throws RemoteException;

    void setLed(int light, boolean on) throws RemoteException;

    String getAPILevel() throws RemoteException;

    void setAIDParam(byte[] param) throws RemoteException;

    ByteArray getAIDParam() throws RemoteException;

    void clearAIDParam() throws RemoteException;

    void setICAIDParam(byte[] param) throws RemoteException;

    ByteArray getICAIDParam() throws RemoteException;

    void clearICAIDParam() throws RemoteException;

    void setRFAIDParam(byte[] param) throws RemoteException;

    ByteArray getRFAIDParam() throws RemoteException;

    void clearRFAIDParam() throws RemoteException;

    void setCAPKParam(byte[] param) throws RemoteException;

    ByteArray getCAPKParam() throws RemoteException;

    void clearCAPKParam() throws RemoteException;

    void setSecurityChipListener(PosServiceListener listener) throws RemoteException;

    void setMscCardListener(PosServiceListener listener) throws RemoteException;

    void setICCardListener(PosServiceListener listener) throws RemoteException;

    void setNFCCardListener(PosServiceListener listener) throws RemoteException;

    void setCcidListener(CcidListener listener) throws RemoteException;

    boolean switchAppEnable(String packageName, boolean enable) throws RemoteException;

    boolean switchGPS(boolean enable) throws RemoteException;

    /**
     * Binder side of the service
     */
    abstract class Stub extends Binder implements IPosService {

        private static final String DESCRIPTOR = "com.cylalix.smartpos.service.IPosService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPosService asInterface(IBinder binder) {
            return binder == null ? null : (IPosService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
