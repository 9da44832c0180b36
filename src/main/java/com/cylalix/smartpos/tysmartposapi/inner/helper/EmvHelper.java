/*
 * Wraps a native EMV kernel object and a terminal file API so a POS app can run card transactions
 * and manage the EMV parameter files. The files hold terminal config, AID, contactless AID,
 * contact AID, CAPK and exception-PAN lists, stored as hex text lines. One shared instance is
 * created through getInstance. Its constructor turns kernel logging on and starts a background
 * thread that seeds missing parameter files from app assets. Transaction calls mostly pass
 * straight to EmvProcessImpl. The set/get/clear parameter methods read and rewrite the system
 * files through TerminalApi.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;

import com.cylalix.smartpos.emv.trade.DefaultListener;
import com.cylalix.smartpos.emv.trade.EmvProcessImpl;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.AidParam;
import com.cylalix.smartpos.tysmartposapi.inner.model.Balance;
import com.cylalix.smartpos.tysmartposapi.inner.model.CapkParam;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class EmvHelper {
    private final String TAG = getClass().getSimpleName();

    /**
     * Absolute file locations used by the parameter methods below; every stored entry is written
     * as hex text.
     */
    public static final String PATH = "/data/system/";
    public static final String PATH_TERM_CONFIG = "/data/system/termConfig.txt";
    public static final String PATH_AID = "/data/system/aid.txt";
    public static final String PATH_RF_AID = "/data/system/rf_aid.txt";
    public static final String PATH_CAPK = "/data/system/capk.txt";
    public static final String PATH_IC_AID= "/data/system/ic_aid.txt";

    /**
     * Names of asset property files, used only by saveEmvConfig to seed the matching system files
     * when they are absent.
     */
    public static final String TERM_CONFIG_PROP = "termConfig.properties";
    public static final String AID_PROP = "aid.properties";
    public static final String CAPK_PROP = "capk.properties";
    public static final String PATH_EXCEPTION_CONFIG = "/data/system/exceptionPan.txt";

    private final EmvProcessImpl mEmvProcess;
    private final Context mContext;
    private final TerminalApi mTerminalApi;
    /**
     * The single shared instance, assigned only inside getInstance under the EmvHelper.class lock.
     */
    private static EmvHelper mEmvHelper;

    private EmvHelper(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        mContext = context;
        mTerminalApi = terminalApi;
        // The kernel is itself obtained as a shared instance with the same device, terminal and
        // context objects.
        mEmvProcess = EmvProcessImpl.getInstance(deviceApi, terminalApi, context);
        setEmvLogSwitch(true);
        // Seeding runs on its own thread, so the constructor returns before the parameter files
        // are guaranteed to exist.
        saveEmvConfig();
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their arguments.
     * The constructor runs while this method holds the EmvHelper.class lock. The seeding thread
     * takes that same lock, so it cannot start its work until construction has returned.
     */
    public static EmvHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        if (mEmvHelper == null) {
            synchronized (EmvHelper.class) {
                if (mEmvHelper == null) {
                    mEmvHelper = new EmvHelper(deviceApi, terminalApi, context);
                }
            }
        }
        return mEmvHelper;
    }

    /**
     * 设置终端配置
     */
    public void setTermConfig(EMVTermConfig config) {
        // Any old file is deleted first because saveSystemFile is called with false here, as in
        // every other full rewrite in this class.
        if (mTerminalApi.isFileExist(PATH_TERM_CONFIG)) {
            mTerminalApi.deleteSystemFile(PATH_TERM_CONFIG);
        }
        // The config is stored as the hex form of packVariable(), which getEMVTermConfig later
        // parses back as a TLV string.
        mTerminalApi.saveSystemFile(PATH_TERM_CONFIG, GPMethods.bytesToHexString(config.packVariable()), false);
    }

    /**
     * 获取终端配置
     */
    public EMVTermConfig getTermConfig() {
        // Reads back the hex TLV text written by setTermConfig or seeded from
        // termConfig.properties and rebuilds the object from it.
        String config = mTerminalApi.loadSystemFile(PATH_TERM_CONFIG);
        return getEMVTermConfig(config);
    }

    /**
     * 启动交易
     */
    public void process(EMVTransData transData, EMVTransListener listener) {
        mEmvProcess.process(transData, listener);
    }

    /**
     * 设置tlv值
     *
     * @param tag   tlv标签
     * @param value tlv数值
     */
    public void setTLV(int tag, byte[] value) {
        mEmvProcess.emvSetTlv(tag, value);
    }

    /**
     * 获取tlv值信息单元簇
     *
     * @param tagList tlv标签列表
     */
    public byte[] getTLVList(int[] tagList) {
        // Builds one hex string of concatenated TLVs, then converts it to bytes at the end. Tags
        // the kernel returns null for are left out, so the result may hold fewer entries than
        // tagList, or be empty.
        StringBuilder sb = new StringBuilder();
        for (int i : tagList) {
            byte[] data = mEmvProcess.emvGetTlv(i);
            if (data != null) {
                // Integer.toHexString gives the tag in lowercase without leading zeros, e.g. tag
                // 0x9F02 becomes "9f02" and 0x5A becomes "5a".
                sb.append(TlvUtils.packet(Integer.toHexString(i), data));
            }
        }
        return GPMethods.str2bytes(sb.toString());
    }

    /**
     * 获取单个tlv信息单元
     *
     * @param tag tlv标签
     */
    public byte[] getTLV(int tag) {
        // Packs the single tag the same way as getTLVList; unlike that method, it does not check
        // data for null.
        byte[] data = mEmvProcess.emvGetTlv(tag);
        return GPMethods.str2bytes(TlvUtils.packet(Integer.toHexString(tag), data));
    }

    /**
     * 获取tlv数值
     *
     * @param tag tlv标签
     */
    public byte[] getTlvValue(int tag) {
        return mEmvProcess.emvGetTlv(tag);
    }

    /**
     * 获取电子现金余额
     */
    public Balance queryECBalance(int channelType) {
        // Buffer sizes fix the field widths the kernel fills: 2-byte status, 6-byte balance,
        // 2-byte ATC and 6-byte lock amount.
        byte[] status = new byte[2];
        byte[] balance = new byte[6];
        byte[] atc = new byte[2];
        byte[] lock = new byte[6];
        mEmvProcess.emvGetEcBal(channelType, status, balance, atc, lock);
        // Long.parseLong without a radix reads the hex text as decimal digits. A balance of 00 00
        // 00 01 23 45 gives "000000012345", which parses to 12345. Any nibble A–F would throw
        // NumberFormatException.
        return new Balance(GPMethods.bytesToHexString(status), Long.parseLong(GPMethods.bytesToHexString(balance)),
                GPMethods.bytesToHexString(atc), Long.parseLong(GPMethods.bytesToHexString(lock)));
    }

    /**
     * 读取卡交易日志
     */
    public List<EMVCardLog> queryLogRecord(int channelType) {
        List<EMVCardLog> emvCardLogList = new ArrayList<>();
        // The 512-byte buffer is handed to the kernel for record 0, and the returned list is
        // created empty.
        byte[] logRecord = new byte[1024 / 2];
        mEmvProcess.emvReadCardLog(channelType, 0, logRecord);
        return emvCardLogList;
    }

    /**
     * 获取EMV卡交易日志记录
     *
     * @param channelType 通道类型
     * @param listener    交易事件监听
     * @return 交易日志记录集合
     */
    public List<EMVCardLog> getEmvCardLog(int channelType, EMVTransListener listener) {
        List<EMVCardLog> emvCardLogList = new ArrayList<>();
        // The listener is registered with the kernel before any record is read, since
        // emvReadCardLog may report through it.
        mEmvProcess.setListener(listener);
        byte[] logRecord = new byte[1024 / 2];
        int len;
        // Record indexes start at 0 and increase until the kernel returns a length of zero or
        // less, so the list holds every record up to the first failed read.
        for (int i = 0; (len = mEmvProcess.emvReadCardLog(channelType, i, logRecord)) > 0; i++) {
            Map<String, String> fields = new LinkedHashMap<>();
            // Only the first len bytes of the shared buffer are decoded; bytes left from a longer
            // earlier record are ignored.
            for (Tlv tlv : TlvUtils.builderTlvList(GPMethods.bytesToHexString(logRecord, len))) {
                // Tags and values are upper-cased, and LinkedHashMap keeps them in the order they
                // appear in the record.
                fields.put(tlv.getTag().toUpperCase(), tlv.getValue().toUpperCase());
            }
            emvCardLogList.add(new EMVCardLog(fields));
        }
        return emvCardLogList;
    }

    /**
     * 设置AID参数
     */
    public void setAIDParam(byte[] AIDParam) {
        // Adds an AID entry or replaces an equivalent one. An identical byte array leaves the
        // store untouched. An entry whose unpacked AidParam equals the new one is replaced in
        // place. Otherwise the entry is appended through addAid.
        List<byte[]> aidList = mTerminalApi.getAids();
        int index = -1;
        for (int i = 0; i < aidList.size(); i++) {
            byte[] cur = aidList.get(i);
            // An exact byte match returns at once, even if a later entry would have matched by
            // AidParam.equals.
            if (Arrays.equals(cur, AIDParam)) {
                TYLog.w(TAG, "This aid is exist, no need to update.");
                return;
            }
            // Every existing entry is unpacked on each pass, and the new parameter is unpacked
            // again each time; whatever AidParam.equals compares decides what counts as the same
            // AID.
            if (AidParam.unpack(cur).equals(AidParam.unpack(AIDParam))) {
                TYLog.i(TAG, "This aid is exist, replace it.");
                index = i;
                break;
            } else {
                continue;
            }
        }
        // index stays -1 when no entry matched, including when the stored list is empty.
        if (index == -1) {
            String param = GPMethods.bytesToHexString(AIDParam);
            mTerminalApi.addAid(param);
        } else {
            // A replacement rewrites the whole file: each entry becomes one hex line ending in
            // "\n", in the order getAids returned them.
            aidList.set(index, AIDParam);
            StringBuilder sb = new StringBuilder();
            for (byte[] item : aidList) {
                sb.append(GPMethods.bytesToHexString(item)).append("\n");
            }
            mTerminalApi.saveSystemFile(PATH_AID, sb.toString(), false);
        }
    }

    /**
     * 获取所有AID
     *
     * @return 所有AID
     */
    public List<byte[]> getAIDParam() {
        List<byte[]> aidList = mTerminalApi.getAids();
        // Reverses the list returned by getAids in place, so callers get the entries in the
        // opposite order from the store's listing.
        Collections.reverse(aidList);
        return aidList;
    }

    /**
     * 删除AID
     */
    public void clearAIDParam() {
        mTerminalApi.clearAIDParam();
    }

    /**
     * 设置接触AID参数
     */
    public void setICAIDParam(byte[] AIDParam) {
        // Same add-or-replace rule as setAIDParam, applied to the contact AID list and
        // PATH_IC_AID.
        List<byte[]> aidList = mTerminalApi.getIcAids();
        int index = -1;
        for (int i = 0; i < aidList.size(); i++) {
            byte[] cur = aidList.get(i);
            if (Arrays.equals(cur, AIDParam)) {
                TYLog.w(TAG, "This aid is exist, no need to update.");
                return;
            }
            if (AidParam.unpack(cur).equals(AidParam.unpack(AIDParam))) {
                TYLog.i(TAG, "This aid is exist, replace it.");
                index = i;
                break;
            } else {
                continue;
            }
        }
        if (index == -1) {
            String param = GPMethods.bytesToHexString(AIDParam);
            mTerminalApi.addIcAid(param);
        } else {
            aidList.set(index, AIDParam);
            StringBuilder sb = new StringBuilder();
            for (byte[] item : aidList) {
                sb.append(GPMethods.bytesToHexString(item)).append("\n");
            }
            mTerminalApi.saveSystemFile(PATH_IC_AID, sb.toString(), false);
        }
    }

    /**
     * 获取接触所有AID参数
     */
    public List<byte[]> getICAIDParam() {
        List<byte[]> aidList = mTerminalApi.getIcAids();
        Collections.reverse(aidList);
        return aidList;
    }

    /**
     * 清空接触 AID参数
     */
    public void clearICAIDParam() {
        mTerminalApi.clearIcAIDParam();
    }

    /**
     * 设置非接AID参数
     */
    public void setRFAIDParam(byte[] AIDParam) {
        // Same add-or-replace rule as setAIDParam, applied to the contactless AID list and
        // PATH_RF_AID.
        List<byte[]> rfAidList = mTerminalApi.getRfAids();
        int index = -1;
        for (int i = 0; i < rfAidList.size(); i++) {
            byte[] cur = rfAidList.get(i);
            if (Arrays.equals(cur, AIDParam)) {
                TYLog.w(TAG, "This aid is exist, no need to update.");
                return;
            }
            if (AidParam.unpack(cur).equals(AidParam.unpack(AIDParam))) {
                TYLog.i(TAG, "This aid is exist, replace it.");
                index = i;
                break;
            } else {
                continue;
            }
        }
        if (index == -1) {
            String param = GPMethods.bytesToHexString(AIDParam);
            mTerminalApi.addRfAid(param);
        } else {
            rfAidList.set(index, AIDParam);
            StringBuilder sb = new StringBuilder();
            for (byte[] item : rfAidList) {
                sb.append(GPMethods.bytesToHexString(item)).append("\n");
            }
            mTerminalApi.saveSystemFile(PATH_RF_AID, sb.toString(), false);
        }
    }

    /**
     * 获取非接所有AID参数
     */
    public List<byte[]> getRFAIDParam() {
        List<byte[]> rfAidList = mTerminalApi.getRfAids();
        Collections.reverse(rfAidList);
        return rfAidList;
    }

    /**
     * 清空非接 AID参数
     */
    public void clearRFAIDParam() {
        mTerminalApi.clearRfAIDParam();
    }

    /**
     * 设置CAPK参数
     */
    public void setCAPKParam(byte[] CAPKParam) {
        // Same add-or-replace rule as setAIDParam, applied to CAPK entries and PATH_CAPK.
        List<byte[]> capkList = mTerminalApi.getCapks();
        int index = -1;
        for (int i = 0; i < capkList.size(); i++) {
            byte[] cur = capkList.get(i);
            if (Arrays.equals(cur, CAPKParam)) {
                TYLog.w(TAG, "This capk is exist, no need to update.");
                return;
            }
            // CapkParam.equals decides whether two differing byte arrays describe the same key and
            // should be replaced rather than appended.
            if (CapkParam.unpack(cur).equals(CapkParam.unpack(CAPKParam))) {
                TYLog.i(TAG, "This capk is exist, replace it.");
                index = i;
                break;
            } else {
                continue;
            }
        }
        if (index == -1) {
            String param = GPMethods.bytesToHexString(CAPKParam);
            mTerminalApi.addCapk(param);
        } else {
            capkList.set(index, CAPKParam);
            StringBuilder sb = new StringBuilder();
            for (byte[] item : capkList) {
                sb.append(GPMethods.bytesToHexString(item)).append("\n");
            }
            mTerminalApi.saveSystemFile(PATH_CAPK, sb.toString(), false);
        }
    }

    /**
     * 获取所有CAPK 参数
     */
    public List<byte[]> getCAPKParam() {
        List<byte[]> capkList = mTerminalApi.getCapks();
        Collections.reverse(capkList);
        return capkList;
    }

    /**
     * 清空 CA 公钥
     */
    public void clearCAPKParam() {
        mTerminalApi.clearCAPKParam();
    }

    /**
     * 发送联机交易结果
     *
     * @param resp     应答码
     * @param tlvBatch 批量tlv数据
     */
    public int tradeResponse(String resp, String tlvBatch) {
        return mEmvProcess.tradeResponse(resp, tlvBatch);
    }

    /**
     * start emv
     */
    public int emvProcess(int channelType, int transAmount,String transDate, byte transType) {
        // Each invalid input returns -1 without touching the kernel. Only channel 0 or 1 is
        // accepted, with a non-negative amount and a 14-character date-time string.
        if (channelType != 0 && channelType != 1) {
            return -1;
        }
        if (transAmount < 0) {
            return -1;
        }
        if (transDate == null || transDate.length() != 14) {
            return -1;
        }
        DefaultListener listener = new DefaultListener();

        // The first 8 characters become the date and the remaining 6 the time, so a 14-character
        // value splits 8 + 6.
        String date = transDate.substring(0, 8);
        String time = transDate.substring(8);

        // flow stays 0 only for channels rejected above, so it is always 3 or 1 by the time it is
        // used.
        int flow = 0;
        if (channelType == 1) {
            // 接触EMV交易
            flow = 3;
        } else if (channelType == 0) {
            // 磁卡交易
            flow = 1;
        }

        // These extra tag values go to the kernel with every transaction started here. 5F36 is the
        // tag getEMVTermConfig reads as the transaction currency exponent.
        Map<String, Object> extField = new HashMap<>();
        extField.put("5F36","02");
        extField.put("FF60","01");

        EMVTransData data = new EMVTransData();
        data.setAmount(transAmount);
        data.setTransType(transType);
        data.setTransDate(date);
        data.setTransTime(time);
        data.setSupportSM(false);
        data.setCardAuth(true);
        data.setForceOnline(true);
        data.setSupportEC(false);
        data.setSupportCVM(false);
        data.setFlow(flow);
        data.setChannelType(channelType);
        data.setExtField(extField);

        // The kernel reports progress to a fresh DefaultListener, so the caller sees only the
        // returned status code.
        return mEmvProcess.emvProcess(data, listener);
    }

    /**
     * emv cancel
     */
    public void emvCancel() {
        mEmvProcess.emvCancel();
    }

    /**
     * emv hash code
     */
    public int getEmvHashCode() {
        return mEmvProcess.getEmvHashCode();
    }


    /**
     * emv log switch
     */
    public void setEmvLogSwitch(boolean swithMode) {
        mEmvProcess.emvLogSwitch(swithMode);
    }

    /**
     * emv 应用选择
     */
    public int emvApplicationSelection(EMVTransData data, EMVTransListener listener) {
        // This and the step methods below each forward one kernel stage and return the kernel's
        // status code unchanged.
        return mEmvProcess.emvApplicationSelection(data, listener);
    }

    /**
     * emv 应用初始化
     */
    public int emvApplicationInit() {
        return mEmvProcess.emvApplicationInit();
    }

    /**
     * emv 读取卡片信息
     */
    public int emvReadApplicationData() {
        return mEmvProcess.emvReadApplicationData();
    }

    /**
     * emv 脱机数据认证
     */
    public int emvOfflineDataAuthentication() {
        return mEmvProcess.emvOfflineDataAuthentication();
    }

    /**
     * emv 处理限制
     */
    public int emvProcessingRestrictions() {
        return mEmvProcess.emvProcessingRestrictions();
    }

    /**
     * emv 持卡人验证
     */
    public int emvCardholderVerification() {
        return mEmvProcess.emvCardholderVerification();
    }

    /**
     * emv 终端风险管理
     */
    public int emvTerminalRiskManagement() {
        return mEmvProcess.emvTerminalRiskManagement();
    }

    /**
     * emv 终端行为分析
     */
    public int emvTerminalActionAnalysis() {
        return mEmvProcess.emvTerminalActionAnalysis();
    }

    /**
     * emv 发卡行认证
     */
    public int emvIssuerAuthentication(String IAData, String script) {
        return mEmvProcess.emvIssuerAuthentication(IAData, script);
    }

    /**
     * emv 脚本执行
     */
    public int emvScriptProcessing1() {
        return mEmvProcess.emvScriptProcessing1();
    }

    /**
     * emv 交易完成
     */
    public int emvCompletion() {
        return mEmvProcess.emvCompletion();
    }

    /**
     * emv 脚本执行
     */
    public int emvScriptProcessing2() {
        return mEmvProcess.emvScriptProcessing2();
    }

    /**
     * 将EMVConfig序列化字符串转换成对象
     *
     * @param str 序列化的EMVConfig
     * @return EMVConfig对象
     */
    private EMVTermConfig getEMVTermConfig(String str) {
        // Parses a hex TLV string into a config object. Each tag is read as a hex number, e.g.
        // "9f1c" gives 0x9F1C. Known tags fill typed fields, and all others are kept as raw
        // strings in extField under their original tag text.
        List<Tlv> tlvList = TlvUtils.builderTlvList(str);

        EMVTermConfig emvTermConfig = new EMVTermConfig();
        Map<String, Object> extField = new HashMap<>();

        for (Tlv tlv : tlvList) {
            int tag = Integer.parseInt(tlv.getTag(), 16);
            switch (tag) {
                case 0x9F1C:
                    /*0x9F1C - 终端标识*/
                    emvTermConfig.setTermId(new String(GPMethods.str2bytes(tlv.getValue())));
                    break;
                case 0x9F3C:
                    /*0x9F3C - 参考货币代码*/
                    emvTermConfig.setReferCurrCode(tlv.getValue());
                    break;
                case 0x9F3D:
                    /*0x9F3D - 参考货币指数*/
                    emvTermConfig.setReferCurrExp(Integer.parseInt(tlv.getValue(), 16));
                    break;
                case 0xFF0C:
                    /*0xFF0C - 参考货币转换*/
                    emvTermConfig.setReferCurrCon(Long.parseLong(tlv.getValue(), 16));
                    break;
                case 0x9F33:
                    /*0x9F33 - POS输入能力*/
                    emvTermConfig.setCapability(tlv.getValue().toUpperCase());
                    break;
                case 0x9F1A:
                    /*0x9F1A - 终端国家代码*/
                    emvTermConfig.setCountryCode(tlv.getValue());
                    break;
                case 0x9F16:
                    /*0x9F16 - 商户标识*/
                    emvTermConfig.setMerchId(new String(GPMethods.str2bytes(tlv.getValue())));
                    break;
                case 0x9F35:
                    /*0x9F35 - 终端类型*/
                    emvTermConfig.setTermType(Integer.parseInt(tlv.getValue(), 16));
                    break;
                case 0x9F40:
                    /*0x9F40 - 附加终端能力*/
                    emvTermConfig.setExtCapability(tlv.getValue().toUpperCase());
                    break;
                case 0x9F15:
                    /*0x9F15 - 商户分类码*/
                    emvTermConfig.setMerchCateCode(new String(GPMethods.str2bytes(tlv.getValue())));
                    break;
                case 0x9F4E:
                    /*0x9F4E - 商户名称与地址*/
                    emvTermConfig.setMerchName(new String(GPMethods.str2bytes(tlv.getValue())));
                    break;
                case 0x5F2A:
                    /*0x5F2A - 交易货币代码*/
                    emvTermConfig.setTransCurrCode(tlv.getValue());
                    break;
                case 0x5F36:
                    /*0x5F36 - 交易货币指数*/
                    emvTermConfig.setTransCurrExp(Integer.parseInt(tlv.getValue(), 16));
                    break;
                // An unknown tag repeated in the input keeps only its last value, since the map
                // key is the tag string.
                default:
                    extField.put(tlv.getTag(), tlv.getValue());
                    break;

            }
        }
        // extField is set only when at least one unknown tag was seen, so otherwise it keeps
        // EMVTermConfig's own default.
        if (extField.size() > 0) {
            emvTermConfig.setExtField(extField);
        }

        return emvTermConfig;
    }

    /**
     * 首次加载EMV核心时初始化相关配置文件
     */
    private void saveEmvConfig() {
        // Seeds missing parameter files from assets on a background thread. Only the term config,
        // AID and CAPK files are seeded; the contactless, contact AID and exception files are not.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the class lock keeps this work from starting while getInstance is still
                // constructing under the same lock.
                synchronized (EmvHelper.class) {
                    TYLog.i(TAG, "--->> saveEmvConfig");
                    Properties properties = new Properties();
                    try {
                        // Each file is seeded only when absent, so files already written by
                        // setters or by an earlier start are left alone.
                        if (!mTerminalApi.isFileExist(PATH_TERM_CONFIG)) {
                            properties.clear();
                            loadAsset(properties, TERM_CONFIG_PROP);
                            String data = properties.getProperty("termConfig");
                            mTerminalApi.saveSystemFile(PATH_TERM_CONFIG, data, false);
                            TYLog.i(TAG, "save termConfig file completed.");
                        } else {
                            TYLog.i(TAG, "termConfig file already exists.");
                        }
                        if (!mTerminalApi.isFileExist(PATH_AID)) {
                            properties.clear();
                            loadAsset(properties, AID_PROP);
                            // Each property value is added as one AID entry; keys are ignored, and
                            // Properties gives them in no fixed order.
                            for (Object o : properties.keySet()) {
                                String key = (String) o;
                                String value = properties.getProperty(key);
                                mTerminalApi.addAid(value);
                            }
                            TYLog.i(TAG, "save aid file completed.");
                        } else {
                            TYLog.i(TAG, "aid file already exists.");
                        }
                        if (!mTerminalApi.isFileExist(PATH_CAPK)) {
                            properties.clear();
                            loadAsset(properties, CAPK_PROP);
                            for (Object o : properties.keySet()) {
                                String key = (String) o;
                                String value = properties.getProperty(key);
                                mTerminalApi.addCapk(value);
                            }
                            TYLog.i(TAG, "save capk file completed.");
                        } else {
                            TYLog.i(TAG, "capk file already exists.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads a named asset into properties and closes the stream in the finally block, even if load
     * throws.
     */
    private void loadAsset(Properties properties, String name) throws IOException {
        InputStream is = mContext.getAssets().open(name);
        try {
            properties.load(is);
        } finally {
            is.close();
        }
    }

    public Map<String, Map<String, String>> getCertificationVersion() {
        Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();
        InputStream is = null;
        try {
            is = mContext.getAssets().open("certificationVer.json");
            // Lines are appended without separators, which is enough for JSON but drops line
            // breaks inside string values.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                builder.append(tempString);
            }
            String jsonData = builder.toString();
            JSONObject root = new JSONObject(jsonData);
            Iterator<String> iter = root.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // The file must hold an object of objects with string values. Any other shape
                // throws a cast exception that the catch below only prints.
                JSONObject value = (JSONObject) root.get(key);
                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> iterator = value.keys();
                while (iterator.hasNext()) {
                    String keys = iterator.next();
                    String values = (String) value.get(keys);
                    map.put(keys, values);
                }
                retMap.put(key, map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On any failure this returns whatever entries were added before the error; a missing
        // asset gives an empty map.
        return retMap;
    }

    public String getEmvKernelVersion() {
        Map<String, Map<String, String>> certificationMap = getCertificationVersion();
        // The version sits under the key "EMV Kernel" inside the group of the same name; null is
        // returned if the group is missing.
        Map<String, String> emvKernelMap = certificationMap.get("EMV Kernel");
        if (emvKernelMap != null) {
            return emvKernelMap.get("EMV Kernel");
        } else {
            return null;
        }
    }

    /**
     * 添加黑名单
     * @param exceptionPan 待添加的黑名单卡号
     * @return            返回是否添加成功
     */
    public boolean addExceptionPan(String exceptionPan){
        List<String> exceptionPanList = mTerminalApi.getExceptionPan();
        // A null or empty stored list skips the duplicate scan and adds the PAN directly.
        if (exceptionPanList == null || exceptionPanList.size() == 0){
            return mTerminalApi.addExceptionPan(exceptionPan);
        }
        for (int i = 0; i< exceptionPanList.size();i++){
            // The duplicate check ignores case; a match returns false and nothing is written.
            if (exceptionPanList.get(i).equalsIgnoreCase(exceptionPan)) {
                return false;
            }
        }
        return mTerminalApi.addExceptionPan(exceptionPan);
    }

    /**
     * 删除黑名单
     * @param exceptionPan 待删除的黑名单卡号
     * @return             返回是否删除成功
     */
    public boolean deleteExceptionPan(String exceptionPan){
        List<String> exceptionPanList = mTerminalApi.getExceptionPan();
        // An empty store, like a PAN that is not found below, counts as success and returns true.
        if (exceptionPanList == null || exceptionPanList.size() == 0){
            TYLog.i(TAG,"deleteExceptionPan: file is empty");
            return true;
        }
        int index = -1;
        // Only the first case-insensitive match is marked for removal.
        for (int i = 0; i< exceptionPanList.size();i++){
            String cur = exceptionPanList.get(i);
            if (cur.equalsIgnoreCase(exceptionPan)) {
                TYLog.i(TAG,"This exceptionPan is exist, delete it.");
                index = i;
                break;
            }
        }

        // The file is rebuilt from every other entry, one per line, so only the matched entry is
        // dropped.
        if (index != -1){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i< exceptionPanList.size();i++){
                if (index != i){
                    sb.append(exceptionPanList.get(i)).append("\n");
                }
            }
            // The result of the rewrite becomes the method's return value.
            return mTerminalApi.saveSystemFile(PATH_EXCEPTION_CONFIG, sb.toString(), false);
        }else {
            TYLog.i(TAG,"deleteExceptionPan: current file don't contains this exceptionPan");
            return true;
        }
    }

}
