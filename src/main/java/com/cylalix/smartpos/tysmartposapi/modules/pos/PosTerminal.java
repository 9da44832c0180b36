/*
 * Declares terminal management. It covers device identity and information, and app install,
 * uninstall, enable and launcher control. It also sets the system clock, time zone, language, APN
 * and Wi-Fi static IP, and manages system files, custom data slots, logcat capture, certificates,
 * screen lock and raw command transceive. Most calls report success as a boolean. Install and
 * uninstall also have listener forms that return void and report through InstallListener.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import java.util.List;

/**
 * 终端管理模块接口
 */
public interface PosTerminal {

    void setLogLevel(int flag);

    String getDeviceSN();

    String getDevicePN();

    String getDeviceKSN();

    DeviceInformation getDeviceInformation();

    /**
     * SettingsUtils.settingsConfiguration has the same signature, returns false for null or empty
     * options, and stops at the first switch that fails.
     */
    boolean settingsConfiguration(SettingsOptions options);

    boolean installApp(String path);

    void installApp(String path, final InstallListener listener);

    boolean uninstallApp(String packageName);

    void uninstallApp(String packageName, final InstallListener listener);

    boolean setSystemClock(String yyyyMMddhhmmss);

    boolean disableStatusBar(int[] what);

    void reboot();

    void recovery();

    boolean setAPN(String name, String apn, String username, String password);

    int writeCustomData(int dataIndex, String data);

    OperationResult readCustomData(int dataIndex);

    /**
     * The String form returns an OperationResult, while the byte[] overload below returns the raw
     * reply bytes.
     */
    OperationResult transceive(String command);

    byte[] transceive(byte[] command);

    boolean setProperties(String key, String value);

    String getProperties(String key, String def);

    void cancel();

    void setCcidListener(TYCcidListener listener);

    boolean isForeground(String packageName);

    boolean switchAppEnable(String packageName, boolean enable);

    boolean setLauncherApp(String packageName);

    boolean switchGPS(boolean enable);

    boolean startLogcat(LogcatFilter logcatFilter);

    String stopLogcat(boolean needUpload);

    boolean isDebugMode();

    void setSecurityChipStartedListener(TYSecurityChipStartedListener listener);

    /**
     * The sys-file methods take only a file name, whereas writeFile and readFile take a full file
     * path.
     */
    boolean saveSysFile(String fileName, String content, boolean append);

    String loadSysFile(String fileName);

    boolean deleteSysFile(String fileName);

    boolean isSysFileExist(String fileName);

    boolean writeFile(String filePath, String content, boolean append);

    String readFile(String filePath);

    boolean lockDevice(String content);

    boolean unlockDevice();

    boolean clearAppCache(String[] packageNames);

    boolean setLanguage(String... param);

    /**
     * Takes Permission constants rather than raw strings, so only the five permissions that enum
     * lists can be passed.
     */
    boolean setPermissions(String packageName, List<Permission> permissions);

    boolean updateCertificateKey(String keyStr);

    String getCertificateRandom();

    boolean injectCertificate(int certificateType, String certificateStr, String certificateCheckValue);

    boolean updateScreenLock(String newKey, String oldKey);

    boolean setTimeZone(String timeZone);

    boolean mountDisk();

    boolean unmountDisk();

    boolean setWifiStaticIP(String wifiIP, String wifiNetmask, String wifiGateway, String wifiDNS1, String wifiDNS2);

    void setKeyboardListener(KeyboardListener l);

    void installAppIfAvailable(String packageName);
}
