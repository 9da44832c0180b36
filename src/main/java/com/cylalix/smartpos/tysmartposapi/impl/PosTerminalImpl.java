/*
 * Implements the POS terminal interface as a lazily built singleton whose methods mostly check
 * arguments and then delegate to one PosTerminalHelper, built from the device and terminal APIs
 * inherited from BasePos. Install and uninstall answers come back as text and count as success
 * when they start with SUCCESS in any letter case. Secure-element style calls return a status word
 * where 0x9000 is rewritten to 0 and parameter errors are reported as 2. Many methods fall back to
 * false or null when the helper is absent, though several call it without that check. The listener
 * variants of install and uninstall repeat the synchronous checks on a background thread.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PosTerminalHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.pos.InstallListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.Permission;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * POS终端管理接口实现<br>
 * 提供获取设备信息，设置系统时间，设置APN，第三方APP进行安装卸载等操作
 *
 */
public class PosTerminalImpl extends BasePos implements PosTerminal {
    private final String TAG = "PosTerminalImpl";

    /**
     * Created once in the constructor and shared by every method; all hardware and system work
     * goes through it.
     */
    private final PosTerminalHelper mPosTerminalHelper;
    private static PosTerminalImpl posTerminal;

    private PosTerminalImpl() {
        mPosTerminalHelper = PosTerminalHelper.getInstance(getDeviceApi(), getTerminalApi());
    }

    /**
     * The outer test avoids locking after first creation; the inner test keeps two threads that
     * both saw null from building two instances.
     */
    public static PosTerminalImpl getInstance() {
        if (posTerminal == null) {
            synchronized (PosTerminalImpl.class) {
                if (posTerminal == null) {
                    posTerminal = new PosTerminalImpl();
                }
            }
        }
        return posTerminal;
    }

    @Override
    public void setLogLevel(int flag) {
        // Changes the level on the static TYLog logger, so it affects logging across the whole
        // SDK, not only this object.
        TYLog.setLogLevel(flag);
    }

    @Override
    public String getDeviceSN() {
        return mPosTerminalHelper.getDeviceSN();
    }

    @Override
    public String getDevicePN() {
        return mPosTerminalHelper.getDevicePN();
    }

    @Override
    public String getDeviceKSN() {
        return mPosTerminalHelper.getDeviceKSN();
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return mPosTerminalHelper.getDeviceInformation();
    }

    @Override
    public boolean settingsConfiguration(SettingsOptions options) {
        return mPosTerminalHelper.settingsConfiguration(options);
    }

    @Override
    public boolean installApp(String path) {
        // Blank or whitespace-only paths and files that do not exist return false before the
        // helper is asked to install anything.
        if (path == null || path.trim().length() == 0) {
            TYLog.e(TAG, "file path null");
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            TYLog.e(TAG, "target file not exists");
            return false;
        }
        if (mPosTerminalHelper != null) {
            String res = mPosTerminalHelper.appInstall(path);
            // Matching is on the upper-cased prefix, so an answer of "Success: ok" counts as
            // installed, while null or any other text gives false.
            return res != null
                    && res.toUpperCase(Locale.getDefault()).startsWith("SUCCESS");
        }
        return false;
    }

