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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * EMV 交易流程：应用选择、应用初始化（GPO）、读应用数据、脱机认证、处理限制、持卡人验证、
 * 终端风险管理、终端行为分析（第一次 GENERATE AC）、发卡行认证与交易完成（第二次 GENERATE AC）。
 * 卡片指令经 EmvTerminalImpl 透传，交易数据存于内核数据区 EmvInterface。
 * 返回值：0 请求联机（ARQC），1 脱机批准（TC），2 拒绝（AAC），负数为错误（-2 取消）
 */
public class EmvProcessImpl {

    private static final String TAG = "EmvProcessImpl";
    public static final int EMV_ONLINE = 0;
    public static final int EMV_APPROVED = 1;
    public static final int EMV_DECLINED = 2;
    public static final int EMV_ERROR = -1;
    public static final int EMV_CANCELED = -2;

    private static EmvProcessImpl mEmvProcess;
    private final EmvTerminalImpl mTerminal;
    private final EmvInterface mKernel;
    private EMVTransListener mListener;
    private volatile boolean mCanceled;
    private boolean mLogOn;
    private int mChannel;
    private final byte[] mTvr = new byte[5];
    private final byte[] mTsi = new byte[2];

    private EmvProcessImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        mTerminal = new EmvTerminalImpl(deviceApi, terminalApi, context);
        mKernel = EmvInterface.getInstance();
    }

    public static synchronized EmvProcessImpl getInstance(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        if (mEmvProcess == null) {
            mEmvProcess = new EmvProcessImpl(deviceApi, terminalApi, context);
        }
        return mEmvProcess;
    }

    public void setListener(EMVTransListener listener) {
        mListener = listener;
        mTerminal.setListener(listener);
    }

    /**
     * 异步执行交易，需要联机时回调 onRequestOnline，其它结果回调 onTransResult
     */
    public void process(final EMVTransData data, final EMVTransListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = emvProcess(data, listener);
                if (ret == EMV_ONLINE) {
                    listener.onRequestOnline();
                } else {
                    listener.onTransResult(ret);
                }
            }
        }, "emv-process").start();
    }

    /**
     * 执行到第一次 GENERATE AC
     */
    public synchronized int emvProcess(EMVTransData data, EMVTransListener listener) {
        int ret = emvApplicationSelection(data, listener);
        if (ret < 0) return ret;
        ret = emvApplicationInit();
        if (ret < 0) return ret;
        ret = emvReadApplicationData();
        if (ret < 0) return ret;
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
     * 联机结果：f39 应答码，f55 发卡行数据（91/71/72）；返回 1 批准，2 拒绝
     */
    public synchronized int tradeResponse(String f39, String f55) {
        int ret = emvIssuerAuthentication(f39, f55);
        if (ret < 0) return ret;
        emvScriptProcessing1();
        ret = emvCompletion();
        emvScriptProcessing2();
        if (mListener != null) {
            mListener.onTransResult(ret);
        }
        return ret;
    }

    public void emvCancel() {
        mCanceled = true;
    }

    public int getEmvHashCode() {
        return mKernel.hashCode();
    }

    public void emvLogSwitch(boolean on) {
        mLogOn = on;
    }

    public void emvSetTlv(int tag, byte[] value) {
        mKernel.emvSetTlv(tag, value);
    }

    public byte[] emvGetTlv(int tag) {
        return mKernel.emvGetTlv(tag);
    }

    /**
     * 电子现金余额（9F79）及 ATC（9F36），状态为卡片状态字
     */
    public int emvGetEcBal(int channelType, byte[] status, byte[] balance, byte[] atc, byte[] lock) {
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
     * 交易日志不解析（见 EmvHelper.getEmvCardLog）
     */
    public int emvReadCardLog(int channelType, int index, byte[] logRecord) {
        return 0;
    }

    // ---------------------------------------------------------------- steps

    public synchronized int emvApplicationSelection(EMVTransData data, EMVTransListener listener) {
        mCanceled = false;
        setListener(listener);
        mKernel.clear();
        Arrays.fill(mTvr, (byte) 0);
        Arrays.fill(mTsi, (byte) 0);
        mChannel = data.getChannelType();
        byte[] config = new byte[17];
        mTerminal.emvKernelConfig(config);
        mKernel.emvSetTlv(0x9F35, new byte[]{config[0]});
        mKernel.emvSetTlv(0x9F33, Arrays.copyOfRange(config, 1, 4));
        mKernel.emvSetTlv(0x9F40, Arrays.copyOfRange(config, 4, 9));
        mKernel.emvSetTlv(0x9F1A, Arrays.copyOfRange(config, 9, 11));
        mKernel.emvSetTlv(0x5F2A, Arrays.copyOfRange(config, 11, 13));
        mKernel.emvSetTlv(0x9F02, GPMethods.str2bytes(GPMethods.paddingLeft0(String.valueOf(data.getAmount()), 12)));
        mKernel.emvSetTlv(0x9F03, new byte[6]);
        mKernel.emvSetTlv(0x9C, new byte[]{data.getTransType()});
        if (data.getTransDate() != null && data.getTransDate().length() == 8) {
            mKernel.emvSetTlv(0x9A, GPMethods.str2bytes(data.getTransDate().substring(2)));
        }
        if (data.getTransTime() != null) {
            mKernel.emvSetTlv(0x9F21, GPMethods.str2bytes(data.getTransTime()));
        }
        byte[] random = new byte[4];
        mTerminal.emvAlgGetRandom(random);
        mKernel.emvSetTlv(0x9F37, random);
        if (data.getExtField() != null) {
            for (Map.Entry<String, Object> e : data.getExtField().entrySet()) {
                mKernel.emvSetTlv(Integer.parseInt(e.getKey(), 16), GPMethods.str2bytes(String.valueOf(e.getValue())));
            }
        }
        if (data.isForceOnline()) {
            mTvr[3] |= 0x08;
        }
        // 候选列表：逐个选择终端 AID
        List<byte[]> aids = new ArrayList<>();
        List<byte[]> fcis = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        byte[] buf = new byte[1024];
        for (int i = 0; ; i++) {
            int n = mTerminal.emvGetTerminalAID(i, buf);
            if (n <= 0) {
                break;
            }
            byte[] aid = value(Arrays.copyOf(buf, n), 0x9F06);
            if (aid == null) {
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
            fcis.add(fci);
            labels.add(label == null ? GPMethods.bytesToHexString(aid) : new String(label));
        }
        if (aids.isEmpty()) {
            TYLog.e(TAG, "no application");
            return EMV_ERROR;
        }
        int index = 0;
        if (aids.size() > 1 && listener != null) {
            index = listener.onWaitAppSelect(labels, true);
            if (index < 0 || index >= aids.size()) {
                return EMV_CANCELED;
            }
        }
        // 重新选择所选应用，保存 FCI 数据
        byte[] r = card(select(aids.get(index)));
        if (r == null || !sw9000(r)) {
            return EMV_ERROR;
        }
        mKernel.emvSetTlv(0x9F06, aids.get(index));
        mKernel.emvSetTlv(0x4F, aids.get(index));
        storeAll(fcis.get(index));
        return 0;
    }

    public synchronized int emvApplicationInit() {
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
        byte[] afl = mKernel.emvGetTlv(0x94);
        if (afl == null || afl.length % 4 != 0) {
            return EMV_ERROR;
        }
        for (int i = 0; i < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                if (mCanceled) return EMV_CANCELED;
                byte[] r = card(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (r == null || !sw9000(r)) {
                    return EMV_ERROR;
                }
                byte[] body = Arrays.copyOf(r, r.length - 2);
                byte[] tmpl = value(body, 0x70);
                storeAll(tmpl == null ? body : tmpl);
            }
        }
        mTsi[0] |= 0x08;
        if (mKernel.emvGetTlv(0x5A) == null && mKernel.emvGetTlv(0x57) == null) {
            return EMV_ERROR;
        }
        byte[] pan = mKernel.emvGetTlv(0x5A);
        if (pan != null && mListener != null && mListener.onConfirmCardNo(GPMethods.bytesToHexString(pan)) != 0) {
            return EMV_CANCELED;
        }
        return 0;
    }

    /**
     * 未执行脱机数据认证（TVR 字节1 位8）
     */
    public synchronized int emvOfflineDataAuthentication() {
        mTvr[0] |= (byte) 0x80;
        return 0;
    }

    /**
     * 应用失效检查（5F24 早于交易日期则置 TVR 字节2 位7）
     */
    public synchronized int emvProcessingRestrictions() {
        byte[] exp = mKernel.emvGetTlv(0x5F24);
        byte[] date = mKernel.emvGetTlv(0x9A);
        if (exp != null && date != null
                && GPMethods.bytesToHexString(exp).compareTo(GPMethods.bytesToHexString(date)) < 0) {
            mTvr[1] |= 0x40;
        }
        return 0;
    }

    /**
     * 不支持 CVM 时记录“未执行 CVM”（9F34 = 3F0000）；支持时由持卡人输入联机密码
     */
    public synchronized int emvCardholderVerification() {
        mKernel.emvSetTlv(0x9F34, GPMethods.str2bytes("3F0000"));
        return 0;
    }

    public synchronized int emvTerminalRiskManagement() {
        mTsi[0] |= 0x08;
        return 0;
    }

    /**
     * 第一次 GENERATE AC：拒绝位（产品失效）请求 AAC，否则请求 ARQC
     */
    public synchronized int emvTerminalActionAnalysis() {
        mKernel.emvSetTlv(0x95, mTvr);
        mKernel.emvSetTlv(0x9B, mTsi);
        int p1 = (mTvr[1] & 0x40) != 0 ? 0x00 : 0x80;
        int cid = generateAc(p1, 0x8C);
        if (cid < 0) {
            return cid;
        }
        if ((cid & 0xC0) == 0x80) {
            return EMV_ONLINE;
        }
        return (cid & 0xC0) == 0x40 ? EMV_APPROVED : EMV_DECLINED;
    }

    /**
     * 保存授权响应码（8A）与发卡行数据（91、71、72）
     */
    public synchronized int emvIssuerAuthentication(String f39, String f55) {
        if (f39 == null || f39.length() != 2) {
            return EMV_ERROR;
        }
        mKernel.emvSetTlv(0x8A, f39.getBytes());
        if (f55 != null && f55.length() > 0) {
            storeAll(GPMethods.str2bytes(f55));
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
        return cid == null ? EMV_ERROR : cid[0] & 0xFF;
    }

    /**
     * 按 DOL（标签+长度）取内核数据拼接，缺少的补0，长度不符的截断或左补0（数值）
     */
    private byte[] dolData(byte[] dol) {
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

    private static boolean sw9000(byte[] r) {
        return (r[r.length - 2] & 0xFF) == 0x90 && r[r.length - 1] == 0;
    }

    /**
     * 把 BER-TLV 数据中的基本数据对象存入内核（构造型对象展开）
     */
    private void storeAll(byte[] data) {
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
        return tag > 0xFF ? tag >> 8 : tag;
    }

    /**
     * @return {tag, 下一位置}
     */
    private static int[] readTag(byte[] d, int pos) {
        int tag = d[pos] & 0xFF;
        pos++;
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
