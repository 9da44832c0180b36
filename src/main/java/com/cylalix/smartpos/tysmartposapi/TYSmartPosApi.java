/*
 * Gives one object access to the POS terminal's system functions and hardware by forwarding every
 * call to a device handle taken from a single BasePos built in the constructor. PosTerminal serves
 * system settings, files, apps, keys for the chip and raw commands, while separate handles serve
 * the card reader, EMV kernel, PIN pad, printer, scanner, beeper, LED, tag and firmware upgrade.
 * Each method writes an entry line, most of its arguments, the delegate's result and an exit line
 * through TYLog, then returns the delegate's value without changing it. Several arguments, such as
 * PINs, PANs, key values and passwords, are passed on without being logged. No state is kept
 * beyond the final handles, and the class imposes no call order, so any sequencing between calls,
 * such as between the numbered EMV step methods, is left to the caller and the delegates.
 */
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.model.Balance;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.modules.beeper.BeeperDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVDevice;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.led.LedDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.InstallListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.Permission;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerConfig;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerDevice;
import com.cylalix.smartpos.tysmartposapi.modules.tag.TagDevice;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.UpgradeDevice;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.tysecuritypin.customkeyboard.model.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Apart from the final handles this class holds no state. Every override logs with TAG, calls
 * exactly one delegate method and returns what that method returned. The one exception is
 * setLableAdcThreshold, which returns false for a null array without reaching the printer.
 */
public class TYSmartPosApi extends ITYSmartPosApi {

    /**
     * Resolved per instance from the runtime class, so logs from this class are tagged
     * TYSmartPosApi, while a subclass would log under its own simple name instead.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * The only object this class creates. The ten device handles below are all read from it, so
     * they come from the same BasePos built from the constructor's Context.
     */
    private final BasePos mBasePos;
    /**
     * Each handle is final and read once in the constructor. Later calls always reach the instance
     * BasePos returned at that moment, with no re-lookup and no null check at call time.
     */
    private final PosTerminal mPosTerminal;
    private final CardReaderDevice mCardReaderDevice;
    private final EMVDevice mEmvDevice;
    private final LedDevice mLedDevice;
    private final PinPadDevice mPinPadDevice;
    private final PrinterDevice mPrinterDevice;
    private final BeeperDevice mBeeperDevice;
    private final ScannerDevice mScannerDevice;
    private final UpgradeDevice mUpgradeDevice;
    private final TagDevice mTagDevice;

    /**
     * Package-private, so only code in this package can create the facade. mBasePos must be
     * assigned first because every other field is read from it. The Context goes to BasePos and is
     * not stored here. If a getter returned null, that would only show up as a
     * NullPointerException when a method using that handle is first called.
     */
    TYSmartPosApi(Context context) {
        mBasePos = new BasePos(context);
        mPosTerminal = mBasePos.getPosTerminal();
        mCardReaderDevice = mBasePos.getCardReaderDevice();
        mEmvDevice = mBasePos.getEMVDevice();
        mLedDevice = mBasePos.getLedDevice();
        mPinPadDevice = mBasePos.getPinPadDevice();
        mPrinterDevice = mBasePos.getPrinterDevice();
        mBeeperDevice = mBasePos.getBeeperDevice();
        mScannerDevice = mBasePos.getScannerDevice();
        mUpgradeDevice = mBasePos.getUpgradeDevice();
        mTagDevice = mBasePos.getTagDevice();
    }

    /**
     * The level reaches the terminal exactly as given. No range check happens here, so any int,
     * including a negative one, is passed to PosTerminal.
     */
    @Override
    public void setLogLevel(int level) {
        TYLog.d(TAG, "--->>> setLogLevel in");
        TYLog.d(TAG, "level : " + level);
        mPosTerminal.setLogLevel(level);
        TYLog.d(TAG, "--->>> setLogLevel out");
    }

    /**
     * Both the light id and the on/off flag are logged before the call. The LED device's boolean
     * is returned but, unlike most setters in this class, is not written to the log.
     */
    @Override
    public boolean setLed(int light, boolean isOn) {
        TYLog.d(TAG, "--->>> setLed in");
        TYLog.d(TAG, "light : " + light);
        TYLog.d(TAG, "isOn : " + isOn);
        boolean res = mLedDevice.setLed(light, isOn);
        TYLog.d(TAG, "--->>> setLed out");
        return res;
    }

    /**
     * Reads the serial number from PosTerminal. A null value is logged as the text null by string
     * concatenation rather than throwing, and is returned as-is.
     */
    @Override
    public String getDeviceSN() {
        TYLog.d(TAG, "--->>> getDeviceSN in");
        String sn = mPosTerminal.getDeviceSN();
        TYLog.d(TAG, "sn : " + sn);
        TYLog.d(TAG, "--->>> getDeviceSN out");
        return sn;
    }

    /**
     * Same pattern as getDeviceSN, reading the PN value from PosTerminal instead.
     */
    @Override
    public String getDevicePN() {
        TYLog.d(TAG, "--->>> getDevicePN in");
        String pn = mPosTerminal.getDevicePN();
        TYLog.d(TAG, "pn : " + pn);
        TYLog.d(TAG, "--->>> getDevicePN out");
        return pn;
    }

    /**
     * Returns the KSN string from PosTerminal without changing it; the value is written to the
     * debug log first.
     */
    @Override
    public String getDeviceKSN() {
        TYLog.d(TAG, "--->>> getDeviceKSN in");
        String ksn = mPosTerminal.getDeviceKSN();
        TYLog.d(TAG, "ksn : " + ksn);
        TYLog.d(TAG, "--->>> getDeviceKSN out");
        return ksn;
    }

    /**
     * The object is logged through its toString and returned as the same reference the terminal
     * gave back. This method makes no copy.
     */
    @Override
    public DeviceInformation getDeviceInformation() {
        TYLog.d(TAG, "--->>> getDeviceInformation in");
        DeviceInformation deviceInformation = mPosTerminal.getDeviceInformation();
        TYLog.d(TAG, "Device Information : " + deviceInformation);
        TYLog.d(TAG, "--->>> getDeviceInformation out");
        return deviceInformation;
    }

    /**
     * The options object itself is not logged, only the boolean outcome, so the log shows whether
     * the call worked but not what was requested.
     */
    @Override
    public boolean settingsConfiguration(SettingsOptions options) {
        TYLog.d(TAG, "--->>> settingsConfiguration in");
        boolean res = mPosTerminal.settingsConfiguration(options);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> settingsConfiguration out");
        return res;
    }

    /**
     * Synchronous overload that returns only once PosTerminal has produced its boolean. The
     * listener overload below returns void and hands an InstallListener to the terminal instead.
     */
    @Override
    public boolean installApp(String filePath) {
        TYLog.d(TAG, "--->>> installApp in");
        TYLog.d(TAG, "filePath : " + filePath);
        boolean res = mPosTerminal.installApp(filePath);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> installApp out");
        return res;
    }

    /**
     * Listener overload. This method returns as soon as PosTerminal.installApp returns, and the
     * exit line is logged at that point, which may come before any listener callback.
     */
    @Override
    public void installApp(String filePath, InstallListener listener) {
        TYLog.d(TAG, "--->>> installApp in");
        TYLog.d(TAG, "filePath : " + filePath);
        TYLog.d(TAG, "listener : " + listener);
        mPosTerminal.installApp(filePath, listener);
        TYLog.d(TAG, "--->>> installApp out");
    }

