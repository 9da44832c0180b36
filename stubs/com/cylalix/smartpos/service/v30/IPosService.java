/*
 * Stand-in for the terminal POS service binder interface (com.cylalix.smartpos.service.v30.IPosService), as the SDK reaches it
 * through SmartPosService.get(). The calls are served in-process by PosServiceHost.
 */
package com.cylalix.smartpos.service.v30;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.cylalix.smartpos.service.info.AppInfo;
import com.cylalix.smartpos.service.info.BatteryInfo;
import com.cylalix.smartpos.service.info.CpuInfo;
import com.cylalix.smartpos.service.info.DeviceInfo;
import com.cylalix.smartpos.service.info.MemoryInfo;
import com.cylalix.smartpos.service.info.NetworkInfo;
import com.cylalix.smartpos.service.info.StorageInfo;
import com.cylalix.smartpos.service.info.TrafficInfo;

import java.util.List;

/**
 * POS 服务（v30 接口）
 */
public interface IPosService extends IInterface {

    byte[] transceive(byte[] data) throws RemoteException;

    void cancel() throws RemoteException;

    boolean writeFile(String path, String data, boolean append) throws RemoteException;

    String readFile(String path) throws RemoteException;

    boolean deleteFile(String path) throws RemoteException;

    boolean isFileExist(String path) throws RemoteException;

    String[] querySystemFiles(String dir) throws RemoteException;

    String appInstall(String apkPath) throws RemoteException;

    String appUninstall(String packageName) throws RemoteException;

    boolean switchAppEnable(String packageName, boolean enable) throws RemoteException;

    boolean clearAppCache(String[] packageNames) throws RemoteException;

    boolean setPermissions(String packageName, List<String> permissions) throws RemoteException;

    boolean setSystemClock(String dateTime) throws RemoteException;

    boolean setTimeZone(String timeZoneId) throws RemoteException;

    void hideNavigation(int[] what) throws RemoteException;

    void reboot() throws RemoteException;

    void recovery() throws RemoteException;

    String getProperties(String key, String def) throws RemoteException;

    boolean setProperties(String key, String value) throws RemoteException;

    void setLed(int light, boolean on) throws RemoteException;

    String getVersionName() throws RemoteException;

    boolean switchGPS(boolean enable) throws RemoteException;

    boolean setAPN(String name, String apn, String user, String password) throws RemoteException;

    boolean switchSettingsConfig(int code, boolean enable) throws RemoteException;

    boolean lockDevice(String message) throws RemoteException;

    boolean unlockDevice() throws RemoteException;

    boolean setLanguage(String language, boolean first) throws RemoteException;

    boolean updateScreenLock(String newPassword, String oldPassword) throws RemoteException;

    boolean mountDisk() throws RemoteException;

    boolean unmountDisk() throws RemoteException;

    boolean setWifiStaticIP(String ip, String netmask, String gateway, String dns1, String dns2) throws RemoteException;

    List<AppInfo> getAppInfo() throws RemoteException;

    BatteryInfo getBatteryInfo() throws RemoteException;

    CpuInfo getCpuInfo() throws RemoteException;

    DeviceInfo getDeviceInfo() throws RemoteException;

    MemoryInfo getMemoryInfo() throws RemoteException;

    NetworkInfo getNetworkInfo() throws RemoteException;

    StorageInfo getStorageInfo() throws RemoteException;

    TrafficInfo getTrafficInfo(long beginTime, long endTime) throws RemoteException;

    void setPosServiceListener(PosServiceListener listener) throws RemoteException;

    void setCcidListener(CcidListener listener) throws RemoteException;

    /**
     * Binder side of the service
     */
    abstract class Stub extends Binder implements IPosService {

        private static final String DESCRIPTOR = "com.cylalix.smartpos.service.v30.IPosService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In this stub, only a Stub object created in the same process is returned. Any other
         * binder makes queryLocalInterface give null, so null comes back. An AIDL-generated Stub
         * differs: it wraps such a binder in a proxy that forwards calls. This stub also defines
         * no onTransact, so incoming transactions are not dispatched to the interface methods.
         */
        public static IPosService asInterface(IBinder binder) {
            return binder == null ? null : (IPosService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
