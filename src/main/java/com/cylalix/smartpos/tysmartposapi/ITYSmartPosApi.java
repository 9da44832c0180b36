/*
 * Abstract SDK entry point: a synchronized static factory keeps one TYSmartPosApi per application
 * context, and every other member is an abstract operation grouped by device area (system, card
 * reader, EMV kernel, keys and PIN, scanner, printer). Callers obtain the instance through get and
 * then call the abstract methods on it. Many operations come as overloads that differ only in
 * argument types, order or an added listener, so the argument types a caller passes decide which
 * form runs.
 */
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.model.Balance;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.InstallListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.Permission;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerConfig;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.tysecuritypin.customkeyboard.model.KeyInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SDK入口：get(context) 返回单例，各模块功能的抽象方法由 TYSmartPosApi 实现
 */
public abstract class ITYSmartPosApi {

    /**
     * The cached instance and the context it was built for; both are read and written only inside
     * the synchronized get, so they always change together.
     */
    private static ITYSmartPosApi sInstance;
    private static Context sContext;

    /**
     * 获取SDK实例（每个应用上下文一个），首次调用时连接POS服务（可能在调用线程上等待服务启动）
     */
    public static synchronized ITYSmartPosApi get(Context context) {
        // The static field holds the application context rather than a passed-in Activity; if
        // getApplicationContext returns null, the given context itself is used as the key.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compares by reference: the first call, or a call whose resolved context is a different
        // object, builds a new TYSmartPosApi and replaces the cached one, while repeated calls
        // with the same context return the same instance.
        if (sInstance == null || sContext != app) {
            sInstance = new TYSmartPosApi(app);
            sContext = app;
        }
        return sInstance;
    }

    public abstract void setLogLevel(int level);

    public abstract boolean setLed(int light, boolean isOn);

    public abstract String getDeviceSN();

    public abstract String getDevicePN();

    public abstract String getDeviceKSN();

    public abstract DeviceInformation getDeviceInformation();

    public abstract boolean settingsConfiguration(SettingsOptions options);

    /**
     * Two install forms: this one returns a boolean, the next reports through an InstallListener;
     * uninstallApp follows the same pairing.
     */
    public abstract boolean installApp(String filePath);

    public abstract void installApp(String filePath, InstallListener listener);

    public abstract boolean uninstallApp(String packageName);

    public abstract void uninstallApp(String packageName, InstallListener listener);

    public abstract boolean upgradeFirmware(String mainFilePath, String childFilePath, FirmwareUpgradeListener listener);

    public abstract boolean upgradeAndroidOS(String filePath);

    public abstract boolean setSystemClock(String time);

    public abstract boolean disableStatusBar(int[] what);

    public abstract void reboot();

    public abstract void recovery();

    public abstract boolean setProperties(String key, String value);

    public abstract String getProperties(String key, String defaultValue);

    public abstract void cancel();

    public abstract void setCcidListener(TYCcidListener ccidListener);

    public abstract void setSecurityChipStartedListener(TYSecurityChipStartedListener listener);

    public abstract boolean saveSysFile(String fileName, String fileContent, boolean append);

    public abstract String loadSysFile(String fileName);

    public abstract boolean deleteSysFile(String fileName);

    public abstract boolean isSysFileExist(String fileName);

    public abstract boolean writeFile(String filePath, String fileContent, boolean append);

    public abstract String readFile(String filePath);

    public abstract boolean lockDevice(String message);

    public abstract boolean unlockDevice();

    public abstract boolean clearAppCache(String[] appPkgNames);

    /**
     * Varargs, so setLanguage() with no arguments also compiles and passes an empty array.
     */
    public abstract boolean setLanguage(String... languages);

    public abstract boolean setPermissions(String pkgName, List<Permission> permissions);

    public abstract boolean updateCertificateKey(String certificateKey);

    public abstract String getCertificateRandom();

