/*
 * A single shared facade for terminal operations that sends each call to one of two backends: a
 * device API for serial, key serial, custom-data, APDU and certificate work, and a terminal API
 * for system settings, apps, files, locking and the rest. The device API may be null. Methods that
 * need it then return null or false or do nothing, while the serial and model number fall back to
 * the terminal API instead. It also holds one logcat session between startLogcat and stopLogcat.
 * It builds paths under a fixed system directory for the sys-file methods.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.Permission;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.VersionInfoController;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.TYLogcat;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsUtils;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.List;

public class PosTerminalHelper {
    private final String TAG = getClass().getSimpleName();
    /**
     * Joined by plain concatenation in the sys-file methods, so "cfg.txt" becomes
     * "/data/system/cfg.txt"; the trailing slash keeps the name from running into the directory.
     */
    public static final String SYS_FILE_PATH = "/data/system/";
    /**
     * May be null; each device-backed method checks it before use, whereas mTerminalApi is used
     * without a check.
     */
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    private static PosTerminalHelper mPosTerminalHelper;
    /**
     * Open logcat session: created lazily by startLogcat and dropped by stopLogcat, so at most one
     * is held at a time.
     */
    private TYLogcat mTyLogcat;

    private PosTerminalHelper(DeviceApi deviceApi, TerminalApi terminalApi) {
        this.mDeviceApi = deviceApi;
        this.mTerminalApi = terminalApi;
    }

    /**
     * Double-checked lazy singleton: only the first call's arguments are kept, and later calls
     * return that same instance whatever they pass.
     */
    public static PosTerminalHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mPosTerminalHelper == null) {
            synchronized (PosTerminalHelper.class) {
                if (mPosTerminalHelper == null) {
                    mPosTerminalHelper = new PosTerminalHelper(deviceApi, terminalApi);
                }
            }
        }
        return mPosTerminalHelper;
    }

    public String getDeviceSN() {
        if (mDeviceApi == null) {
            // Without a device backend the serial comes from the terminal's device info instead.
            return mTerminalApi.getDeviceInfo().getAndroidSN();
        } else {
            return mDeviceApi.getDeviceSN();
        }
    }

    public String getDevicePN() {
        if (mDeviceApi == null) {
            // The model is read from a system property with a null default, so an unset property
            // yields null.
            return mTerminalApi.getProperties("ro.config.ty_model", null);
        } else {
            return mDeviceApi.getDevicePN();
        }
    }

    public String getDeviceKSN() {
        // No terminal-API fallback here, unlike getDeviceSN and getDevicePN: without a device
        // backend the result is null.
        if (mDeviceApi == null) return null;
        return mDeviceApi.getUnionDefinedTerminalSN();
    }

    public DeviceInformation getDeviceInformation() {
        // Hands both backends, the device one possibly null, to DeviceInformation's own
        // getInstance.
        return DeviceInformation.getInstance(mDeviceApi, mTerminalApi);
    }

    public boolean settingsConfiguration(SettingsOptions settingsOptions) {
        // A new SettingsUtils is built on each call, so no settings state is kept in this helper.
        return new SettingsUtils(mTerminalApi).settingsConfiguration(settingsOptions);
    }

    public String appInstall(String appPath) {
        return mTerminalApi.installApp(appPath);
    }

    public String appUninstall(String appPackageName) {
        return mTerminalApi.appUninstall(appPackageName);
    }

    public boolean setSystemClock(String timeStr) {
        return mTerminalApi.setSystemClock(timeStr);
    }

    public boolean setTimeZone(String timeZone) {
        return mTerminalApi.setTimeZone(timeZone);
    }

    public void disableStatusBar(int[] flags) {
        mTerminalApi.disableStatusBar(flags);
    }

    public void reboot() {
        mTerminalApi.reboot();
    }

    public void recovery() {
        mTerminalApi.recovery();
    }

    public boolean setAPN(Context context, String apnName, String apn, String user, String password) {
        return mTerminalApi.setAPN(context, apnName, apn, user, password);
    }

    /**
     * Custom-data, transmit and transceive calls all need the device backend and return null when
     * it is absent, the same value a caller would see for an empty backend reply.
     */
    public CommandResponseData writeCustomData(int zone, String data) {
        if (mDeviceApi == null) return null;
        return mDeviceApi.writeCustomData(zone, data);
    }

    public CommandResponseData readCustomData(int zone) {
        if (mDeviceApi == null) return null;
        return mDeviceApi.readCustomData(zone);
    }

    public CommandResponseData transmit(byte[] data) {
        if (mDeviceApi == null) return null;
        return mDeviceApi.transmit(data);
    }

    public byte[] transceive(byte[] apduData){
        if(mDeviceApi == null) return null;
        return mDeviceApi.transceive(apduData);
    }

    public boolean setProperties(String key, String value) {
        return mTerminalApi.setProperties(key, value);
    }

    public String getProperties(String key, String defaultValue) {
        return mTerminalApi.getProperties(key, defaultValue);
    }

    public void cancel() {
        // Silently does nothing when there is no device backend.
        if (mDeviceApi != null) mDeviceApi.cancel();
    }

    public void setCcidListener(TYCcidListener listener) {
        mTerminalApi.setCcidListener(listener);
    }

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener securityListener) {
        mTerminalApi.setSecurityChipStartedListener(securityListener);
    }

    /**
     * Looks only at the top activity of the most recent task. Returns false for a null context, a
     * null package name, or a null or empty task list.
     */
    public boolean isForeground(Context context, String appPackageName) {
        if (context == null || appPackageName == null) {
            return false;
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 获取当前正在运行的Activity所属的包名（前台正在运行的应用包名）
            List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
            if (taskInfos != null && !taskInfos.isEmpty()) {
                // Index 0 is the most recent task, and getRunningTasks(1) asked for at most one.
                String topRunningActivityName = taskInfos.get(0).topActivity.getPackageName();
                return appPackageName.equals(topRunningActivityName);
            } else {
                return false;
            }
        }
    }

    public boolean switchAppEnable(String appPackageName, boolean enable) {
        return mTerminalApi.switchAppEnable(appPackageName, enable);
    }

    /**
     * A null or empty name falls back to com.android.launcher3. Returns the setProperties
     * result.
     */
    public boolean setLauncherApp(String launcherPackageName) {
        if (TextUtils.isEmpty(launcherPackageName)) {
            return setProperties("persist.sys.default.home", "com.android.launcher3");
        } else {
            return setProperties("persist.sys.default.home", launcherPackageName);
        }
    }

    public boolean switchGPS(boolean isOn) {
        return mTerminalApi.switchGPS(isOn);
    }

    public boolean startLogcat(Context context, LogcatFilter logcatFilter) {
        // An already open session is reused rather than replaced, and its startLogcat result is
        // returned.
        if (mTyLogcat == null) {
            mTyLogcat = new TYLogcat();
        }
        return mTyLogcat.startLogcat(context, logcatFilter);
    }

    public String stopLogcat(Context context, boolean isNeedUpload) {
        try {
            if (mTyLogcat == null) {
                // Stopping without a prior start logs an error and returns null.
                TYLog.e(TAG, "need start logcat first!");
                return null;
            } else {
                return mTyLogcat.stopLogcat(context, mTerminalApi, isNeedUpload);
            }
        } finally {
            // Runs on every exit, including when stopLogcat throws, so the next startLogcat always
            // creates a fresh TYLogcat.
            mTyLogcat = null;
        }
    }

    public boolean isDebugMode() {
       // Debug mode means the inner version string contains "userdebug"; any other string gives
       // false.
       return new VersionInfoController(mDeviceApi, mTerminalApi).getInner_Ver().contains("userdebug");
    }

    /*****************************关于/data/system/目录文件的访问*************************************/
    public boolean saveSysFile(String fileName, String content, boolean append) {
        String filePath = SYS_FILE_PATH + fileName;
        return mTerminalApi.saveSystemFile(filePath, content, append);
    }
    public String loadSysFile(String fileName) {
        String filePath = SYS_FILE_PATH + fileName;
        return mTerminalApi.loadSystemFile(filePath);
    }
    public boolean deleteSysFile(String fileName) {
        String filePath = SYS_FILE_PATH + fileName;
        return mTerminalApi.deleteSystemFile(filePath);
    }
    public boolean isSysFileExist(String fileName) {
        String filePath = SYS_FILE_PATH + fileName;
        return mTerminalApi.isFileExist(filePath);
    }

    /**
     * Unlike saveSysFile, takes the path as given and adds no prefix; both end in the same
     * saveSystemFile call.
     */
    public boolean writeFile(String filePath, String content, boolean append) {
        return mTerminalApi.saveSystemFile(filePath, content, append);
    }
    public String readFile(String filePath) {
        return mTerminalApi.loadSystemFile(filePath);
    }

    public boolean lockDevice(String message) {
        return mTerminalApi.lockDevice(message);
    }

    public boolean unlockDevice() {
        return mTerminalApi.unlockDevice();
    }

    public boolean clearAppCache(String[] packageNames) {
        return mTerminalApi.clearAppCache(packageNames);
    }

    public boolean setLanguage(String... languages) {
        return mTerminalApi.setLanguage(languages);
    }

    public boolean setPermissions(String appPackageName, List<Permission> permissions) {
        return mTerminalApi.setPermissions(appPackageName, permissions);
    }

    public boolean updateCertificateKey(String certificateKey) {
        // Certificate calls also depend on the device backend and return false or null without it.
        if (mDeviceApi == null) return false;
        return mDeviceApi.updateCertificateKey(certificateKey);
    }

    public String getCertificateRandom() {
        if (mDeviceApi == null) return null;
        return mDeviceApi.getCertificateRandom();
    }

    public boolean injectCertificate(int certType, String certificateFilePath, String certificateCheckValue) {
        if (mDeviceApi == null) return false;
        return mDeviceApi.injectCertificate(certType, certificateFilePath, certificateCheckValue);
    }

    public boolean updateScreenLock(String newScreenLockPassword, String oldScreenLockPassword) {
        return mTerminalApi.updateScreenLock(newScreenLockPassword, oldScreenLockPassword);
    }

    public boolean mountDisk() {
        return mTerminalApi.mountDisk();
    }

    public boolean unmountDisk() {
       return mTerminalApi.unmountDisk();
    }

    public boolean setWifiStaticIP(String ip, String mask, String gateway, String dns1, String dns2) {
        return mTerminalApi.setWifiStaticIP(ip,  mask,  gateway,  dns1,  dns2);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        mTerminalApi.setKeyboardListener(keyboardListener);
    }

    public void installAppIfAvailable(Context context, String appPackageName) {
        // Fire-and-forget: the broadcast is limited by setPackage to one receiving package and
        // carries the requested name under the "packageName" extra; no result comes back to the
        // caller.
        Intent intent = new Intent();
        intent.setAction("com.cylalix.action.MANUAL_INSTALL");
        intent.putExtra("packageName", appPackageName);
        intent.setPackage("com.cylalix.smartpos.appstore");
        context.sendBroadcast(intent);
    }
}
