/*
 * Wraps a PosServiceSupport and forwards each call to it unchanged. The calls cover system files,
 * app install and removal, clock and time zone, status bar, reboot and recovery, system
 * properties, LEDs, EMV AID and CAPK lists, listeners, network, device lock and other terminal
 * settings. No method adds checks, caching or conversion. Results and exceptions come straight
 * from the support object, so behaviour on null or invalid arguments is whatever the service does.
 * The only logic of its own is getHardwareConfig, which reads one fixed system property.
 */
package com.cylalix.smartpos.tysmartposapi.inner.api;

import android.content.Context;
import com.cylalix.smartpos.service.info.DeviceInfo;
import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.Permission;

import java.util.List;

/***
 * 终端系统接口：POS 服务中与安全芯片无关的功能
 */
public class TerminalApi {

    /**
     * 终端硬件配置串所在的系统属性
     */
    private static final String PROP_HARDWARE_CONFIG = "ro.config.hardware_config";

    /**
     * Set once in the constructor and used by every method. It is never checked for null, so a
     * null support object fails with a NullPointerException on the first call rather than at
     * construction.
     */
    private final PosServiceSupport mPosServiceSupport;

    public TerminalApi(PosServiceSupport posServiceSupport) {
        this.mPosServiceSupport = posServiceSupport;
    }

    public boolean saveSystemFile(String filePath, String fileData, boolean isAppend) {
        return mPosServiceSupport.saveSystemFile(filePath, fileData, isAppend);
    }

    public String loadSystemFile(String filePath) {
        return mPosServiceSupport.loadSystemFile(filePath);
    }

    public boolean deleteSystemFile(String filePath) {
        return mPosServiceSupport.deleteSystemFile(filePath);
    }

    public boolean isFileExist(String filePath) {
        return mPosServiceSupport.isFileExist(filePath);
    }

    /**
     * The service's result string is returned as-is; this layer does not interpret it.
     */
    public String installApp(String apkFileFullPath) {
        return mPosServiceSupport.installApp(apkFileFullPath);
    }

    public String appUninstall(String packageName) {
        return mPosServiceSupport.appUninstall(packageName);
    }

    public boolean setSystemClock(String dateTime) {
        return mPosServiceSupport.setSystemClock(dateTime);
    }

    public boolean setTimeZone(String timeZoneId) {
        return mPosServiceSupport.setTimeZone(timeZoneId);
    }

    /**
     * The flag array goes to the service unchanged, and its values are defined there.
     */
    public void disableStatusBar(int[] what) {
        mPosServiceSupport.disableStatusBar(what);
    }

    public void reboot() {
        mPosServiceSupport.reboot();
    }

    public void recovery() {
        mPosServiceSupport.recovery();
    }

    /**
     * def is forwarded with the key. getHardwareConfig uses this same path with an empty default.
     */
    public String getProperties(String key, String def) {
        return mPosServiceSupport.getProperties(key, def);
    }

    public boolean setProperties(String key, String value) {
        return mPosServiceSupport.setProperties(key, value);
    }

    /**
     * LedHelper.setLed forwards its on/off flag into the flash parameter here.
     */
    public void setLed(int lightName, boolean flash) {
        mPosServiceSupport.setLed(lightName, flash);
    }

    /**
     * The AID and CAPK methods work as a set: add takes a string, get returns the stored entries
     * as a list of byte arrays, and clear empties a list. The Ic and Rf variants call their own
     * service methods.
     */
    public void addAid(String aid) {
        mPosServiceSupport.addAid(aid);
    }

    public List<byte[]> getAids() {
        return mPosServiceSupport.getAids();
    }

    public void addIcAid(String aid) {
        mPosServiceSupport.addIcAid(aid);
    }

    public List<byte[]> getIcAids() {
        return mPosServiceSupport.getIcAids();
    }

    public void addRfAid(String aid) {
        mPosServiceSupport.addRfAid(aid);
    }

    public List<byte[]> getRfAids() {
        return mPosServiceSupport.getRfAids();
    }

    public void addCapk(String capk) {
        mPosServiceSupport.addCapk(capk);
    }