    public abstract boolean injectCertificate(int index, String path, String checkValue);

    public abstract boolean updateScreenLock(String newPassword, String originPassword);

    public abstract boolean setTimeZone(String timeZone);

    public abstract boolean mountDisk();

    public abstract boolean unmountDisk();

    public abstract boolean setWifiStaticIP(String staticIp, String staticNetmask, String staticGateway, String staticDNS1, String staticDNS2);

    public abstract void setKeyboardListener(KeyboardListener keyboardListener);

    public abstract void installAppIfAvailable(String packageName);

    public abstract boolean setAPN(String name, String apn, String userName, String password);

    /**
     * Custom data is addressed by an int position; a write returns an int code while a read
     * returns an OperationResult carrying a status code and string data.
     */
    public abstract int writeCustomData(int position, String data);

    public abstract OperationResult readCustomData(int position);

    /**
     * String and byte[] forms of transceive: the String form wraps its answer in an
     * OperationResult, the byte[] form returns raw bytes.
     */
    public abstract OperationResult transceive(String cmd);

    public abstract byte[] transceive(byte[] cmd);

    public abstract boolean isForeground(String pkgName);

    public abstract boolean switchAppEnable(String pkgName, boolean enable);

    public abstract boolean setLauncherApp(String pkgName);

    public abstract boolean switchGPS(boolean enable);

    /**
     * Logcat capture is bracketed: startLogcat with a filter, then stopLogcat, which returns a
     * String.
     */
    public abstract boolean startLogcat(LogcatFilter logcatFilter);

    public abstract String stopLogcat(boolean needUpload);

    public abstract boolean isDebugMode();

    /**
     * Same beep and releaseBeeper signatures as the BeeperDevice module; the three beep forms add
     * loop, rate and volume, and then a sound resource id.
     */
    public abstract void beep();

    public abstract void beep(int loop, float rate, float voice);

    public abstract void beep(int sourceId, int loop, float rate, float voice);

    public abstract void releaseBeeper();

    /**
     * Card search is chosen by the three flags msr, ic and rf, both here and in startSearchCard,
     * which also takes a timeout.
     */
    public abstract void setReadCardConfig(boolean msr, boolean ic, boolean rf);

