/*
 * Drives an EMV card transaction step by step: each step builds card commands, sends them through
 * card() to EmvTerminalImpl, and parses the BER-TLV replies with readTag, readLen, value and
 * storeAll into the shared EmvInterface data area. Later steps read those tags back; for example
 * the AFL from GPO drives record reading, and the PAN and dates drive the checks. TVR and TSI
 * build up in mTvr and mTsi and are written into tags 95 and 9B just before the first GENERATE AC.
 * emvApplicationSelection resets all of this state, so it must run first.
 */
package com.cylalix.smartpos.emv.trade;

import android.content.Context;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.emv.inter.EmvInterface;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * EMV 交易流程：应用选择、应用初始化（GPO）、读应用数据、脱机认证、处理限制、持卡人验证、
 * 终端风险管理、终端行为分析（第一次 GENERATE AC）、发卡行认证与交易完成（第二次 GENERATE AC）。
 * 卡片指令、参数、持卡人交互与算法经 EmvTerminalImpl 回调，交易数据存于内核数据区 EmvInterface。
 * 各步骤返回值：0 请求联机（ARQC），1 脱机批准（TC），2 拒绝（AAC），负数为错误（-2 取消）；
 * 交易结果（onTransResult、tradeResponse）：0 成功，1 失败，2 应答数据格式错误，负数为错误
 */
public class EmvProcessImpl {

    private static final String TAG = "EmvProcessImpl";
    /**
     * EMV_ONLINE, EMV_APPROVED and EMV_DECLINED follow the cryptogram type in the top two CID bits
     * (0x80 ARQC, 0x40 TC, otherwise AAC), as mapped in emvTerminalActionAnalysis and
     * emvCompletion.
     */
    public static final int EMV_ONLINE = 0;
    public static final int EMV_APPROVED = 1;
    public static final int EMV_DECLINED = 2;
    public static final int EMV_ERROR = -1;
    public static final int EMV_CANCELED = -2;

    private static EmvProcessImpl mEmvProcess;
    private final EmvTerminalImpl mTerminal;
    private final EmvInterface mKernel;
    private EMVTransListener mListener;
    /**
     * Volatile because emvCancel runs on a different thread from process. Steps poll it only
     * before each candidate SELECT and each READ RECORD, so a cancel during later card exchanges
     * has no effect on them.
     */
    private volatile boolean mCanceled;
    private boolean mLogOn;
    /**
     * Card channel passed to every emvCardTransmit; it is set by emvApplicationSelection,
     * emvGetEcBal and emvReadCardLog, so each command goes to the channel most recently set.
     */
    private int mChannel;
    /**
     * mTvr[0] to mTvr[4] are TVR bytes 1 to 5 and mTsi[0] is TSI byte 1 in the method comments;
     * both are zeroed on selection and copied into tags 95 and 9B by emvTerminalActionAnalysis.
     */
    private final byte[] mTvr = new byte[5];
    private final byte[] mTsi = new byte[2];
    /**
     * Options of the current transaction; null until the first emvApplicationSelection, and the
     * checks that read it treat null as the option being off.
     */
    private EMVTransData mData;
    /**
     * 所选应用的终端 AID 参数（TLV）
     */
    private byte[] mAidParam;
    /**
     * 参与脱机数据认证的记录数据
     */
    private final ByteArrayOutputStream mOdaData = new ByteArrayOutputStream();