    public List<byte[]> getCapks() {
        return mPosServiceSupport.getCapks();
    }

    public void clearCAPKParam() {
        mPosServiceSupport.clearCAPKParam();
    }

    public void clearAIDParam() {
        mPosServiceSupport.clearAIDParam();
    }

    public void clearIcAIDParam() {
        mPosServiceSupport.clearIcAIDParam();
    }

    public void clearRfAIDParam() {
        mPosServiceSupport.clearRfAIDParam();
    }

    /**
     * The listener setters register the caller's object with the service.
     * CardReaderHelper.setCardSearchedListener comes through here.
     */
    public void setCardSearchedListener(final TYCardSearchedListener cardSearchedListener) {
        mPosServiceSupport.setCardSearchedListener(cardSearchedListener);
    }

    public void setCcidListener(final TYCcidListener ccidListener) {
        mPosServiceSupport.setCcidListener(ccidListener);
    }

    /**
     * Takes no listener; it installs the service-side listener. UpgradeDeviceImpl calls it before
     * a firmware switch so that the security chip restart can be picked up.
     */
    public void setPosServiceListener() {
        mPosServiceSupport.setPosServiceListener();
    }

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        mPosServiceSupport.setSecurityChipStartedListener(listener);
    }

    public boolean switchAppEnable(String pkgName, boolean enable) {
        return mPosServiceSupport.switchAppEnable(pkgName, enable);
    }

    public boolean switchGPS(boolean enable) {
        return mPosServiceSupport.switchGPS(enable);
    }

    /**
     * The Context is passed through to the service together with the APN fields.
     */
    public boolean setAPN(Context context, String name, String apn, String userName, String password) {
        return mPosServiceSupport.setAPN(context, name, apn, userName, password);
    }

    public DeviceInfo getDeviceInfo() {
        return mPosServiceSupport.getDeviceInfo();
    }

    public boolean lockDevice(String message) {
        return mPosServiceSupport.lockDevice(message);
    }

    public boolean unlockDevice() {
        return mPosServiceSupport.unlockDevice();
    }

    public boolean clearAppCache(String[] pkgName) {
        return mPosServiceSupport.clearAppCache(pkgName);
    }

    /**
     * Varargs arrive here as an array and are forwarded as that array.
     */
    public boolean setLanguage(String... language) {
        return mPosServiceSupport.setLanguage(language);
    }

    public boolean setPermissions(String pkgName, List<Permission> permissions) {
        return mPosServiceSupport.setPermissions(pkgName, permissions);
    }

    public boolean updateScreenLock(String newPassword, String oldPassword) {
        return mPosServiceSupport.updateScreenLock(newPassword, oldPassword);
    }

    public boolean mountDisk() {
        return mPosServiceSupport.mountDisk();
    }

    public boolean unmountDisk() {
        return mPosServiceSupport.unmountDisk();
    }

    public boolean setWifiStaticIP(String ip, String netmask, String gateway, String dns1, String dns2) {
        return mPosServiceSupport.setWifiStaticIP(ip, netmask, gateway, dns1, dns2);
    }

    public List<String> getExceptionPan() {
        return mPosServiceSupport.getExceptionPan();
    }

    public boolean addExceptionPan(String pan) {
        return mPosServiceSupport.addExceptionPan(pan);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        mPosServiceSupport.setKeyboardListener(keyboardListener);
    }

    public String getVersionName() {
        return mPosServiceSupport.getVersionName();
    }

    public boolean switchSettingsConfig(int code, boolean enable) {
        return mPosServiceSupport.switchSettingsConfig(code, enable);
    }

    /**
     * Forwards to querySystemFiles, the plural name on the support side.
     */
    public String[] querySystemFile(String fileDirectory) {
        return mPosServiceSupport.querySystemFiles(fileDirectory);
    }

    /**
     * 终端硬件配置串，未配置时为空串
     */
    public String getHardwareConfig() {
        // Goes through the same getProperties path as the public method, with a fixed key.
        return mPosServiceSupport.getProperties(PROP_HARDWARE_CONFIG, "");
    }
}