    @Override
    public void installApp(String path, final InstallListener listener) {
        // AsyncTask.execute runs the work on AsyncTask's default background executor, so the
        // listener is called off the caller's thread and after this method has returned.
        AsyncTask.execute(() -> {
            if (path == null || path.trim().length() == 0) {
                TYLog.e(TAG, "file path null");
                // Each early exit reports false with a short reason, in place of the bare false
                // the synchronous version returns.
                listener.onResult(false, "File path is null");
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                TYLog.e(TAG, "target file not exists");
                listener.onResult(false, "File not exists");
                return;
            }
            if (mPosTerminalHelper != null) {
                String res = mPosTerminalHelper.appInstall(path);
                if (res != null && res.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {
                    // On success and on failure alike, the listener receives the helper's raw
                    // answer text, which may be null.
                    listener.onResult(true, res);
                } else {
                    listener.onResult(false, res);
                }
            }
        });

    }

    @Override
    public boolean uninstallApp(String packageName) {
        if (packageName == null || packageName.trim().length() == 0) {
            TYLog.e(TAG, "packageName null");
            return false;
        }
        // Uninstalling is attempted only for a package the package manager can resolve; unknown
        // names return false without reaching the helper.
        if (!checkPackage(packageName)) {
            TYLog.e(TAG, "application not exists");
            return false;
        }
        if (mPosTerminalHelper != null) {
            String res = mPosTerminalHelper.appUninstall(packageName);
            return res != null
                    && res.toUpperCase(Locale.getDefault()).startsWith("SUCCESS");
        }
        return false;
    }

    @Override
    public void uninstallApp(String packageName, final InstallListener listener) {
        AsyncTask.execute(() -> {
            if (packageName == null || packageName.trim().length() == 0) {
                TYLog.e(TAG, "packageName null");
                listener.onResult(false, "Package name is null");
                return;
            }
            // Unlike the synchronous path, this branch reports to the listener without logging.
            if (!checkPackage(packageName)) {
                listener.onResult(false, "Application not installed");
                return;
            }
            if (mPosTerminalHelper != null) {
                String res = mPosTerminalHelper.appUninstall(packageName);
                if (res != null && res.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {
                    listener.onResult(true, res);
                } else {
                    listener.onResult(false, res);
                }
            }
        });
    }

    @Override
    public boolean setSystemClock(String yyyyMMddhhmmss) {
        boolean flag;
        // Only null, empty or wrong-length input is rejected; the value must be exactly 14
        // characters, matching the parameter name's pattern, and digits and ranges are left to the
        // helper. For example, a 12-character string returns false and never reaches the helper.
        if (yyyyMMddhhmmss == null || "".equals(yyyyMMddhhmmss)
                || yyyyMMddhhmmss.length() != 14) {
            flag = false;
            TYLog.e(TAG, "call method setSystemClock, datetime format error .");
        } else {
            flag = mPosTerminalHelper.setSystemClock(yyyyMMddhhmmss);
        }
        return flag;
    }

    @Override
    public boolean disableStatusBar(int[] what) {
        boolean flag;
        // A null or empty array returns false; otherwise the helper is called and true is returned
        // whatever it does.
        if (what == null || what.length == 0) {
            flag = false;
            TYLog.e(TAG, "call method disableStatusBar, param is null .");
        } else {
            mPosTerminalHelper.disableStatusBar(what);
            flag = true;
        }
        return flag;
    }

    @Override
    public void reboot() {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.reboot();
        }
    }

    @Override
    public void recovery() {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.recovery();
        }
    }

    @Override
    public boolean setAPN(String name, String apn, String username, String password) {
        // Passes the BasePos context because the helper needs it for the APN change.
        return mPosTerminalHelper.setAPN(getContext(), name, apn, username, password);
    }

    @Override
    public int writeCustomData(int dataIndex, String data) {
        // Starts at 1, which is what callers get when no response comes back from the helper.
        int result = 1;

        // Only slots 0 and 1 exist; any other index or null data returns 2 at once. For example,
        // index 2 with valid data gives 2.
        if ((dataIndex != 0 && dataIndex != 1) || data == null) {
            TYLog.e(TAG, "params error !");
            return 2;
        }
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.writeCustomData(dataIndex, data);
        }

