/*
 * Supplies the terminal-side callbacks an EMV kernel calls during a card transaction, linking them
 * to the terminal store, the secure device and an app-supplied listener. emvKernelConfig starts a
 * configuration by clearing the cached AID and CAPK lists and the app-selection counter. After
 * that, each lookup method refills its cache on first use from TerminalApi. Card I/O and hashing,
 * RSA, SM2, random and DES work go to DeviceApi or GPMethods. Prompts for application choice, card
 * number, certificate, PIN and amount go to the EMVTransListener given to setListener. The static
 * isIC and isRF flags and PosEvent.eventType decide which AID list and which card channel are
 * used, and several methods return a byte count on success and TY_ERR on failure.
 */
package com.cylalix.smartpos.emv.function;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cylalix.smartpos.emv.inter.EmvInterface;
import com.cylalix.smartpos.emv.inter.EmvTerminalInter;
import com.cylalix.smartpos.emv.trade.Tag;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.impl.PinPadDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * 功能外部回调类.
 *
 */
public class EmvTerminalImpl implements
        EmvTerminalInter, Tag {
    /**
     * 接口类型 IC
     */
    public static boolean isIC = false;
    /**
     * 接口类型 RF
     */
    public static boolean isRF = false;
    /**
     * Source of the terminal configuration file and of the AID, CAPK and exception-PAN lists that
     * the lookup methods read.
     */
    private final TerminalApi mTerminalApi;
    private final Context mContext;
    /**
     * Kernel handle taken from EmvInterface's shared instance; emvKernelConfig hands it every
     * configuration tag it does not map into the fixed byte block.
     */
    private final EmvInterface mEmvInter;
    /**
     * Secure device used for card pass-through and for the SHA-1, SM3, RSA, SM2 and random
     * requests.
     */
    private final DeviceApi mDeviceApi;
    /**
     * 所有的aid参数
     */
    private List<byte[]> aidList = null;
    /**
     * 接触式的aid参数
     */
    private List<byte[]> icAidList = null;
    /**
     * 非接的aid参数
     */
    private List<byte[]> rfAidList = null;
    /**
     * 存储的capk
     */
    private List<byte[]> capkList = null;
    private final String TAG = EmvTerminalImpl.class.getSimpleName();
    private static final int TY_OK = 0;
    private static final int TY_ERR = -1;
    /**
     * Receives the cardholder-facing prompts; emvAppConfirm, emvLicenseConfirm, emvInputPIN and
     * emvInputAmount call it with no null check, so setListener must run before the kernel reaches
     * them.
     */
    private EMVTransListener mEmvTransListener;
    /**
     * 确认app 的次数
     */
    private static int count = 0;
    /**
     * Package and process name of the PIN pad app; startPinPad looks up its process by this name
     * to stop a copy that is already running.
     */
    private static final String PINPAD_PACKAGE = "com.cylalix.tysecuritypin";
    /**
     * Written by the PIN pad callback thread and returned by startPinPad once pinFlag turns true.
     */
    PINResult pinResult = null;
    /**
     * Volatile so the busy-wait in startPinPad sees the callback's write. Because the callback
     * sets pinResult before this flag, the waiting thread also sees the finished pinResult.
     */
    volatile boolean pinFlag = false;

    /**
     * isIC and isRF are static, so building any instance clears the interface choice for every
     * instance, including any recorded earlier.
     */
    public EmvTerminalImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        this.mDeviceApi = deviceApi;
        this.mTerminalApi = terminalApi;
        this.mContext = context;
        mEmvInter = EmvInterface.getInstance();
        isIC = false;
        isRF = false;
    }

    /**
     * Replaces any earlier listener; every later prompt goes to the new one.
     */
    @Override
    public void setListener(EMVTransListener emvTransListener) {
        TYLog.d(TAG, "^^ JAVA setListener IN ^^");
        this.mEmvTransListener = emvTransListener;
        TYLog.d(TAG, "^^ JAVA setListener OUT ^^");
    }


    /**
     * Fills pucData, which must hold at least 17 bytes, with a fixed default block and then
     * overrides parts of it from terminal TLVs. It also clears the AID and CAPK caches and the
     * static app-selection counter, so each call starts a fresh configuration. Returns TY_ERR when
     * no TLVs were found, or the first negative emvSetTlv result if one fails. Otherwise it
     * returns the last emvSetTlv result, or TY_OK when every tag was a mapped one.
     */
    @Override
    public int emvKernelConfig(byte[] pucData) {
        TYLog.d(TAG, "^^ JAVA emvKernelConfig IN ^^");
        aidList = null;
        icAidList = null;
        rfAidList = null;
        capkList = null;
        count = 0;
        int ret = TY_ERR;
        //默认配置
        pucData[0] = 0x22;
        pucData[1] = 0x60;
        pucData[2] = (byte) 0xD8;
        pucData[3] = (byte) 0xC8;
        pucData[4] = 0x60;
        pucData[5] = 0x00;
        pucData[6] = (byte) 0xF0;
        pucData[7] = 0x20;
        pucData[8] = 0x01;
        pucData[9] = 0x01;
        pucData[10] = 0x56;
        pucData[11] = 0x01;
        pucData[12] = 0x56;
        pucData[13] = 0x00;
        pucData[14] = 0x00;
        pucData[15] = 0x00;
        pucData[16] = 0x00;
        List<Tlv> tlvList;
        // The system file takes precedence over the bundled termConfig.properties asset, whose
        // termConfig key holds the same TLV hex text. A failed asset read leaves tlvList null, so
        // the method returns TY_ERR with only the defaults written.
        boolean exist = mTerminalApi.isFileExist("/data/system/termConfig.txt");
        if (exist) {
            String terInfo = mTerminalApi.loadSystemFile("/data/system/termConfig.txt");
            tlvList = TlvUtils.builderTlvList(terInfo);
        } else {
            Properties properties = new Properties();
            try (InputStream in = mContext.getAssets().open("termConfig.properties")) {
                properties.load(in);
                String termConfig = properties.getProperty("termConfig");
                tlvList = TlvUtils.builderTlvList(termConfig);
            } catch (IOException e) {
                e.printStackTrace();
                tlvList = null;
            }
        }
        // ret switches to TY_OK here so that a configuration made only of mapped tags succeeds
        // without any emvSetTlv call.
        if (tlvList != null && tlvList.size() > 0) {
            ret = TY_OK;
            byte[] temp;
            for (Tlv tlv : tlvList) {
                // Tags arrive as hex text, so "5F2A" parses to 0x5F2A and matches the lower-case
                // case label below, which has the same value.
                int tag = Integer.parseInt(tlv.getTag(), 16);
                temp = GPMethods.str2bytes(tlv.getValue());
                // Mapped tags overwrite fixed offsets: 9F35 byte 0, 9F33 bytes 1 to 3, 9F40 bytes
                // 4 to 8, 9F1A bytes 9 to 10, 5F2A bytes 11 to 12 and DF69 byte 13, while bytes 14
                // to 16 keep the default. Only as many value bytes as the range needs are read, so
                // a 9F1A value "1234AB" writes 0x12 and 0x34 and ignores 0xAB, and a shorter value
                // throws.
                switch (tag) {
                    case 0x9F33://9F33  Terminal Capabilities
                        pucData[1] = temp[0];
                        pucData[2] = temp[1];
                        pucData[3] = temp[2];
                        break;
                    case 0x9F1A://9F1A  Terminal Country Code
                        pucData[9] = temp[0];
                        pucData[10] = temp[1];
                        break;
                    case 0x5f2a://5F2A  Transaction Currency Code
                        pucData[11] = temp[0];
                        pucData[12] = temp[1];
                        break;
                    case 0xDF69:
                        pucData[13] = temp[0];
                        break;
                    case 0x9F35://9F35  Terminal Type
                        pucData[0] = temp[0];
                        break;
                    case 0x9F40://9F40  Additional Terminal Capabilities
                        pucData[4] = temp[0];
                        pucData[5] = temp[1];
                        pucData[6] = temp[2];
                        pucData[7] = temp[3];
                        pucData[8] = temp[4];
                        break;
                    default:
                        // Any other tag goes to the kernel unchanged; a negative result ends the
                        // loop and is returned, so later tags are never set.
                        ret = mEmvInter.emvSetTlv(tag, temp);
                        if (ret < 0) {
                            TYLog.e(TAG, "^^ JAVA emvKernelConfig ERROR ^^");
                            return ret;
                        }
                        break;
                }
            }
        }
        TYLog.d(TAG, "^^ JAVA emvKernelConfig OUT ^^");
        return ret;
    }

    /**
     * 获取CAPK
     */
    @Override
    public int emvGetTerminalCapk(byte[] pucRid,
                                  int ucCapkIndex, byte[] pucCapk,
                                  byte[] pucExp) {
        // Finds the stored CAPK record whose 9F22 index equals ucCapkIndex and whose 9F06 RID
        // equals pucRid, then copies its DF02 value into pucCapk and its DF04 value into pucExp.
        // Both buffers must be large enough for those values. Returns the DF02 length, so a
        // matching record without DF02 still yields TY_ERR.
        TYLog.d(TAG, "^^ JAVA emvGetTerminalCapk IN ^^");
        TYLog.d(TAG, "Param In ucCapkIndex:" + ucCapkIndex);
        TYLog.d(TAG, "Param In pucRid Len:" + pucRid.length);
        TYLog.d(TAG, GPMethods.bytesToHexString(pucRid));
        int ret = TY_ERR;
        /**
         * 存储的capk
         */
        List<Tlv> capk = null;
        /**
         * 存储的capk
         */
        byte[] storeCapk = null;
        // The CAPK list is fetched from TerminalApi once and reused until emvKernelConfig clears
        // it; an empty result is fetched again on the next call.
        if (capkList == null || capkList.size() == 0) {
            capkList = mTerminalApi.getCapks();
        }
        if (capkList == null || capkList.size() == 0) {
            TYLog.e(TAG, "^^ JAVA emvGetTerminalCapk ERROR ^^");
            return TY_ERR;
        }
        // Each record is raw TLV bytes turned into hex for parsing. The index is read as hex, so a
        // 9F22 value "0A" matches ucCapkIndex 10, and the inner scan stops once both index and RID
        // have been seen.
        for (byte[] data : capkList) {
            String strData = GPMethods.bytesToHexString(data);
            capk = TlvUtils.builderTlvList(strData);
            int index_ = -1;
            byte[] Rid_ = null;
            for (Tlv tlv : capk) {
                int tag = Integer.parseInt(tlv.getTag(), 16);
                if (tag == 0x9F22) {
                    index_ = Integer.parseInt(tlv.getValue(), 16);
                }
                if (tag == 0x9F06) {
                    Rid_ = GPMethods.str2bytes(tlv.getValue());
                }
                if (index_ != -1 && Rid_ != null) {
                    break;
                }
            }
            // The RID must match byte for byte, length included, so a longer stored RID with the
            // same prefix does not match.
            if (index_ == ucCapkIndex) {
                if (Arrays.equals(pucRid, Rid_)) {
                    storeCapk = data;
                    break;
                }
            }
        }
        if (storeCapk == null) {
            TYLog.e(TAG, "^^ JAVA emvGetTerminalCapk ERROR ^^");
            return TY_ERR;
        }
        // capk still holds the parsed list of the matching record here, because the outer loop
        // breaks as soon as that record is found.
        for (Tlv tlv : capk) {
            int tag = Integer.parseInt(tlv.getTag(), 16);
            byte[] temp = GPMethods.str2bytes(tlv.getValue());
            if (tag == 0xDF02) {
                ret = temp.length;
                System.arraycopy(temp, 0, pucCapk, 0, ret);
            }
            if (tag == 0xDF04) {
                System.arraycopy(temp, 0, pucExp, 0, temp.length);
            }
        }
        TYLog.d(TAG, "^^ JAVA emvGetTerminalCapk OUT ^^");
        return ret;
    }

    /**
     * 获取AID
     */
    @Override
    public int emvGetTerminalAID(int uiAidIndex, byte[] pucTerAid) {
        // Copies the AID record at uiAidIndex into pucTerAid and returns its length, or TY_ERR
        // when the list in use has no such index. isIC is checked before isRF, so with both set
        // the contact list wins. In each interface branch, an empty interface-specific list falls
        // back to the combined list from getAids. Example: isRF true, getRfAids empty, getAids
        // holding three records and uiAidIndex 2 copies the third combined record.
        TYLog.d(TAG, "^^ JAVA emvGetTerminalAID IN ^^");
        TYLog.d(TAG, "Param In uiAidIndex:" + uiAidIndex);
        TYLog.d(TAG, "IsIC:" + isIC);
        TYLog.d(TAG, "IsRF:" + isRF);
        int ret = TY_ERR;
        if (isIC) {
            // Interface-specific lists are cached like the CAPKs and cleared by emvKernelConfig.
            if (icAidList == null || icAidList.size() == 0) {
                icAidList = mTerminalApi.getIcAids();
            }
            if (icAidList == null || icAidList.size() == 0) {
                if (aidList == null || aidList.size() == 0) {
                    aidList = mTerminalApi.getAids();
                }
                if (aidList == null || aidList.size() == 0) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return ret;
                } else {
                    if (uiAidIndex < 0 || uiAidIndex >= aidList.size()) {
                        TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                        return ret;
                    }
                }
            }
            // With icAidList empty at this point, the fallback checks above have already confirmed
            // that aidList holds uiAidIndex.
            if (icAidList == null || icAidList.size() == 0) {
                byte[] temp = aidList.get(uiAidIndex);
                ret = temp.length;
                System.arraycopy(temp, 0, pucTerAid, 0, ret);
                TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                return ret;
            }
            if (uiAidIndex < 0 || uiAidIndex >= icAidList.size()) {
                TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                return ret;
            } else {
                byte[] temp = icAidList.get(uiAidIndex);
                TYLog.e(TAG, "第" + uiAidIndex + "条数据：" + GPMethods.bytesToHexString(temp));
                ret = temp.length;
                System.arraycopy(temp, 0, pucTerAid, 0, ret);
                TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                return ret;
            }
        } else if (isRF) {
            if (rfAidList == null || rfAidList.size() == 0) {
                rfAidList = mTerminalApi.getRfAids();
            }
            if (rfAidList == null || rfAidList.size() == 0) {
                if (aidList == null || aidList.size() == 0) {
                    aidList = mTerminalApi.getAids();
                }
                if (aidList == null || aidList.size() == 0) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return ret;
                } else {
                    if (uiAidIndex < 0 || uiAidIndex >= aidList.size()) {
                        TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                        return ret;
                    }
                }
            }
            if (rfAidList == null || rfAidList.size() == 0) {
                byte[] temp = aidList.get(uiAidIndex);
                ret = temp.length;
                System.arraycopy(temp, 0, pucTerAid, 0, ret);
                TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                return ret;
            } else {
                if (uiAidIndex < 0 || uiAidIndex >= rfAidList.size()) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return ret;
                } else {
                    byte[] temp = rfAidList.get(uiAidIndex);
                    ret = temp.length;
                    System.arraycopy(temp, 0, pucTerAid, 0, ret);
                    TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                    return ret;
                }
            }
        } else {
            // With neither interface flag set, only the combined list is used; an out-of-range
            // index falls through to the error return.
            if (aidList == null || aidList.size() == 0) {
                aidList = mTerminalApi.getAids();
            }
            if (aidList != null && aidList.size() != 0) {
                if (uiAidIndex >= 0 && uiAidIndex < aidList.size()) {

                    byte[] temp = aidList.get(uiAidIndex);
                    ret = temp.length;
                    System.arraycopy(temp, 0, pucTerAid, 0, ret);
                    TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                    return ret;
                }
            }
            TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
            return ret;
        }
    }

    @Override
    public int emvGetProgramId(byte[] pucProgramId, byte[] pucDrl) {
        TYLog.e(TAG, "^^ JAVA emvGetProgramId ERROR ^^");
        return TY_ERR;
    }

    @Override
    public int emvCertRevolutionCheck(byte[] aucRID, int ucCaIndex,
                                      byte[] aucCertSerial) {
        TYLog.e(TAG, "^^ JAVA emvCertRevolutionCheck ERROR ^^");
        return TY_OK;
    }

    /**
     * Returns TY_ERR when the card is on the exception list, and TY_OK otherwise, including when
     * the list is null or empty. The lookup key joins TlvUtils.packet output for tag 5A with the
     * PAN bytes and for tag 5F34 with one serial byte. A list entry must equal that whole string,
     * ignoring case.
     */
    @Override
    public int emvExceptionFileCheck(byte[] pucPanBcd, int ucPanSerial) {
        TYLog.e(TAG, "^^ JAVA emvExceptionFileCheck ERROR ^^");
        byte[] serialNo = new byte[1];
        // Only the low 8 bits of the serial number are kept, so 257 becomes 0x01.
        serialNo[0] = (byte) ucPanSerial;
        String data = TlvUtils.packet("5A", pucPanBcd) + TlvUtils
                .packet("5F34", serialNo);
        TYLog.i(TAG, "emvExceptionFileCheck: " + data);
        List<String> exceptionPan = mTerminalApi.getExceptionPan();
        if (exceptionPan == null || exceptionPan.size() == 0) {
            TYLog.i(TAG, "emvExceptionFileCheck: file is empty");
            return TY_OK;
        } else {
            boolean isContains = false;
            for (String pan : exceptionPan) {
                if (pan.equalsIgnoreCase(data)) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                TYLog.i(TAG, "emvExceptionFileCheck: check contains");
                return TY_ERR;
            } else {
                TYLog.i(TAG, "emvExceptionFileCheck: check not contains");
                return TY_OK;
            }
        }
    }

    /**
     * Forwards the raw message bytes to the listener, then maps the first byte, read as signed, to
     * offline PIN callbacks. -128 (0x80) and -125 (0x83) report false, -126 (0x82) reports true
     * and -127 (0x81) reports a last try of 1. pucUird needs at least one byte when a listener is
     * set; without a listener nothing happens, and TY_OK is returned either way.
     */
    @Override
    public int emvDispMsg(byte[] pucUird, int ucOpsStatus) {
        TYLog.d(TAG, "^^ JAVA emvDispMsg IN ^^");
        TYLog.d(TAG, "Param In pucUird: " + GPMethods.bytesToHexString(pucUird));
        TYLog.d(TAG, "Param In ucOpsStatus: " + ucOpsStatus);
        if (mEmvTransListener != null) {
            mEmvTransListener.onEmvTerGetInputDisp(pucUird);
            if (-128 == pucUird[0]) {
                mEmvTransListener.onOffLinePinVerify(false);
            } else if (-127 == pucUird[0]) {
                mEmvTransListener.onOffLinePinLastTimeVerify(1);
            } else if (-126 == pucUird[0]) {
                mEmvTransListener.onOffLinePinVerify(true);
            } else if (-125 == pucUird[0]) {
                mEmvTransListener.onOffLinePinVerify(false);
            }
        }
        TYLog.d(TAG, "^^ JAVA emvDispMsg OUT ^^");
        return TY_OK;
    }

    /**
     * Decodes each TLV value in pucAppData as US-ASCII text to build the list of application
     * names, asks the listener which one to use and writes its index into pucIndex[0]. Returns
     * TY_ERR for a negative index, an index above ucAppNum, or a null or empty pucIndex.
     */
    @Override
    public int emvAppConfirm(int ucAppNum, byte[] pucAppData, byte[] pucIndex) {
        TYLog.d(TAG, "^^ JAVA emvAppConfirm IN ^^");
        TYLog.d(TAG, "Param In ucAppNum:" + ucAppNum);
        TYLog.d(TAG, "Param In pucAppData:" + GPMethods.bytesToHexString(pucAppData));
        int ret = TY_ERR;
        List<Tlv> appDataList = TlvUtils.builderTlvList(GPMethods.bytesToHexString(pucAppData));

        List<String> appData = new ArrayList<>();
        String data;
        for (Tlv tlv : appDataList) {
            byte[] str = GPMethods.str2bytes(tlv.getValue());
            data = new String(str, StandardCharsets.US_ASCII);
            appData.add(data);
        }

        // count is static and cleared by emvKernelConfig, so only the first prompt after a
        // configuration is flagged as the first selection; later prompts pass false.
        boolean isFirstSelect = count == 0;
        int currentIndex = mEmvTransListener.onWaitAppSelect(appData, isFirstSelect);
        if (currentIndex < 0 || currentIndex > ucAppNum || pucIndex == null ||
                pucIndex.length < 1) {
            TYLog.e(TAG, "^^ JAVA emvAppConfirm ERROR ^^");
            return ret;
        }
        // The cast keeps the low 8 bits, so an index of 128 or more is stored as a negative byte.
        pucIndex[0] = (byte) currentIndex;
        count++;
        ret = TY_OK;
        TYLog.d(TAG, "^^ JAVA emvAppConfirm OUT ^^");
        return ret;
    }

    /**
     * Cleans the PAN text before the listener confirms it: one trailing zero byte is dropped, the
     * text is upper-cased and one trailing 'F' is removed. Example: the bytes of "6212345f"
     * followed by 0 become "6212345". Returns the listener's answer, or -1 when no listener is
     * set.
     */
    @Override
    public int emvCardNoConfirm(byte[] pszPAN) {
        TYLog.d(TAG, "^^ JAVA emvCardNoConfirm IN ^^");
        int result = -1;
        if (mEmvTransListener != null) {
            byte[] tmp = pszPAN;
            // The length test keeps a one-byte array whole even when its only byte is zero.
            if (pszPAN != null && pszPAN.length > 1 && pszPAN[pszPAN.length - 1] == 0) {
                tmp = Arrays.copyOfRange(pszPAN, 0, pszPAN.length - 1);
            }

            String pan = new String(tmp).toUpperCase(Locale.getDefault());
            if (pan.endsWith("F")) {
                pan = pan.substring(0, pan.length() - 1);
            }
            result = mEmvTransListener.onConfirmCardNo(pan);
        }
        TYLog.d(TAG, "^^ JAVA emvCardNoConfirm OUT ^^");
        return result;
    }

    /**
     * Passes the certificate type as its decimal string and the certificate bytes as text to the
     * listener; when pszLicense is empty the listener is not called and -1 is returned.
     */
    @Override
    public int emvLicenseConfirm(int ucLicenseType, byte[] pszLicense) {
        TYLog.d(TAG, "^^ JAVA emvLicenseConfirm IN ^^");
        TYLog.d(TAG, "Param In ucLicenseType:" + ucLicenseType);
        TYLog.d(TAG, "Param In pszLicense:" + new String(pszLicense));
        int result = -1;
        if (pszLicense != null && pszLicense.length > 0) {
            result = mEmvTransListener.onCertVerfiy(String.valueOf(ucLicenseType), new String
                    (pszLicense));
        }
        TYLog.d(TAG, "^^ JAVA emvLicenseConfirm OUT ^^");

        return result;
    }

    /**
     * Asks the listener for a PIN, passing whether ucPinType is 1 and the last-try flag. For any
     * other type, a null answer falls back to the PIN pad app through startPinPad, which blocks
     * until it answers. Result code 0 copies the PIN block and returns TY_OK, 1 maps to -1031, -2
     * maps to -4 and any other code to TY_ERR. A null answer, even after the fallback, returns
     * TY_ERR.
     */
    @Override
    public int emvInputPIN(int ucPinType, byte[] pucPinBlock, int ucIsLastTime) {
        TYLog.d(TAG, "^^ JAVA emvInputPIN IN ^^");
        int result = TY_OK;
        PINResult pin = mEmvTransListener.onCardHolderPwd(ucPinType == 1, ucIsLastTime);
        if (ucPinType != 1 && pin == null) {
            pin = startPinPad();
        }
        if (pin == null) {
            TYLog.e(TAG, "^^ JAVA emvInputPIN ERROR ^^");
            return TY_ERR;
        }
        int resultCode = pin.getResultCode();
        byte[] pindata = pin.getPindata();
        if (resultCode == 0) {
            // A success without PIN data leaves pucPinBlock untouched and still returns TY_OK.
            if (pindata != null) {
                System.arraycopy(pindata, 0, pucPinBlock, 0, pindata.length);
            }
        } else if (resultCode == 1) {
            result = -1031;
        } else if (resultCode == -2) {
            result = -4;
        } else {
            result = TY_ERR;
        }
        TYLog.d(TAG, "^^ JAVA emvInputPIN OUT ^^");
        return result;
    }

    /**
     * The channel is picked from the static PosEvent.eventType, while ucChannelType is only
     * logged. An event type other than 3 or 5 leaves res null and returns TY_ERR. On success the
     * whole response is copied to pucRecv, which must be large enough, and its length is returned.
     */
    @Override
    public int emvCardTransmit(int ucChannelType, final byte[] pucSend,
                               byte[] pucRecv) {
        TYLog.d(TAG, "^^ JAVA emvCardTransmit IN ^^");
        TYLog.d(TAG, "Param In ucChannelType: " + ucChannelType);
        TYLog.d(TAG, "pucSend : " + GPMethods.bytesToHexString(pucSend));
        byte[] res = null;
        // 3: contact IC card, 5: contactless card
        if (PosEvent.eventType == 3) {
            res = mDeviceApi.emvIcCardPassThrough(pucSend);
        }
        if (PosEvent.eventType == 5) {
            res = mDeviceApi.emvNfcPassThrough(pucSend);
        }
        if (res == null || res.length == 0) {
            TYLog.e(TAG, "^^ JAVA emvCardTransmit ERROR ^^");
            return TY_ERR;
        }
        System.arraycopy(res, 0, pucRecv, 0, res.length);
        TYLog.d(TAG, "pucRecv : " + GPMethods.bytesToHexString(pucRecv));
        TYLog.d(TAG, "^^ JAVA emvCardTransmit OUT ^^");
        return res.length;
    }

    /**
     * Returns TY_OK rather than the digest length; pucHashResult must fit the full device reply.
     */
    @Override
    public int emvAlgHashSha1(byte[] pHashSrc, byte[] pucHashResult) {
        TYLog.d(TAG, "^^ JAVA emvAlgHashSha1 IN ^^");
        int ret = TY_ERR;
        TYLog.d(TAG, "pHashSrc : " + GPMethods.bytesToHexString(pHashSrc));
        byte[] result = mDeviceApi.getSha1Hash(pHashSrc);
        if (result == null || result.length == 0) {
            TYLog.e(TAG, "^^ JAVA emvAlgHashSha1 ERROR ^^");
            return ret;
        }
        System.arraycopy(result, 0, pucHashResult, 0, result.length);
        ret = TY_OK;
        TYLog.d(TAG, "pucHashResult : " + GPMethods.bytesToHexString(pucHashResult));
        TYLog.d(TAG, "^^ JAVA emvAlgHashSha1 OUT ^^");
        return ret;
    }

    /**
     * Returns TY_OK rather than a length. pucHashResult gets the reply minus its last two bytes,
     * so a 34-byte reply yields 32 bytes.
     */
    @Override
    public int emvAlgHashSm3(byte[] pHashSrc, byte[] pucHashResult) {
        TYLog.d(TAG, "^^ JAVA emvAlgHashSm3 IN ^^");
        int ret = TY_ERR;
        TYLog.d(TAG, "pHashSrc : " + GPMethods.bytesToHexString(pHashSrc));
        byte[] result = mDeviceApi.emvGetSm3Hash(pHashSrc);
        if (result == null || result.length == 0) {
            TYLog.e(TAG, "^^ JAVA emvAlgHashSm3 ERROR ^^");
            return ret;
        }
        // the reply still ends with its status word
        System.arraycopy(result, 0, pucHashResult, 0, result.length - 2);
        ret = TY_OK;
        TYLog.d(TAG, "pucHashResult : " + GPMethods.bytesToHexString(pucHashResult));
        TYLog.d(TAG, "^^ JAVA emvAlgHashSm3 OUT ^^");
        return ret;
    }

    /**
     * Packs the input block under DF03, the modulus under DF02 and the exponent under DF04 into
     * one byte buffer for the device. These are the same modulus and exponent tags that the CAPK
     * records use. The whole reply is copied into pucDes, and the method returns TY_OK, or TY_ERR
     * on an empty reply.
     */
    @Override
    public int emvAlgRsaPuk(byte[] pucDes, byte[] pucSrc, byte[] pucE,
                            byte[] pucN) {
        TYLog.d(TAG, "^^ JAVA emvAlgRsaPuk IN ^^");
        int ret = TY_ERR;
        TYLog.d(TAG, "pucSrc : " + GPMethods.bytesToHexString(pucSrc));
        TYLog.d(TAG, "pucE : " + GPMethods.bytesToHexString(pucE));
        TYLog.d(TAG, "pucN : " + GPMethods.bytesToHexString(pucN));

        String data_1 = TlvUtils.packet("DF03", pucSrc);
        String data_2 = TlvUtils.packet("DF02", pucN);
        String data_3 = TlvUtils.packet("DF04", pucE);
        byte[] arg = GPMethods.str2bytes(data_1 + data_2 + data_3);
        byte[] result = mDeviceApi.getRsaDecrypt(arg);
        if (result == null || result.length == 0) {
            return ret;
        }
        System.arraycopy(result, 0, pucDes, 0, result.length);
        ret = TY_OK;
        TYLog.d(TAG, "pucDes : " + GPMethods.bytesToHexString(pucDes));
        TYLog.d(TAG, "^^ JAVA emvAlgRsaPuk OUT ^^");
        return ret;
    }

    /**
     * SM2验签
     */
    @Override
    public int emvAlgSm2VerifySign(byte[] pucPuk, byte[] pHashSrc,
                                   byte[] pucSign) {
        // Sends the public key, hash and signature to the device as one buffer in that order, with
        // nothing between them. For example, a 64-byte key, a 32-byte hash and a 64-byte signature
        // give 160 bytes, with the hash at offset 64 and the signature at offset 96. Returns TY_OK
        // when the device accepts the signature and -1 otherwise.
        TYLog.d(TAG, "^^ JAVA emvAlgSm2VerifySign IN ^^");
        int ret = TY_ERR;
        TYLog.d(TAG, "pucPuk : " + GPMethods.bytesToHexString(pucPuk));
        TYLog.d(TAG, "pHashSrc : " + GPMethods.bytesToHexString(pHashSrc));
        byte[] data = new byte[pucPuk.length + pHashSrc.length + pucSign.length];
        System.arraycopy(pucPuk, 0, data, 0, pucPuk.length);
        System.arraycopy(pHashSrc, 0, data, pucPuk.length, pHashSrc.length);
        System.arraycopy(pucSign, 0, data, pucPuk.length + pHashSrc.length, pucSign.length);
        boolean result = mDeviceApi.emvGetSm2VerifySign(data);
        if (result) {
            ret = TY_OK;
        } else {
            TYLog.d(TAG, "pucSign : " + GPMethods.bytesToHexString(pucSign));
            TYLog.d(TAG, "^^ JAVA emvAlgSm2VerifySign OUT ^^");
            return -1;
        }
        return ret;
    }

    /**
     * Only a status code of 36864 counts as success; the data object is then cast to a byte array
     * and copied whole into pucRandom, which must be large enough.
     */
    @Override
    public int emvAlgGetRandom(byte[] pucRandom) {
        TYLog.d(TAG, "^^ JAVA emvAlgGetRandom IN ^^");
        CommandResponseData rd = mDeviceApi.getEmvRandom();
        if (rd.getStatusCode() == 36864) {
            byte[] temp = (byte[]) rd.getData();
            System.arraycopy(temp, 0, pucRandom, 0, temp.length);
        } else {
            TYLog.e(TAG, "^^ JAVA emvAlgGetRandom ERROR ^^");
            return TY_ERR;
        }
        TYLog.d(TAG, "pucRandom : " + GPMethods.bytesToHexString(pucRandom));
        TYLog.d(TAG, "^^ JAVA emvAlgGetRandom OUT ^^");
        return 0;
    }

    @Override
    public int emvSaveFailLog(byte[] pucTraceNo) {
        TYLog.d(TAG, "^^ JAVA emvSaveFailLog IN ^^");
        TYLog.d(TAG, "pucTraceNo : " + GPMethods.bytesToHexString(pucTraceNo));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSaveFailLog OUT ^^");
        return 0;
    }

    @Override
    public int emvDeleteFailLog(byte[] pucTraceNo) {
        TYLog.d(TAG, "^^ JAVA emvDeleteFailLog IN ^^");
        TYLog.d(TAG, "pucTraceNo : " + GPMethods.bytesToHexString(pucTraceNo));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvDeleteFailLog OUT ^^");
        return 0;
    }

    @Override
    public int emvSaveTornLog(byte[] pucRecord) {
        TYLog.d(TAG, "^^ JAVA emvSaveTornLog IN ^^");
        TYLog.d(TAG, "pucRecord : " + GPMethods.bytesToHexString(pucRecord));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSaveTornLog OUT ^^");
        return 0;
    }

    @Override
    public int emvReadTornLogByIndex(int uiIndex, byte[] pucTornLog) {
        TYLog.d(TAG, "^^ JAVA emvReadTornLogByIndex IN ^^");
        TYLog.d(TAG, "uiIndex : " + uiIndex);
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvReadTornLogByIndex OUT ^^");
        return 0;
    }

    @Override
    public int emvDeleteTornLogByIndex(int uiIndex) {
        TYLog.d(TAG, "^^ JAVA emvDeleteTornLogByIndex IN ^^");
        TYLog.d(TAG, "uiIndex : " + uiIndex);
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvDeleteTornLogByIndex OUT ^^");
        return 0;
    }

    @Override
    public int emvDeleteAllTornLog() {
        TYLog.d(TAG, "^^ JAVA emvDeleteAllTornLog IN ^^");
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvDeleteAllTornLog OUT ^^");
        return 0;
    }

    @Override
    public int emvGetTornLogSum() {
        TYLog.d(TAG, "^^ JAVA emvGetTornLogSum IN ^^");
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvGetTornLogSum OUT ^^");
        return 0;
    }

    @Override
    public int emvSetDelayMs(int uiDelayMs) {
        TYLog.d(TAG, "^^ JAVA emvSetDelayMs IN ^^");
        TYLog.d(TAG, "uiDelayMs : " + uiDelayMs);
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSetDelayMs OUT ^^");
        return 0;
    }

    /**
     * elapsedRealtime counts milliseconds since boot. The cast keeps the low 32 bits, so the value
     * turns negative after 2^31 ms, about 24.8 days of uptime.
     */
    @Override
    public int emvGetSysTimer() {
        TYLog.d(TAG, "^^ JAVA emvGetSysTimer IN ^^");
        TYLog.d(TAG, "^^ JAVA emvGetSysTimer OUT ^^");
        return (int) SystemClock.elapsedRealtime();
    }

    @Override
    public int emvSendPack(int ucCmd, byte[] pucData) {
        TYLog.d(TAG, "^^ JAVA emvSendPack IN ^^");
        TYLog.d(TAG, "ucCmd : " + ucCmd);
        TYLog.d(TAG, "pucData : " + GPMethods.bytesToHexString(pucData));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSendPack OUT ^^");
        return 0;
    }

    @Override
    public int emvRecvPack(byte[] pucCmd, byte[] pucData) {
        TYLog.d(TAG, "^^ JAVA emvRecvPack IN ^^");
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvRecvPack OUT ^^");
        return 0;
    }

    /**
     * Passes hex forms of key and data to GPMethods.desecb with ucMode and writes the result back
     * over pucData in place; pucVector is only logged. A result counts only if it is non-empty hex
     * whose length is a multiple of 8 characters. Otherwise the method returns TY_ERR and leaves
     * pucData unchanged, and the key is masked in the log.
     */
    @Override
    public int emvAlgDes(byte[] pucVector, byte[] pucKey, byte[] pucData,
                         int ucMode) {
        TYLog.d(TAG, "^^ JAVA emvAlgDes IN ^^");
        int ret = TY_ERR;
        TYLog.d(TAG, "pucVector : " + GPMethods.bytesToHexString(pucVector));
        TYLog.d(TAG, "pucKey : ******");
        TYLog.d(TAG, "pucData in : " + GPMethods.bytesToHexString(pucData));
        TYLog.d(TAG, "ucMode : " + ucMode);

        String strKey = GPMethods.bytesToHexString(pucKey);
        String strData = GPMethods.bytesToHexString(pucData);

        String result = GPMethods.desecb(strKey, strData, ucMode);
        if (result != null && result.length() > 0 && result.length() % 8 == 0) {
            byte[] res = GPMethods.str2bytes(result);
            System.arraycopy(res, 0, pucData, 0, res.length);
            TYLog.d(TAG, "pucData out : " + Arrays.toString(pucData));
            ret = TY_OK;
        } else {
            TYLog.e(TAG, "^^ JAVA emvAlgDes ERROR ^^");
            return ret;
        }
        TYLog.d(TAG, "^^ JAVA emvAlgDes OUT ^^");
        return ret;
    }

    @Override
    public int emvAlgAes(byte[] pucVector, byte[] pucKey, byte[] pucData,
                         int ucMode) {
        TYLog.d(TAG, "^^ JAVA emvAlgDes IN ^^");
        int ret = -1;
        TYLog.d(TAG, "pucVector : " + GPMethods.bytesToHexString(pucVector));
        TYLog.d(TAG, "pucKey : " + GPMethods.bytesToHexString(pucKey));
        TYLog.d(TAG, "pucData in : " + GPMethods.bytesToHexString(pucData));
        TYLog.d(TAG, "ucMode : " + ucMode);
        ret = 0;
        TYLog.d(TAG, "pucData out : " + Arrays.toString(pucData));
        TYLog.d(TAG, "^^ JAVA emvAlgDes OUT ^^");
        return ret;
    }

    /**
     * Asks the listener for the amount as an int, left-pads its decimal digits with zeros to six
     * and parses them as hex into pucAmount. For example, 1500 becomes "001500" and then the bytes
     * 0x00 0x15 0x00.
     */
    public int emvInputAmount(byte[] pucAmount) {
        TYLog.d(TAG, "^^ JAVA emvInputAmount IN ^^");
        TYLog.d(TAG, "pucAmount in : " + GPMethods.bytesToHexString(pucAmount));
        int amount = mEmvTransListener.onInputAmount();
        String res = GPMethods.paddingLeft0(amount + "", 6);
        byte[] arg = GPMethods.str2bytes(res);
        System.arraycopy(arg, 0, pucAmount, 0, arg.length);
        TYLog.d(TAG, "pucAmount out : " + GPMethods.bytesToHexString(pucAmount));
        TYLog.d(TAG, "^^ JAVA emvInputAmount OUT ^^");
        return 0;
    }

    /**
     * Starts the PIN pad app and blocks the calling thread until its result callback fires, then
     * returns the PINResult built there. If the app's process is already running, it is killed and
     * polled every 10 ms until gone, so the PIN pad starts with no earlier process alive.
     * pinResult and pinFlag are reset before the start so that a result left from an earlier call
     * is not returned.
     */
    private PINResult startPinPad() {
        int pid = getPidByPackageName(mContext, PINPAD_PACKAGE);
        if (pid == -1 || !isProcessExist(mContext, pid)) {
            TYLog.d(TAG, "PinPad not running, start PinPad");
        } else {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context
                    .ACTIVITY_SERVICE);
            am.killBackgroundProcesses(PINPAD_PACKAGE); // kill 目标进程
            //判断进程操作是否完成。该过程必须循环判断。
            while (isProcessExist(mContext, pid) == true) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pinResult = null;
        pinFlag = false;
        // Timeout, sound, offline-PIN and display-bar settings all go to the PIN pad in one
        // config.
        PinPadConfig config = PinPadConfig.create()
                .setTimeout(60)
                .isTurnOnSound(true)
                .isOfflinePin(true)
                .isDisplayBar(true);
        PinPadDeviceImpl.getInstance().startPinPad(config, new PinPadResultListener() {
            @Override
            public void onKeyDown(int step) {
                TYLog.d(TAG, "input count : " + step);
            }

            @Override
            public void onGetPinPadResult(PinPadResult result) {
                TYLog.d(TAG, "PinPadResult : " + result.toString());
                pinResult = new PINResult();
                pinResult.setResultCode(result.getResultCode());
                // A non-empty PIN block string is parsed as hex into the result's bytes; without
                // one the result carries only its code.
                if (!TextUtils.isEmpty(result.getPinBlock())) {
                    pinResult.setPindata(GPMethods.str2bytes(result.getPinBlock()));
                }
                // Set last, after pinResult is complete, because the waiting thread returns
                // pinResult as soon as it sees this flag.
                pinFlag = true;
            }
        });
        while (!pinFlag) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return pinResult;
    }

    /**
     * Scans the running app processes for an entry with this pid; returns false when no
     * ActivityManager is available.
     */
    private boolean isProcessExist(Context ctx, int pid) {
        boolean isExist = false;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return isExist;
        }
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : list) {
            if (procInfo.pid == pid) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    //通过包名获取pid
    private int getPidByPackageName(Context ctx, String packageName) {
        // Returns the pid of the first running process whose name equals packageName exactly, or
        // -1 for a null context, a null or empty name, or no match.
        if (ctx == null || packageName == null || (packageName.length() == 0)) {
            return -1;
        }
        int pid = -1;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> piList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : piList) {
            if (procInfo.processName.equals(packageName)) {
                pid = procInfo.pid;
                break;
            }
        }
        return pid;
    }
}