    private EmvProcessImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        mTerminal = new EmvTerminalImpl(deviceApi, terminalApi, context);
        mKernel = EmvInterface.getInstance();
    }

    /**
     * The arguments are used only by the first call, which creates the single instance; later
     * calls return it unchanged.
     */
    public static synchronized EmvProcessImpl getInstance(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        if (mEmvProcess == null) {
            mEmvProcess = new EmvProcessImpl(deviceApi, terminalApi, context);
        }
        return mEmvProcess;
    }

    public void setListener(EMVTransListener listener) {
        // Kept here for onTransResult in tradeResponse and to decide whether the card number is
        // confirmed, and also handed to the terminal object.
        mListener = listener;
        mTerminal.setListener(listener);
    }

    /**
     * 异步执行交易，需要联机时回调 onRequestOnline，其它结果回调 onTransResult
     */
    public void process(final EMVTransData data, final EMVTransListener listener) {
        // Runs emvProcess on a new thread named emv-process and returns at once. EMV_ONLINE goes
        // to onRequestOnline, after which the host reply is to be passed to tradeResponse. Every
        // other value goes to onTransResult through result(); for example, a TC (1) arrives as 0
        // and a cancel as -2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = emvProcess(data, listener);
                if (ret == EMV_ONLINE) {
                    listener.onRequestOnline();
                } else {
                    listener.onTransResult(result(ret));
                }
            }
        }, "emv-process").start();
    }

    /**
     * 脱机结果转为交易结果：TC 为 0 成功，AAC 为 1 失败，错误原样
     */
    private static int result(int ret) {
        // Examples: 1 (TC) gives 0, 2 (AAC) gives 1, and -2 stays -2; EMV_ONLINE (0) would also
        // give 0, so process handles it before calling this.
        return ret == EMV_APPROVED ? 0 : ret == EMV_DECLINED ? 1 : ret;
    }

    /**
     * 执行到第一次 GENERATE AC；简易流程（flow 为 1）读完应用数据即做终端行为分析，不做脱机认证、处理限制、持卡人验证与风险管理
     */
    public synchronized int emvProcess(EMVTransData data, EMVTransListener listener) {
        // Each step returns 0 or a negative code, and the first negative code ends the chain; only
        // emvTerminalActionAnalysis yields online, approved or declined. Synchronized like the
        // steps and tradeResponse, so two transactions on the single instance cannot interleave.
        int ret = emvApplicationSelection(data, listener);
        if (ret < 0) return ret;
        ret = emvApplicationInit();
        if (ret < 0) return ret;
        ret = emvReadApplicationData();
        if (ret < 0) return ret;
        // Flow 1 goes from record reading straight to the first GENERATE AC, so the TVR holds at
        // most the forced-online bit and action analysis sees no authentication, CVM or risk
        // results.
        if (data.getFlow() == 1) {
            return emvTerminalActionAnalysis();
        }
        ret = emvOfflineDataAuthentication();
        if (ret < 0) return ret;
        ret = emvProcessingRestrictions();
        if (ret < 0) return ret;
        ret = emvCardholderVerification();
        if (ret < 0) return ret;
        ret = emvTerminalRiskManagement();
        if (ret < 0) return ret;
        return emvTerminalActionAnalysis();
    }

    /**
     * 联机结果：f39 应答码，f55 发卡行数据（91/71/72）；返回 0 成功（TC），1 失败（AAC），2 应答数据格式错误
     */
    public synchronized int tradeResponse(String f39, String f55) {
        // 2 remains the result when emvIssuerAuthentication rejects the response code or field 55,
        // and then no second GENERATE AC is sent.
        int ret = 2;
        if (emvIssuerAuthentication(f39, f55) == 0) {
            // Scripts in tag 71 run before the second GENERATE AC and tag 72 after it; script
            // results are ignored. emvCompletion returns only TC or AAC, so ret becomes 0 or 1.
            emvScriptProcessing1();
            ret = result(emvCompletion());
            emvScriptProcessing2();
        }
        if (mListener != null) {
            mListener.onTransResult(ret);
        }
        return ret;
    }

    public void emvCancel() {
        // Only raises the flag; it is cleared at the start of emvApplicationSelection and of
        // emvReadCardLog with index 0.
        mCanceled = true;
    }

    public int getEmvHashCode() {
        return mKernel.hashCode();
    }

    public void emvLogSwitch(boolean on) {
        mLogOn = on;
    }

    public void emvSetTlv(int tag, byte[] value) {
        // Values set here before a transaction are wiped by the clear() in
        // emvApplicationSelection, while EMVTransData's ext fields are written after that clear.
        mKernel.emvSetTlv(tag, value);
    }

    public byte[] emvGetTlv(int tag) {
        return mKernel.emvGetTlv(tag);
    }

    /**
     * 电子现金余额（9F79）及 ATC（9F36），状态为卡片状态字
     */
    public int emvGetEcBal(int channelType, byte[] status, byte[] balance, byte[] atc, byte[] lock) {
        // Sends GET DATA for 9F79 and then for 9F36 on the given channel, without selecting an
        // application. status gets the first reply's last two bytes whatever they are. The balance
        // value's leading bytes go to the right end of balance, so a 4-byte value in a 6-byte
        // array lands at offset 2, while the ATC is copied to the left of atc. Returns 0 once the
        // first command got any reply, even when neither tag was found.
        mChannel = channelType;
        byte[] r = card(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x79, 0x00});
        if (r == null) {
            return EMV_ERROR;
        }
        System.arraycopy(r, r.length - 2, status, 0, 2);
        byte[] v = value(Arrays.copyOf(r, r.length - 2), 0x9F79);
        if (v != null) {
            System.arraycopy(v, 0, balance, balance.length - Math.min(v.length, balance.length), Math.min(v.length, balance.length));
        }
        byte[] a = card(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x36, 0x00});
        byte[] av = a == null ? null : value(Arrays.copyOf(a, a.length - 2), 0x9F36);
        if (av != null) {
            System.arraycopy(av, 0, atc, 0, Math.min(av.length, atc.length));
        }
        return 0;
    }

    /**
     * 读卡片交易日志第 index 条（从 0 起）：index 为 0 时选择应用，取日志入口（9F4D）与日志格式（9F4F）；
     * 记录按日志格式写成 TLV 放入 logRecord，返回长度，没有该记录返回 0
     */
    public synchronized int emvReadCardLog(int channelType, int index, byte[] logRecord) {
        // Index 0 resets the cancel flag and data area and selects the application, which stores
        // the FCI tags, the source of 9F4D here. A GET DATA for 9F4F then stores the log format.
        // Later indexes reuse these tags, so an index 0 call must come first.
        if (index == 0) {
            mCanceled = false;
            mChannel = channelType;
            mKernel.clear();
            mTerminal.emvKernelConfig(new byte[17]);
            int ret = selectApplication();
            if (ret < 0) return ret;
            byte[] r = card(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x4F, 0x00});
            if (r != null && sw9000(r)) {
                storeAll(Arrays.copyOf(r, r.length - 2));
            }
        }
        byte[] entry = mKernel.emvGetTlv(0x9F4D);
        byte[] format = mKernel.emvGetTlv(0x9F4F);
        // 9F4D byte 0 is the SFI and byte 1 the record count; an index at or past the count
        // returns 0, the same as a missing record, so a count of 10 allows indexes 0 to 9.
        if (entry == null || format == null || index >= (entry[1] & 0xFF)) {
            return 0;
        }
        // READ RECORD of record index + 1 in that SFI, with P2 = SFI << 3 | 4; for example, SFI 11
        // gives 0x5C.
        byte[] r = card(new byte[]{0x00, (byte) 0xB2, (byte) (index + 1), (byte) ((entry[0] << 3) | 4), 0x00});
        if (r == null || !sw9000(r)) {
            return 0;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        int off = 0;
        // The format is a DOL of tag plus one-byte length. Each field is cut in turn from the
        // record and rebuilt as tag, length, value; for example, format 9A 03 9F 21 03 and record
        // d1 d2 d3 t1 t2 t3 give 9A 03 d1 d2 d3 9F 21 03 t1 t2 t3.
        while (pos < format.length) {
            int[] t = readTag(format, pos);
            int len = format[t[1]] & 0xFF;
            byte[] tag = Arrays.copyOfRange(format, pos, t[1]);
            out.write(tag, 0, tag.length);
            out.write(len);
            out.write(r, off, len);
            off += len;
            pos = t[1] + 1;
        }
        byte[] rec = out.toByteArray();
        // logRecord must hold the whole rebuilt record, or arraycopy throws.
        System.arraycopy(rec, 0, logRecord, 0, rec.length);
        return rec.length;
    }

    // ---------------------------------------------------------------- steps

    public synchronized int emvApplicationSelection(EMVTransData data, EMVTransListener listener) {
        // Resets every piece of per-transaction state first, so values left from an earlier
        // transaction or card log read never reach this one.
        mCanceled = false;
        mData = data;
        setListener(listener);
        mKernel.clear();
        Arrays.fill(mTvr, (byte) 0);
        Arrays.fill(mTsi, (byte) 0);
        mOdaData.reset();
        mChannel = data.getChannelType();
        // The 17-byte terminal configuration is split into tags by position: byte 0 into 9F35,
        // bytes 1 to 3 into 9F33, 4 to 8 into 9F40, 9 and 10 into 9F1A, and 11 and 12 into 5F2A;
        // bytes 13 to 16 are not read here.
        byte[] config = new byte[17];
        mTerminal.emvKernelConfig(config);
        mKernel.emvSetTlv(0x9F35, new byte[]{config[0]});
        mKernel.emvSetTlv(0x9F33, Arrays.copyOfRange(config, 1, 4));
        mKernel.emvSetTlv(0x9F40, Arrays.copyOfRange(config, 4, 9));
        mKernel.emvSetTlv(0x9F1A, Arrays.copyOfRange(config, 9, 11));
        mKernel.emvSetTlv(0x5F2A, Arrays.copyOfRange(config, 11, 13));
        // The amount is written as 12 decimal digits packed two per byte, so 1234 gives 00 00 00
        // 00 12 34; the CVM and risk steps read it back as a decimal number.
        mKernel.emvSetTlv(0x9F02, GPMethods.str2bytes(GPMethods.paddingLeft0(String.valueOf(data.getAmount()), 12)));
        mKernel.emvSetTlv(0x9F03, new byte[6]);
        mKernel.emvSetTlv(0x9C, new byte[]{data.getTransType()});
        // Only an 8-character yyyyMMdd date is stored, cut to YYMMDD, so 20260301 gives 26 03 01;
        // any other length leaves 9A unset.
        if (data.getTransDate() != null && data.getTransDate().length() == 8) {
            mKernel.emvSetTlv(0x9A, GPMethods.str2bytes(data.getTransDate().substring(2)));
        }
        if (data.getTransTime() != null) {
            mKernel.emvSetTlv(0x9F21, GPMethods.str2bytes(data.getTransTime()));
        }
        byte[] random = new byte[4];
        // Unpredictable number used by the DOLs; a failed random call ends selection with
        // EMV_ERROR.
        if (mTerminal.emvAlgGetRandom(random) != 0) return EMV_ERROR;
        mKernel.emvSetTlv(0x9F37, random);
        if (data.getExtField() != null) {
            // Ext field keys are hex tag numbers and values are hex strings. They are written
            // after the defaults above, so they can replace them, but 9F7A and DF69 below are
            // written later and override them.
            for (Map.Entry<String, Object> e : data.getExtField().entrySet()) {
                mKernel.emvSetTlv(Integer.parseInt(e.getKey(), 16), GPMethods.str2bytes(String.valueOf(e.getValue())));
            }
        }
        if (data.isForceOnline()) {
            // Sets TVR byte 4 bit 4; action analysis also checks isForceOnline directly.
            mTvr[3] |= 0x08;
        }
        // 终端支持电子现金（9F7A）与国密算法（DF69）
        mKernel.emvSetTlv(0x9F7A, new byte[]{(byte) (data.isSupportEC() ? 1 : 0)});
        mKernel.emvSetTlv(0xDF69, new byte[]{(byte) (data.isSupportSM() ? 1 : 0)});
        return selectApplication();
    }

    /**
     * 候选列表：逐个选择终端 AID（同一 AID 只列一次），多个应用时由 emvAppConfirm 让持卡人选择
     */
    private int selectApplication() {
        // Walks the terminal AID list by index until emvGetTerminalAID returns 0 or less, using a
        // 1024-byte buffer for each parameter TLV. AIDs already seen are skipped, an AID whose
        // SELECT does not answer 9000 is dropped, and the cancel flag is checked before each
        // SELECT.
        List<byte[]> aids = new ArrayList<>();
        List<byte[]> params = new ArrayList<>();
        List<byte[]> fcis = new ArrayList<>();
        ByteArrayOutputStream labels = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int i = 0; ; i++) {
            int n = mTerminal.emvGetTerminalAID(i, buf);
            if (n <= 0) {
                break;
            }
            byte[] param = Arrays.copyOf(buf, n);
            byte[] aid = value(param, 0x9F06);
            if (aid == null || contains(aids, aid)) {
                continue;
            }
            if (mCanceled) return EMV_CANCELED;
            byte[] r = card(select(aid));
            if (r == null || !sw9000(r)) {
                continue;
            }
            byte[] fci = Arrays.copyOf(r, r.length - 2);
            byte[] label = value(fci, 0x50);
            aids.add(aid);
            params.add(param);
            fcis.add(fci);
            // The label list for emvAppConfirm is a run of tag-50 TLVs, one per candidate, using
            // the AID bytes when the card gave no label.
            byte[] l = GPMethods.str2bytes(TlvUtils.packet("50", label == null ? aid : label));
            labels.write(l, 0, l.length);
        }
        if (aids.isEmpty()) {
            TYLog.e(TAG, "no application");
            return EMV_ERROR;
        }
        // With one candidate, index stays 0 and no prompt is shown; with several, a non-zero reply
        // or an index past the list cancels.
        byte[] index = new byte[1];
        if (aids.size() > 1 && (mTerminal.emvAppConfirm(aids.size(), labels.toByteArray(), index) != 0
                || index[0] >= aids.size())) {
            return EMV_CANCELED;
        }
        // 重新选择所选应用，保存 FCI 数据
        byte[] r = card(select(aids.get(index[0])));
        // A second SELECT is needed because the card still has the last AID tried in the loop
        // selected, which may not be the chosen one.
        if (r == null || !sw9000(r)) {
            return EMV_ERROR;
        }
        // The chosen AID's terminal parameters are kept for the version check, floor limit and
        // action codes of later steps.
        mAidParam = params.get(index[0]);
        mKernel.emvSetTlv(0x9F06, aids.get(index[0]));
        mKernel.emvSetTlv(0x4F, aids.get(index[0]));
        storeAll(fcis.get(index[0]));
        return 0;
    }

    /**
     * Compares contents with Arrays.equals, since List.contains on byte arrays compares references
     * only.
     */
    private static boolean contains(List<byte[]> list, byte[] item) {
        for (byte[] b : list) {
            if (Arrays.equals(b, item)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int emvApplicationInit() {
        // GET PROCESSING OPTIONS with the PDOL data wrapped in tag 83; with no PDOL the command is
        // 80 A8 00 00 02 83 00 00.
        byte[] pdol = mKernel.emvGetTlv(0x9F38);
        byte[] pdolData = pdol == null ? new byte[0] : dolData(pdol);
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0x80);
        cmd.write(0xA8);
        cmd.write(0);
        cmd.write(0);
        cmd.write(pdolData.length + 2);
        cmd.write(0x83);
        cmd.write(pdolData.length);
        cmd.write(pdolData, 0, pdolData.length);
        cmd.write(0);
        byte[] r = card(cmd.toByteArray());
        if (r == null || !sw9000(r)) {
            return EMV_ERROR;
        }
        byte[] body = Arrays.copyOf(r, r.length - 2);
        // In a format 1 reply (tag 80), the first 2 bytes are the AIP (82) and the rest the AFL
        // (94); any other reply, such as a 77 template, is stored tag by tag. Without an AFL the
        // step fails, since record reading depends on it.
        byte[] f1 = value(body, 0x80);
        if (f1 != null && f1.length >= 2) {
            mKernel.emvSetTlv(0x82, Arrays.copyOf(f1, 2));
            mKernel.emvSetTlv(0x94, Arrays.copyOfRange(f1, 2, f1.length));
        } else {
            storeAll(body);
        }
        return mKernel.emvGetTlv(0x94) == null ? EMV_ERROR : 0;
    }

    public synchronized int emvReadApplicationData() {
        // Each 4-byte AFL entry gives the SFI (upper 5 bits), the first record, the last record,
        // and how many records from the first feed offline authentication. For example, 08 01 03
        // 02 reads records 1 to 3 of SFI 1 and feeds records 1 and 2 into mOdaData.
        byte[] afl = mKernel.emvGetTlv(0x94);
        if (afl == null || afl.length % 4 != 0) {
            return EMV_ERROR;
        }
        for (int i = 0; i < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                if (mCanceled) return EMV_CANCELED;
                // READ RECORD with P2 = SFI << 3 | 4; any record that fails ends the step with
                // EMV_ERROR.
                byte[] r = card(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (r == null || !sw9000(r)) {
                    return EMV_ERROR;
                }
                byte[] body = Arrays.copyOf(r, r.length - 2);
                byte[] tmpl = value(body, 0x70);
                storeAll(tmpl == null ? body : tmpl);
                // 前 afl[i+3] 条记录参与脱机数据认证：SFI 1-10 取 70 模板内的值，其它取整条记录
                if (rec < (afl[i + 1] & 0xFF) + (afl[i + 3] & 0xFF)) {
                    byte[] oda = sfi <= 10 && tmpl != null ? tmpl : body;
                    mOdaData.write(oda, 0, oda.length);
                }
            }
        }
        // The card must have given a PAN (5A) or track 2 data (57).
        if (mKernel.emvGetTlv(0x5A) == null && mKernel.emvGetTlv(0x57) == null) {
            return EMV_ERROR;
        }
        byte[] pan = mKernel.emvGetTlv(0x5A);
        // The card number is confirmed only when 5A exists and a listener is set; it is passed as
        // the hex text of the PAN bytes, and a non-zero reply cancels.
        if (pan != null && mListener != null
                && mTerminal.emvCardNoConfirm(GPMethods.bytesToHexString(pan).getBytes()) != 0) {
            return EMV_CANCELED;
        }
        return 0;
    }

    /**
     * 静态数据认证（SDA）：CA 公钥（RID + 8F）恢复发卡行公钥证书（90、92、9F32），再恢复签名的静态应用数据（93）
     * 并核对哈希；终端支持国密（supportSM）且 CA 公钥为 SM2 公钥时用 SM2 验签、SM3 哈希。
     * 不要求脱机认证（cardAuth）或卡片不支持 SDA 时置“未执行脱机数据认证”（TVR 字节1 位8），失败置字节1 位7
     */
    public synchronized int emvOfflineDataAuthentication() {
        // AIP byte 1 bit 0x40 marks SDA support. This step always returns 0: a failed or skipped
        // check only sets TVR bits, which emvTerminalActionAnalysis weighs against the action
        // codes.
        byte[] aip = mKernel.emvGetTlv(0x82);
        if (mData == null || !mData.isCardAuth() || aip == null || (aip[0] & 0x40) == 0) {
            mTvr[0] |= (byte) 0x80;
            return 0;
        }
        mTsi[0] |= (byte) 0x80;
        if (!sda()) {
            mTvr[0] |= 0x40;
        }
        return 0;
    }

    private boolean sda() {
        byte[] aid = mKernel.emvGetTlv(0x4F);
        byte[] index = mKernel.emvGetTlv(0x8F);
        byte[] cert = mKernel.emvGetTlv(0x90);
        byte[] ssad = mKernel.emvGetTlv(0x93);
        // Missing 8F, 90 or 93 also sets TVR byte 1 bit 6, besides the failure bit the caller
        // sets.
        if (index == null || cert == null || ssad == null) {
            mTvr[0] |= 0x20;
            return false;
        }
        // The RID is the first 5 AID bytes; together with the 8F index it picks the CA key, whose
        // returned length n is the modulus size in bytes.
        byte[] rid = Arrays.copyOf(aid, 5);
        byte[] capk = new byte[256];
        byte[] capkExp = new byte[3];
        int n = mTerminal.emvGetTerminalCapk(rid, index[0] & 0xFF, capk, capkExp);
        if (n <= 0) {
            return false;
        }
        capk = Arrays.copyOf(capk, n);
        byte[] staticData = mOdaData.toByteArray();
        // When 9F4A lists only tag 82, the AIP value is appended to the signed static data.
        byte[] tags = mKernel.emvGetTlv(0x9F4A);
        if (tags != null && tags.length == 1 && tags[0] == (byte) 0x82) {
            staticData = cat(staticData, mKernel.emvGetTlv(0x82));
        }
        // A 64-byte CA key with SM support takes the SM2 path.
        if (mData.isSupportSM() && n == 64) {
            return smSda(rid, index[0] & 0xFF, capk, cert, ssad, staticData);
        }
        byte[] ipkExp = mKernel.emvGetTlv(0x9F32);
        byte[] c = new byte[n];
        // The recovered issuer certificate must be exactly the modulus length, start with 6A 02
        // and end with BC.
        if (cert.length != n || ipkExp == null || mTerminal.emvAlgRsaPuk(c, cert, trim(capkExp), capk) != 0
                || c[0] != 0x6A || c[1] != 0x02 || c[n - 1] != (byte) 0xBC) {
            return false;
        }
        // Byte 13 is the issuer key length. Its leftmost part, at most n - 36 bytes from offset
        // 15, is joined with the remainder in 92; for example, n = 128 and length 144 take 92
        // bytes here and need a 52-byte remainder.
        int ipkLen = c[13] & 0xFF;
        byte[] remainder = mKernel.emvGetTlv(0x92);
        byte[] ipk = cat(Arrays.copyOfRange(c, 15, 15 + Math.min(ipkLen, n - 36)), remainder == null ? new byte[0] : remainder);
        // The hash covers the certificate from byte 1 up to the hash, then the remainder and
        // exponent. Bytes 2 to 5 are the issuer identifier, 6 and 7 the expiry MMYY, and 8 to 10
        // the serial number checked against the revocation list.
        if (ipk.length != ipkLen || !hashMatches(c, cat(Arrays.copyOfRange(c, 1, n - 21), remainder == null ? new byte[0] : remainder, ipkExp))
                || !issuerMatches(Arrays.copyOfRange(c, 2, 6)) || expired(Arrays.copyOfRange(c, 6, 8))
                || mTerminal.emvCertRevolutionCheck(rid, index[0] & 0xFF, Arrays.copyOfRange(c, 8, 11)) != 0) {
            return false;
        }
        // The signed static data is recovered with the issuer key and must match its length, start
        // with 6A 03, end with BC, and hash over its body plus the static data.
        byte[] s = new byte[ipkLen];
        if (ssad.length != ipkLen || mTerminal.emvAlgRsaPuk(s, ssad, ipkExp, ipk) != 0
                || s[0] != 0x6A || s[1] != 0x03 || s[ipkLen - 1] != (byte) 0xBC
                || !hashMatches(s, cat(Arrays.copyOfRange(s, 1, ipkLen - 21), staticData))) {
            return false;
        }
        // Bytes 3 and 4 of the recovered data are the data authentication code, stored as 9F45.
        mKernel.emvSetTlv(0x9F45, Arrays.copyOfRange(s, 3, 5));
        return true;
    }

    /**
     * 国密 SDA：发卡行公钥证书 12 | 发卡行标识(4) | 失效日期(2) | 序列号(3) | 04 | 04 | 00 | 40 | 公钥(64) | CA 签名(64)；
     * 签名的静态应用数据 13 | 04 | 数据认证码(2) | 发卡行签名(64)，签名数据为前 4 字节与静态数据的 SM3 哈希
     */
    private boolean smSda(byte[] rid, int index, byte[] capk, byte[] cert, byte[] ssad, byte[] staticData) {
        // Offsets follow the layout above: the CA signature covers bytes 0 to 77, the issuer key
        // is bytes 14 to 77, and bytes 1 to 4, 5 to 6 and 7 to 9 give the identifier, expiry and
        // serial number.
        if (cert.length != 142 || cert[0] != 0x12 || ssad.length != 68 || ssad[0] != 0x13
                || mTerminal.emvAlgSm2VerifySign(capk, Arrays.copyOf(cert, 78), Arrays.copyOfRange(cert, 78, 142)) != 0
                || !issuerMatches(Arrays.copyOfRange(cert, 1, 5)) || expired(Arrays.copyOfRange(cert, 5, 7))
                || mTerminal.emvCertRevolutionCheck(rid, index, Arrays.copyOfRange(cert, 7, 10)) != 0) {
            return false;
        }
        byte[] hash = new byte[32];
        // The issuer signature covers the SM3 hash of the first 4 SSAD bytes followed by the
        // static data; SSAD bytes 2 and 3 become 9F45.
        if (mTerminal.emvAlgHashSm3(cat(Arrays.copyOf(ssad, 4), staticData), hash) != 0
                || mTerminal.emvAlgSm2VerifySign(Arrays.copyOfRange(cert, 14, 78), hash, Arrays.copyOfRange(ssad, 4, 68)) != 0) {
            return false;
        }
        mKernel.emvSetTlv(0x9F45, Arrays.copyOfRange(ssad, 2, 4));
        return true;
    }

    /**
     * 恢复数据末尾 21 字节为 SHA-1 哈希 + BC
     */
    private boolean hashMatches(byte[] recovered, byte[] hashed) {
        // A failed SHA-1 call counts as no match.
        byte[] hash = new byte[20];
        return mTerminal.emvAlgHashSha1(hashed, hash) == 0
                && Arrays.equals(hash, Arrays.copyOfRange(recovered, recovered.length - 21, recovered.length - 1));
    }

    /**
     * 发卡行标识（右补 F）与卡号前几位一致
     */
    private boolean issuerMatches(byte[] issuerId) {
        // The hex text with every F removed must have at least 3 digits and begin the PAN's hex
        // text; for example, 62 25 88 FF gives 622588.
        String id = GPMethods.bytesToHexString(issuerId).toUpperCase().replace("F", "");
        byte[] pan = mKernel.emvGetTlv(0x5A);
        return pan != null && id.length() >= 3 && GPMethods.bytesToHexString(pan).startsWith(id);
    }

    /**
     * 证书失效日期 MMYY 早于交易日期
     */
    private boolean expired(byte[] mmyy) {
        byte[] date = mKernel.emvGetTlv(0x9A);
        // MMYY is reordered to YYMM and compared as text with the first 4 digits of 9A. For
        // example, 12 25 gives 2512, which is earlier than 2603 for the date 26 03 01, so the
        // certificate is expired; with no 9A it never counts as expired.
        String m = GPMethods.bytesToHexString(mmyy);
        return date != null && (m.substring(2) + m.substring(0, 2)).compareTo(GPMethods.bytesToHexString(date).substring(0, 4)) < 0;
    }

    private static byte[] trim(byte[] exp) {
        // Drops leading zero bytes of the CA exponent buffer but keeps the last byte, so 00 00 03
        // gives 03 and 01 00 01 stays whole.
        int i = 0;
        while (i < exp.length - 1 && exp[i] == 0) {
            i++;
        }
        return Arrays.copyOfRange(exp, i, exp.length);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * 应用版本号（卡片 9F08 与终端 AID 参数 9F08 不同置 TVR 字节2 位8）、失效日期（5F24 早于交易日期置字节2 位7）、
     * 生效日期（5F25 晚于交易日期置字节2 位6）
     */
    public synchronized int emvProcessingRestrictions() {
        // Versions are compared only when both card and terminal give one. Dates are compared as
        // YYMMDD hex text, which sorts like the dates, so expiry 251231 before date 260301 sets
        // the expired bit. Always returns 0.
        byte[] cardVer = mKernel.emvGetTlv(0x9F08);
        byte[] termVer = mAidParam == null ? null : value(mAidParam, 0x9F08);
        if (cardVer != null && termVer != null && !Arrays.equals(cardVer, termVer)) {
            mTvr[1] |= (byte) 0x80;
        }
        String date = GPMethods.bytesToHexString(mKernel.emvGetTlv(0x9A));
        byte[] exp = mKernel.emvGetTlv(0x5F24);
        if (exp != null && date.length() > 0 && GPMethods.bytesToHexString(exp).compareTo(date) < 0) {
            mTvr[1] |= 0x40;
        }
        byte[] eff = mKernel.emvGetTlv(0x5F25);
        if (eff != null && date.length() > 0 && GPMethods.bytesToHexString(eff).compareTo(date) > 0) {
            mTvr[1] |= 0x20;
        }
        return 0;
    }

    /**
     * 按卡片 CVM 列表（8E）依次处理：条件满足且终端支持的方法执行，联机密码经 emvInputPIN 输入。
     * 终端不支持 CVM（supportCVM）或卡片不支持持卡人验证时记录“未执行 CVM”（9F34 = 3F0000）
     */
    public synchronized int emvCardholderVerification() {
        // AIP byte 1 bit 0x10 marks cardholder verification support.
        byte[] aip = mKernel.emvGetTlv(0x82);
        byte[] list = mKernel.emvGetTlv(0x8E);
        if (mData == null || !mData.isSupportCVM() || aip == null || (aip[0] & 0x10) == 0) {
            mKernel.emvSetTlv(0x9F34, GPMethods.str2bytes("3F0000"));
            return 0;
        }
        mTsi[0] |= 0x40;
        // A CVM list needs the 8 bytes of amounts X and Y plus at least one 2-byte rule; a shorter
        // or absent list sets TVR byte 1 bit 6.
        if (list == null || list.length < 10) {
            mTvr[0] |= 0x20;
            mKernel.emvSetTlv(0x9F34, GPMethods.str2bytes("3F0000"));
            return 0;
        }
        // The amount is read as the decimal digits of 9F02, while X and Y are binary. For example,
        // 9F02 00 00 00 01 50 00 is 15000 and X 00 00 27 10 is 10000, so condition 07 (amount over
        // X) applies.
        long amount = Long.parseLong(GPMethods.bytesToHexString(mKernel.emvGetTlv(0x9F02)));
        long x = Long.parseLong(GPMethods.bytesToHexString(Arrays.copyOf(list, 4)), 16);
        long y = Long.parseLong(GPMethods.bytesToHexString(Arrays.copyOfRange(list, 4, 8)), 16);
        byte[] rule = null;
        // Rules are tried in order, and rule holds the last one examined even if its condition did
        // not apply. Conditions other than 00, 03 and 06 to 09 never apply.
        for (int i = 8; i + 1 < list.length; i += 2) {
            rule = Arrays.copyOfRange(list, i, i + 2);
            int method = rule[0] & 0x3F;
            int cond = rule[1] & 0xFF;
            boolean applies = cond == 0x00 || (cond == 0x03 && supported(method))
                    || (cond == 0x06 && amount < x) || (cond == 0x07 && amount > x)
                    || (cond == 0x08 && amount < y) || (cond == 0x09 && amount > y);
            if (!applies) {
                continue;
            }
            int ret = perform(method);
            if (ret < 0) {
                return ret;
            }
            if (ret == 0) {
                // On success 9F34 records the rule with result 02 for method 1F, or 00 for any
                // other method.
                mKernel.emvSetTlv(0x9F34, new byte[]{rule[0], rule[1], (byte) (method == 0x1F ? 0x02 : 0x00)});
                return 0;
            }
            // A failed rule without bit 0x40 (apply the next rule on failure) ends the list.
            if ((rule[0] & 0x40) == 0) {
                break;
            }
        }
        // Reached when no rule succeeded: TVR byte 3 bit 8 is set, and 9F34 holds the last rule
        // examined with result 01.
        mTvr[2] |= (byte) 0x80;
        mKernel.emvSetTlv(0x9F34, rule == null ? GPMethods.str2bytes("3F0001") : new byte[]{rule[0], rule[1], 0x01});
        return 0;
    }

    /**
     * 终端能力（9F33 字节2）是否支持该 CVM
     */
    private boolean supported(int method) {
        // Methods 01, 02, 1E, 04 and 1F map to bits 0x80, 0x40, 0x20, 0x10 and 0x08 of 9F33 byte
        // 2; any other method gets no bit and is unsupported.
        byte[] cap = mKernel.emvGetTlv(0x9F33);
        int bit = method == 0x01 ? 0x80 : method == 0x02 ? 0x40 : method == 0x1E ? 0x20
                : method == 0x04 ? 0x10 : method == 0x1F ? 0x08 : 0;
        return cap != null && (cap[1] & bit) != 0;
    }

    /**
     * 执行 CVM：0 成功，1 失败，负数取消；脱机密码需卡片校验，本内核不执行
     */
    private int perform(int method) {
        // An unsupported method fails; for method 02 this also sets TVR byte 3 bit 5.
        if (!supported(method)) {
            if (method == 0x02) {
                mTvr[2] |= 0x10;
            }
            return 1;
        }
        if (method == 0x02) {
            // Asks for the PIN with type 1. A reply of 0 sets TVR byte 3 bit 3 and succeeds, -4
            // cancels the whole transaction, and any other reply sets byte 3 bit 4 and fails. The
            // 64-byte PIN block buffer is not kept.
            int ret = mTerminal.emvInputPIN(1, new byte[64], 0);
            if (ret == 0) {
                mTvr[2] |= 0x04;
                return 0;
            }
            if (ret == -4) {
                return EMV_CANCELED;
            }
            mTvr[2] |= 0x08;
            return 1;
        }
        // Methods 1E and 1F succeed with no action; supported methods 01 and 04 still fail.
        return method == 0x1E || method == 0x1F ? 0 : 1;
    }

    /**
     * 异常文件（黑名单）检查，置 TVR 字节1 位5；交易金额达到 AID 参数最低限额（9F1B）置字节4 位8
     */
    public synchronized int emvTerminalRiskManagement() {
        // The PAN is padded with FF to 10 bytes for the exception file check, so an 8-byte PAN
        // gets 2 FF bytes; a hit sets TVR byte 1 bit 5.
        byte[] pan = mKernel.emvGetTlv(0x5A);
        if (pan != null) {
            byte[] seq = mKernel.emvGetTlv(0x5F34);
            byte[] bcd = Arrays.copyOf(pan, 10);
            Arrays.fill(bcd, pan.length, 10, (byte) 0xFF);
            if (mTerminal.emvExceptionFileCheck(bcd, seq == null ? 0 : seq[0] & 0xFF) != 0) {
                mTvr[0] |= 0x10;
            }
        }
        // The floor limit 9F1B is binary and the amount decimal. For example, 9F1B 00 00 27 10 is
        // 10000, so 9F02 00 00 00 01 00 00 reaches it and sets TVR byte 4 bit 8.
        byte[] floor = mAidParam == null ? null : value(mAidParam, 0x9F1B);
        if (floor != null && Long.parseLong(GPMethods.bytesToHexString(mKernel.emvGetTlv(0x9F02)))
                >= Long.parseLong(GPMethods.bytesToHexString(floor), 16)) {
            mTvr[3] |= (byte) 0x80;
        }
        // TSI byte 1 bit 4 marks risk management as performed.
        mTsi[0] |= 0x08;
        return 0;
    }

    /**
     * 第一次 GENERATE AC：TVR 与拒绝行为代码（AID 参数 DF13；缺省为黑名单、应用失效）相符请求 AAC；
     * 与联机行为代码（DF12；缺省为任一位）相符或强制联机请求 ARQC；否则请求 TC
     */
    public synchronized int emvTerminalActionAnalysis() {
        // TVR and TSI go into the data area first so the CDOL data built in generateAc can include
        // them.
        mKernel.emvSetTlv(0x95, mTvr);
        mKernel.emvSetTlv(0x9B, mTsi);
        byte[] denial = mAidParam == null ? null : value(mAidParam, 0xDF13);
        byte[] online = mAidParam == null ? null : value(mAidParam, 0xDF12);
        // P1 0x00 asks for an AAC, 0x80 an ARQC and 0x40 a TC. With the defaults any TVR bit goes
        // online: a skipped offline authentication (byte 1 0x80) misses the denial default 10 40
        // 00 00 00 but hits FF FF FF FF FF, giving ARQC, while a zero TVR gives TC.
        int p1 = matches(denial == null ? new byte[]{0x10, 0x40, 0, 0, 0} : denial) ? 0x00
                : (mData != null && mData.isForceOnline()) || matches(online == null
                ? new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF} : online) ? 0x80 : 0x40;
        int cid = generateAc(p1, 0x8C);
        if (cid < 0) {
            return cid;
        }
        // The outcome follows the card's CID, not the P1 requested: 0x80 is online, 0x40 approved,
        // and 00 or C0 declined.
        if ((cid & 0xC0) == 0x80) {
            return EMV_ONLINE;
        }
        return (cid & 0xC0) == 0x40 ? EMV_APPROVED : EMV_DECLINED;
    }

    /**
     * 保存授权响应码（8A）与发卡行数据（91、71、72）
     */
    public synchronized int emvIssuerAuthentication(String f39, String f55) {
        // The response code must be 2 characters and is stored as their bytes, so 00 becomes 30
        // 30.
        if (f39 == null || f39.length() != 2) {
            return EMV_ERROR;
        }
        mKernel.emvSetTlv(0x8A, f39.getBytes());
        // Field 55 is hex text parsed as TLV, with 71 and 72 kept whole for runScript; a parse
        // failure thrown as a RuntimeException returns EMV_ERROR.
        try {
            if (f55 != null && f55.length() > 0) {
                storeAll(GPMethods.str2bytes(f55));
            }
        } catch (RuntimeException e) {
            TYLog.e(TAG, "bad field 55: " + f55);
            return EMV_ERROR;
        }
        return 0;
    }

    public synchronized int emvScriptProcessing1() {
        return runScript(0x71);
    }

    /**
     * 第二次 GENERATE AC：联机批准（8A = "00"）请求 TC，否则 AAC
     */
    public synchronized int emvCompletion() {
        // Approval needs exactly 00 in 8A. P1 0x40 asks for a TC and 0x00 for an AAC, using CDOL2
        // (8D); a card error counts as declined.
        byte[] arc = mKernel.emvGetTlv(0x8A);
        boolean approved = arc != null && "00".equals(new String(arc));
        int cid = generateAc(approved ? 0x40 : 0x00, 0x8D);
        if (cid < 0) {
            return EMV_DECLINED;
        }
        return (cid & 0xC0) == 0x40 ? EMV_APPROVED : EMV_DECLINED;
    }

    public synchronized int emvScriptProcessing2() {
        return runScript(0x72);
    }

    // ---------------------------------------------------------------- helpers

    private int runScript(int tag) {
        // The stored value of 71 or 72 is walked as TLV: each 86 value is sent to the card as a
        // command with its reply ignored, primitive objects are skipped, and other constructed
        // objects are entered. For example, 9F 18 04 i1 i2 i3 i4 86 05 84 24 00 00 00 skips the
        // script identifier and sends 84 24 00 00 00. Always returns 0.
        byte[] script = mKernel.emvGetTlv(tag);
        if (script == null) {
            return 0;
        }
        int pos = 0;
        while (pos < script.length) {
            int[] t = readTag(script, pos);
            int[] l = readLen(script, t[1]);
            if (t[0] == 0x86) {
                card(Arrays.copyOfRange(script, l[1], l[1] + l[0]));
            }
            pos = l[1] + (t[0] == 0x86 || (t[0] & 0x20) == 0 ? l[0] : 0);
            if (t[0] == 0x9F18) {
                pos = l[1] + l[0];
            }
        }
        return 0;
    }

    private int generateAc(int p1, int dolTag) {
        // GENERATE AC is built as 80 AE P1 00, then Lc, the CDOL data (tag 8C or 8D) and Le 00.
        byte[] dol = mKernel.emvGetTlv(dolTag);
        byte[] data = dol == null ? new byte[0] : dolData(dol);
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0x80);
        cmd.write(0xAE);
        cmd.write(p1);
        cmd.write(0);
        cmd.write(data.length);
        cmd.write(data, 0, data.length);
        cmd.write(0);
        byte[] r = card(cmd.toByteArray());
        if (r == null || !sw9000(r)) {
            return EMV_ERROR;
        }
        byte[] body = Arrays.copyOf(r, r.length - 2);
        byte[] f1 = value(body, 0x80);
        // A format 1 reply (tag 80) holds the CID (1 byte), ATC (2) and cryptogram (8), then any
        // issuer application data, so 18 bytes leave 7 for 9F10; other replies are stored as TLV.
        if (f1 != null && f1.length >= 11) {
            mKernel.emvSetTlv(0x9F27, new byte[]{f1[0]});
            mKernel.emvSetTlv(0x9F36, Arrays.copyOfRange(f1, 1, 3));
            mKernel.emvSetTlv(0x9F26, Arrays.copyOfRange(f1, 3, 11));
            if (f1.length > 11) {
                mKernel.emvSetTlv(0x9F10, Arrays.copyOfRange(f1, 11, f1.length));
            }
        } else {
            storeAll(body);
        }
        byte[] cid = mKernel.emvGetTlv(0x9F27);
        // Returns the CID as 0 to 255, or EMV_ERROR when no CID is stored.
        return cid == null ? EMV_ERROR : cid[0] & 0xFF;
    }

    /**
     * 按 DOL（标签+长度）取内核数据拼接，缺少的补0，长度不符的截断或左补0（数值）
     */
    private byte[] dolData(byte[] dol) {
        // Each DOL entry is a tag and a one-byte length, so 9F02 06 9F37 04 yields 10 bytes.
        // Longer values keep their leading bytes, shorter ones are right-aligned (12 34 for length
        // 3 gives 00 12 34), and missing tags give zeros.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < dol.length) {
            int[] t = readTag(dol, pos);
            int len = dol[t[1]] & 0xFF;
            pos = t[1] + 1;
            byte[] v = mKernel.emvGetTlv(t[0]);
            byte[] f = new byte[len];
            if (v != null) {
                if (v.length >= len) {
                    System.arraycopy(v, 0, f, 0, len);
                } else {
                    System.arraycopy(v, 0, f, len - v.length, v.length);
                }
            }
            out.write(f, 0, len);
        }
        return out.toByteArray();
    }

    private byte[] select(byte[] aid) {
        // SELECT by name (P1 04, P2 00) with Le 00; a 7-byte AID gives a 13-byte command.
        byte[] cmd = new byte[6 + aid.length];
        cmd[0] = 0x00;
        cmd[1] = (byte) 0xA4;
        cmd[2] = 0x04;
        cmd[3] = 0x00;
        cmd[4] = (byte) aid.length;
        System.arraycopy(aid, 0, cmd, 5, aid.length);
        return cmd;
    }

    private byte[] card(byte[] cmd) {
        if (mLogOn) {
            TYLog.d(TAG, "card <- " + GPMethods.bytesToHexString(cmd));
        }
        // Replies are read into 1024 bytes. A result under 2 bytes, with no status word, becomes
        // null, which callers treat as failure; the returned array keeps SW1 SW2 at its end.
        byte[] recv = new byte[1024];
        int n = mTerminal.emvCardTransmit(mChannel, cmd, recv);
        if (n < 2) {
            return null;
        }
        byte[] r = Arrays.copyOf(recv, n);
        if (mLogOn) {
            TYLog.d(TAG, "card -> " + GPMethods.bytesToHexString(r));
        }
        return r;
    }

    private boolean matches(byte[] tac) {
        // True when any bit is set in both the TVR and the action code; a code shorter than 5
        // bytes compares only its own bytes.
        for (int i = 0; i < 5 && i < tac.length; i++) {
            if ((mTvr[i] & tac[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean sw9000(byte[] r) {
        // Callers pass replies from card(), which always have at least 2 bytes.
        return (r[r.length - 2] & 0xFF) == 0x90 && r[r.length - 1] == 0;
    }

    /**
     * 把 BER-TLV 数据中的基本数据对象存入内核（构造型对象展开）
     */
    private void storeAll(byte[] data) {
        // 00 and FF bytes between objects are skipped as padding. Constructed objects are opened
        // recursively, except 71 and 72, which are kept whole for runScript. A later object with
        // the same tag replaces the earlier value, and a length past the end is cut at the end of
        // data.
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int[] t = readTag(data, pos);
            int[] l = readLen(data, t[1]);
            byte[] v = Arrays.copyOfRange(data, l[1], Math.min(data.length, l[1] + l[0]));
            boolean constructed = (firstTagByte(t[0]) & 0x20) != 0;
            if (constructed && t[0] != 0x71 && t[0] != 0x72) {
                storeAll(v);
            } else {
                mKernel.emvSetTlv(t[0], v);
            }
            pos = l[1] + l[0];
        }
    }

    /**
     * 在 BER-TLV 数据中查找标签值（含构造型对象内部）
     */
    private static byte[] value(byte[] data, int tag) {
        // Searches depth first in data order, entering constructed objects, and returns the first
        // match; a length that runs past the end stops the search with null.
        int pos = 0;
        while (pos < data.length) {
            int[] t = readTag(data, pos);
            int[] l = readLen(data, t[1]);
            if (l[1] + l[0] > data.length) {
                return null;
            }
            byte[] v = Arrays.copyOfRange(data, l[1], l[1] + l[0]);
            if (t[0] == tag) {
                return v;
            }
            if ((firstTagByte(t[0]) & 0x20) != 0) {
                byte[] inner = value(v, tag);
                if (inner != null) {
                    return inner;
                }
            }
            pos = l[1] + l[0];
        }
        return null;
    }

    private static int firstTagByte(int tag) {
        // Gives the first byte of a one- or two-byte tag, whose bit 0x20 marks it constructed:
        // BF0C gives BF and is constructed, while 9F38 gives 9F and is primitive.
        return tag > 0xFF ? tag >> 8 : tag;
    }

    /**
     * @return {tag, 下一位置}
     */
    private static int[] readTag(byte[] d, int pos) {
        int tag = d[pos] & 0xFF;
        pos++;
        // Low five bits all set mean more tag bytes follow, each with bit 8 set if yet another
        // comes; for example, 9F 38 gives 0x9F38 and a position 2 further on.
        if ((tag & 0x1F) == 0x1F) {
            do {
                tag = (tag << 8) | (d[pos] & 0xFF);
            } while ((d[pos++] & 0x80) != 0);
        }
        return new int[]{tag, pos};
    }

    /**
     * @return {长度, 值起始位置}
     */
    private static int[] readLen(byte[] d, int pos) {
        int b = d[pos] & 0xFF;
        // Below 0x80 is the short form; otherwise the low 7 bits count the length bytes that
        // follow, so 81 A0 is 160 with the value at pos + 2.
        if (b < 0x80) {
            return new int[]{b, pos + 1};
        }
        int n = b & 0x7F;
        int len = 0;
        for (int i = 1; i <= n; i++) {
            len = (len << 8) | (d[pos + i] & 0xFF);
        }
        return new int[]{len, pos + 1 + n};
    }
}
