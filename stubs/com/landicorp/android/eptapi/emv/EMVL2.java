// Stand-in for the A8 EMV level 2 kernel. It works on the card in the contact slot (powered up)
// or in the contactless field (activated): application selection against the terminal AID list,
// final selection, processing options, record reading, offline data authentication against the
// CA keys set, processing restrictions, terminal risk management, cardholder verification from the
// card's CVM list, terminal action analysis with an application cryptogram from the card's key,
// issuer data processing, EC balance and a small qPBOC flow. It keeps the terminal parameters and
// the card's EMV data of the transaction in progress. Every call answers 0 or an error code.
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.card.IcCard;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.SystemInfomation;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EMVL2 {
    public static final int ERR_NO_CARD = 143;
    public static final int ERR_PARAM = 255;
    public static final int ERR_NO_DATA = 16;
    public static final int ERR_STATE = 17;
    public static final int ERR_CARD = 18;

    private static final EMVL2 INSTANCE = new EMVL2();

    private final Map<String, Integer> options = new HashMap<String, Integer>();
    private final List<byte[]> aidList = new ArrayList<byte[]>();
    private final List<Byte> partSelect = new ArrayList<Byte>();
    private final List<PublicKeyInfo> capks = new ArrayList<PublicKeyInfo>();
    private final StringBuilder log = new StringBuilder();
    private final SecureRandom random = new SecureRandom();

    private TerminalFixData fixData;
    private AppInitData initData;
    private IcCard card;
    private final List<IcCard.App> candidates = new ArrayList<IcCard.App>();
    private IcCard.App app;
    private Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
    private byte[] tvr = new byte[5];
    private byte[] tsi = new byte[2];
    private byte[] cvmr = new byte[3];
    private byte[] scriptResult;
    private int cvmRule;
    private boolean acGenerated;
    private Thread qpbocThread;

    public static EMVL2 getInstance() {
        return INSTANCE;
    }

    private void log(String s) {
        synchronized (log) {
            log.append(s).append('\n');
        }
    }

    public synchronized int setKernelOption(int option, int value) {
        options.put("opt" + option, value);
        return 0;
    }

    public synchronized int setKernKind(int kind) {
        options.put("kind", kind);
        return 0;
    }

    public synchronized int setDebugShow(int level) {
        options.put("debug", level);
        return 0;
    }

    public synchronized int initTerminalFixData(TerminalFixData fixData) {
        if (fixData == null || fixData.getCountryCode() == null || fixData.getTransactionCurrency() == null) {
            return ERR_PARAM;
        }
        this.fixData = fixData;
        return 0;
    }

    public synchronized int delAllTerminalAIDList() {
        aidList.clear();
        partSelect.clear();
        return 0;
    }

    public synchronized int setAidListItem(byte[] aid, byte partial) {
        if (aid == null || aid.length < 5 || aid.length > 16) {
            return ERR_PARAM;
        }
        aidList.add(aid.clone());
        partSelect.add(partial);
        return 0;
    }

    /** Candidates: the card's applications whose AID equals, or (partial) starts with, a terminal AID. */
    public synchronized int startAppSelection(CardTypeInfo info, int qpboc, List<CandidateAppInfo> out) {
        card = info.getCardType() == 0
                ? InsertCardReader.getInstance().getDriver("CPU").getPoweredCard()
                : RFCardReader.getInstance().getActiveCard();
        resetTransaction();
        if (card == null) {
            return ERR_NO_CARD;
        }
        if (fixData == null) {
            return ERR_STATE;
        }
        for (IcCard.App a : card.getApps()) {
            for (int i = 0; i < aidList.size(); i++) {
                byte[] t = aidList.get(i);
                byte[] aid = a.getAid();
                if (Arrays.equals(t, aid) || (partSelect.get(i) == 1 && aid.length > t.length
                        && Arrays.equals(t, BytesUtil.subBytes(aid, 0, t.length)))) {
                    candidates.add(a);
                    out.add(candidate(a));
                    break;
                }
            }
        }
        log("app selection: " + candidates.size() + " candidate(s), qpboc=" + qpboc);
        return 0;
    }

    private static CandidateAppInfo candidate(IcCard.App a) {
        CandidateAppInfo c = new CandidateAppInfo();
        c.setAID(a.getAid());
        c.setAppLabel(a.getLabel().getBytes());
        if (a.get("9F12") != null) {
            c.setAPN(a.get("9F12"));
        }
        c.setPriority(a.get("87") == null ? 0 : a.get("87")[0]);
        c.setIssCTIndexFlag((byte) (a.get("9F11") == null ? 0 : a.get("9F11")[0]));
        return c;
    }

    private void resetTransaction() {
        candidates.clear();
        app = null;
        initData = null;
        data = new LinkedHashMap<String, byte[]>();
        tvr = new byte[5];
        tsi = new byte[2];
        cvmr = new byte[]{0x3F, 0x00, 0x00};
        scriptResult = null;
        cvmRule = 0;
        acGenerated = false;
    }

    /** Terminal data objects (TLV); malformed or empty data is refused. */
    public synchronized int setData(byte[] tlv) {
        Map<String, byte[]> m = tlv == null ? null : IcCard.parseTlv(tlv);
        if (m == null || m.isEmpty()) {
            return ERR_PARAM;
        }
        data.putAll(m);
        return 0;
    }

    /** Selects candidate appNo (1-based) on the card; buffer gets its FCI. */
    public synchronized int finalSelect(int appNo, List<CandidateAppInfo> reselect, BytesBuffer buffer) {
        if (card == null || !cardPresent()) {
            return ERR_NO_CARD;
        }
        if (appNo < 1 || appNo > candidates.size()) {
            return ERR_PARAM;
        }
        app = candidates.get(appNo - 1);
        byte[] rsp = card.transmit(apdu("00A40400", app.getAid()));
        if (!ok(rsp)) {
            return ERR_CARD;
        }
        byte[] fci = body(rsp);
        buffer.setData(fci);
        data.putAll(IcCard.parseTlv(fci));
        log("final select " + BytesUtil.bytes2HexString(app.getAid()));
        return 0;
    }

    public synchronized int initApplicationInfo(AppInitData init) {
        if (init == null || init.getTACDefault() == null || init.getTACDenial() == null || init.getTACOnline() == null) {
            return ERR_PARAM;
        }
        initData = init;
        putIf("9F09", init.getAppVersion());
        putIf("9F1C", init.getTerminalID());
        putIf("9F16", init.getMerchantID());
        putIf("9F4E", init.getMerchantNameAndLocation());
        return 0;
    }

    private void putIf(String tag, byte[] v) {
        if (v != null) {
            data.put(tag, v);
        }
    }

    /** GET PROCESSING OPTIONS with the amounts, date and time of the transaction. */
    public synchronized int getProcOption(int appNo, StartAppData start, List<CandidateAppInfo> reselect) {
        if (app == null || initData == null) {
            return ERR_STATE;
        }
        if (start.getDate() == null || start.getDate().length != 3 || start.getTime() == null || start.getTime().length != 3) {
            return ERR_PARAM;
        }
        data.put("9F02", bcd(start.getAuthAmount()));
        data.put("9F03", bcd(start.getOtherAmount()));
        data.put("9A", start.getDate());
        data.put("9F21", start.getTime());
        data.put("9C", new byte[]{start.getTransType()});
        data.put("9F1A", fixData.getCountryCode());
        data.put("5F2A", fixData.getTransactionCurrency());
        byte[] un = new byte[4];
        random.nextBytes(un);
        data.put("9F37", un);
        // The GET PROCESSING OPTIONS command always carries an empty data field (83 00), whatever
        // PDOL the card's FCI asks for; an EMV kernel builds that field from the terminal data the
        // PDOL lists.
        byte[] rsp = card.transmit(BytesUtil.hexString2Bytes("80A8000002830000"));
        if (!ok(rsp)) {
            return ERR_CARD;
        }
        data.putAll(IcCard.parseTlv(body(rsp)));
        // The ATC here comes from the card application's own counter, truncated to one byte and
        // set right after GPO; in EMV the card returns its ATC in the GENERATE AC response.
        data.put("9F36", new byte[]{0x00, (byte) app.nextAtc()});
        return 0;
    }

    /** READ RECORD; out = [len][PAN][len][PAN sequence][len][expiry]. */
    public synchronized int readAppData(BytesBuffer out) {
        if (app == null || !cardPresent()) {
            return app == null ? ERR_STATE : ERR_NO_CARD;
        }
        // Only record 1 of SFI 1 is read; an EMV kernel reads every record that the card's
        // Application File Locator (tag 94) lists.
        byte[] rsp = card.transmit(BytesUtil.hexString2Bytes("00B2010C00"));
        if (!ok(rsp)) {
            return ERR_CARD;
        }
        data.putAll(IcCard.parseTlv(body(rsp)));
        byte[] pan = data.get("5A"), sn = data.get("5F34"), exp = data.get("5F24");
        if (pan == null && data.get("57") == null) {
            return ERR_CARD;
        }
        out.setData(BytesUtil.merage(new byte[][]{lv(pan), lv(sn), lv(exp)}));
        return 0;
    }

    private static byte[] lv(byte[] v) {
        return v == null ? new byte[1] : IcCard.concat(new byte[]{(byte) v.length}, v);
    }

    public synchronized int getAppData(String tag, BytesBuffer out) {
        if (!isTag(tag)) {
            return ERR_PARAM;
        }
        byte[] v = data.get(tag.toUpperCase(Locale.ROOT));
        if (v == null) {
            return ERR_NO_DATA;
        }
        out.setData(v.clone());
        return 0;
    }

    /** GET DATA from the card. */
    public synchronized int getDataFromCard(String tag, BytesBuffer out) {
        if (!isTag(tag) || tag.length() > 4) {
            return ERR_PARAM;
        }
        if (app == null || !cardPresent()) {
            return ERR_NO_CARD;
        }
        String t = tag.length() == 2 ? "00" + tag : tag;
        byte[] rsp = card.transmit(BytesUtil.hexString2Bytes("80CA" + t + "00"));
        if (!ok(rsp)) {
            return ERR_NO_DATA;
        }
        out.setData(IcCard.parseTlv(body(rsp)).get(tag.toUpperCase(Locale.ROOT)));
        return 0;
    }

    public synchronized int getECBalance(BytesBuffer out) {
        return getDataFromCard("9F79", out);
    }

    public synchronized int delAllCAPKey() {
        capks.clear();
        return 0;
    }

    public synchronized int setCAPKey(PublicKeyInfo key) {
        if (key == null || key.getRid() == null || key.getRid().length != 5 || key.getModul() == null
                || key.getExponent() == null) {
            return ERR_PARAM;
        }
        capks.add(key);
        return 0;
    }

    /**
     * The card's CA key (RID of the AID, index 8F) must be set, unexpired and match its checksum;
     * otherwise the TVR records that offline authentication was not performed or failed.
     */
    public synchronized int offlineDataAuth() {
        if (app == null) {
            return ERR_STATE;
        }
        // Offline data authentication here only checks that the CA key is present, matches its
        // checksum and has not expired; no RSA recovery of the issuer or ICC certificates and no
        // signature check is done, unlike SDA, DDA or CDA in an EMV kernel.
        byte[] aip = data.get("82");
        if (aip == null || (aip[0] & 0x60) == 0) {
            tvr[0] |= (byte) 0x80;
            return 0;
        }
        byte[] idx = data.get("8F");
        PublicKeyInfo found = null;
        for (PublicKeyInfo k : capks) {
            if (idx != null && k.getCapkIdx() == idx[0] && Arrays.equals(k.getRid(), BytesUtil.subBytes(app.getAid(), 0, 5))) {
                found = k;
            }
        }
        tsi[0] |= (byte) 0x80;
        if (found == null) {
            tvr[0] |= (byte) 0x20;
        } else if (!checksumOk(found) || expired(found.getExpDate())) {
            tvr[0] |= (byte) ((aip[0] & 0x20) != 0 ? 0x08 : 0x40);
        }
        log("offline data auth, TVR=" + BytesUtil.bytes2HexString(tvr));
        return 0;
    }

    private static boolean checksumOk(PublicKeyInfo k) {
        if (k.getCheckSum() == null || k.getCheckSum().length == 0) {
            return true;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(k.getRid());
            sha.update(k.getCapkIdx());
            sha.update(k.getModul());
            sha.update(k.getExponent());
            return Arrays.equals(sha.digest(), k.getCheckSum());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean expired(byte[] yyyymmdd) {
        if (yyyymmdd == null || data.get("9A") == null) {
            return false;
        }
        String exp = new String(yyyymmdd);
        String today = "20" + BytesUtil.bytes2HexString(data.get("9A"));
        return exp.matches("\\d{8}") && exp.compareTo(today) < 0;
    }

    public synchronized int processRestrict(ProcessRestrict restrict) {
        if (app == null || data.get("9A") == null) {
            return ERR_STATE;
        }
        String today = BytesUtil.bytes2HexString(data.get("9A"));
        byte[] cardVer = data.get("9F08"), termVer = data.get("9F09");
        // The restriction checks cover only version, expiry and effective date; the card's
        // Application Usage Control (9F07), which an EMV kernel also checks, is not examined.
        if (cardVer != null && termVer != null && !Arrays.equals(cardVer, termVer)) {
            tvr[1] |= (byte) 0x80;
        }
        if (data.get("5F24") != null && BytesUtil.bytes2HexString(data.get("5F24")).compareTo(today) < 0) {
            tvr[1] |= 0x40;
        }
        if (data.get("5F25") != null && BytesUtil.bytes2HexString(data.get("5F25")).compareTo(today) > 0) {
            tvr[1] |= 0x20;
        }
        restrict.setTVR(tvr.clone());
        return 0;
    }

    public synchronized int terminalRiskManage(boolean exceptionFile, int lastAmount, RiskResult result) {
        if (app == null || data.get("9F02") == null) {
            return ERR_STATE;
        }
        long amount = Long.parseLong(BytesUtil.bytes2HexString(data.get("9F02"))) + lastAmount;
        byte[] floor = initData.getFloorLimit();
        long floorLimit = floor == null ? 0 : parseDigits(floor);
        if (exceptionFile) {
            tvr[0] |= 0x10;
        }
        // Terminal risk management here applies only the exception-file flag and the floor limit;
        // the random transaction selection and velocity checking that EMV terminal risk management
        // also does are not performed.
        if (amount >= floorLimit) {
            tvr[3] |= (byte) 0x80;
        }
        tsi[0] |= 0x08;
        result.setTVR(tvr.clone());
        return 0;
    }

    private static long parseDigits(byte[] v) {
        String s = new String(v);
        return s.matches("\\d+") ? Long.parseLong(s) : BytesUtil.bytesToInt(v);
    }

    /**
     * step 0: picks the first CVM of the card's list (8E) the kernel does: online PIN (answer 1),
     * ID certificate (answer 5, out = [type, 0, number]), signature or no CVM (answer 0).
     * A follow-up call passes the earlier answer and the cardholder's choice (1 done, 0 bypassed,
     * 2 certificate does not match).
     */
    public synchronized int cardHolderValidate(int step, int choice, BytesBuffer out) {
        if (app == null) {
            return ERR_STATE;
        }
        if (step == 0) {
            tsi[0] |= 0x40;
            byte[] list = data.get("8E");
            if (list == null || list.length < 10) {
                cvmr = new byte[]{0x3F, 0x00, 0x00};
                return 0;
            }
            // CVM rules are taken in list order with their condition byte never evaluated, and
            // offline PIN methods are skipped; an EMV kernel applies a rule only when its
            // condition code is met and can perform offline PIN.
            for (int i = 8; i + 1 < list.length; i += 2) {
                int method = list[i] & 0x3F;
                cvmRule = i;
                if (method == 0x02) {
                    return 1;
                } else if (method == 0x20) {
                    byte[] type = data.get("9F62"), no = data.get("9F61");
                    byte[] o = new byte[42];
                    o[0] = type == null ? 0 : type[0];
                    if (no != null) {
                        System.arraycopy(no, 0, o, 2, Math.min(40, no.length));
                    }
                    out.setData(o);
                    return 5;
                } else if (method == 0x1E || method == 0x1F) {
                    cvmr = new byte[]{list[i], list[i + 1], (byte) (method == 0x1E ? 0x00 : 0x02)};
                    return 0;
                }
            }
            tvr[2] |= (byte) 0x80;
            cvmr = new byte[]{0x3F, 0x00, 0x01};
            return 0;
        }
        byte[] list = data.get("8E");
        byte rule = list == null ? 0x3F : list[cvmRule];
        byte cond = list == null ? 0 : list[cvmRule + 1];
        if ((step == 1 || step == 5) && choice == 1) {
            cvmr = new byte[]{rule, cond, (byte) (step == 1 ? 0x00 : 0x02)};
            if (step == 1) {
                tvr[2] |= 0x04;
            }
        } else if (step == 1 || step == 5) {
            tvr[2] |= (byte) (choice == 2 ? 0x80 : 0x08);
            cvmr = new byte[]{rule, cond, 0x01};
        } else {
            return ERR_PARAM;
        }
        return 0;
    }

    /**
     * Terminal action analysis: TVR against the denial, online and default action codes of the
     * terminal and the card; then the card's first GENERATE AC. Answers 0 TC, 1 AAC, 2 ARQC.
     */
    public synchronized int actionAnalysis(int termType, TransData trans) {
        if (app == null || initData == null || data.get("9F02") == null) {
            return ERR_STATE;
        }
        data.put("95", tvr.clone());
        int ret;
        if (hits(initData.getTACDenial(), data.get("9F0E"))) {
            ret = 1;
        } else if (termType == 1 || hits(initData.getTACOnline(), data.get("9F0F"))) {
            ret = 2;
        } else {
            ret = hits(initData.getTACDefault(), data.get("9F0D")) ? 1 : 0;
        }
        generateAC(ret == 0 ? 0x40 : ret == 2 ? 0x80 : 0x00);
        tsi[0] |= 0x20;
        log("action analysis -> " + ret + ", TVR=" + BytesUtil.bytes2HexString(tvr));
        getTransactionData(trans);
        return ret;
    }

    private boolean hits(byte[] tac, byte[] iac) {
        for (int i = 0; i < 5; i++) {
            int mask = (tac != null && tac.length == 5 ? tac[i] : 0) | (iac != null && iac.length == 5 ? iac[i] : 0);
            if ((tvr[i] & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    private void generateAC(int cid) {
        data.put("95", tvr.clone());
        // No GENERATE AC command is sent to the card: the cryptogram, CID and IAD are computed
        // here from a key derived from AID and PAN. In EMV the card itself computes them and
        // returns 9F26, 9F27 and 9F10.
        byte[] input = BytesUtil.merage(new byte[][]{data.get("9F02"), data.get("9F03"), data.get("9F1A"),
                tvr, data.get("5F2A"), data.get("9A"), data.get("9C"), data.get("9F37"), data.get("82"), data.get("9F36")});
        data.put("9F26", mac(cardKey(), input));
        data.put("9F27", new byte[]{(byte) cid});
        if (data.get("9F10") == null) {
            data.put("9F10", BytesUtil.hexString2Bytes("07010103" + (cid == 0x80 ? "A0" : cid == 0x40 ? "60" : "10") + "0000010A01000000000000"));
        }
        data.put("9F34", cvmr.clone());
        acGenerated = true;
    }

    /** The card application's key: diversified from its AID and PAN. */
    private byte[] cardKey() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(app.getAid());
            byte[] pan = data.get("5A");
            if (pan != null) {
                sha.update(pan);
            }
            return Arrays.copyOf(sha.digest(), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] mac(byte[] key16, byte[] input) {
        try {
            byte[] k3 = new byte[24];
            System.arraycopy(key16, 0, k3, 0, 16);
            System.arraycopy(key16, 0, k3, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
            byte[] m = new byte[8];
            byte[] padded = Arrays.copyOf(input, (input.length + 8) / 8 * 8);
            padded[input.length] = (byte) 0x80;
            for (int off = 0; off < padded.length; off += 8) {
                for (int i = 0; i < 8; i++) {
                    m[i] ^= padded[off + i];
                }
                m = c.doFinal(m);
            }
            return m;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int getTransactionData(TransData trans) {
        if (!acGenerated) {
            return ERR_STATE;
        }
        trans.setTVR(tvr.clone());
        trans.setTSI(tsi.clone());
        trans.setARC(data.get("8A") == null ? new byte[0] : data.get("8A"));
        trans.setAC(data.get("9F26"));
        trans.setCID(data.get("9F27")[0]);
        trans.setCIDFlag((byte) 1);
        trans.setIssAppDt(data.get("9F10"));
        trans.setUnpreNumber(data.get("9F37"));
        trans.setATC(data.get("9F36"));
        trans.setAIP(data.get("82"));
        trans.setCVMR(cvmr.clone());
        trans.setNumIssSrptRslt((byte) (scriptResult == null ? 0 : scriptResult.length / 5));
        trans.setIssSrptRslt(scriptResult);
        return 0;
    }

    /**
     * Data objects of the mandatory (mode 1) or optional (mode 2) tags; out = [count] + TLVs.
     * A missing mandatory tag or a malformed tag is refused.
     */
    public synchronized int getVISAEMVTag(List<String> tags, int mode, BytesBuffer out) {
        List<byte[]> parts = new ArrayList<byte[]>();
        for (String tag : tags) {
            if (!isTag(tag)) {
                return ERR_PARAM;
            }
            byte[] v = data.get(tag.toUpperCase(Locale.ROOT));
            if (v == null && mode == 1) {
                return ERR_NO_DATA;
            }
            if (v != null) {
                parts.add(IcCard.tlv(tag, v));
            }
        }
        parts.add(0, new byte[]{(byte) parts.size()});
        out.setData(BytesUtil.merage(parts.toArray(new byte[0][])));
        return 0;
    }

    /**
     * Issuer data (8A response code, 91 ARPC, 71/72 scripts) and the second GENERATE AC: TC (0)
     * when the issuer approved ("00") and the ARPC checks, otherwise AAC (1).
     */
    public synchronized int onlineDataProcess(byte[] issuerData, TransData trans) {
        if (!acGenerated) {
            return ERR_STATE;
        }
        Map<String, byte[]> m = issuerData == null ? null : IcCard.parseTlv(issuerData);
        if (m == null) {
            return ERR_PARAM;
        }
        byte[] arc = m.get("8A");
        if (arc != null) {
            data.put("8A", arc);
        }
        boolean approved = arc != null && Arrays.equals(arc, "00".getBytes());
        byte[] arpc = m.get("91");
        if (arpc != null) {
            tsi[0] |= 0x10;
            // The ARPC is checked locally; no EXTERNAL AUTHENTICATE and no second GENERATE AC is
            // sent to the card, unlike EMV issuer authentication and completion.
            byte[] expected = mac(cardKey(), BytesUtil.merage(new byte[][]{data.get("9F26"), arc == null ? new byte[2] : arc}));
            if (arpc.length < 8 || !Arrays.equals(expected, BytesUtil.subBytes(arpc, 0, 8))) {
                tvr[4] |= 0x40;
                approved = false;
            }
        }
        // Issuer scripts are not sent to the card; when any script or command tag is present, the
        // script result is set to a fixed value.
        if (m.containsKey("71") || m.containsKey("72") || m.containsKey("86")) {
            tsi[0] |= 0x04;
            scriptResult = BytesUtil.hexString2Bytes("2000000000");
        }
        generateAC(approved ? 0x40 : 0x00);
        getTransactionData(trans);
        log("online data process -> " + (approved ? "TC" : "AAC"));
        return approved ? 0 : 1;
    }

    public String getKernelLog() {
        synchronized (log) {
            String s = log.toString();
            log.setLength(0);
            return s.isEmpty() ? null : s;
        }
    }

    public synchronized int getEMVDeviceSn(StringBuffer sn) {
        String s = SystemInfomation.getDeviceInfo().getSerialNo();
        sn.append(s.length() > 8 ? s.substring(s.length() - 8) : s);
        return 0;
    }

    public boolean abortQPBOC() {
        Thread t;
        synchronized (this) {
            t = qpbocThread;
            qpbocThread = null;
        }
        if (t != null) {
            t.interrupt();
        }
        return true;
    }

    /**
     * qPBOC on the activated contactless card, on a worker thread: selection against the
     * application parameters, GPO, records; 98 (online) when forced or over the contactless floor
     * limit, otherwise 97 (offline approved).
     */
    public void startQPBOC(final QPBOCData param, final QPBOCProcessListener listener) {
        Thread t = new Thread() {
            @Override
            public void run() {
                RFCpuCardDriver driver = null;
                int result;
                QPBOCResultData r = new QPBOCResultData();
                synchronized (EMVL2.this) {
                    IcCard c = RFCardReader.getInstance().getActiveCard();
                    if (c == null) {
                        result = -1;
                    } else {
                        driver = new RFCpuCardDriver(c);
                        fixData = param.terminalFixData;
                        delAllTerminalAIDList();
                        for (QPBOCData.AppParam p : param.apps) {
                            setAidListItem(p.aid, p.partSelect);
                        }
                        CardTypeInfo info = new CardTypeInfo();
                        info.setCardType(1);
                        List<CandidateAppInfo> list = new ArrayList<CandidateAppInfo>();
                        result = startAppSelection(info, 1, list) != 0 || list.isEmpty() ? -2 : 0;
                        if (result == 0) {
                            QPBOCData.AppParam p = param.find(list.get(0).getAID());
                            AppInitData init = new AppInitData();
                            init.setTACDefault(p.tacDefault);
                            init.setTACDenial(p.tacDenial);
                            init.setTACOnline(p.tacOnline);
                            StartAppData start = new StartAppData();
                            start.setAuthAmount(param.amount);
                            Date now = new Date();
                            start.setDate(BytesUtil.hexString2Bytes(new SimpleDateFormat("yyMMdd", Locale.ROOT).format(now)));
                            start.setTime(BytesUtil.hexString2Bytes(new SimpleDateFormat("HHmmss", Locale.ROOT).format(now)));
                            start.setTransType((byte) param.procCode);
                            BytesBuffer b = new BytesBuffer();
                            if (finalSelect(1, list, b) != 0 || initApplicationInfo(init) != 0
                                    || getProcOption(1, start, list) != 0 || readAppData(b) != 0) {
                                result = -3;
                            } else {
                                // Keys added through addKeyInfo are never loaded, and an offline
                                // result (97) is given without any offline data authentication,
                                // whereas qPBOC offline approval relies on fast DDA.
                                boolean online = p.forceOnline || param.amount > p.rfFloorLmt;
                                generateAC(online ? 0x80 : 0x40);
                                result = online ? 98 : 97;
                                byte[] t2 = data.get("57");
                                String track2 = t2 == null ? "" : BytesUtil.bytes2HexString(t2).replace('D', '=');
                                if (track2.endsWith("F")) {
                                    track2 = track2.substring(0, track2.length() - 1);
                                }
                                r.pan = data.get("5A") == null ? "" : BytesUtil.bytes2HexString(data.get("5A")).replace("F", "");
                                r.track2 = track2;
                                r.expiredDate = data.get("5F24") == null ? "" : BytesUtil.bytes2HexString(data.get("5F24")).substring(0, 4);
                                r.cardSn = data.get("5F34") == null ? "" : BytesUtil.bytes2HexString(data.get("5F34"));
                                r.candidate = list.get(0);
                                r.dateTime = now;
                                BytesBuffer bal = new BytesBuffer();
                                r.balance = getDataFromCard("9F79", bal) == 0 && bal.getData() != null
                                        ? String.valueOf(Long.parseLong(bal.toHexString())) : "";
                            }
                        }
                    }
                }
                if (isInterrupted()) {
                    return;
                }
                if (result == -1) {
                    listener.onCardPassFail(ERR_NO_CARD, null);
                } else if (result == -2) {
                    listener.onAppSelectFail(ERR_CARD, driver);
                } else if (result == -3) {
                    listener.onAppDataReadFail(ERR_CARD, driver);
                } else {
                    listener.onFinish(result, r);
                }
            }
        };
        synchronized (this) {
            qpbocThread = t;
        }
        t.start();
    }

    // ---- helpers ----

    private boolean cardPresent() {
        return card == InsertCardReader.getInstance().getDriver("CPU").getPoweredCard()
                || card == RFCardReader.getInstance().getActiveCard();
    }

    private static boolean isTag(String tag) {
        return tag != null && !tag.isEmpty() && tag.length() % 2 == 0 && tag.length() <= 6 && tag.matches("[0-9A-Fa-f]+");
    }

    private static byte[] apdu(String header, byte[] body) {
        return BytesUtil.merage(new byte[][]{BytesUtil.hexString2Bytes(header), {(byte) body.length}, body, {0}});
    }

    private static boolean ok(byte[] rsp) {
        return rsp != null && rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == 0;
    }

    private static byte[] body(byte[] rsp) {
        return BytesUtil.subBytes(rsp, 0, rsp.length - 2);
    }

    private static byte[] bcd(int amount) {
        return BytesUtil.hexString2Bytes(String.format(Locale.ROOT, "%012d", amount));
    }

    // ---- nested types ----

    public static class ProcessRestrict {
        private byte[] tvr;

        public void setTVR(byte[] tvr) {
            this.tvr = tvr;
        }

        public byte[] getTVR() {
            return tvr;
        }
    }

    public static class RiskResult {
        private byte[] tvr;

        public void setTVR(byte[] tvr) {
            this.tvr = tvr;
        }

        public byte[] getTVR() {
            return tvr;
        }
    }

    public interface QPBOCProcessListener {
        void onCrash();

        void onTransactionInitFail(int result, RFCpuCardDriver driver);

        void onOfflineAuthFail(int result, RFCpuCardDriver driver);

        void onCardPassFail(int result, RFCpuCardDriver driver);

        void onAppStartFail(int result, RFCpuCardDriver driver);

        void onAppSelectFail(int result, RFCpuCardDriver driver);

        void onAppDataReadFail(int result, RFCpuCardDriver driver);

        void onActivateFail(int result, RFCpuCardDriver driver);

        void onFinish(int result, QPBOCResultData data);
    }

    public static class QPBOCResultData {
        private String balance;
        private int appIndex;
        private CandidateAppInfo candidate;
        private String pan;
        private String track2;
        private String expiredDate;
        private Date dateTime;
        private String cardSn;

        public String getBalance() {
            return balance;
        }

        public int getAppIndex() {
            return appIndex;
        }

        public CandidateAppInfo getCandidateAppInfo() {
            return candidate;
        }

        public String getPan() {
            return pan;
        }

        public String getTrack2() {
            return track2;
        }

        public String getExpiredDate() {
            return expiredDate;
        }

        public Date getDateTime() {
            return dateTime;
        }

        public String getCardSn() {
            return cardSn;
        }
    }

    public static class QPBOCData {
        private int amount;
        private int kernKind;
        private int logMode;
        private TerminalFixData terminalFixData;
        private final List<AppParam> apps = new ArrayList<AppParam>();
        private final List<PublicKeyInfo> keys = new ArrayList<PublicKeyInfo>();
        private String merchantId;
        private String merchantName;
        private String terminalId;
        private int procCode;
        private int categoryCode;
        private int riskFlag;
        private boolean supportEC;
        private byte[] terminalCap;

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setKernKind(int kernKind) {
            this.kernKind = kernKind;
        }

        public void setLogMode(int logMode) {
            this.logMode = logMode;
        }

        public void setTerminalFixData(TerminalFixData fixData) {
            this.terminalFixData = fixData;
        }

        public void addAppParam(AppParam p) {
            apps.add(p);
        }

        public void addKeyInfo(PublicKeyInfo key) {
            keys.add(key);
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }

        public void setProcCode(int procCode) {
            this.procCode = procCode;
        }

        public void setTerminalTransactionCategoryCode(int code) {
            this.categoryCode = code;
        }

        public void setRiskManageCheckFlag(int flag) {
            this.riskFlag = flag;
        }

        public void setSupportEC(boolean supportEC) {
            this.supportEC = supportEC;
        }

        public void setTerminalCap(byte[] cap) {
            this.terminalCap = cap;
        }

        AppParam find(byte[] cardAid) {
            for (AppParam p : apps) {
                if (cardAid.length >= p.aid.length && Arrays.equals(p.aid, BytesUtil.subBytes(cardAid, 0, p.aid.length))) {
                    return p;
                }
            }
            return apps.get(0);
        }

        public static class AppParam {
            private byte[] aid;
            private byte partSelect;
            private byte[] ddol;
            private byte[] appVerNo;
            private byte[] percent;
            private int lmt;
            private byte[] maxPercent;
            private byte[] tacDefault;
            private byte[] tacDenial;
            private byte[] tacOnline;
            private byte[] tdol;
            private byte tmType;
            private int rfLimt;
            private int rfCVMLimt;
            private int rfFloorLmt;
            private int floorLmt;
            private byte ecflag;
            private int ecLimt;
            private byte tmCap;
            private byte[] tmCapAd;
            private boolean forceOnline;

            public void setAid(byte[] aid) {
                this.aid = aid;
            }

            public void setPartSelect(byte partSelect) {
                this.partSelect = partSelect;
            }

            public void setDdol(byte[] ddol) {
                this.ddol = ddol;
            }

            public void setAppVerNo(byte[] appVerNo) {
                this.appVerNo = appVerNo;
            }

            public void setPercent(byte[] percent) {
                this.percent = percent;
            }

            public void setLmt(int lmt) {
                this.lmt = lmt;
            }

            public void setMaxPercent(byte[] maxPercent) {
                this.maxPercent = maxPercent;
            }

            public void setTac_Default(byte[] tac) {
                this.tacDefault = tac;
            }

            public void setTac_Denial(byte[] tac) {
                this.tacDenial = tac;
            }

            public void setTac_Online(byte[] tac) {
                this.tacOnline = tac;
            }

            public void setTdol(byte[] tdol) {
                this.tdol = tdol;
            }

            public void setTmType(byte tmType) {
                this.tmType = tmType;
            }

            public void setRfLimt(int rfLimt) {
                this.rfLimt = rfLimt;
            }

            public void setRfCVMLimt(int rfCVMLimt) {
                this.rfCVMLimt = rfCVMLimt;
            }

            public void setRfFloorLmt(int rfFloorLmt) {
                this.rfFloorLmt = rfFloorLmt;
            }

            public void setFloorLmt(int floorLmt) {
                this.floorLmt = floorLmt;
            }

            public void setEcflag(byte ecflag) {
                this.ecflag = ecflag;
            }

            public void setEcLimt(int ecLimt) {
                this.ecLimt = ecLimt;
            }

            public void setTmCap(byte tmCap) {
                this.tmCap = tmCap;
            }

            public void setTmCapAd(byte[] tmCapAd) {
                this.tmCapAd = tmCapAd;
            }

            public void setForceOnline(boolean forceOnline) {
                this.forceOnline = forceOnline;
            }
        }
    }
}