    /**
     * readCard both returns a CardInfo and takes a CardReaderListener; the trailing Object varargs
     * may be left empty.
     */
    public abstract CardInfo readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout, CardReaderListener listener, Object... otherParams);

    public abstract boolean cancelReadCard();

    public abstract int startSearchCard(boolean msr, boolean ic, boolean rf, int timeout);

    public abstract String getAtr();

    public abstract int stopSearchCard();

    public abstract CardInfo getMagCardData();

    public abstract CardInfo getMagCardData(int keyIndex);

    public abstract boolean isTrackEncrypt(boolean isEncrypt);

    /**
     * powerOn returns an OperationResult while powerOff, halt and active return int codes;
     * transmitIC and transmitRF send raw byte commands for IC and RF.
     */
    public abstract OperationResult powerOn();

    public abstract int powerOff();

    public abstract int halt();

    public abstract int active();

    public abstract int isCardExists();

    public abstract int isRfCardExists();

    public abstract OperationResult transmitIC(byte[] data);

    public abstract OperationResult transmitRF(byte[] data);

    /**
     * PSAM calls all take an int id: open, transmit and close.
     */
    public abstract int openPSAMCard(int id);

    public abstract int closePSAMCard(int id);

    public abstract OperationResult transmitPSAM(int id, byte[] data);

    /**
     * Sector access: verifyKeyA or verifyKeyB takes a sector index and key bytes, and the block
     * and value methods below address a block by sector index plus block-within-sector.
     */
    public abstract int verifyKeyA(int sectorIndex, byte[] key);

    public abstract int verifyKeyB(int sectorIndex, byte[] key);

    public abstract OperationResult readBlock(int sectorIndex, int blockOfSector);

    public abstract int writeBlock(int sectorIndex, int blockOfSector, byte[] buffer);

    public abstract int writeValue(int sectorIndex, int blockOfSector, byte[] money);

    public abstract OperationResult readValue(int sectorIndex, int blockOfSector);

    public abstract int increaseValue(int sectorIndex, int blockOfSector, int value);

    public abstract int decreaseValue(int sectorIndex, int blockOfSector, int value);

    public abstract OperationResult readMifareUltralightCard(int blockIndex);

    public abstract int writeMifareUltralightCard(int blockIndex, byte[] data);

    public abstract void setEmvLogSwitch(boolean isOn);

    public abstract boolean setTermConfig(EMVTermConfig config);

    public abstract EMVTermConfig getTermConfig();

    /**
     * AID lists exist in combined, IC-only and RF-only forms for clear, update and get; CAPK has a
     * single list.
     */
    public abstract boolean clearAID();

    public abstract boolean clearIcAID();

    public abstract boolean clearRfAID();

    public abstract boolean clearCAPK();

    /**
     * Each update call takes one encoded AID or CAPK as bytes and returns a boolean; the get
     * methods return the stored entries as a list of byte arrays.
     */
    public abstract boolean updateAID(byte[] AID);

    public abstract boolean updateIcAID(byte[] AID);

    public abstract boolean updateRfAID(byte[] AID);

    public abstract boolean updateCAPK(byte[] CAPK);

    public abstract List<byte[]> getAID();

    public abstract List<byte[]> getIcAID();

    public abstract List<byte[]> getRfAID();

    public abstract List<byte[]> getCAPK();

    /**
     * emvProcess runs a whole transaction through the listener; tradeResponse feeds back field39
     * and field55, the same pair emvIssuerAuthentication takes.
     */
    public abstract void emvProcess(EMVTransData transData, EMVTransListener listener);

    public abstract int tradeResponse(String field39, String field55);

    public abstract void emvCancel();

    public abstract int getEmvHashCode();

    /**
     * Tags are passed as int; getTlvList takes several at once and returns one byte array, and
     * setTlv writes one value and returns an int code.
     */
    public abstract byte[] getTlv(int tag);

    public abstract byte[] getTlvValue(int tag);

    public abstract byte[] getTlvList(int[] tags);

    public abstract int setTlv(int tag, byte[] value);

    public abstract Balance queryECBalance(int channelType);

    public abstract List<EMVCardLog> getEmvCardLog(int channelType, EMVTransListener emvTransListener);

    /**
     * Two encrypted-TLV families: keyId with optional byte[] vectors, or keyIndex with a byte
     * workKeyIndex. getTlvEncrypted(tag, 1, (byte) 2) binds to the workKeyIndex form because Java
     * prefers a non-varargs match; getTlvEncrypted(tag, 1) or a byte[] third argument binds to the
     * vector form.
     */
    public abstract String getTlvEncrypted(int tag, int keyId, byte[]... vector);

    public abstract String getTlvValueEncrypted(int tag, int keyId, byte[]... vector);

    public abstract String getTlvListEncrypted(int[] tags, int keyId, byte[]... vector);

    public abstract String getTlvEncrypted(int tag, int keyIndex, byte workKeyIndex);

    public abstract String getTlvValueEncrypted(int tag, int keyIndex, byte workKeyIndex);

    public abstract String getTlvListEncrypted(int[] tags, int keyIndex, byte workKeyIndex);

    /**
     * Step-by-step EMV path, declared in transaction order from application selection through
     * second script processing; only this first step takes the transaction data and listener, and
     * each step returns an int code.
     */
    public abstract int emvApplicationSelection(EMVTransData transData, EMVTransListener listener);

    public abstract int emvApplicationInit();

    public abstract int emvReadApplicationData();

    public abstract int emvOfflineDataAuthentication();

    public abstract int emvProcessingRestrictions();

    public abstract int emvCardholderVerification();

    public abstract int emvTerminalRiskManagement();

    public abstract int emvTerminalActionAnalysis();

    /**
     * Takes the same field39 and field55 strings as tradeResponse.
     */
    public abstract int emvIssuerAuthentication(String field39, String field55);

    public abstract int emvScriptProcessing1();

    public abstract int emvCompletion();

    public abstract int emvScriptProcessing2();

    public abstract String getEmvKernelVersion();

    public abstract Map<String, Map<String, String>> getCertificationVersion();

    /**
     * Exception PAN entries are keyed by pucPanBcd bytes plus ucPanSerial, for both update and
     * delete.
     */
    public abstract boolean updateExceptionPan(byte[] pucPanBcd, int ucPanSerial);

    public abstract boolean deleteExceptionPan(byte[] pucPanBcd, int ucPanSerial);

    public abstract int selectKeyGroup(int index);

    /**
     * Key update overloads are told apart by types and arity: updateMainKey(String, String)
     * against updateMainKey(int, String), and the three-argument updateWorkKey(type, key,
     * checkValue) against the index-based four- and two-argument forms; passing an int first
     * selects an index form.
     */
    public abstract int updateMainKey(String mainKey, String checkValue);

    public abstract int updatePlainMainKey(String mainKey);

    public abstract int updateWorkKey(int type, String key, String checkValue);

    public abstract int updateTransKey(String transKey);

    public abstract int setEnAlgorithm(int algorithm);

    /**
     * calculateMac(data, calMode, otherParams...) puts data first; the later
     * calculateMac(keyIndex, data, algorithm) puts a key index first.
     */
    public abstract OperationResult calculateMac(byte[] data, int calMode, Object... otherParams);

    public abstract OperationResult getRandom();

    /**
     * encryptData(keyId, data, calMode, vectors...) against the later encryptData(keyIndex,
     * calMode, data): data and mode swap places between the two.
     */
    public abstract OperationResult encryptData(int keyId, byte[] data, int calMode, byte[]... vector);

    public abstract OperationResult encryptKSN(String KSN, String scatterFactor);

    /**
     * The second form adds an ArrayList of KeyInfo; both report through PinPadResultListener, and
     * cancelPinPad takes no arguments.
     */
    public abstract void startPinPad(PinPadConfig pinPadConfig, PinPadResultListener listener);

    public abstract void startPinPad(PinPadConfig pinPadConfig, ArrayList<KeyInfo> keyInfos, PinPadResultListener listener);

    public abstract void cancelPinPad();

    /**
     * Key pairs and certificates are named by string alias; the private-key alias given to
     * generateKeyPair is the one generateCSR, encrypt, decrypt and deleteKeyPair take.
     */
    public abstract void generateKeyPair(String aliasPrivateKey, int algorithm, int keySize);

    public abstract boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat);

    public abstract boolean injectPrivateKey(byte[] keyBuffer, int dataFormat);

    public abstract boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat);

    public abstract byte[] getCertificate(int certType, String alias, int dataFormat);

    public abstract boolean deleteCertificate(int certType, String alias);

    public abstract String[] queryCertificates(int certType);

    public abstract boolean deleteKeyPair(String aliasPrivateKey);

    public abstract byte[] generateCSR(String aliasPrivateKey, X500Principal subject);

    public abstract byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain);

    public abstract byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher);

    /**
     * K21 screen control is switched with positions, a timeout and min/max lengths, and given back
     * with releaseK21ScreenControl.
     */
    public abstract boolean switchScreenControlToK21(String[] position, int timeout, int minLen, int maxLen);

    public abstract GetSignResponseEntity getSignNum();

    public abstract boolean releaseK21ScreenControl();

    public abstract OperationResult getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan);

    public abstract int updateTransKey(int transferKeyIndex, String clearTransferKey);

    public abstract int updateMainKey(int transferKeyIndex, int mainKeyIndex, String mainKey, String checkValue);

    public abstract int updateMainKey(int mainKeyIndex, String mainKey);

    public abstract int updateWorkKey(int mainKeyIndex, int workKeyIndex, String workKey, String checkValue);

    public abstract int updateWorkKey(int workKeyIndex, String workKey);

    public abstract OperationResult getKcv(int keyType, int keyIndex, int kcvLen);

    public abstract OperationResult encryptData(int keyIndex, int calMode, byte[] data);

    public abstract OperationResult getEncPinBlock(int keyIndex, String pin, String pan, int pinFormat);

    public abstract OperationResult calculateMac(int keyIndex, byte[] data, int algorithm);

    /**
     * dukpt methods address keys by int index; dukptGetKsn returns an OperationResult while
     * dukptKsnIncrease returns an int code.
     */
    public abstract int dukptUpdateKey(int transferKeyIndex, int keyIndex, int keyType, String keyData, String ksn);

    public abstract int dukptKsnIncrease(int keyIdx);

    public abstract OperationResult dukptGetKsn(int keyIndex);

    public abstract OperationResult dukptEncrypt(int keyIndex, int calMode, byte[] data, Object... otherParams);

    public abstract int setCipherMode(int cipherMode);

    public abstract int setInitVector(byte[] iv);

    /**
     * RSA key material is stored by saveRSAKey and cleared by clearRSAKeys; the encrypt, decrypt,
     * sign and verify calls take no key argument.
     */
    public abstract int saveRSAKey(int keyType, byte[] key);

    public abstract int clearRSAKeys();

    public abstract OperationResult encryptDataRSA(byte[] data);

    public abstract OperationResult decryptDataRSA(byte[] data);

    public abstract OperationResult signRSA(byte[] data);

    public abstract int verifyRSASignature(byte[] data, byte[] signature);

    public abstract void startScan(ScannerConfig scannerConfig, ScanResultListener listener);

    public abstract void stopScan();

    /**
     * initPrinter takes an init listener and returns a boolean; print calls return int codes,
     * append calls return nothing, startPrint takes a PrinterListener and startPrintElement
     * returns an int.
     */
    public abstract boolean initPrinter(PrinterInitListener listener);

    public abstract void releasePrinter();

    public abstract int printText(String text, int align, int fontSize, boolean isBold);

    public abstract int feedPaper(int value);

    public abstract int printBitmap(Bitmap bitmap);

    public abstract int printBarcode(int barcodeType, String barcode);

    /**
     * Takes a raw Map of values with a template name, a delay and feed amounts before and after
     * printing.
     */
    public abstract void printTemplate(Map map, String templateName, int delay, int startFeedPaper, int endFeedPaper, PrinterListener listener);

    public abstract void printCustomTemplate(Map map, String templateName, String format, int delay, PrinterListener listener);

    public abstract int getPrinterStatus();

    public abstract void appendText(String text, int align, int fontSize, boolean isBold);

    public abstract void appendBitmap(Bitmap bitmap);

    public abstract void appendBarcode(int barcodeType, String barcode);

    public abstract void appendScript(String text);

    public abstract void setTypeface(Typeface tf);

    public abstract void setLineSpace(int yPixel);

    public abstract void appendPrintElement(PrintElement printElement);

    public abstract int startPrintElement();

    public abstract void startPrint(PrinterListener listener);

    /**
     * Tag data is addressed by an int address; a read also takes a length and returns an
     * OperationResult.
     */
    public abstract boolean writeTagData(int address, byte[] data);

    public abstract OperationResult readTagData(int address, int len);

    public abstract boolean verifyTag();

    public abstract boolean setPrintArea(float width, float height, int verticalAlign);

    public abstract void setReceiptMode(boolean isReceiptMode);

    public abstract boolean setLableAdcThreshold(int[] adcBuf);
}