        if (commandResponseData != null) {
            result = commandResponseData.getStatusCode();
            // The status word 0x9000 becomes 0; every other status code passes through unchanged,
            // so callers see 0 for success and the raw code otherwise.
            if (result == 0x9000) {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public OperationResult readCustomData(int dataIndex) {
        OperationResult result = new OperationResult();
        // Indexes other than 0 and 1 give status 2 with no data.
        if (dataIndex != 0 && dataIndex != 1) {
            result.setStatusCode(2);
            return result;
        }
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.readCustomData(dataIndex);
        }

        // With no response, the new result is returned untouched, so its status is whatever
        // OperationResult defaults to.
        if (commandResponseData != null) {
            int statuscode = commandResponseData.getStatusCode();
            if (statuscode == 0x9000) {
                // The payload is cast to String, so the helper's readCustomData response must
                // carry a String on success.
                String data = (String) commandResponseData.getData();
                result.setStatusCode(0);
                result.setData(data);
            } else {
                result.setStatusCode(statuscode);
            }
        }

        return result;
    }

    @Override
    public OperationResult transceive(String command) {

        // The command text is converted to bytes with GPMethods.str2bytes and sent through the
        // private transmit, which maps the status word.
        return transmit(GPMethods.str2bytes(command));
    }
    
    @Override
    public byte[] transceive(byte[] command){
        // The byte-array overload skips transmit entirely and returns the helper's raw bytes with
        // no status mapping.
        return mPosTerminalHelper.transceive(command);
    }

    @Override
    public boolean setProperties(String key, String value) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.setProperties(key, value);
        }
        return false;
    }

    @Override
    public String getProperties(String key, String def) {
        if (mPosTerminalHelper != null) {
            // The caller's default value is used only by the helper; if the helper is absent this
            // returns null rather than def.
            return mPosTerminalHelper.getProperties(key, def);
        }
        return null;
    }

    @Override
    public void cancel() {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.cancel();
        }
    }

    @Override
    public void setCcidListener(TYCcidListener listener) {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.setCcidListener(listener);
        }
    }

    @Override
    public boolean isForeground(String packageName) {
        if (mPosTerminalHelper != null) {
            // Needs the context to look up which app is running in the foreground.
            return mPosTerminalHelper.isForeground(getContext(), packageName);
        }
        return false;
    }

    @Override
    public boolean switchAppEnable(String packageName, boolean enable) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.switchAppEnable(packageName, enable);
        }
        return false;
    }

    @Override
    public boolean setLauncherApp(String packageName) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.setLauncherApp(packageName);
        }
        return false;
    }

    @Override
    public boolean switchGPS(boolean enable) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.switchGPS(enable);
        }
        return false;
    }

    @Override
    public boolean startLogcat(LogcatFilter logcatFilter) {
        if (mPosTerminalHelper != null) {
            // Logcat capture needs the context; stopLogcat below uses it as well, so both calls
            // should be made on the same instance.
            return mPosTerminalHelper.startLogcat(getContext(), logcatFilter);
        }
        return false;
    }

    @Override
    public String stopLogcat(boolean needUpload) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.stopLogcat(getContext(), needUpload);
        }
        return null;
    }

    @Override
    public boolean isDebugMode() {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.isDebugMode();
        }
        return false;
    }

    @Override
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.setSecurityChipStartedListener(listener);
        }
    }

    @Override
    public boolean saveSysFile(String fileName, String content, boolean append) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.saveSysFile(fileName, content, append);
        }
        return false;
    }

    @Override
    public String loadSysFile(String fileName) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.loadSysFile(fileName);
        }
        return null;
    }

    @Override
    public boolean deleteSysFile(String fileName) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.deleteSysFile(fileName);
        }
        return false;
    }

    @Override
    public boolean isSysFileExist(String fileName) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.isSysFileExist(fileName);
        }
        return false;
    }

    @Override
    public boolean writeFile(String filePath, String content, boolean append) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.writeFile(filePath, content, append);
        }
        return false;
    }

    @Override
    public String readFile(String filePath) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.readFile(filePath);
        }
        return null;
    }

    @Override
    public boolean lockDevice(String content) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.lockDevice(content);
        }
        return false;
    }

    @Override
    public boolean unlockDevice() {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.unlockDevice();
        }
        return false;
    }

    @Override
    public boolean clearAppCache(String[] packageNames) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.clearAppCache(packageNames);
        }
        return false;
    }

    @Override
    public boolean setLanguage(String... param) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.setLanguage(param);
        }
        return false;
    }

    @Override
    public boolean setPermissions(String packageName, List<Permission> permissions) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.setPermissions(packageName, permissions);
        }
        return false;
    }

    @Override
    public boolean updateCertificateKey(String keyStr) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.updateCertificateKey(keyStr);
        }
        return false;
    }

    @Override
    public String getCertificateRandom() {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.getCertificateRandom();
        }
        return null;
    }

    @Override
    public boolean injectCertificate(int certificateType, String certificateStr, String certificateCheckValue) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.injectCertificate(certificateType, certificateStr, certificateCheckValue);
        }
        return false;
    }

    @Override
    public boolean updateScreenLock(String newKey, String oldKey) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.updateScreenLock(newKey, oldKey);
        }
        return false;
    }

    @Override
    public boolean setTimeZone(String timeZone) {
        boolean flag;
        // TextUtils.isEmpty rejects null and "" only; a blank string such as " " still reaches the
        // helper.
        if (TextUtils.isEmpty(timeZone)) {
            flag = false;
            TYLog.e(TAG, "call method setTimeZone, timeZone empty .");
        } else {
            flag = mPosTerminalHelper.setTimeZone(timeZone);
        }
        return flag;
    }
    @Override
    public boolean mountDisk() {
    	if(mPosTerminalHelper != null){
    		return mPosTerminalHelper.mountDisk();
    	}
    	return false;
    }
    @Override
    public boolean unmountDisk() {
    	if(mPosTerminalHelper != null){
    		return mPosTerminalHelper.unmountDisk();
    	}
    	return false;
    }
    
    @Override
    public boolean setWifiStaticIP(String wifiIP, String wifiNetmask,
    		String wifiGateway, String wifiDNS1, String wifiDNS2) {
    	if(mPosTerminalHelper != null){
    		return mPosTerminalHelper.setWifiStaticIP(wifiIP, wifiNetmask, wifiGateway, wifiDNS1, wifiDNS2);
    	}
    	return false;
    }
    
    @Override
    public void setKeyboardListener(KeyboardListener l) {
        if (mPosTerminalHelper != null){
            mPosTerminalHelper.setKeyboardListener(l);
        }
    }
    @Override
    public void installAppIfAvailable(String packageName) {
        // Null or empty names are logged and ignored; nothing is reported back to the caller.
        if (TextUtils.isEmpty(packageName)) {
            TYLog.e(TAG,"packageName is null");
            return;
        }
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.installAppIfAvailable(getContext(),packageName);
        }
    }

    /**
     * 应用包名检查:已安装返回true，否则返回false
     *
     * @param packageName 包名
     * @return boolean 是否已安装
     */
    private boolean checkPackage(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            // Without a context the lookup cannot run and the package is treated as missing.
            if (getContext() != null) {
                // GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept their
                // data, and a successful lookup means installed. Any name the manager cannot
                // resolve raises NameNotFoundException, which is logged and ends in false.
                getContext().getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            TYLog.w(TAG, e.getMessage());
        }
        return false;
    }

    private OperationResult transmit(byte[] command) {
        OperationResult operationResult = new OperationResult();
        // A null or empty command gives status 2 without calling the helper.
        if (command == null || command.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }

        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.transmit(command);
        }

        if (commandResponseData != null) {
            int statuscode = commandResponseData.getStatusCode();
            // The payload is read before the status check, and it must be a String or the cast
            // fails.
            String data = (String) commandResponseData.getData();
            if (statuscode == 0x9000) {
                operationResult.setStatusCode(0);//0-success
                // On success, data is copied only when it is non-empty, so an empty payload leaves
                // the result's data unset; failures carry only the raw status code, for example
                // 0x6A82 stays 0x6A82.
                if (data != null && data.length() > 0) {
                    operationResult.setData(data);
                }
            } else {
                operationResult.setStatusCode(statuscode);
            }
        }
        return operationResult;
    }

}