    /**
     * Boolean counterpart of the listener-based uninstall below. The package name is passed on
     * without checking here that such a package exists.
     */
    @Override
    public boolean uninstallApp(String packageName) {
        TYLog.d(TAG, "--->>> uninstallApp in");
        TYLog.d(TAG, "packageName : " + packageName);
        boolean res = mPosTerminal.uninstallApp(packageName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> uninstallApp out");
        return res;
    }

    /**
     * Uses the same InstallListener type as installApp, so one listener implementation can serve
     * both installs and uninstalls.
     */
    @Override
    public void uninstallApp(String packageName, InstallListener listener) {
        TYLog.d(TAG, "--->>> uninstallApp in");
        TYLog.d(TAG, "packageName : " + packageName);
        TYLog.d(TAG, "listener : " + listener);
        mPosTerminal.uninstallApp(packageName, listener);
        TYLog.d(TAG, "--->>> uninstallApp out");
    }

    /**
     * Served by the upgrade device rather than PosTerminal. Both paths and the listener are logged
     * and then passed on as given, so a null childFilePath reaches the delegate unchanged.
     */
    @Override
    public boolean upgradeFirmware(String mainFilePath, String childFilePath, FirmwareUpgradeListener listener) {
        TYLog.d(TAG, "--->>> upgradeFirmware in");
        TYLog.d(TAG, "mainFilePath : " + mainFilePath);
        TYLog.d(TAG, "childFilePath : " + childFilePath);
        TYLog.d(TAG, "listener : " + listener);
        boolean res = mUpgradeDevice.upgradeFirmware(mainFilePath, childFilePath, listener);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> upgradeFirmware out");
        return res;
    }

    /**
     * Also served by the upgrade device. Only the package path is passed, with no listener, so the
     * returned boolean is the only feedback this call gives.
     */
    @Override
    public boolean upgradeAndroidOS(String filePath) {
        TYLog.d(TAG, "--->>> upgradeAndroidOS in");
        TYLog.d(TAG, "filePath : " + filePath);
        boolean res = mUpgradeDevice.upgradeAndroidOS(filePath);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> upgradeAndroidOS out");
        return res;
    }

    /**
     * The time string is forwarded verbatim. Its format is whatever PosTerminal.setSystemClock
     * accepts; nothing is parsed or normalised here.
     */
    @Override
    public boolean setSystemClock(String time) {
        TYLog.d(TAG, "--->>> setSystemClock in");
        TYLog.d(TAG, "time : " + time);
        boolean res = mPosTerminal.setSystemClock(time);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setSystemClock out");
        return res;
    }

    /**
     * Arrays.toString logs the int flags, for example {1, 2} as [1, 2], and logs a null array as
     * null without throwing, before the array reaches the terminal.
     */
    @Override
    public boolean disableStatusBar(int[] what) {
        TYLog.d(TAG, "--->>> disableStatusBar in");
        TYLog.d(TAG, "what : " + Arrays.toString(what));
        boolean res = mPosTerminal.disableStatusBar(what);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> disableStatusBar out");
        return res;
    }

    /**
     * Void with no result. The exit line is only written if mPosTerminal.reboot returns control to
     * this thread.
     */
    @Override
    public void reboot() {
        TYLog.d(TAG, "--->>> reboot in");
        mPosTerminal.reboot();
        TYLog.d(TAG, "--->>> reboot out");
    }

    /**
     * As with reboot, nothing is returned, and the exit line depends on the terminal call
     * returning.
     */
    @Override
    public void recovery() {
        TYLog.d(TAG, "--->>> recovery in");
        mPosTerminal.recovery();
        TYLog.d(TAG, "--->>> recovery out");
    }

    /**
     * Both key and value are logged in full and then written through PosTerminal. The boolean
     * reports the terminal's outcome.
     */
    @Override
    public boolean setProperties(String key, String value) {
        TYLog.d(TAG, "--->>> setProperties in");
        TYLog.d(TAG, "key : " + key);
        TYLog.d(TAG, "value : " + value);
        boolean res = mPosTerminal.setProperties(key, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setProperties out");
        return res;
    }

    /**
     * defaultValue is handed to the terminal rather than applied here. This method never
     * substitutes it itself, so the returned string is exactly what PosTerminal produced.
     */
    @Override
    public String getProperties(String key, String defaultValue) {
        TYLog.d(TAG, "--->>> getProperties in");
        TYLog.d(TAG, "key : " + key);
        TYLog.d(TAG, "defaultValue : " + defaultValue);
        String res = mPosTerminal.getProperties(key, defaultValue);
        TYLog.d(TAG, "value : " + res);
        TYLog.d(TAG, "--->>> getProperties out");
        return res;
    }

    /**
     * Forwards only to PosTerminal.cancel. The card reader, EMV and PIN pad each have their own
     * cancel methods below, and this call does not invoke any of them.
     */
    @Override
    public void cancel() {
        TYLog.d(TAG, "--->>> cancel in");
        mPosTerminal.cancel();
        TYLog.d(TAG, "--->>> cancel out");
    }

    /**
     * Registers the listener on PosTerminal without logging it. A null listener is forwarded too,
     * with no check here.
     */
    @Override
    public void setCcidListener(TYCcidListener ccidListener) {
        TYLog.d(TAG, "--->>> setCcidListener in");
        mPosTerminal.setCcidListener(ccidListener);
        TYLog.d(TAG, "--->>> setCcidListener out");
    }

    /**
     * Handled like setCcidListener, but for the security chip start callback.
     */
    @Override
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        TYLog.d(TAG, "--->>> setSecurityChipStartedListener in");
        mPosTerminal.setSecurityChipStartedListener(listener);
        TYLog.d(TAG, "--->>> setSecurityChipStartedListener out");
    }

    /**
     * The whole content string is logged before saving, so large contents produce equally long log
     * lines. The append flag is passed through unchanged.
     */
    @Override
    public boolean saveSysFile(String fileName, String fileContent, boolean append) {
        TYLog.d(TAG, "--->>> saveSysFile in");
        TYLog.d(TAG, "fileName : " + fileName);
        TYLog.d(TAG, "fileContent : " + fileContent);
        TYLog.d(TAG, "append : " + append);
        boolean res = mPosTerminal.saveSysFile(fileName, fileContent, append);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> saveSysFile out");
        return res;
    }

    /**
     * Returns the content string from the terminal unchanged and logs it in full. What a missing
     * file yields is decided by PosTerminal, not here.
     */
    @Override
    public String loadSysFile(String fileName) {
        TYLog.d(TAG, "--->>> loadSysFile in");
        TYLog.d(TAG, "fileName : " + fileName);
        String res = mPosTerminal.loadSysFile(fileName);
        TYLog.d(TAG, "content : " + res);
        TYLog.d(TAG, "--->>> loadSysFile out");
        return res;
    }

    /**
     * Name-based delete that pairs with saveSysFile and loadSysFile; only the fileName and the
     * boolean are logged.
     */
    @Override
    public boolean deleteSysFile(String fileName) {
        TYLog.d(TAG, "--->>> deleteSysFile in");
        TYLog.d(TAG, "fileName : " + fileName);
        boolean res = mPosTerminal.deleteSysFile(fileName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteSysFile out");
        return res;
    }

    /**
     * Existence check for the same fileName-keyed storage used by saveSysFile; the boolean comes
     * straight from PosTerminal.
     */
    @Override
    public boolean isSysFileExist(String fileName) {
        TYLog.d(TAG, "--->>> isSysFileExist in");
        TYLog.d(TAG, "fileName : " + fileName);
        boolean res = mPosTerminal.isSysFileExist(fileName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isSysFileExist out");
        return res;
    }

    /**
     * Takes a filePath rather than the fileName used by the sys file methods above. The content is
     * logged in full before the write.
     */
    @Override
    public boolean writeFile(String filePath, String fileContent, boolean append) {
        TYLog.d(TAG, "--->>> writeFile in");
        TYLog.d(TAG, "filePath : " + filePath);
        TYLog.d(TAG, "fileContent : " + fileContent);
        TYLog.d(TAG, "append : " + append);
        boolean res = mPosTerminal.writeFile(filePath, fileContent, append);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeFile out");
        return res;
    }

    /**
     * Counterpart to writeFile. The content read is logged whole before being returned.
     */
    @Override
    public String readFile(String filePath) {
        TYLog.d(TAG, "--->>> readFile in");
        TYLog.d(TAG, "filePath : " + filePath);
        String res = mPosTerminal.readFile(filePath);
        TYLog.d(TAG, "content : " + res);
        TYLog.d(TAG, "--->>> readFile out");
        return res;
    }

    /**
     * The lock message is logged and passed on. It pairs with unlockDevice below, which also goes
     * to PosTerminal and takes no arguments.
     */
    @Override
    public boolean lockDevice(String message) {
        TYLog.d(TAG, "--->>> lockDevice in");
        TYLog.d(TAG, "message : " + message);
        boolean res = mPosTerminal.lockDevice(message);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> lockDevice out");
        return res;
    }

    /**
     * Takes no arguments and returns the terminal's boolean, which is logged.
     */
    @Override
    public boolean unlockDevice() {
        TYLog.d(TAG, "--->>> unlockDevice in");
        boolean res = mPosTerminal.unlockDevice();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> unlockDevice out");
        return res;
    }

    /**
     * Package names are logged as a list, so ["a.b", "c.d"] appears as [a.b, c.d]. An empty array
     * is forwarded as-is and logs [].
     */
    @Override
    public boolean clearAppCache(String[] appPkgNames) {
        TYLog.d(TAG, "--->>> clearAppCache in");
        TYLog.d(TAG, "appPkgNames : " + Arrays.toString(appPkgNames));
        boolean res = mPosTerminal.clearAppCache(appPkgNames);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearAppCache out");
        return res;
    }

    /**
     * Varargs: setLanguage() with no arguments passes an empty array to the terminal, and a single
     * value still arrives as a one-element array.
     */
    @Override
    public boolean setLanguage(String... languages) {
        TYLog.d(TAG, "--->>> setLanguage in");
        TYLog.d(TAG, "languages : " + Arrays.toString(languages));
        boolean res = mPosTerminal.setLanguage(languages);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setLanguage out");
        return res;
    }

    /**
     * The list is logged through List.toString, which calls each Permission's toString. A null
     * list logs as null and is still forwarded.
     */
    @Override
    public boolean setPermissions(String pkgName, List<Permission> permissions) {
        TYLog.d(TAG, "--->>> setPermissions in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        TYLog.d(TAG, "permissions : " + permissions);
        boolean res = mPosTerminal.setPermissions(pkgName, permissions);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setPermissions out");
        return res;
    }

    /**
     * The certificate key is not logged; only the boolean from PosTerminal is.
     */
    @Override
    public boolean updateCertificateKey(String certificateKey) {
        TYLog.d(TAG, "--->>> updateCertificateKey in");
        boolean res = mPosTerminal.updateCertificateKey(certificateKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateCertificateKey out");
        return res;
    }

    /**
     * Returns the random string from the terminal and logs it in full.
     */
    @Override
    public String getCertificateRandom() {
        TYLog.d(TAG, "--->>> getCertificateRandom in");
        String res = mPosTerminal.getCertificateRandom();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> getCertificateRandom out");
        return res;
    }

    /**
     * index and path are logged, while checkValue is passed on without appearing in the log.
     */
    @Override
    public boolean injectCertificate(int index, String path, String checkValue) {
        TYLog.d(TAG, "--->>> injectCertificate in");
        TYLog.d(TAG, "index : " + index);
        TYLog.d(TAG, "path : " + path);
        boolean res = mPosTerminal.injectCertificate(index, path, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectCertificate out");
        return res;
    }

    /**
     * Neither password is logged. Both are forwarded in the order new first, then original.
     */
    @Override
    public boolean updateScreenLock(String newPassword, String originPassword) {
        TYLog.d(TAG, "--->>> updateScreenLock in");
        boolean res = mPosTerminal.updateScreenLock(newPassword, originPassword);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateScreenLock out");
        return res;
    }

    /**
     * The zone string is logged and forwarded without validation here.
     */
    @Override
    public boolean setTimeZone(String timeZone) {
        TYLog.d(TAG, "--->>> setTimeZone in");
        TYLog.d(TAG, "timeZone : " + timeZone);
        boolean res = mPosTerminal.setTimeZone(timeZone);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setTimeZone out");
        return res;
    }

    /**
     * mountDisk and unmountDisk below each make a single PosTerminal call. This class keeps no
     * mounted state, so repeated calls all reach the terminal.
     */
    @Override
    public boolean mountDisk() {
        TYLog.d(TAG, "--->>> mountDisk in");
        boolean res = mPosTerminal.mountDisk();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> mountDisk out");
        return res;
    }

    /**
     * Mirror of mountDisk; the boolean is logged and returned.
     */
    @Override
    public boolean unmountDisk() {
        TYLog.d(TAG, "--->>> unmountDisk in");
        boolean res = mPosTerminal.unmountDisk();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> unmountDisk out");
        return res;
    }

    /**
     * All five address strings are logged and passed on in the same order. Nothing here checks
     * them, so an empty or null DNS2 reaches the terminal as supplied.
     */
    @Override
    public boolean setWifiStaticIP(String staticIp, String staticNetmask, String staticGateway, String staticDNS1,
            String staticDNS2) {
        TYLog.d(TAG, "--->>> setWifiStaticIP in");
        TYLog.d(TAG, "staticIp : " + staticIp);
        TYLog.d(TAG, "staticNetmask : " + staticNetmask);
        TYLog.d(TAG, "staticGateway : " + staticGateway);
        TYLog.d(TAG, "staticDNS1 : " + staticDNS1);
        TYLog.d(TAG, "staticDNS2 : " + staticDNS2);
        boolean res = mPosTerminal.setWifiStaticIP(staticIp, staticNetmask, staticGateway, staticDNS1, staticDNS2);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setWifiStaticIP out");
        return res;
    }

    /**
     * The listener is registered on PosTerminal. This class stores no listener of its own, so the
     * latest registration is whatever the terminal keeps.
     */
    @Override
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        TYLog.d(TAG, "--->>> setKeyboardListener in");
        TYLog.d(TAG, "keyboardListener : " + keyboardListener);
        mPosTerminal.setKeyboardListener(keyboardListener);
        TYLog.d(TAG, "--->>> setKeyboardListener out");
    }

    /**
     * Void, so success or failure is not visible to the caller of this method.
     */
    @Override
    public void installAppIfAvailable(String packageName) {
        TYLog.d(TAG, "--->>> installAppIfAvailable in");
        TYLog.d(TAG, "packageName : " + packageName);
        mPosTerminal.installAppIfAvailable(packageName);
        TYLog.d(TAG, "--->>> installAppIfAvailable out");
    }

    /**
     * name, apn and userName are logged. The password goes to the terminal without appearing in
     * the log.
     */
    @Override
    public boolean setAPN(String name, String apn, String userName, String password) {
        TYLog.d(TAG, "--->>> setAPN in");
        TYLog.d(TAG, "name : " + name);
        TYLog.d(TAG, "apn : " + apn);
        TYLog.d(TAG, "userName : " + userName);
        boolean res = mPosTerminal.setAPN(name, apn, userName, password);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setAPN out");
        return res;
    }

    /**
     * Returns the terminal's int status unchanged; position and data are logged first.
     */
    @Override
    public int writeCustomData(int position, String data) {
        TYLog.d(TAG, "--->>> writeCustomData in");
        TYLog.d(TAG, "position : " + position);
        TYLog.d(TAG, "data : " + data);
        int res = mPosTerminal.writeCustomData(position, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeCustomData out");
        return res;
    }

    /**
     * The result is read twice for logging, so the terminal must return a non-null OperationResult
     * or this method throws a NullPointerException before returning. The same holds for every
     * OperationResult method below.
     */
    @Override
    public OperationResult readCustomData(int position) {
        TYLog.d(TAG, "--->>> readCustomData in");
        TYLog.d(TAG, "position : " + position);
        OperationResult operationResult = mPosTerminal.readCustomData(position);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> readCustomData out");
        return operationResult;
    }

    /**
     * String-command overload. The reply is wrapped in an OperationResult whose status code and
     * String data are logged.
     */
    @Override
    public OperationResult transceive(String cmd) {
        TYLog.d(TAG, "--->>> transceive in");
        TYLog.d(TAG, "cmd : " + cmd);
        OperationResult operationResult = mPosTerminal.transceive(cmd);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> transceive out");
        return operationResult;
    }

    /**
     * Byte-array overload. The command and the reply are both logged as hex through
     * GPMethods.bytesToHexString, and the reply array is returned without being copied here.
     */
    @Override
    public byte[] transceive(byte[] cmd) {
        TYLog.d(TAG, "--->>> transceive in");
        TYLog.d(TAG, "cmd : " + GPMethods.bytesToHexString(cmd));
        byte[] data = mPosTerminal.transceive(cmd);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "--->>> transceive out");
        return data;
    }

    /**
     * Package name in, the terminal's boolean out; both are logged.
     */
    @Override
    public boolean isForeground(String pkgName) {
        TYLog.d(TAG, "--->>> isForeground in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        boolean res = mPosTerminal.isForeground(pkgName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isForeground out");
        return res;
    }

    /**
     * enable is logged and forwarded. The same method serves both enabling and disabling.
     */
    @Override
    public boolean switchAppEnable(String pkgName, boolean enable) {
        TYLog.d(TAG, "--->>> switchAppEnable in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        TYLog.d(TAG, "enable : " + enable);
        boolean res = mPosTerminal.switchAppEnable(pkgName, enable);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchAppEnable out");
        return res;
    }

    /**
     * The package name is passed to the terminal as given; the boolean outcome is logged.
     */
    @Override
    public boolean setLauncherApp(String pkgName) {
        TYLog.d(TAG, "--->>> setLauncherApp in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        boolean res = mPosTerminal.setLauncherApp(pkgName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setLauncherApp out");
        return res;
    }

    /**
     * Single switch for both directions, chosen by enable; the terminal's boolean is returned.
     */
    @Override
    public boolean switchGPS(boolean enable) {
        TYLog.d(TAG, "--->>> switchGPS in");
        TYLog.d(TAG, "enable : " + enable);
        boolean res = mPosTerminal.switchGPS(enable);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchGPS out");
        return res;
    }

    /**
     * toString is called on the filter explicitly, so a null filter throws a NullPointerException
     * here before the terminal sees it.
     */
    @Override
    public boolean startLogcat(LogcatFilter logcatFilter) {
        TYLog.d(TAG, "--->>> startLogcat in");
        TYLog.d(TAG, "--->>> logcatFilter ： " + logcatFilter.toString());
        boolean res = mPosTerminal.startLogcat(logcatFilter);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> startLogcat out");
        return res;
    }

    /**
     * needUpload is forwarded as given. The returned string is logged as a path and returned
     * as-is.
     */
    @Override
    public String stopLogcat(boolean needUpload) {
        TYLog.d(TAG, "--->>> stopLogcat in");
        TYLog.d(TAG, "--->>> needUpload ： " + needUpload);
        String path = mPosTerminal.stopLogcat(needUpload);
        TYLog.d(TAG, "path : " + path);
        TYLog.d(TAG, "--->>> stopLogcat out");
        return path;
    }

    /**
     * The boolean is returned without being logged, unlike most other getters in this class.
     */
    @Override
    public boolean isDebugMode() {
        TYLog.d(TAG, "--->>> isDebugMode in");
        boolean res = mPosTerminal.isDebugMode();
        TYLog.d(TAG, "--->>> isDebugMode out");
        return res;
    }

    //Beeper
    @Override
    public void beep() {
        // Plays a beep with no arguments. The overloads below add loop, rate and voice values, and
        // one of them also adds a source id.
        TYLog.d(TAG, "--->>> beep in");
        mBeeperDevice.beep();
        TYLog.d(TAG, "--->>> beep out");
    }

    /**
     * loop, rate and voice are forwarded untouched; no clamping of the float values happens here.
     */
    @Override
    public void beep(int loop, float rate, float voice) {
        TYLog.d(TAG, "--->>> beep in");
        TYLog.d(TAG, "loop : " + loop);
        TYLog.d(TAG, "rate : " + rate);
        TYLog.d(TAG, "voice : " + voice);
        mBeeperDevice.beep(loop, rate, voice);
        TYLog.d(TAG, "--->>> beep out");
    }

    /**
     * Same as the three-argument overload, plus a sourceId that is logged and passed first.
     */
    @Override
    public void beep(int sourceId, int loop, float rate, float voice) {
        TYLog.d(TAG, "--->>> beep in");
        TYLog.d(TAG, "sourceId : " + sourceId);
        TYLog.d(TAG, "loop : " + loop);
        TYLog.d(TAG, "rate : " + rate);
        TYLog.d(TAG, "voice : " + voice);
        mBeeperDevice.beep(sourceId, loop, rate, voice);
        TYLog.d(TAG, "--->>> beep out");
    }

    /**
     * Releases the beeper through BeeperDevice. This class does not record the release, so later
     * beep calls still go to the same handle.
     */
    @Override
    public void releaseBeeper() {
        TYLog.d(TAG, "--->>> releaseBeeper in");
        mBeeperDevice.releaseBeeper();
        TYLog.d(TAG, "--->>> releaseBeeper out");
    }

    //CardReader
    @Override
    public void setReadCardConfig(boolean msr, boolean ic, boolean rf) {
        // The msr, ic and rf flags are each logged and forwarded as given. The method returns
        // nothing, so a rejected combination is not reported here.
        TYLog.d(TAG, "--->>> setReadCardConfig in");
        TYLog.d(TAG, "msr : " + msr);
        TYLog.d(TAG, "ic : " + ic);
        TYLog.d(TAG, "rf : " + rf);
        mCardReaderDevice.setReadCardConfig(msr, ic, rf);
        TYLog.d(TAG, "--->>> setReadCardConfig out");
    }

    /**
     * otherParams is logged with Arrays.toString, so a call with no extra params logs []. The
     * returned CardInfo is logged through concatenation, so a null result logs as null rather than
     * throwing.
     */
    @Override
    public CardInfo readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout,
            CardReaderListener listener, Object... otherParams) {
        TYLog.d(TAG, "--->>> readCard in");
        TYLog.d(TAG, "amount : " + amount);
        TYLog.d(TAG, "tradeTime : " + tradeTime);
        TYLog.d(TAG, "tradeType : " + tradeType);
        TYLog.d(TAG, "swipeTimeout : " + swipeTimeout);
        TYLog.d(TAG, "otherParams : " + Arrays.toString(otherParams));
        CardInfo cardInfo = mCardReaderDevice.readCard(amount, tradeTime, tradeType, swipeTimeout, listener, otherParams);
        TYLog.d(TAG, "cardInfo : " + cardInfo);
        TYLog.d(TAG, "--->>> readCard out");
        return cardInfo;
    }

    /**
     * Cancels through the card reader only, separate from the terminal-level cancel above; its
     * boolean is logged.
     */
    @Override
    public boolean cancelReadCard() {
        TYLog.d(TAG, "--->>> cancelReadCard in");
        boolean res = mCardReaderDevice.cancelReadCard();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> cancelReadCard out");
        return res;
    }

    /**
     * The timeout is forwarded unchanged with no unit conversion here. The int status comes from
     * the reader and is logged.
     */
    @Override
    public int startSearchCard(boolean msr, boolean ic, boolean rf, int timeout) {
        TYLog.d(TAG, "--->>> startSearchCard in");
        TYLog.d(TAG, "msr : " + msr);
        TYLog.d(TAG, "ic : " + ic);
        TYLog.d(TAG, "rf : " + rf);
        TYLog.d(TAG, "timeout : " + timeout);
        int res = mCardReaderDevice.startSearchCard(msr, ic, rf, timeout);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> startSearchCard out");
        return res;
    }

    /**
     * Returns the reader's ATR string and logs it; a null value logs as null.
     */
    @Override
    public String getAtr() {
        TYLog.d(TAG, "--->>> getAtr in");
        String atr = mCardReaderDevice.getAtr();
        TYLog.d(TAG, "atr : " + atr);
        TYLog.d(TAG, "--->>> getAtr out");
        return atr;
    }

    /**
     * The status from stopSearchCard is returned but not logged.
     */
    @Override
    public int stopSearchCard() {
        TYLog.d(TAG, "--->>> stopSearchCard in");
        int res = mCardReaderDevice.stopSearchCard();
        TYLog.d(TAG, "--->>> stopSearchCard out");
        return res;
    }

    /**
     * No-argument read of the magnetic card data; the CardInfo is logged through concatenation.
     */
    @Override
    public CardInfo getMagCardData() {
        TYLog.d(TAG, "--->>> getMagCardData in");
        CardInfo cardInfo = mCardReaderDevice.getMagCardData();
        TYLog.d(TAG, "cardInfo : " + cardInfo);
        TYLog.d(TAG, "--->>> getMagCardData out");
        return cardInfo;
    }

    /**
     * Same as the no-argument version, but keyIndex is logged and passed to the reader.
     */
    @Override
    public CardInfo getMagCardData(int keyIndex) {
        TYLog.d(TAG, "--->>> getMagCardData in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        CardInfo cardInfo = mCardReaderDevice.getMagCardData(keyIndex);
        TYLog.d(TAG, "cardInfo : " + cardInfo);
        TYLog.d(TAG, "--->>> getMagCardData out");
        return cardInfo;
    }

    /**
     * Takes the isEncrypt flag, forwards it, and returns and logs the reader's boolean outcome.
     */
    @Override
    public boolean isTrackEncrypt(boolean isEncrypt) {
        TYLog.d(TAG, "--->>> isTrackEncrypt in");
        TYLog.d(TAG, "--->>> isEncrypt : " + isEncrypt);
        boolean res = mCardReaderDevice.isTrackEncrypt(isEncrypt);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isTrackEncrypt out");
        return res;
    }

    /**
     * Powers on through the card reader; the status code and data of the result are logged.
     */
    @Override
    public OperationResult powerOn() {
        TYLog.d(TAG, "--->>> powerOn in");
        OperationResult operationResult = mCardReaderDevice.powerOn();
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> powerOn out");
        return operationResult;
    }

    /**
     * The int status is returned and logged. No power state is tracked here, so calling it twice
     * reaches the reader twice.
     */
    @Override
    public int powerOff() {
        TYLog.d(TAG, "--->>> powerOff in");
        int res = mCardReaderDevice.powerOff();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> powerOff out");
        return res;
    }

    /**
     * Reader status for halt is logged and returned; there is no argument.
     */
    @Override
    public int halt() {
        TYLog.d(TAG, "--->>> halt in");
        int res = mCardReaderDevice.halt();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> halt out");
        return res;
    }

    /**
     * Same shape as halt: a single reader call whose int is logged.
     */
    @Override
    public int active() {
        TYLog.d(TAG, "--->>> active in");
        int res = mCardReaderDevice.active();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> active out");
        return res;
    }

    /**
     * The result is an int status rather than a boolean, so callers compare it to the reader's
     * codes.
     */
    @Override
    public int isCardExists() {
        TYLog.d(TAG, "--->>> isCardExists in");
        int res = mCardReaderDevice.isCardExists();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isCardExists out");
        return res;
    }

    /**
     * Same as isCardExists, but calls the reader's isRfCardExists.
     */
    @Override
    public int isRfCardExists() {
        TYLog.d(TAG, "--->>> isRfCardExists in");
        int res = mCardReaderDevice.isRfCardExists();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isRfCardExists out");
        return res;
    }

    /**
     * The outgoing bytes are logged as hex. The reply comes back inside an OperationResult as a
     * String and is logged as it is.
     */
    @Override
    public OperationResult transmitIC(byte[] data) {
        TYLog.d(TAG, "--->>> transmitIC in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult operationResult = mCardReaderDevice.transmitIC(data);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> transmitIC out");
        return operationResult;
    }

    /**
     * Same logging as transmitIC, calling transmitRF instead; the local is named res but holds an
     * OperationResult.
     */
    @Override
    public OperationResult transmitRF(byte[] data) {
        TYLog.d(TAG, "--->>> transmitRF in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult res = mCardReaderDevice.transmitRF(data);
        TYLog.d(TAG, "statusCode : " + res.getStatusCode());
        TYLog.d(TAG, "data : " + res.getData());
        TYLog.d(TAG, "--->>> transmitRF out");
        return res;
    }

    /**
     * openPSAMCard, transmitPSAM and closePSAMCard all take the same id. Nothing here tracks which
     * ids are open, so a transmit on an unopened id still reaches the reader.
     */
    @Override
    public int openPSAMCard(int id) {
        TYLog.d(TAG, "--->>> openPSAMCard in");
        TYLog.d(TAG, "id : " + id);
        int res = mCardReaderDevice.openPSAMCard(id);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> openPSAMCard out");
        return res;
    }

    /**
     * The id is logged and passed to the reader; the int status is returned.
     */
    @Override
    public int closePSAMCard(int id) {
        TYLog.d(TAG, "--->>> closePSAMCard in");
        TYLog.d(TAG, "id : " + id);
        int res = mCardReaderDevice.closePSAMCard(id);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> closePSAMCard out");
        return res;
    }

    /**
     * Both id and data are logged, the data as hex, before the reader call.
     */
    @Override
    public OperationResult transmitPSAM(int id, byte[] data) {
        TYLog.d(TAG, "--->>> transmitPSAM in");
        TYLog.d(TAG, "id : " + id);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult operationResult = mCardReaderDevice.transmitPSAM(id, data);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> transmitPSAM out");
        return operationResult;
    }

    /**
     * Only the sector index is logged; the key bytes are passed on without being written to the
     * log.
     */
    @Override
    public int verifyKeyA(int sectorIndex, byte[] key) {
        TYLog.d(TAG, "--->>> verifyKeyA in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        int res = mCardReaderDevice.verifyKeyA(sectorIndex, key);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyKeyA out");
        return res;
    }

    /**
     * Same as verifyKeyA but calls verifyKeyB; again the key bytes stay out of the log.
     */
    @Override
    public int verifyKeyB(int sectorIndex, byte[] key) {
        TYLog.d(TAG, "--->>> verifyKeyB in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        int res = mCardReaderDevice.verifyKeyB(sectorIndex, key);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyKeyB out");
        return res;
    }

    /**
     * Sector and block indexes are logged and forwarded without a range check here.
     */
    @Override
    public OperationResult readBlock(int sectorIndex, int blockOfSector) {
        TYLog.d(TAG, "--->>> readBlock in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        OperationResult operationResult = mCardReaderDevice.readBlock(sectorIndex, blockOfSector);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> readBlock out");
        return operationResult;
    }

    /**
     * The buffer is logged as hex in full before the write.
     */
    @Override
    public int writeBlock(int sectorIndex, int blockOfSector, byte[] buffer) {
        TYLog.d(TAG, "--->>> writeBlock in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "buffer : " + GPMethods.bytesToHexString(buffer));
        int res = mCardReaderDevice.writeBlock(sectorIndex, blockOfSector, buffer);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeBlock out");
        return res;
    }

    /**
     * The money bytes are logged as hex and forwarded as they are; the int is the reader's status.
     */
    @Override
    public int writeValue(int sectorIndex, int blockOfSector, byte[] money) {
        TYLog.d(TAG, "--->>> writeValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "money : " + GPMethods.bytesToHexString(money));
        int res = mCardReaderDevice.writeValue(sectorIndex, blockOfSector, money);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeValue out");
        return res;
    }

    /**
     * The value comes back as String data inside the OperationResult, which is logged before
     * returning.
     */
    @Override
    public OperationResult readValue(int sectorIndex, int blockOfSector) {
        TYLog.d(TAG, "--->>> readValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        OperationResult operationResult = mCardReaderDevice.readValue(sectorIndex, blockOfSector);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> readValue out");
        return operationResult;
    }

    /**
     * value is an int passed straight through. No sign or overflow check happens here, so a
     * negative increase reaches the reader unchanged.
     */
    @Override
    public int increaseValue(int sectorIndex, int blockOfSector, int value) {
        TYLog.d(TAG, "--->>> increaseValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "value : " + value);
        int res = mCardReaderDevice.increaseValue(sectorIndex, blockOfSector, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> increaseValue out");
        return res;
    }

    /**
     * Mirror of increaseValue; value again goes through unchecked.
     */
    @Override
    public int decreaseValue(int sectorIndex, int blockOfSector, int value) {
        TYLog.d(TAG, "--->>> decreaseValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "value : " + value);
        int res = mCardReaderDevice.decreaseValue(sectorIndex, blockOfSector, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> decreaseValue out");
        return res;
    }

    /**
     * Reads by a single blockIndex rather than sector and block; the result's status and data are
     * logged.
     */
    @Override
    public OperationResult readMifareUltralightCard(int blockIndex) {
        TYLog.d(TAG, "--->>> readMifareUltralightCard in");
        TYLog.d(TAG, "blockIndex : " + blockIndex);
        OperationResult operationResult = mCardReaderDevice.readMifareUltralightCard(blockIndex);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> readMifareUltralightCard out");
        return operationResult;
    }

    /**
     * The data is logged as hex before the write; blockIndex is passed as given.
     */
    @Override
    public int writeMifareUltralightCard(int blockIndex, byte[] data) {
        TYLog.d(TAG, "--->>> writeMifareUltralightCard in");
        TYLog.d(TAG, "blockIndex : " + blockIndex);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        int res = mCardReaderDevice.writeMifareUltralightCard(blockIndex, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeMifareUltralightCard out");
        return res;
    }

    //EMV
    @Override
    public void setEmvLogSwitch(boolean isOn) {
        // The switch is logged and passed to the EMV device; nothing is returned.
        TYLog.d(TAG, "--->>> setEmvLogSwitch in");
        TYLog.d(TAG, "isOn : " + isOn);
        mEmvDevice.setEmvLogSwitch(isOn);
        TYLog.d(TAG, "--->>> setEmvLogSwitch out");
    }

    /**
     * toString is called on config explicitly, so a null config throws a NullPointerException
     * here. A non-null one is logged in full and handed to the EMV device.
     */
    @Override
    public boolean setTermConfig(EMVTermConfig config) {
        TYLog.d(TAG, "--->>> setTermConfig in");
        TYLog.d(TAG, "config : " + config.toString());
        boolean res = mEmvDevice.setTermConfig(config);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setTermConfig out");
        return res;
    }

    /**
     * The config object is logged through concatenation and returned as the same reference.
     */
    @Override
    public EMVTermConfig getTermConfig() {
        TYLog.d(TAG, "--->>> getTermConfig in");
        EMVTermConfig emvTermConfig = mEmvDevice.getTermConfig();
        TYLog.d(TAG, "emvTermConfig : " + emvTermConfig);
        TYLog.d(TAG, "--->>> getTermConfig out");
        return emvTermConfig;
    }

    /**
     * clearAID, clearIcAID and clearRfAID each map to the EMV method of the same name. This class
     * does not chain them, so clearing one list does not call the others.
     */
    @Override
    public boolean clearAID() {
        TYLog.d(TAG, "--->>> clearAID in");
        boolean res = mEmvDevice.clearAID();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearAID out");
        return res;
    }

    /**
     * Clears through the EMV device's clearIcAID only; the boolean is logged.
     */
    @Override
    public boolean clearIcAID() {
        TYLog.d(TAG, "--->>> clearIcAID in");
        boolean res = mEmvDevice.clearIcAID();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearIcAID out");
        return res;
    }

    /**
     * Clears through the EMV device's clearRfAID only; the boolean is logged.
     */
    @Override
    public boolean clearRfAID() {
        TYLog.d(TAG, "--->>> clearRfAID in");
        boolean res = mEmvDevice.clearRfAID();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearRfAID out");
        return res;
    }

    /**
     * Clears the CAPK store through the EMV device; the AID lists are left to their own clear
     * methods.
     */
    @Override
    public boolean clearCAPK() {
        TYLog.d(TAG, "--->>> clearCAPK in");
        boolean res = mEmvDevice.clearCAPK();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearCAPK out");
        return res;
    }

    /**
     * The AID bytes are logged as hex and forwarded. This class does not parse or validate them.
     */
    @Override
    public boolean updateAID(byte[] AID) {
        TYLog.d(TAG, "--->>> updateAID in");
        TYLog.d(TAG, "AID : " + GPMethods.bytesToHexString(AID));
        boolean res = mEmvDevice.updateAID(AID);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateAID out");
        return res;
    }

    /**
     * Same as updateAID, routed to updateIcAID.
     */
    @Override
    public boolean updateIcAID(byte[] AID) {
        TYLog.d(TAG, "--->>> updateIcAID in");
        TYLog.d(TAG, "AID : " + GPMethods.bytesToHexString(AID));
        boolean res = mEmvDevice.updateIcAID(AID);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateIcAID out");
        return res;
    }

    /**
     * Same as updateAID, routed to updateRfAID.
     */
    @Override
    public boolean updateRfAID(byte[] AID) {
        TYLog.d(TAG, "--->>> updateRfAID in");
        TYLog.d(TAG, "AID : " + GPMethods.bytesToHexString(AID));
        boolean res = mEmvDevice.updateRfAID(AID);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateRfAID out");
        return res;
    }

    /**
     * The CAPK bytes are logged as hex and forwarded unchanged.
     */
    @Override
    public boolean updateCAPK(byte[] CAPK) {
        TYLog.d(TAG, "--->>> updateCAPK in");
        TYLog.d(TAG, "CAPK : " + GPMethods.bytesToHexString(CAPK));
        boolean res = mEmvDevice.updateCAPK(CAPK);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateCAPK out");
        return res;
    }

    /**
     * Each entry is logged as hex on its own line. An empty list logs only the entry and exit
     * lines, and a null list throws a NullPointerException at the for-each.
     */
    @Override
    public List<byte[]> getAID() {
        TYLog.d(TAG, "--->>> getAID in");
        List<byte[]> aidList = mEmvDevice.getAID();
        for (byte[] aid : aidList) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getAID out");
        return aidList;
    }

    /**
     * Same loop and null behaviour as getAID, reading the IC list.
     */
    @Override
    public List<byte[]> getIcAID() {
        TYLog.d(TAG, "--->>> getIcAID in");
        List<byte[]> aidList = mEmvDevice.getIcAID();
        for (byte[] aid : aidList) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getIcAID out");
        return aidList;
    }

    /**
     * Same loop and null behaviour as getAID, reading the RF list.
     */
    @Override
    public List<byte[]> getRfAID() {
        TYLog.d(TAG, "--->>> getRfAID in");
        List<byte[]> aidList = mEmvDevice.getRfAID();
        for (byte[] aid : aidList) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getRfAID out");
        return aidList;
    }

    /**
     * The list holds the EMV device's CAPK entries; each one is logged as hex under the label aid.
     */
    @Override
    public List<byte[]> getCAPK() {
        TYLog.d(TAG, "--->>> getCAPK in");
        List<byte[]> aidList = mEmvDevice.getCAPK();
        for (byte[] aid : aidList) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getCAPK out");
        return aidList;
    }

    /**
     * toString is called on transData explicitly, so a null value throws before the EMV device
     * runs. The listener is passed on without being logged.
     */
    @Override
    public void emvProcess(EMVTransData transData, EMVTransListener listener) {
        TYLog.d(TAG, "--->>> emvProcess in");
        TYLog.d(TAG, "transData : " + transData.toString());
        mEmvDevice.emvProcess(transData, listener);
        TYLog.d(TAG, "--->>> emvProcess out");
    }

    /**
     * The field39 and field55 strings are logged and forwarded as given; the returned int is the
     * EMV device's status.
     */
    @Override
    public int tradeResponse(String field39, String field55) {
        TYLog.d(TAG, "--->>> tradeResponse in");
        TYLog.d(TAG, "field39 : " + field39);
        TYLog.d(TAG, "field55 : " + field55);
        int res = mEmvDevice.tradeResponse(field39, field55);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> tradeResponse out");
        return res;
    }

    /**
     * Cancels through the EMV device only; the terminal-level and card reader cancels are separate
     * calls.
     */
    @Override
    public void emvCancel() {
        TYLog.d(TAG, "--->>> emvCancel in");
        mEmvDevice.emvCancel();
        TYLog.d(TAG, "--->>> emvCancel out");
    }

    /**
     * The int comes from the EMV device and is logged before being returned.
     */
    @Override
    public int getEmvHashCode() {
        TYLog.d(TAG, "--->>> getEmvHashCode in");
        int hashCode = mEmvDevice.getEmvHashCode();
        TYLog.d(TAG, "emvHashCode : " + hashCode);
        TYLog.d(TAG, "--->>> getEmvHashCode out");
        return hashCode;
    }

    /**
     * The tag is logged in decimal here, so 0x9F26 appears as 40742, while getTlvList below logs
     * tags in hex as 9f26.
     */
    @Override
    public byte[] getTlv(int tag) {
        TYLog.d(TAG, "--->>> getTlv in");
        TYLog.d(TAG, "tag : " + tag);
        byte[] tlv = mEmvDevice.getTlv(tag);
        TYLog.d(TAG, "tlv : " + GPMethods.bytesToHexString(tlv));
        TYLog.d(TAG, "--->>> getTlv out");
        return tlv;
    }

    /**
     * Same as getTlv but returns what the EMV device's getTlvValue yields; the log label is still
     * tlv.
     */
    @Override
    public byte[] getTlvValue(int tag) {
        TYLog.d(TAG, "--->>> getTlvValue in");
        TYLog.d(TAG, "tag : " + tag);
        byte[] tlvValue = mEmvDevice.getTlvValue(tag);
        TYLog.d(TAG, "tlv : " + GPMethods.bytesToHexString(tlvValue));
        TYLog.d(TAG, "--->>> getTlvValue out");
        return tlvValue;
    }

    /**
     * Each tag is logged as lowercase hex through Integer.toHexString, so 0x9F26 shows as 9f26. A
     * null tags array throws at the loop. The single combined byte array is logged as hex and
     * returned.
     */
    @Override
    public byte[] getTlvList(int[] tags) {
        TYLog.d(TAG, "--->>> getTlvList in");
        for (int tag : tags) {
            TYLog.d(TAG, "tag : " + Integer.toHexString(tag));
        }
        byte[] tlvList = mEmvDevice.getTlvList(tags);
        TYLog.d(TAG, "tlvs : " + GPMethods.bytesToHexString(tlvList));
        TYLog.d(TAG, "--->>> getTlvList out");
        return tlvList;
    }

    /**
     * The value bytes are logged as hex; the int status from setTlv is returned.
     */
    @Override
    public int setTlv(int tag, byte[] value) {
        TYLog.d(TAG, "--->>> setTlv in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "value :" + GPMethods.bytesToHexString(value));
        int res = mEmvDevice.setTlv(tag, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setTlv out");
        return res;
    }

    /**
     * channelType is forwarded as given. The Balance is logged through concatenation, so a null
     * result logs as null.
     */
    @Override
    public Balance queryECBalance(int channelType) {
        TYLog.d(TAG, "--->>> queryECBalance in");
        TYLog.d(TAG, "channelType : " + channelType);
        Balance balance = mEmvDevice.queryECBalance(channelType);
        TYLog.d(TAG, "balance : " + balance);
        TYLog.d(TAG, "--->>> queryECBalance out");
        return balance;
    }

    /**
     * Each EMVCardLog is logged with an explicit toString, so a null element or a null list throws
     * a NullPointerException during logging, after the EMV device has already returned.
     */
    @Override
    public List<EMVCardLog> getEmvCardLog(int channelType, EMVTransListener emvTransListener) {
        TYLog.d(TAG, "--->>> getEmvCardLog in");
        TYLog.d(TAG, "channelType : " + channelType);
        List<EMVCardLog> emvCardLog = mEmvDevice.getEmvCardLog(channelType, emvTransListener);
        for (EMVCardLog log : emvCardLog) {
            TYLog.d(TAG, "log : " + log.toString());
        }
        TYLog.d(TAG, "--->>> getEmvCardLog out");
        return emvCardLog;
    }

    /**
     * vector is a byte[] varargs. Arrays.deepToString prints each byte as signed decimal, so
     * {0x01, 0xFF} logs as [[1, -1]], and a call with no vector logs [].
     */
    @Override
    public String getTlvEncrypted(int tag, int keyId, byte[]... vector) {
        TYLog.d(TAG, "--->>> getTlvEncrypted in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "keyId : " + keyId);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        String tlvEncrypted = mEmvDevice.getTlvEncrypted(tag, keyId, vector);
        TYLog.d(TAG, "data : " + tlvEncrypted);
        TYLog.d(TAG, "--->>> getTlvEncrypted out");
        return tlvEncrypted;
    }

    /**
     * Same logging as the varargs getTlvEncrypted, calling the value-only variant on the EMV
     * device.
     */
    @Override
    public String getTlvValueEncrypted(int tag, int keyId, byte[]... vector) {
        TYLog.d(TAG, "--->>> getTlvValueEncrypted in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "keyId : " + keyId);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        String tlvEncrypted = mEmvDevice.getTlvValueEncrypted(tag, keyId, vector);
        TYLog.d(TAG, "data : " + tlvEncrypted);
        TYLog.d(TAG, "--->>> getTlvValueEncrypted out");
        return tlvEncrypted;
    }

    /**
     * Tags are logged in hex as in getTlvList, then keyId and vector. The encrypted string is
     * returned unchanged.
     */
    @Override
    public String getTlvListEncrypted(int[] tags, int keyId, byte[]... vector) {
        TYLog.d(TAG, "--->>> getTlvListEncrypted in");
        for (int tag : tags) {
            TYLog.d(TAG, "tag : " + Integer.toHexString(tag));
        }
        TYLog.d(TAG, "keyId : " + keyId);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        String tlvEncrypted = mEmvDevice.getTlvListEncrypted(tags, keyId, vector);
        TYLog.d(TAG, "data : " + tlvEncrypted);
        TYLog.d(TAG, "--->>> getTlvListEncrypted out");
        return tlvEncrypted;
    }

    /**
     * Overload picked when the third argument is a single byte: getTlvEncrypted(tag, 1, (byte) 2)
     * lands here, while getTlvEncrypted(tag, 1) with no vector goes to the varargs version above.
     */
    @Override
    public String getTlvEncrypted(int tag, int keyIndex, byte workKeyIndex) {
        TYLog.d(TAG, "--->>> getTlvEncrypted in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        String tlvEncrypted = mEmvDevice.getTlvEncrypted(tag, keyIndex, workKeyIndex);
        TYLog.d(TAG, "data : " + tlvEncrypted);
        TYLog.d(TAG, "--->>> getTlvEncrypted out");
        return tlvEncrypted;
    }

    /**
     * Byte workKeyIndex overload of getTlvValueEncrypted; keyIndex and workKeyIndex are both
     * logged.
     */
    @Override
    public String getTlvValueEncrypted(int tag, int keyIndex, byte workKeyIndex) {
        TYLog.d(TAG, "--->>> getTlvValueEncrypted in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        String tlvEncrypted = mEmvDevice.getTlvValueEncrypted(tag, keyIndex, workKeyIndex);
        TYLog.d(TAG, "data : " + tlvEncrypted);
        TYLog.d(TAG, "--->>> getTlvValueEncrypted out");
        return tlvEncrypted;
    }

    /**
     * Tags are logged in hex, then both indexes; the EMV device returns the encrypted string.
     */
    @Override
    public String getTlvListEncrypted(int[] tags, int keyIndex, byte workKeyIndex) {
        TYLog.d(TAG, "--->>> getTlvListEncrypted in");
        for (int tag : tags) {
            TYLog.d(TAG, "tag : " + Integer.toHexString(tag));
        }
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        String tlvEncrypted = mEmvDevice.getTlvListEncrypted(tags, keyIndex, workKeyIndex);
        TYLog.d(TAG, "data : " + tlvEncrypted);
        TYLog.d(TAG, "--->>> getTlvListEncrypted out");
        return tlvEncrypted;
    }

    /**
     * The stepwise EMV calls start here. This one takes the trans data and listener, and the
     * following step methods take no arguments and each return the EMV device's int. This class
     * neither checks that the steps come in sequence nor stores any step result.
     */
    @Override
    public int emvApplicationSelection(EMVTransData transData, EMVTransListener listener) {
        TYLog.d(TAG, "--->>> emvApplicationSelection in");
        TYLog.d(TAG, "transData : " + transData.toString());
        int res = mEmvDevice.emvApplicationSelection(transData, listener);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvApplicationSelection out");
        return res;
    }

    /**
     * Step call with no arguments; the int status is logged and returned.
     */
    @Override
    public int emvApplicationInit() {
        TYLog.d(TAG, "--->>> emvApplicationInit in");
        int res = mEmvDevice.emvApplicationInit();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvApplicationInit out");
        return res;
    }

    /**
     * Same shape as emvApplicationInit, calling emvReadApplicationData.
     */
    @Override
    public int emvReadApplicationData() {
        TYLog.d(TAG, "--->>> emvReadApplicationData in");
        int res = mEmvDevice.emvReadApplicationData();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvReadApplicationData out");
        return res;
    }

    /**
     * One EMV device call whose int result is logged.
     */
    @Override
    public int emvOfflineDataAuthentication() {
        TYLog.d(TAG, "--->>> emvOfflineDataAuthentication in");
        int res = mEmvDevice.emvOfflineDataAuthentication();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvOfflineDataAuthentication out");
        return res;
    }

    /**
     * One EMV device call whose int result is logged.
     */
    @Override
    public int emvProcessingRestrictions() {
        TYLog.d(TAG, "--->>> emvProcessingRestrictions in");
        int res = mEmvDevice.emvProcessingRestrictions();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvProcessingRestrictions out");
        return res;
    }

    /**
     * One EMV device call; any PIN entry it involves happens inside the delegate, not here.
     */
    @Override
    public int emvCardholderVerification() {
        TYLog.d(TAG, "--->>> emvCardholderVerification in");
        int res = mEmvDevice.emvCardholderVerification();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvCardholderVerification out");
        return res;
    }

    /**
     * One EMV device call whose int result is logged.
     */
    @Override
    public int emvTerminalRiskManagement() {
        TYLog.d(TAG, "--->>> emvTerminalRiskManagement in");
        int res = mEmvDevice.emvTerminalRiskManagement();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvTerminalRiskManagement out");
        return res;
    }

    /**
     * One EMV device call whose int result is logged.
     */
    @Override
    public int emvTerminalActionAnalysis() {
        TYLog.d(TAG, "--->>> emvTerminalActionAnalysis in");
        int res = mEmvDevice.emvTerminalActionAnalysis();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvTerminalActionAnalysis out");
        return res;
    }

    /**
     * Takes the same field39 and field55 pair as tradeResponse but routes to
     * emvIssuerAuthentication. The two are separate delegate calls and neither one invokes the
     * other here.
     */
    @Override
    public int emvIssuerAuthentication(String field39, String field55) {
        TYLog.d(TAG, "--->>> emvIssuerAuthentication in");
        TYLog.d(TAG, "field39 : " + field39);
        TYLog.d(TAG, "field55 : " + field55);
        int res = mEmvDevice.emvIssuerAuthentication(field39, field55);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvIssuerAuthentication out");
        return res;
    }

    /**
     * emvScriptProcessing1 and emvScriptProcessing2 call different EMV device methods; each takes
     * no arguments and returns an int.
     */
    @Override
    public int emvScriptProcessing1() {
        TYLog.d(TAG, "--->>> emvScriptProcessing1 in");
        int res = mEmvDevice.emvScriptProcessing1();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvScriptProcessing1 out");
        return res;
    }

    /**
     * One EMV device call whose int result is logged.
     */
    @Override
    public int emvCompletion() {
        TYLog.d(TAG, "--->>> emvCompletion in");
        int res = mEmvDevice.emvCompletion();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvCompletion out");
        return res;
    }

    /**
     * Second script step, independent of emvScriptProcessing1 at this layer.
     */
    @Override
    public int emvScriptProcessing2() {
        TYLog.d(TAG, "--->>> emvScriptProcessing2 in");
        int res = mEmvDevice.emvScriptProcessing2();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvScriptProcessing2 out");
        return res;
    }

    /**
     * The kernel version string is logged under the label data and returned.
     */
    @Override
    public String getEmvKernelVersion() {
        TYLog.d(TAG, "--->>> getEmvKernelVersion in");
        String version = mEmvDevice.getEmvKernelVersion();
        TYLog.d(TAG, "data : " + version);
        TYLog.d(TAG, "--->>> getEmvKernelVersion out");
        return version;
    }

    /**
     * toString is called on the map explicitly, so a null map throws here. Nested maps print as
     * {outer={inner=value}}.
     */
    @Override
    public Map<String, Map<String, String>> getCertificationVersion() {
        TYLog.d(TAG, "--->>> getCertificationVersion in");
        Map<String, Map<String, String>> data = mEmvDevice.getCertificationVersion();
        TYLog.d(TAG, "data : " + data.toString());
        TYLog.d(TAG, "--->>> getCertificationVersion out");
        return data;
    }

    /**
     * Only the serial is logged; the BCD PAN bytes are forwarded without appearing in the log.
     */
    @Override
    public boolean updateExceptionPan(byte[] pucPanBcd, int ucPanSerial) {
        TYLog.d(TAG, "--->>> updateExceptionPan in");
        TYLog.d(TAG, "ucPanSerial : " + ucPanSerial);
        boolean res = mEmvDevice.updateExceptionPan(pucPanBcd, ucPanSerial);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateExceptionPan out");
        return res;
    }

    /**
     * Same logging as updateExceptionPan; the PAN bytes again stay out of the log.
     */
    @Override
    public boolean deleteExceptionPan(byte[] pucPanBcd, int ucPanSerial) {
        TYLog.d(TAG, "--->>> deleteExceptionPan in");
        TYLog.d(TAG, "ucPanSerial : " + ucPanSerial);
        boolean res = mEmvDevice.deleteExceptionPan(pucPanBcd, ucPanSerial);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteExceptionPan out");
        return res;
    }

    // PinPad
    @Override
    public int selectKeyGroup(int index) {
        // The index is logged and forwarded; the int status from the PIN pad is returned.
        TYLog.d(TAG, "--->>> selectKeyGroup in");
        TYLog.d(TAG, "index : " + index);
        int res = mPinPadDevice.selectKeyGroup(index);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> selectKeyGroup out");
        return res;
    }

    /**
     * String overload: only checkValue is logged, not the key string. The other updateMainKey
     * overloads below take indexes.
     */
    @Override
    public int updateMainKey(String mainKey, String checkValue) {
        TYLog.d(TAG, "--->>> updateMainKey in");
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateMainKey(mainKey, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMainKey out");
        return res;
    }

    /**
     * The plain main key is passed on without being logged; only the int result is logged.
     */
    @Override
    public int updatePlainMainKey(String mainKey) {
        TYLog.d(TAG, "--->>> updatePlainMainKey in");
        int res = mPinPadDevice.updatePlainMainKey(mainKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updatePlainMainKey out");
        return res;
    }

    /**
     * type and checkValue are logged, but the key string is not.
     */
    @Override
    public int updateWorkKey(int type, String key, String checkValue) {
        TYLog.d(TAG, "--->>> updateWorkKey in");
        TYLog.d(TAG, "type : " + type);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateWorkKey(type, key, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateWorkKey out");
        return res;
    }

    /**
     * The transfer key string is forwarded without logging; an indexed overload appears below.
     */
    @Override
    public int updateTransKey(String transKey) {
        TYLog.d(TAG, "--->>> updateTransKey in");
        int res = mPinPadDevice.updateTransKey(transKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateTransKey out");
        return res;
    }

    /**
     * The log lines say setAlgorithm although the delegate is setEnAlgorithm, so search the log
     * for setAlgorithm when tracing this call.
     */
    @Override
    public int setEnAlgorithm(int algorithm) {
        TYLog.d(TAG, "--->>> setAlgorithm in");
        TYLog.d(TAG, "algorithm : " + algorithm);
        int res = mPinPadDevice.setEnAlgorithm(algorithm);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setAlgorithm out");
        return res;
    }

    /**
     * Varargs overload taking calMode plus optional extra params; a call with none logs []. The
     * data is logged as hex.
     */
    @Override
    public OperationResult calculateMac(byte[] data, int calMode,
            Object... otherParams) {
        TYLog.d(TAG, "--->>> calculateMac in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "calMode : " + calMode);
        TYLog.d(TAG, "otherParams : " + Arrays.toString(otherParams));
        OperationResult operationResult = mPinPadDevice.calculateMac(data, calMode, otherParams);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> calculateMac out");
        return operationResult;
    }

    /**
     * No input; the status and the random data are both logged.
     */
    @Override
    public OperationResult getRandom() {
        TYLog.d(TAG, "--->>> getRandom in");
        OperationResult operationResult = mPinPadDevice.getRandom();
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> getRandom out");
        return operationResult;
    }

    /**
     * keyId is not logged, although data, calMode and vector are. encryptData(id, bytes, mode)
     * with no vector lands here, while a call whose second argument is an int goes to the
     * (keyIndex, calMode, data) version below.
     */
    @Override
    public OperationResult encryptData(int keyId, byte[] data, int calMode,
            byte[]... vector) {
        TYLog.d(TAG, "--->>> encryptData in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "calMode : " + calMode);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        OperationResult operationResult = mPinPadDevice.encryptData(keyId, data, calMode, vector);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> encryptData out");
        return operationResult;
    }

    /**
     * Both KSN and scatterFactor are logged before the PIN pad call.
     */
    @Override
    public OperationResult encryptKSN(String KSN, String scatterFactor) {
        TYLog.d(TAG, "--->>> encryptKSN in");
        TYLog.d(TAG, "KSN : " + KSN);
        TYLog.d(TAG, "scatterFactor : " + scatterFactor);
        OperationResult operationResult = mPinPadDevice.encryptKSN(KSN, scatterFactor);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> encryptKSN out");
        return operationResult;
    }

    /**
     * The config and listener are logged through concatenation and handed to the PIN pad device.
     * The method returns once the delegate returns.
     */
    @Override
    public void startPinPad(PinPadConfig pinPadConfig, PinPadResultListener listener) {
        TYLog.d(TAG, "--->>> startPinPad in");
        TYLog.d(TAG, "pinPadConfig : " + pinPadConfig);
        TYLog.d(TAG, "listener : " + listener);
        mPinPadDevice.startPinPad(pinPadConfig, listener);
        TYLog.d(TAG, "--->>> startPinPad out");
    }

    /**
     * Overload that adds a key list. keyInfos is logged through ArrayList.toString and forwarded
     * as the same list.
     */
    @Override
    public void startPinPad(PinPadConfig pinPadConfig, ArrayList<KeyInfo> keyInfos, PinPadResultListener listener) {
        TYLog.d(TAG, "--->>> startPinPad in");
        TYLog.d(TAG, "pinPadConfig : " + pinPadConfig);
        TYLog.d(TAG, "keyInfos : " + keyInfos);
        TYLog.d(TAG, "listener : " + listener);
        mPinPadDevice.startPinPad(pinPadConfig, keyInfos, listener);
        TYLog.d(TAG, "--->>> startPinPad out");
    }

    /**
     * Cancels through the PIN pad device only.
     */
    @Override
    public void cancelPinPad() {
        TYLog.d(TAG, "--->>> cancelPinPad in");
        mPinPadDevice.cancelPinPad();
        TYLog.d(TAG, "--->>> cancelPinPad out");
    }

    /**
     * Void, so a failure to create the pair is not reported here. The alias, algorithm and keySize
     * are logged.
     */
    @Override
    public void generateKeyPair(String aliasPrivateKey, int algorithm, int keySize) {
        TYLog.d(TAG, "--->>> generateKeyPair in");
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "algorithm : " + algorithm);
        TYLog.d(TAG, "keySize : " + keySize);
        mPinPadDevice.generateKeyPair(aliasPrivateKey, algorithm, keySize);
        TYLog.d(TAG, "--->>> generateKeyPair out");
    }

    /**
     * bufCert is logged as hex in full, along with both aliases and the format.
     */
    @Override
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) {
        TYLog.d(TAG, "--->>> injectPublicKeyCertificate in");
        TYLog.d(TAG, "alias : " + alias);
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "bufCert : " + GPMethods.bytesToHexString(bufCert));
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        boolean res = mPinPadDevice.injectPublicKeyCertificate(alias, aliasPrivateKey, bufCert, dataFormat);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectPublicKeyCertificate out");
        return res;
    }

    /**
     * Only dataFormat is logged; the private key bytes are forwarded without being logged.
     */
    @Override
    public boolean injectPrivateKey(byte[] keyBuffer, int dataFormat) {
        TYLog.d(TAG, "--->>> injectPrivateKey in");
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        boolean res = mPinPadDevice.injectPrivateKey(keyBuffer, dataFormat);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectPrivateKey out");
        return res;
    }

    /**
     * All four arguments are logged, the certificate bytes as hex.
     */
    @Override
    public boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) {
        TYLog.d(TAG, "--->>> injectRootCertificate in");
        TYLog.d(TAG, "certType : " + certType);
        TYLog.d(TAG, "alias : " + alias);
        TYLog.d(TAG, "bufCert : " + GPMethods.bytesToHexString(bufCert));
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        boolean res = mPinPadDevice.injectRootCertificate(certType, alias, bufCert, dataFormat);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectRootCertificate out");
        return res;
    }

    /**
     * The returned certificate bytes are logged as hex through GPMethods.bytesToHexString.
     */
    @Override
    public byte[] getCertificate(int certType, String alias, int dataFormat) {
        TYLog.d(TAG, "--->>> getCertificate in");
        TYLog.d(TAG, "certType : " + certType);
        TYLog.d(TAG, "alias : " + alias);
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        byte[] res = mPinPadDevice.getCertificate(certType, alias, dataFormat);
        TYLog.d(TAG, "res : " + GPMethods.bytesToHexString(res));
        TYLog.d(TAG, "--->>> getCertificate out");
        return res;
    }

    /**
     * certType and alias pick the entry; the boolean outcome is logged.
     */
    @Override
    public boolean deleteCertificate(int certType, String alias) {
        TYLog.d(TAG, "--->>> deleteCertificate in");
        TYLog.d(TAG, "certType : " + certType);
        TYLog.d(TAG, "alias : " + alias);
        boolean res = mPinPadDevice.deleteCertificate(certType, alias);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteCertificate out");
        return res;
    }

    /**
     * The returned aliases are logged with Arrays.toString, so a null result logs as null.
     */
    @Override
    public String[] queryCertificates(int certType) {
        TYLog.d(TAG, "--->>> queryCertificates in");
        TYLog.d(TAG, "certType : " + certType);
        String[] res = mPinPadDevice.queryCertificates(certType);
        TYLog.d(TAG, "certificates : " + Arrays.toString(res));
        TYLog.d(TAG, "--->>> queryCertificates out");
        return res;
    }

    /**
     * Alias in, the PIN pad's boolean out.
     */
    @Override
    public boolean deleteKeyPair(String aliasPrivateKey) {
        TYLog.d(TAG, "--->>> deleteKeyPair in");
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        boolean res = mPinPadDevice.deleteKeyPair(aliasPrivateKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteKeyPair out");
        return res;
    }

    /**
     * The subject is passed on but not logged; the CSR bytes returned are logged as hex.
     */
    @Override
    public byte[] generateCSR(String aliasPrivateKey, X500Principal subject) {
        TYLog.d(TAG, "--->>> generateCSR in");
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        byte[] res = mPinPadDevice.generateCSR(aliasPrivateKey, subject);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(res));
        TYLog.d(TAG, "--->>> generateCSR out");
        return res;
    }

    /**
     * Both the plaintext input and the result are logged as hex in full.
     */
    @Override
    public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) {
        TYLog.d(TAG, "--->>> encrypt in");
        TYLog.d(TAG, "algorithm : " + algorithm);
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "bufPlain : " + GPMethods.bytesToHexString(bufPlain));
        byte[] res = mPinPadDevice.encrypt(algorithm, aliasPrivateKey, bufPlain);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(res));
        TYLog.d(TAG, "--->>> encrypt out");
        return res;
    }

    /**
     * Both the ciphertext and the decrypted output are logged as hex.
     */
    @Override
    public byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) {
        TYLog.d(TAG, "--->>> decrypt in");
        TYLog.d(TAG, "algorithm : " + algorithm);
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "bufCipher : " + GPMethods.bytesToHexString(bufCipher));
        byte[] res = mPinPadDevice.decrypt(algorithm, aliasPrivateKey, bufCipher);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(res));
        TYLog.d(TAG, "--->>> decrypt out");
        return res;
    }

    /**
     * The position strings are logged with Arrays.toString. timeout, minLen and maxLen are
     * forwarded with no check here that minLen is at most maxLen.
     */
    @Override
    public boolean switchScreenControlToK21(String[] position, int timeout, int minLen, int maxLen) {
        TYLog.d(TAG, "--->>> switchScreenControlToK21 in");
        TYLog.d(TAG, "position : " + Arrays.toString(position));
        TYLog.d(TAG, "timeout : " + timeout);
        TYLog.d(TAG, "minLen : " + minLen);
        TYLog.d(TAG, "maxLen : " + maxLen);
        boolean res = mPinPadDevice.switchScreenControlToK21(position, timeout, minLen, maxLen);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchScreenControlToK21 out");
        return res;
    }

    /**
     * The entity is logged through concatenation and returned as the same reference.
     */
    @Override
    public GetSignResponseEntity getSignNum() {
        TYLog.d(TAG, "--->>> getSignNum in");
        GetSignResponseEntity entity = mPinPadDevice.getSignNum();
        TYLog.d(TAG, "entity : " + entity);
        TYLog.d(TAG, "--->>> getSignNum out");
        return entity;
    }

    /**
     * Releases through the PIN pad device; the boolean is logged.
     */
    @Override
    public boolean releaseK21ScreenControl() {
        TYLog.d(TAG, "--->>> releaseK21ScreenControl in");
        boolean res = mPinPadDevice.releaseK21ScreenControl();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> releaseK21ScreenControl out");
        return res;
    }

    /**
     * pin and pan are forwarded but left out of the log, while mode, pinFormat and random are
     * logged. The exit line spells getEncPinblock with a lowercase b.
     */
    @Override
    public OperationResult getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan) {
        TYLog.d(TAG, "--->>> getEncPinBlock in");
        TYLog.d(TAG, "mode : " + mode);
        TYLog.d(TAG, "pinFormat : " + pinFormat);
        TYLog.d(TAG, "random : " + random);
        OperationResult operationResult = mPinPadDevice.getEncPinBlock(pin, mode, pinFormat, random, pan);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> getEncPinblock out");
        return operationResult;
    }

    /**
     * Indexed overload: only the index is logged, not the clear transfer key string.
     */
    @Override
    public int updateTransKey(int transferKeyIndex, String clearTransferKey) {
        TYLog.d(TAG, "--->>> updateTransKey in");
        TYLog.d(TAG, "transferKeyIndex : " + transferKeyIndex);
        int res = mPinPadDevice.updateTransKey(transferKeyIndex, clearTransferKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateTransKey out");
        return res;
    }

    /**
     * transferKeyIndex and mainKeyIndex choose the slots; mainKey is not logged, but checkValue
     * is.
     */
    @Override
    public int updateMainKey(int transferKeyIndex, int mainKeyIndex, String mainKey, String checkValue) {
        TYLog.d(TAG, "--->>> updateMainKey in");
        TYLog.d(TAG, "transferKeyIndex : " + transferKeyIndex);
        TYLog.d(TAG, "mainKeyIndex : " + mainKeyIndex);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateMainKey(transferKeyIndex, mainKeyIndex, mainKey, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMainKey out");
        return res;
    }

    /**
     * Two-argument indexed overload with no check value; the key string stays out of the log.
     */
    @Override
    public int updateMainKey(int mainKeyIndex, String mainKey) {
        TYLog.d(TAG, "--->>> updateMainKey in");
        TYLog.d(TAG, "mainKeyIndex : " + mainKeyIndex);
        int res = mPinPadDevice.updateMainKey(mainKeyIndex, mainKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMainKey out");
        return res;
    }

    /**
     * Both indexes and checkValue are logged; the workKey string is not.
     */
    @Override
    public int updateWorkKey(int mainKeyIndex, int workKeyIndex, String workKey, String checkValue) {
        TYLog.d(TAG, "--->>> updateWorkKey in");
        TYLog.d(TAG, "mainKeyIndex : " + mainKeyIndex);
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateWorkKey(mainKeyIndex, workKeyIndex, workKey, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateWorkKey out");
        return res;
    }

    /**
     * Index-only overload of updateWorkKey; the key string is not logged.
     */
    @Override
    public int updateWorkKey(int workKeyIndex, String workKey) {
        TYLog.d(TAG, "--->>> updateWorkKey in");
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        int res = mPinPadDevice.updateWorkKey(workKeyIndex, workKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateWorkKey out");
        return res;
    }

    /**
     * All three ints are logged; the check value comes back as String data in the result.
     */
    @Override
    public OperationResult getKcv(int keyType, int keyIndex, int kcvLen) {
        TYLog.d(TAG, "--->>> getKcv in");
        TYLog.d(TAG, "keyType : " + keyType);
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "kcvLen : " + kcvLen);
        OperationResult operationResult = mPinPadDevice.getKcv(keyType, keyIndex, kcvLen);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> getKcv out");
        return operationResult;
    }

    /**
     * Index-first overload. data is logged as hex before calMode, the reverse of the parameter
     * order.
     */
    @Override
    public OperationResult encryptData(int keyIndex, int calMode, byte[] data) {
        TYLog.d(TAG, "--->>> encryptData in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "calMode : " + calMode);
        OperationResult operationResult = mPinPadDevice.encryptData(keyIndex, calMode, data);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> encryptData out");
        return operationResult;
    }

    /**
     * keyIndex overload of getEncPinBlock; pin and pan again stay out of the log.
     */
    @Override
    public OperationResult getEncPinBlock(int keyIndex, String pin, String pan, int pinFormat) {
        TYLog.d(TAG, "--->>> getEncPinBlock in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "pinFormat : " + pinFormat);
        OperationResult operationResult = mPinPadDevice.getEncPinBlock(keyIndex, pin, pan, pinFormat);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> getEncPinblock out");
        return operationResult;
    }

    /**
     * Int-first overload of calculateMac. It cannot clash with the varargs one above because the
     * first parameter types differ.
     */
    @Override
    public OperationResult calculateMac(int keyIndex, byte[] data, int algorithm) {
        TYLog.d(TAG, "--->>> calculateMac in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "algorithm : " + algorithm);
        OperationResult operationResult = mPinPadDevice.calculateMac(keyIndex, data, algorithm);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> calculateMac out");
        return operationResult;
    }

    /**
     * keyData is forwarded but not logged; ksn, both indexes and keyType are logged.
     */
    @Override
    public int dukptUpdateKey(int transferKeyIndex, int keyIndex, int keyType, String keyData, String ksn) {
        TYLog.d(TAG, "--->>> dukptUpdateKey in");
        TYLog.d(TAG, "transferKeyIndex : "+transferKeyIndex);
        TYLog.d(TAG, "keyIndex : "+keyIndex);
        TYLog.d(TAG, "keyType : "+keyType);
        TYLog.d(TAG, "ksn : "+ksn);
        int res = mPinPadDevice.dukptUpdateKey(transferKeyIndex, keyIndex, keyType, keyData, ksn);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> dukptUpdateKey out");
        return res;
    }

    /**
     * keyIdx is logged and forwarded; the PIN pad's int is returned.
     */
    @Override
    public int dukptKsnIncrease(int keyIdx) {
        TYLog.d(TAG, "--->>> dukptKsnIncrease in");
        TYLog.d(TAG, "keyIdx : "+keyIdx);
        int res = mPinPadDevice.dukptKsnIncrease(keyIdx);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> dukptKsnIncrease out");
        return res;
    }

    /**
     * The KSN comes back as String data in the result and is logged.
     */
    @Override
    public OperationResult dukptGetKsn(int keyIndex) {
        TYLog.d(TAG, "--->>> dukptGetKsn in");
        TYLog.d(TAG, "keyIndex : "+keyIndex);
        OperationResult operationResult = mPinPadDevice.dukptGetKsn(keyIndex);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> dukptGetKsn out");
        return operationResult;
    }

    /**
     * otherParams is checked for null before logging, so an explicit null array skips that log
     * line and null still reaches the delegate.
     */
    @Override
    public OperationResult dukptEncrypt(int keyIndex, int calMode, byte[] data, Object... otherParams) {
        TYLog.d(TAG, "--->>> dukptEncrypt in");
        TYLog.d(TAG, "keyIndex : "+keyIndex);
        TYLog.d(TAG, "calMode : "+calMode);
        TYLog.d(TAG, "data : "+GPMethods.bytesToHexString(data));
        if (otherParams != null) TYLog.d(TAG, "otherParams : "+Arrays.toString(otherParams));

        OperationResult operationResult = mPinPadDevice.dukptEncrypt(keyIndex, calMode, data, otherParams);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> dukptEncrypt out");
        return operationResult;
    }

    /**
     * The mode is logged and passed on; the int status is returned.
     */
    @Override
    public int setCipherMode(int cipherMode) {
        TYLog.d(TAG, "--->>> setCipherMode in");
        TYLog.d(TAG, "cipherMode : "+cipherMode);
        int res = mPinPadDevice.setCipherMode(cipherMode);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setCipherMode out");
        return res;
    }

    /**
     * The IV is logged as hex before being passed to the PIN pad.
     */
    @Override
    public int setInitVector(byte[] iv) {
        TYLog.d(TAG, "--->>> setInitVector in");
        TYLog.d(TAG, "iv : "+GPMethods.bytesToHexString(iv));
        int res = mPinPadDevice.setInitVector(iv);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setInitVector out");
        return res;
    }

    /**
     * Only keyType is logged; the key bytes are not.
     */
    @Override
    public int saveRSAKey(int keyType, byte[] key) {
        TYLog.d(TAG, "--->>> saveRSAKey in");
        TYLog.d(TAG, "keyType : "+keyType);
        int res = mPinPadDevice.saveRSAKey(keyType, key);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> saveRSAKey out");
        return res;
    }

    /**
     * No arguments; the PIN pad's int is logged.
     */
    @Override
    public int clearRSAKeys() {
        TYLog.d(TAG, "--->>> clearRSAKeys in");
        int res = mPinPadDevice.clearRSAKeys();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearRSAKeys out");
        return res;
    }

    /**
     * Logs only the input length instead of the bytes, 0 for null, so a 16-byte input logs data
     * length : 16.
     */
    @Override
    public OperationResult encryptDataRSA(byte[] data) {
        TYLog.d(TAG, "--->>> encryptDataRSA in");
        TYLog.d(TAG, "data length : " + (data == null ? 0 : data.length));
        OperationResult operationResult = mPinPadDevice.encryptDataRSA(data);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> encryptDataRSA out");
        return operationResult;
    }

    /**
     * The ciphertext is logged as hex, but only the length of the decrypted String is logged, and
     * a null data string logs 0.
     */
    @Override
    public OperationResult decryptDataRSA(byte[] data) {
        TYLog.d(TAG, "--->>> decryptDataRSA in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult operationResult = mPinPadDevice.decryptDataRSA(data);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data length : " + (operationResult.getData() == null ? 0 : operationResult.getData().length()));
        TYLog.d(TAG, "--->>> decryptDataRSA out");
        return operationResult;
    }

    /**
     * Input and signature data are both logged.
     */
    @Override
    public OperationResult signRSA(byte[] data) {
        TYLog.d(TAG, "--->>> signRSA in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult operationResult = mPinPadDevice.signRSA(data);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> signRSA out");
        return operationResult;
    }

    /**
     * Both arrays are logged as hex; the int result comes from the PIN pad.
     */
    @Override
    public int verifyRSASignature(byte[] data, byte[] signature) {
        TYLog.d(TAG, "--->>> verifyRSASignature in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "signature : " + GPMethods.bytesToHexString(signature));
        int res = mPinPadDevice.verifyRSASignature(data, signature);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyRSASignature out");
        return res;
    }

    // Scanner
    @Override
    public void startScan(ScannerConfig scannerConfig, ScanResultListener listener) {
        // The config and listener are logged through concatenation and handed to the scanner;
        // results arrive through the listener, not as a return value.
        TYLog.d(TAG, "--->>> startScan in");
        TYLog.d(TAG, "scannerConfig : " + scannerConfig);
        TYLog.d(TAG, "listener : " + listener);
        mScannerDevice.startScan(scannerConfig, listener);
        TYLog.d(TAG, "--->>> startScan out");
    }

    /**
     * Stops through the scanner device; nothing is returned.
     */
    @Override
    public void stopScan() {
        TYLog.d(TAG, "--->>> stopScan in");
        mScannerDevice.stopScan();
        TYLog.d(TAG, "--->>> stopScan in");
    }

    // Printer
    @Override
    public boolean initPrinter(PrinterInitListener listener) {
        // The listener is logged and passed on; the boolean is the printer device's immediate
        // result.
        TYLog.d(TAG, "--->>> initPrinter in");
        TYLog.d(TAG, "listener : " + listener);
        boolean res = mPrinterDevice.initPrinter(listener);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> initPrinter out");
        return res;
    }

    /**
     * Void release through the printer device; this class does not track it, so later printer
     * calls still go to the same handle.
     */
    @Override
    public void releasePrinter() {
        TYLog.d(TAG, "--->>> releasePrinter in");
        mPrinterDevice.releasePrinter();
        TYLog.d(TAG, "--->>> releasePrinter out");
    }

    /**
     * Text and format values are all logged, then the int status is returned.
     */
    @Override
    public int printText(String text, int align, int fontSize, boolean isBold) {
        TYLog.d(TAG, "--->>> printText in");
        TYLog.d(TAG, "text : " + text);
        TYLog.d(TAG, "align : " + align);
        TYLog.d(TAG, "fontSize : " + fontSize);
        TYLog.d(TAG, "isBold : " + isBold);
        int res = mPrinterDevice.printText(text, align, fontSize, isBold);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> printText out");
        return res;
    }

    /**
     * The value is forwarded without a range check here.
     */
    @Override
    public int feedPaper(int value) {
        TYLog.d(TAG, "--->>> feedPaper in");
        TYLog.d(TAG, "value : " + value);
        int res = mPrinterDevice.feedPaper(value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> feedPaper out");
        return res;
    }

    /**
     * The bitmap is logged through its toString; the int status is returned.
     */
    @Override
    public int printBitmap(Bitmap bitmap) {
        TYLog.d(TAG, "--->>> printBitmap in");
        TYLog.d(TAG, "bitmap : " + bitmap);
        int res = mPrinterDevice.printBitmap(bitmap);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> printBitmap out");
        return res;
    }

    /**
     * The type and the barcode string are logged and forwarded.
     */
    @Override
    public int printBarcode(int barcodeType, String barcode) {
        TYLog.d(TAG, "--->>> printBarcode in");
        TYLog.d(TAG, "barcodeType : " + barcodeType);
        TYLog.d(TAG, "barcode : " + barcode);
        int res = mPrinterDevice.printBarcode(barcodeType, barcode);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> printBarcode out");
        return res;
    }

    /**
     * Raw Map type, so the compiler does not check key and value types at this call. All six
     * arguments are logged, including the whole map.
     */
    @Override
    public void printTemplate(Map map, String templateName, int delay, int startFeedPaper, int endFeedPaper,
            PrinterListener listener) {
        TYLog.d(TAG, "--->>> printTemplate in");
        TYLog.d(TAG, "map : " + map);
        TYLog.d(TAG, "templateName : " + templateName);
        TYLog.d(TAG, "delay : " + delay);
        TYLog.d(TAG, "startFeedPaper : " + startFeedPaper);
        TYLog.d(TAG, "endFeedPaper : " + endFeedPaper);
        TYLog.d(TAG, "listener : " + listener);
        mPrinterDevice.printTemplate(map, templateName, delay, startFeedPaper, endFeedPaper, listener);
        TYLog.d(TAG, "--->>> printTemplate out");
    }

    /**
     * Same as printTemplate but with a format string and no feed values.
     */
    @Override
    public void printCustomTemplate(Map map, String templateName, String format, int delay, PrinterListener listener) {
        TYLog.d(TAG, "--->>> printCustomTemplate in");
        TYLog.d(TAG, "map : " + map);
        TYLog.d(TAG, "templateName : " + templateName);
        TYLog.d(TAG, "format : " + format);
        TYLog.d(TAG, "delay : " + delay);
        TYLog.d(TAG, "listener : " + listener);
        mPrinterDevice.printCustomTemplate(map, templateName, format, delay, listener);
        TYLog.d(TAG, "--->>> printCustomTemplate out");
    }

    /**
     * The entry and exit lines say getStatus rather than getPrinterStatus.
     */
    @Override
    public int getPrinterStatus() {
        TYLog.d(TAG, "--->>> getStatus in");
        int res = mPrinterDevice.getPrinterStatus();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> getStatus out");
        return res;
    }

    /**
     * The append methods below return void and only forward to the printer device; this class
     * keeps no queue of its own.
     */
    @Override
    public void appendText(String text, int align, int fontSize, boolean isBold) {
        TYLog.d(TAG, "--->>> appendText in");
        TYLog.d(TAG, "text : " + text);
        TYLog.d(TAG, "align : " + align);
        TYLog.d(TAG, "fontSize : " + fontSize);
        TYLog.d(TAG, "isBold : " + isBold);
        mPrinterDevice.appendText(text, align, fontSize, isBold);
        TYLog.d(TAG, "--->>> appendText out");
    }

    /**
     * The bitmap is logged through toString and forwarded.
     */
    @Override
    public void appendBitmap(Bitmap bitmap) {
        TYLog.d(TAG, "--->>> appendBitmap in");
        TYLog.d(TAG, "bitmap : " + bitmap);
        mPrinterDevice.appendBitmap(bitmap);
        TYLog.d(TAG, "--->>> appendBitmap out");
    }

    /**
     * The barcode type and value are logged and forwarded.
     */
    @Override
    public void appendBarcode(int barcodeType, String barcode) {
        TYLog.d(TAG, "--->>> appendBarcode in");
        TYLog.d(TAG, "barcodeType : " + barcodeType);
        TYLog.d(TAG, "barcode : " + barcode);
        mPrinterDevice.appendBarcode(barcodeType, barcode);
        TYLog.d(TAG, "--->>> appendBarcode out");
    }

    /**
     * The script text is logged in full and forwarded.
     */
    @Override
    public void appendScript(String text) {
        TYLog.d(TAG, "--->>> appendScript in");
        TYLog.d(TAG, "text : " + text);
        mPrinterDevice.appendScript(text);
        TYLog.d(TAG, "--->>> appendScript out");
    }

    /**
     * The Typeface is logged and forwarded; nothing is stored here.
     */
    @Override
    public void setTypeface(Typeface tf) {
        TYLog.d(TAG, "--->>> setTypeface in");
        TYLog.d(TAG, "tf : " + tf);
        mPrinterDevice.setTypeface(tf);
        TYLog.d(TAG, "--->>> setTypeface out");
    }

    /**
     * yPixel is forwarded without a range check.
     */
    @Override
    public void setLineSpace(int yPixel) {
        TYLog.d(TAG, "--->>> setLineSpace in");
        TYLog.d(TAG, "yPixel : " + yPixel);
        mPrinterDevice.setLineSpace(yPixel);
        TYLog.d(TAG, "--->>> setLineSpace out");
    }

    /**
     * The element is logged through concatenation and forwarded.
     */
    @Override
    public void appendPrintElement(PrintElement printElement) {
        TYLog.d(TAG, "--->>> appendPrintElement in");
        TYLog.d(TAG, "printElement : " + printElement);
        mPrinterDevice.appendPrintElement(printElement);
        TYLog.d(TAG, "--->>> appendPrintElement out");
    }

    /**
     * Returns the printer device's int; this class calls nothing else first.
     */
    @Override
    public int startPrintElement() {
        TYLog.d(TAG, "--->>> startPrintElement in");
        int res = mPrinterDevice.startPrintElement();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> startPrintElement out");
        return res;
    }

    /**
     * The listener is logged and handed to the printer; the method itself returns nothing.
     */
    @Override
    public void startPrint(PrinterListener listener) {
        TYLog.d(TAG, "--->>> startPrint in");
        TYLog.d(TAG, "listener : " + listener);
        mPrinterDevice.startPrint(listener);
        TYLog.d(TAG, "--->>> startPrint out");
    }

    /**
     * The address and the data as hex are logged, then the tag device's boolean is returned.
     */
    @Override
    public boolean writeTagData(int address, byte[] data) {
        TYLog.d(TAG, "--->>> writeTagData in");
        TYLog.d(TAG, "address : " + address);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        boolean res = mTagDevice.writeTagData(address, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeTagData out");
        return res;
    }

    /**
     * The address and length are logged; the data in the result is logged as a String.
     */
    @Override
    public OperationResult readTagData(int address, int len) {
        TYLog.d(TAG, "--->>> readTagData in");
        TYLog.d(TAG, "address : " + address);
        TYLog.d(TAG, "len : " + len);
        OperationResult operationResult = mTagDevice.readTagData(address,len);
        TYLog.d(TAG, "statusCode : " + operationResult.getStatusCode());
        TYLog.d(TAG, "data : " + operationResult.getData());
        TYLog.d(TAG, "--->>> readTagData out");
        return operationResult;
    }

    /**
     * The tag device's boolean is logged and returned.
     */
    @Override
    public boolean verifyTag() {
        TYLog.d(TAG, "--->>> verifyTag in");
        boolean res = mTagDevice.verifyTag();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyTag out");
        return res;
    }

    /**
     * Width and height share one log line; verticalAlign is forwarded but not logged.
     */
    @Override
    public boolean setPrintArea(float width, float height, int verticalAlign) {
        TYLog.d(TAG, "--->>> setPrintArea in");
        TYLog.d(TAG, "width: " + width + ", height: " + height);
        boolean res = mPrinterDevice.setPrintArea(width, height, verticalAlign);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setPrintArea out");
        return res;
    }

    /**
     * The flag is logged and forwarded; nothing is returned.
     */
    @Override
    public void setReceiptMode(boolean isReceiptMode) {
        TYLog.d(TAG, "--->>> setReceiptMode in");
        TYLog.d(TAG, "isReceiptMode: " + isReceiptMode);
        mPrinterDevice.setReceiptMode(isReceiptMode);
        TYLog.d(TAG, "--->>> setReceiptMode out");
    }

    /**
     * A null array returns false before any delegate call and without the exit log line. Otherwise
     * the thresholds are logged with Arrays.toString and forwarded.
     */
    @Override
    public boolean setLableAdcThreshold(int[] adcBuf) {
        TYLog.d(TAG, "--->>> setLableAdcThreshold in");
        if (adcBuf == null) {
            return false;
        }
        TYLog.d(TAG, "isReceiptMode: " + Arrays.toString(adcBuf));
        boolean res = mPrinterDevice.setLableAdcThreshold(adcBuf);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setLableAdcThreshold out");
        return res;
    }

}
