/*
 * Runs a PBOC/EMV card transaction against the EMVL2 kernel, either as a staged flow on a private
 * looper thread or as a single QPBOC kernel call whose listener reports the outcome. start()
 * creates the worker thread and posts transTemplate, which chains initialisation, application
 * selection, amount entry, application start, record reading, offline authentication, restriction
 * and risk checks, cardholder verification and action analysis through NextOperation
 * continuations. Steps that need the user post to the PBOC handler on uiHandler and resume by
 * posting back to threadHandler. Selection results, card flags, PAN, track data and
 * icTransactionData are shared state that later steps read, so the steps must run in chain order.
 * Every ending goes through notifyError, notifyAAResult or notifyFinish, which call abort() before
 * posting the result to the handler.
 */
package com.landicorp.pbocengine.pboc;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.pbocengine.parameter.AidParameter;
import com.landicorp.pbocengine.parameter.AidParameterManager;
import com.landicorp.pbocengine.parameter.BaseParameterManager;
import com.landicorp.pbocengine.parameter.CardBinManager;
import com.landicorp.pbocengine.parameter.PublicKeyParameterManager;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.FieldTypeUtil;
import com.landicorp.pbocengine.util.FilePath;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UnionPayPBOCTransaction implements PBOCTransaction {

    private static final String TAG = "[UnionPayPBOCTransaction]";
    /**
     * Kernel singleton behind every card, parameter and log call in this class.
     */
    private EMVL2 emvLevel2;
    /**
     * 可选的tag列表
     */
    private List<String> tagOList;
    /**
     * 必要的tag列表
     */
    private List<String> tagMList;
    /**
     * Amount in the integer units compared against the AID limits; zero makes requireAmount ask
     * the handler unless the flow needs no amount.
     */
    private int transAmount;
    private int otherAmount;
    /**
     * Overwritten in startApplication with the concatenated date and time strings built there, so
     * a caller's value only lasts until then.
     */
    private String transTime;
    private int transType;
    /**
     * Derived by setTransType and starting at 1; most branches test this category rather than
     * transType itself.
     */
    private int transCategory;

    /**
     * PAN from the card records or track 2; getResultTLV needs it set and pads it to even length.
     */
    private String pan;
    /**
     * Hex string of the track 2 data read from the kernel; getPanFromTrack2 and
     * getExpiredDateFromTrack2 parse it.
     */
    private String track2;
    private String expiredDate;
    /**
     * Application chosen during selection; isPurelyEC, loadCAPKey, getCardOrg and getResultTLV
     * read its AID, so they need a selection first.
     */
    private CandidateAppInfo candidateAppInfo;

    /**
     * Looper of the worker thread; set inside that thread and cleared by abort(), and start()
     * reuses the thread only while it is non-null.
     */
    private Looper looper;
    /**
     * Handler on the worker looper that runOnWorkThread posts to; it stays null until the worker
     * thread has run.
     */
    private Handler threadHandler;
    /**
     * Worker thread; the object itself is also the monitor that guards looper and isAbort between
     * start(), its own run() and abort().
     */
    private Thread workThread;
    /**
     * One-based index of the chosen application in the kernel's unfiltered candidate list, passed
     * to finalSelect and getProcOption.
     */
    private int appNo;
    /**
     * Card type handed to the kernel: 1 gets protocol 1, kernel kind 68 and the branch of
     * initApplication that its comment calls contactless; 0 gets kernel kind 0.
     */
    private int cardType;
    /**
     * Parameters of the chosen AID, taken as a clone of the managed entry at each selection;
     * initApplication returns 11 and startApplication reports 12 while it is null.
     */
    private AidParameter aidParam;
    /**
     * Set in startApplication from the final-selection data and reset by initTransaction; only
     * probed when isQPBOCCard is false.
     */
    private boolean isECCard;
    private boolean isQPBOCCard;
    /**
     * Whether the trade runs as electronic cash; set by setTransType and setOnlySupportEC, then
     * revised in startApplication and setECParam.
     */
    private boolean isECTransaction;
    /**
     * Enables the balance ceiling check in startApplication for category 2 trades other than type
     * 6.
     */
    private boolean checkBalanceLimitEnabled;
    /**
     * Last balance parsed as a decimal integer; actionAnalysis compares the amount with it to
     * choose between errors 22 and 21.
     */
    private int ecBalance;

    private boolean needDDAForSimpleProcess;
    private boolean isSupportPBOCFirst;
    private boolean isSupportEC;
    private boolean useQPBOC;
    private boolean useInnerQPBOC;
    private String procCode;

    /**
     * Result values keyed by names such as BALANCE, DATE and CARD_SN, exposed through
     * getTransData; entries are only replaced by later writes.
     */
    private HashMap<String, String> icTransactionData;
    /**
     * Every handler callback and the delayed background start are posted here, so the handler is
     * called on this handler's thread.
     */
    private PausableHandler uiHandler;
    /**
     * Set by abort() when the worker thread has not yet prepared its looper, so that thread
     * returns without running the template.
     */
    private boolean isAbort;
    private boolean isScriptError;

    private String merchantName;
    private String merchantId;
    private String terminalId;
    private AppInitData appInitData;
    private PBOCTransactionHandler handler;
    private RFCpuCardDriver cardDriver;

    /**
     * Script result TLV built in onlineDataProcess; getAppTLVList appends it under its condition.
     */
    private String scriptResult;
    /**
     * Value taken from the ARQC TLV in getARQCTLV and appended by getResultTLV when non-null.
     */
    private byte[] arqc;
    /**
     * Tag 91 value from the last authorisation data, used by getResultTLV when ARPC validation
     * failed.
     */
    private String arpcErrTAG91;
    /**
     * Cleared by every notifyError and set by abort() from the result of abortQPBOC;
     * startQPBOCSaleInBackground(int) returns at once while it is true.
     */
    private boolean isQPBOCStarted;
    private boolean isQPBOCForceOnline;
    private boolean hasScriptResult;
    /**
     * Capability bytes reported by getResultTLV, refreshed from defaultTmCap at each first-pass
     * application start and each QPBOC finish.
     */
    private byte[] currentTmCap;

    /**
     * Prefix that isUnionPayAid compares against the start of an AID.
     */
    static final public byte[] UNIONPAY_AID_HEAD = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x03, 0x33};
    /**
     * Compared with the whole AID by isPurelyEC.
     */
    private static final byte[] PURELY_EC_AID = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x06 };
    /**
     * Candidates with exactly this AID are dropped by filterEPAppInfo before any selection.
     */
    private static final byte[] EP_AID = new byte[] { (byte) 0xD1, 0x56, 0x00, 0x00, 0x01, 0x45, 0x44, 0x2F, 0x45, 0x50,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Fallback values: getDDOL returns defaultDDOL for an AID without a DDOL, and defaultTmCap
     * seeds currentTmCap and the QPBOC terminal capability.
     */
    private byte[] defaultTmCap;
    private byte[] defaultDDOL;

    /**
     * Sets up the kernel handle, empty tag lists and handler; the category starts at 1 and a
     * default optional tag list is installed, so getARQCTLV has tags before any assignTagO call.
     */
    public UnionPayPBOCTransaction() {
        emvLevel2 = EMVL2.getInstance();
        icTransactionData = new ICTransactionData();
        tagOList = new ArrayList<String>();
        tagMList = new ArrayList<String>();
        uiHandler = new PausableHandler();
        defaultTmCap = new byte[] {};
        defaultDDOL = new byte[] {};

        this.isQPBOCStarted = false;
        this.isQPBOCForceOnline = false;
        this.transCategory = 1;
        assignTagO("", "", "", "", "", "95", "", "", "", "", "82", "", "", "", "", "", "84", "", "");
    }

    @Override
    public boolean hasScriptResult() {
        return this.hasScriptResult;
    }

    @Override
    public boolean isECTransaction() {
        return this.isECTransaction;
    }

    @Override
    public CandidateAppInfo getCandidateAppInfo() {
        return this.candidateAppInfo;
    }

    @Override
    public void setTransactionHandler(PBOCTransactionHandler handler) {
        this.handler = handler;
    }

    /**
     * Prefix match: an AID of 8 bytes whose first 5 equal UNIONPAY_AID_HEAD gives true, while a
     * 4-byte AID gives false without any comparison.
     */
    public boolean isUnionPayAid(byte[] aid) {
        byte[] header = UNIONPAY_AID_HEAD;
        if (header.length > aid.length) {
            return false;
        } else {
            return Arrays.equals(BytesUtil.subBytes(aid, 0, header.length), header);
        }
    }

    /**
     * 设置获取的tag_O列表
     */
    public void assignTagO(String... tagList) {
        // The list is cleared first, so a null argument throws IllegalArgumentException after the
        // earlier tags were added, leaving a partial list for getARQCTLV.
        tagOList.clear();
        for (String tag : tagList) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            tagOList.add(tag);
        }
    }

    /**
     * 设置获取的tag_M列表
     */
    public void assignTagM(String... tagList) {
        // Same rules as assignTagO: cleared first, a null throws after the earlier tags are in;
        // getARQCTLV reads this list with the mandatory flag.
        tagMList.clear();
        for (String tag : tagList) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            tagMList.add(tag);

        }
    }

    @Override
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantName() {
        return merchantName;
    }

    @Override
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    @Override
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    /**
     * 是否支持pboc优先
     * @return
     */
    public boolean isSupportPBOCFirst() {
        return isSupportPBOCFirst;
    }

    /**
     * 设置是否支持pboc优先
     * @param isSupportPBOCFirst
     */
    @Override
    public void setSupportPBOCFirst(boolean isSupportPBOCFirst) {
        this.isSupportPBOCFirst = isSupportPBOCFirst;
    }

    public boolean isNeedDDA() {
        // Read by readAppData: with transaction type 12 it runs offlineDataAuth before the card
        // confirmation.
        return this.needDDAForSimpleProcess;
    }

    public void setNeedDDA(boolean needDDA) {
        this.needDDAForSimpleProcess = needDDA;
    }

    @Override
    public boolean isScriptError() {
        return isScriptError;
    }

    @Override
    public RFCpuCardDriver getCardDriver() {
        return cardDriver;
    }

    @Override
    public PausableHandler getUIHandler() {
        return uiHandler;
    }

    @Override
    public void setCheckBalanceLimitEnabled(boolean enabled) {
        checkBalanceLimitEnabled = enabled;
    }


    /**
     * 获取卡片的TLV值
     * 与{@link EMVL2#getDataFromCard(String, BytesBuffer)}类似
     */
    @Override
    public byte[] getDataFromCard(String tag){
        BytesBuffer out=new BytesBuffer();
        // A nonzero kernel status returns null rather than whatever the buffer holds.
        if(emvLevel2.getDataFromCard(tag, out) == 0) {
            return out.getData();
        } else {
            return null;
        }
    }

    @Override
    public void setQPBOCForceOnline(boolean isQPBOCForceOnline) {
        this.isQPBOCForceOnline = isQPBOCForceOnline;
    }

    @Override
    public void setTransAmount(int amount) {
        transAmount = amount;
    }

    public int getTransAmount() {
        return transAmount;
    }

    public void setSelectAPPNo(int appNo) {
        this.appNo = appNo;
    }

    public int getSelectAPPNo() {
        return appNo;
    }

    @Override
    public void setTransactionTime(String time) {
        this.transTime = time;
    }

    public String getTransactionTime() {
        return this.transTime;
    }

    protected int getTransType() {
        return transType;
    }

    @Override
    public void setOnlySupportEC() {
        // setTransType clears isECTransaction, so this must be called after the type is set to
        // take effect.
        isECTransaction = true;
        setSupportEC(isECTransaction);
    }

    @Override
    public int getTransCategory() {
        return transCategory;
    }

    public boolean isSupportEC() {
        return isSupportEC;
    }

    @Override
    public void setSupportEC(boolean isSupportEC) {
        this.isSupportEC = isSupportEC;
    }

    @Override
    public int getCardType() {
        return cardType;
    }

    @Override
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(int amount) {
        this.otherAmount = amount;
    }

    @Override
    public String getTransData(String tag) {
        return icTransactionData.get(tag);
    }

    @Override
    public boolean isUseQPBOC() {
        return useQPBOC;
    }

    @Override
    public boolean isUseInnerQPBOC() {
        return useInnerQPBOC;
    }

    @Override
    public void setUseQPBOC(boolean use) {
        useQPBOC = use;
    }

    public String getProcCode() {
        return procCode;
    }

    @Override
    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    @Override
    public boolean isSimpleProcess() {
        // Category 4 or type 12: requireAmount skips the prompt and readAppData ends with code 9
        // after the card confirmation in these cases.
        return getTransCategory() == 4
            || getTransType() == 12;
    }

    /**
     * 设置交易类型，并据此确定交易类别
     */
    @Override
    public void setTransType(int transType) {
        this.transType = transType;
        // isECTransaction is cleared first and only types 3 to 6 and 8 set it again; useQPBOC is
        // only ever set by this switch, never cleared.
        isECTransaction = false;
        switch (transType) {
        // Cases 13 and 1 fall through: 13 sets useQPBOC, procCode 31 and category 3; 1 sets
        // procCode 31 and category 3; 9 sets only category 3.
        case 13:
            setUseQPBOC(true);
        case 1:
            setProcCode("31");
        case 9:
            transCategory = 3;
            break;
        case 2:
        case 7:
            transCategory = 1;
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            transCategory = 2;
            isECTransaction = true;
            break;
        case 8:
            setUseQPBOC(true);
            isECTransaction = true;
            transCategory = 1;
            break;
        case 10:
            transCategory = 5;
            break;
        case 11:
            transCategory = 4;
            break;
        case 12:
            transCategory = 3;
            setProcCode("00");
            break;
        // Unlisted types keep the previous category, procCode and QPBOC flag.
        default:
            break;
        }
    }

    @Override
    public boolean isStartBefore() {
        // True once start() has created a worker thread, which abort() does not clear, or while
        // the background QPBOC path is selected.
        return workThread != null || useInnerQPBOC;
    }

    @Override
    public void startQPBOCSale() {
        // Runs the staged flow with card type 1 as type 8, which also means QPBOC, EC and category
        // 1.
        setSupportEC(true);
        setTransType(8);
        start(1);
    }

    @Override
    public void startQPBOCSaleInBackground(int delay) {
        // Only one pending background start: skipped while isQPBOCStarted, and the posted runnable
        // can be cancelled by abort() until it fires.
        if (isQPBOCStarted)
            return;
        useInnerQPBOC = true;
        runOnUi(innerQPBOCRunable, delay);
    }

    private Runnable innerQPBOCRunable = new Runnable() {
        @Override
        public void run() {
            startQPBOCSaleInBackground();
        }
    };

    private byte[] getDDOL(AidParameter aidParam) {
        // AIDs without their own DDOL get the terminal default.
        return aidParam.getDDOL() == null ? defaultDDOL : aidParam.getDDOL();
    }

    @Override
    public void startQPBOCSaleInBackground() {
        // Runs the whole trade in one kernel call from the calling thread, with results arriving
        // through the listener below; no worker thread or threadHandler is used on this path.
        useInnerQPBOC = true;
        cardType = 1;

        emvLevel2.setKernelOption(7, 1);
        EmvConfig.init();
        // 启动QuickPass交易，初始化输入参数
        final EMVL2.QPBOCData qpbocData =
                new EMVL2.QPBOCData();
        // The QPBOC input carries what the staged flow sets piece by piece: amount, kernel kind
        // 68, terminal data, every managed AID, merchant fields, procCode and every CA key.
        qpbocData.setAmount(getTransAmount());
        qpbocData.setKernKind(68);
        qpbocData.setLogMode(32);
        qpbocData.setTerminalFixData(EmvConfig.getTerminalFixData());
        AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>() {

            @Override
            public boolean handle(AidParameter data) {
                EMVL2.QPBOCData.AppParam appParam = new EMVL2.QPBOCData.AppParam();
                appParam.setAid(data.getAID());
                appParam.setPartSelect(data.getPartSelect());
                appParam.setDdol(UnionPayPBOCTransaction.this.getDDOL(data));
                appParam.setAppVerNo(data.getAppVerNo());
                appParam.setPercent(data.getPercent());
                // Limits held as bytes are converted two ways: bytesToInt for the plain limits and
                // convertAmount for the contactless and EC ones, which caps values beyond int
                // range at Integer.MAX_VALUE.
                appParam.setLmt(BytesUtil.bytesToInt(data.getLmt()));
                appParam.setMaxPercent(data.getMaxPercent());
                appParam.setTac_Default(data.getTACDefault());
                appParam.setTac_Denial(data.getTACDenial());
                appParam.setTac_Online(data.getTACOnline());
                appParam.setTdol(BytesUtil.hexString2Bytes(""));
                appParam.setTmType(EmvConfig.getTerminalConfig().getTmType());
                appParam.setRfLimt((int) convertAmount(data.getRfLimt()));
                appParam.setRfCVMLimt((int) convertAmount(data.getRfCVMLimt()));
                appParam.setRfFloorLmt((int) convertAmount(data.getRfFloorLmt()));
                appParam.setFloorLmt(BytesUtil.bytesToInt(data.getFloorLmt()));
                appParam.setEcflag(data.getEcflag());
                appParam.setEcLimt((int) convertAmount(data.getEcLimt()));
                if (data.getTmCap() != null) {
                    // Only the first capability byte of each AID is passed.
                    appParam.setTmCap(data.getTmCap()[0]);
                }
                if (data.getTmCapAd() != null) {
                    appParam.setTmCapAd(data.getTmCapAd());
                }
                Log.e(TAG, "startQPBOCSaleInBackground | isQPBOCForceOnline = "
                        + isQPBOCForceOnline
                        + ", isSupportEC = " + isSupportEC());
                // 强制联机或不支持电子现金时，走联机
                appParam.setForceOnline(isQPBOCForceOnline || !isSupportEC());
                qpbocData.addAppParam(appParam);
                return true;
            }
        });
        // Null merchant and terminal fields are sent as empty strings.
        if (getMerchantId() != null) {
            qpbocData.setMerchantId(getMerchantId());
        } else {
            qpbocData.setMerchantId("");
        }
        if (getMerchantName() != null) {
            qpbocData.setMerchantName(getMerchantName());
        } else {
            qpbocData.setMerchantName("");
        }
        if (getTerminalId() != null) {
            qpbocData.setTerminalId(getTerminalId());
        } else {
            qpbocData.setTerminalId("");
        }
        // procCode must be set beforehand by setProcCode or a setTransType case; it is parsed as
        // decimal, so 31 becomes the integer 31, not 0x31.
        qpbocData.setProcCode(Integer.parseInt(procCode));
        qpbocData.setTerminalTransactionCategoryCode(0x52);
        qpbocData.setRiskManageCheckFlag(2);
        qpbocData.setSupportEC(isSupportEC);
        // 公钥列表参数赋值
        PublicKeyParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<PublicKeyInfo>() {

            @Override
            public boolean handle(PublicKeyInfo data) {
                qpbocData.addKeyInfo(data);
                return true;
            }
        });
        // The terminal capability here always comes from defaultTmCap, not from the per-AID
        // values.
        qpbocData.setTerminalCap(defaultTmCap);

        // 启动QuickPass交易，注册事件处理
        emvLevel2.startQPBOC(qpbocData, new EMVL2.QPBOCProcessListener() {

            @Override
            public void onCrash() {
                // Each listener callback sets transaction type 8 before reporting, which also
                // turns on useQPBOC, sets isECTransaction and category 1.
                setTransType(8);
                notifyError(11, "DEVICE SERVICE CRASH");
                Log.e(TAG, "");
            }

            @Override
            public void onTransactionInitFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                // Stored so getCardDriver returns the driver of the failed attempt.
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onTransactionInitFail | error = " + result);
                return;
            }

            @Override
            public void onOfflineAuthFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onOfflineAuthFail | error = " + result);
                return;
            }

            @Override
            public void onCardPassFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onCardPassFail | error = " + result);
                return;
            }

            @Override
            public void onAppStartFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onAppStartFail | error = " + result);
                return;
            }

            @Override
            public void onAppSelectFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onAppSelectFail | error = " + result);
                return;
            }

            @Override
            public void onAppDataReadFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onAppDataReadFail | error = " + result);
                return;
            }

            @Override
            public void onActivateFail(int result, RFCpuCardDriver cardDriver) {
                setTransType(8);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                notifyError(convertResult(result));
                Log.e(TAG, "startQPBOC | onActivateFail | error = " + result);
                return;
            }

            @Override
            public void onFinish(int result, EMVL2.QPBOCResultData data) {
                Log.e(TAG, "startQPBOC | onFinish | result = " + result);
                setTransType(8);
                if (data != null) {
                    icTransactionData.put("BALANCE", data.getBalance());
                    // The kernel index is zero-based and appNo one-based, so an index of -1 gives
                    // appNo 0 and leaves aidParam as it was.
                    appNo = data.getAppIndex() + 1;
                    if (appNo > 0) {
                        aidParam = AidParameterManager.getInstance().get(data.getAppIndex());
                    }
                    candidateAppInfo = data.getCandidateAppInfo();
                    pan = data.getPan();
                    track2 = data.getTrack2();
                    expiredDate = data.getExpiredDate();
                    currentTmCap = defaultTmCap.clone();
                    // With no track 2 in the result it is read from the kernel, which also
                    // refreshes pan, expiredDate and the card serial.
                    if (track2.isEmpty()) {
                        readCardInfoForQPBOC();
                    }
                    // Cross-checks on the PAN: none in track 2 gives 11, one differing from the
                    // reported PAN gives 19, and one known to CardBinManager gives 24.
                    String pan1 = getPanFromTrack2();
                    if (pan1 == null){
                        notifyError(11);
                        return;
                    }
                    if (pan.isEmpty()) {
                        pan = pan1;
                    } else if (!pan1.equals(pan)) {
                        notifyError(19);
                        return;
                    }
                    if(CardBinManager.getInstance().hasCard(pan)) {
                        notifyError(24);
                        return;
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("");
                    icTransactionData.put("DATE", dateFormat.format(data.getDateTime()));
                    SimpleDateFormat timeFormat = new SimpleDateFormat("");
                    icTransactionData.put("TIME", timeFormat.format(data.getDateTime()));
                    icTransactionData.put("CARD_SN", data.getCardSn());
                    icTransactionData.put("", pan);
                    icTransactionData.put("EXPIRED_DATE", expiredDate);
                    icTransactionData.put("TRACK2", track2);
                    // Fills an empty APN or label from the kernel before both are stored as hex.
                    checkCandidateAppInfo();
                    icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(candidateAppInfo.getAppLabel()));
                    icTransactionData.put("", BytesUtil.bytes2HexString(candidateAppInfo.getAPN()));
                }
                // The switch runs even when data is null; 96 to 99 go to handleQPBOCResult and
                // anything else is reported through convertResult.
                switch (result) {
                case 96:
                case 97:
                case 98:
                case 99:
                    handleQPBOCResult(result);
                    break;
                default:
                    Log.e(TAG, "startQPBOC | onFinish | error = " + result);
                    notifyError(convertResult(result));
                    break;
                }
            }

            // Maps kernel status codes to the codes reported to the handler; unlisted codes pass
            // through, e.g. 65284 becomes 23 while 5 stays 5.
            private int convertResult(int kernelError) {
                int result;

                switch (kernelError) {
                case 67:
                    result = 25;
                    break;
                case 68:
                    result = 14;
                    break;
                case 143:
                    result = 11;
                    break;
                case 162:
                case 167:
                    result = 60;
                    break;
                case 164:
                    result = 26;
                    break;
                case 65281:
                    result = 207;
                    break;
                case 65282:
                    result = 11;
                    break;
                case 65283:
                    result = 206;
                    break;
                case 65284:
                    result = 23;
                    break;
                case 65285:
                    result = 15;
                    break;
                case 65286:
                    result = 16;
                    break;
                case 65287:
                    result = 17;
                    break;
                case 65288:
                    result = 18;
                    break;
                case 65289:
                    result = 22;
                    break;
                case 65290:
                    result = 13;
                    break;
                case 65291:
                    // This code also refreshes the balance before 203 is reported.
                    readECBalance();
                    result = 203;
                    break;
                default:
                    result = kernelError;
                    break;
                }
                return result;
            }
        });
    }

    @Override
    public void startQPBOCQuery() {
        // Type 13 turns on QPBOC, sets procCode 31 and category 3 before the staged flow starts on
        // card type 1.
        setTransType(13);
        start(1);
    }

    @Override
    public void startQPBOCSimple() {
        // Keeps the current transaction type and only sets QPBOC and procCode 20, so the category
        // is whatever an earlier setTransType or the default left.
        setUseQPBOC(true);
        setProcCode("20");
        start(1) ;
    }

    @Override
    public void start(int cardType) {
        // Any staged start turns off the background QPBOC path for abort() and readQPBOCPin.
        useInnerQPBOC = false;
        if (workThread != null) {
            // Locking the thread object shares the monitor its run() takes, so a thread still
            // preparing its looper finishes first; when abort() has cleared looper nothing is
            // posted.
            synchronized (workThread) {
                if (looper != null) {// 新交易，线程已经准备好时再发起
                    setCardType(cardType);
                    runOnWorkThread(transTemplate);
                }
            }
        } else { // 开新线程交易
            setCardType(cardType);
            workThread = new Thread() {
                @Override
                public void run() {
                    // this is workThread, the monitor abort() uses; checking isAbort inside it
                    // means an abort issued before the looper existed stops the thread here.
                    synchronized (this) {
                        if (isAbort) {
                            return;
                        }
                        Looper.prepare();
                        looper = Looper.myLooper();
                        threadHandler = new Handler(looper);
                        // Posted before loop() starts; it runs once the looper begins draining its
                        // queue.
                        runOnWorkThread(transTemplate);
                    }
                    // Runs outside the lock so abort() can take it and quit the looper while the
                    // trade waits on the user.
                    Looper.loop();
                }
            };
            workThread.start();
        }
    }

    /**
     * Replaces the runnable start() posts; the field is read at posting time, so it must be set
     * before start().
     */
    protected void setTransTemplate(Runnable template) {
        this.transTemplate = template;
    }

    private Runnable transTemplate = new Runnable() {

        @Override
        public void run() {
            // Each step receives the rest of the chain as next and either calls it, hands it to a
            // handler callback that resumes on the worker thread, or ends the trade with a notify
            // call; actionAnalysis always reports through notifyAAResult or notifyError, so its
            // next is empty.
            initTransaction();
            startAppSelection(new NextOperation() {

                @Override
                public void run() {
                    requireAmount(new NextOperation() {

                        @Override
                        public void run() {
                            startApplication(null, new NextOperation() {

                                @Override
                                public void run() {
                                    readAppData(new NextOperation() {

                                        @Override
                                        public void run() {
                                            offlineDataAuth(new NextOperation() {

                                                @Override
                                                public void run() {

                                                    processRestrictAndTerminalRisk(new NextOperation() {

                                                        @Override
                                                        public void run() {
                                                            cardHolderValidate(new NextOperation() {

                                                                @Override
                                                                public void run() {
                                                                    actionAnalysis(new NextOperation() {

                                                                        @Override
                                                                        public void run() {
                                                                        }
                                                                    });

                                                                }
                                                            });

                                                        }
                                                    });

                                                }
                                            });
                                        }
                                    });

                                }
                            });
                        }
                    });
                }
            });
        }
    };

    /**
     * 交易初始化 <br/>
     * 1）加载终端参数。<br/>
     * 2）根据卡类型设置内核类型。<br/>
     * 3）加载AID列表。
     */
    public int initTransaction() {
        EmvConfig.init();
        // A failure of initTerminalFixData is only logged; the method returns 0 in every case.
        int ret = emvLevel2.initTerminalFixData(EmvConfig.getTerminalFixData());
        if (ret != 0) {
            Log.e("Transaciton", "initTerminalFixData Ret=" + ret);
        }
        // Card type 0 uses kernel kind 0, every other type 68.
        if (getCardType() == 0) {
            emvLevel2.setKernKind(0);
        } else {
            emvLevel2.setKernKind(68);
        }
        emvLevel2.setDebugShow(32);
        // 清空上一次交易结果标志
        isECCard = false;
        isQPBOCCard = false;
        // 加载AID列表
        loadAllAIDInfo();
        return 0;
    }

    /**
     * 加载AID列表
     * <p>
     * 该应用需在卡片应用选择之前调用
     */
    protected void loadAllAIDInfo() {
        // The kernel list is emptied first so it holds exactly the managed AIDs with their
        // partial-select flags.
        emvLevel2.delAllTerminalAIDList();
        AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>() {

            @Override
            public boolean handle(AidParameter data) {
                emvLevel2.setAidListItem(data.getAID(), data.getPartSelect());
                return true;
            }
        });
    }

    /**
     * 应用选择
     */
    protected void startAppSelection(final NextOperation next) {
        CardTypeInfo cardTypeInfo = new CardTypeInfo();
        cardTypeInfo.setCardType(getCardType());
        // Protocol 1 only for card type 1, 0 otherwise.
        cardTypeInfo.setProtocol(getCardType() == 1 ? 1 : 0);
        // 接收应用选择之后的返回的AID列表
        final List<CandidateAppInfo> candAppList = new ArrayList<CandidateAppInfo>();
        // The second argument is 1 for QPBOC trades; candAppList receives the kernel's candidates
        // in its order.
        int ret = emvLevel2.startAppSelection(cardTypeInfo, isUseQPBOC() ? 1 : 0, candAppList);
        // 68 and 67 are checked first; a type 8 trade with no candidates fails with 206 even when
        // ret is 0; any other nonzero code is passed on unchanged.
        if (ret == 68) {
            notifyError(14);
            return;
        } else if (ret == 67) {
            notifyError(25);
            return;
        } else if (getTransType() == 8 && candAppList.isEmpty()) {
            notifyError(206);
            return;
        } else if (ret != 0) {
            Log.e(TAG, "StartAppSelection Ret=" + ret);
            notifyError(ret);
            return;
        }

        // EP applications are removed for display and choice, while candAppList keeps the kernel
        // order used for appNo.
        final List<CandidateAppInfo> candAppListWithoutEP = filterEPAppInfo(candAppList);
        Log.i("aidlist num>>>", "" + candAppList.size());
        final ApplicationSelectionHandler appSelectionHandler = new ApplicationSelectionHandler() {

            @Override
            public void select(final int index) {
                // Posted so both user and automatic choices resume on the worker thread through
                // its queue.
                runOnWorkThread(new Runnable() {

                    @Override
                    public void run() {
                        // index is one-based in the filtered list and appNo is recomputed in the
                        // unfiltered one: kernel list [EP, X] filters to [X], and select(1) gives
                        // appNo 2.
                        candidateAppInfo = candAppListWithoutEP.get(index - 1);
                        appNo = indexOfCandidateAppList(candidateAppInfo, candAppList);
                        // 获取选择的应用中的AID参数
                        aidParam = AidParameterManager.getInstance()
                                .find(candidateAppInfo.getAID()).clone();
                        next.run();
                    }
                });
            }
        };
        // One remaining application or any QPBOC trade selects the first entry automatically; an
        // empty filtered list ends with 12.
        if (candAppListWithoutEP.size() <= 1 || isUseQPBOC()) {
            if (candAppListWithoutEP.isEmpty()) {
                notifyError(12, "无对应的AID列表!");
            } else {
                appSelectionHandler.select(1);
            }
        } else if(!selectUnionPayAppDefault(candAppList, candAppListWithoutEP, appSelectionHandler)) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    handler.onSelectApplication(candAppListWithoutEP, appSelectionHandler);
                }
            });
        }
    }

    protected boolean selectUnionPayAppDefault(final List<CandidateAppInfo> candAppList, final List<CandidateAppInfo> candAppListWithoutEP, ApplicationSelectionHandler appSelectionHandler) {
        // Selects only when exactly one UnionPay AID remains: filtered [other, UnionPay] selects
        // 2; two UnionPay entries return false and the user chooses.
        if (getUnionPayAidCount(candAppListWithoutEP) == 1) {
            for(CandidateAppInfo appInfo : candAppListWithoutEP) {
                if(isUnionPayAid(appInfo.getAID())) {
                    // 只有一个银联应用时，默认选择该应用
                    appSelectionHandler.select(candAppListWithoutEP.indexOf(appInfo) + 1);
                    return true;
                }
            }
        }
        return false;
    }

    protected int getUnionPayAidCount(List<CandidateAppInfo> candAppList) {
        // Counts entries that pass isUnionPayAid.
        int aidCount = 0;

        for (CandidateAppInfo appInfo : candAppList) {
            if(isUnionPayAid(appInfo.getAID()))
                aidCount++;
        }
        return aidCount;
    }

    protected int getNotUnionPayAidCount(List<CandidateAppInfo> candAppList) {
        // Counts entries that fail isUnionPayAid.
        int aidCount = 0;

        for (CandidateAppInfo appInfo : candAppList) {
            if(!isUnionPayAid(appInfo.getAID()))
                aidCount++;
        }
        return aidCount;
    }

    /**
     * 金额输入 <br/>
     * 金额为0时，除余额查询类和简化流程外，需要输入金额
     */
    protected void requireAmount(final NextOperation next) {

        // Amount zero: category 3 and simple flows continue; others wait for
        // AmountInputHandler.finish(), which resumes next on the worker thread.
        if (getTransAmount() == 0) {
            // 不是金额输入交易，直接继续
            if (getTransCategory() == 3 || isSimpleProcess()) {
                next.run();
                return;
            }

            runOnUi(new Runnable() {

                @Override
                public void run() {
                    handler.requireAmount(new AmountInputHandler() {

                        @Override
                        public void finish() {
                            runOnWorkThread(next);
                        }
                    });
                }
            });
        } else {
            next.run();
        }
    }

    public AppInitData getAppInitData() {
        return appInitData;
    }

    private void resetAppInitData() {
        appInitData = new AppInitData();
    }

    /**
     * 应用初始化、最终选择并获取处理选项
     */
    protected void startApplication(final StartAppData startAppData, final NextOperation next) {
        // A fresh AppInitData on every call, including each reselection re-entry.
        resetAppInitData();
        // 初始化卡片信息
        int result = initApplication(getAppInitData());
        if (result != 0) {
            // 23 from initApplication is reported as is; every other init failure becomes 11.
            if (23 == result) {
                notifyError(result);
            } else {
                notifyError(11);
            }
            return;
        }

        if (aidParam == null) {
            notifyError(12);
            return;
        }

        // 判断是否支持SM
        int supportSM = emvLevel2.setData(BytesUtil.hexString2Bytes(""));
        // A failure here is only logged and the trade continues.
        if (supportSM != 0)
            Log.w(TAG, String.format("set support sm fail ret=%02X", supportSM));

        // 确认最终选择
        final List<CandidateAppInfo> candAppList = new ArrayList<CandidateAppInfo>();
        BytesBuffer buffer = new BytesBuffer();
        // Returned candidates mean the chosen application must be reselected; after the choice the
        // method re-enters itself with a null StartAppData.
        int ret = emvLevel2.finalSelect(getSelectAPPNo(), candAppList, buffer);
        final List<CandidateAppInfo> candAppListWithoutEP = filterEPAppInfo(candAppList);
        if (ret == 68) {
            notifyError(14);
            return;
        }
        if(!candAppListWithoutEP.isEmpty()) {
            ApplicationSelectionHandler selectionHandler = new ApplicationSelectionHandler() {

                @Override
                public void select(final int index) {
                    runOnWorkThread(new Runnable() {

                        @Override
                        public void run() {
                            candidateAppInfo = candAppListWithoutEP.get(index - 1);
                            appNo = indexOfCandidateAppList(candidateAppInfo, candAppList);
                            aidParam = AidParameterManager.getInstance()
                                    .find(candidateAppInfo.getAID()).clone();
                            startApplication(null, next);
                        }
                    });
                }
            };

            // QPBOC trades take the first candidate, others ask the user; either way this call
            // returns and the re-entry carries on.
            if (isUseQPBOC()) {
                selectionHandler.select(1);
            } else {
                final ApplicationSelectionHandler uiSelectionHandler = selectionHandler;
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        handler.onSelectApplication(candAppListWithoutEP, uiSelectionHandler);
                    }
                });
            }
            return;
        }
        // Type 12 QPBOC with no selection data gives 11; other final-select failures give 12.
        if (ret != 0) {
            if (getTransType() == 12 && isUseQPBOC()
                    && (buffer.getData() == null || buffer.getData().length == 0)) {
                notifyError(11);
            } else {
                notifyError(12);
            }
            return;
        }
        if(buffer.getData() != null) {
            // Each contains check looks for a two-byte sequence in the selection data; isECCard is
            // only probed when the first sequence is absent.
            isQPBOCCard =  buffer.contains(new byte[]{(byte) 0x9F, (byte) 0x66});
            if (!isQPBOCCard) {
                isECCard = buffer.contains(new byte[]{(byte) 0x9F, (byte) 0x7A});
            }

            // Type 12 QPBOC trades require a QPBOC card, otherwise 11.
            if (isUseQPBOC() && getTransType() == 12
                    && isQPBOCCard == false) {
                notifyError(11);
                return ;
            }
            // 判断是不是只能电子现金交易
            if (isECTransaction && !isECCard && !isQPBOCCard) {
                notifyError(15);
                return;
            }
            // 判断是不是电子现金限制
            if (getTransCategory() != 2) {
                if(isPurelyEC() && !isSupportEC()) {
                    notifyError(16);
                    return;
                }
            }

            // Category 1: a purely EC card needs an amount below its EC limit, so limit 1000 with
            // amount 1000 gives 17; a QPBOC card always runs as EC, an EC card only when EC is
            // supported.
            if (getTransCategory() == 1) {
                if (isECCard && isPurelyEC() && convertAmount(aidParam.getEcLimt()) <= getTransAmount()) {
                    notifyError(17);
                    return;
                } else if(isQPBOCCard){
                    isECTransaction = true;
                } else {
                    if(isSupportEC() && isECCard) {
                        isECTransaction = true;
                    }
                }
            }

            // 检查余额上限
            if (getTransCategory() == 2 && checkBalanceLimitEnabled && getTransType() != 6) {
                BytesBuffer limitBuffer = new BytesBuffer();
                if (emvLevel2.getDataFromCard("", limitBuffer) == 0) {
                    String balanceLimit = limitBuffer.toHexString();
                    icTransactionData.put("BALANCE_LIMIT", balanceLimit);
                    if (!readECBalance()) {
                        notifyError(11);
                        return;
                    }
                    if (getTransAmount() + Integer.parseInt(icTransactionData.get("BALANCE")) > Integer.parseInt(balanceLimit)) {
                        notifyError(27);
                        return;
                    }
                }
            }

            // Final EC decision: only categories 1 and 2 keep EC; PBOC-first drops it for
            // non-purely-EC applications except type 8; otherwise setECParam must succeed or the
            // trade ends with 18.
            if (getTransCategory() != 1 && getTransCategory() != 2) {
                isECTransaction = false;
            } else if(!isPurelyEC() && isSupportPBOCFirst() && getTransType() != 8) {
                isECTransaction = false;
            } else if(!setECParam()) {
                notifyError(18);
                return ;
            }
        } else if (isUseQPBOC() && getTransType() == 12) {
            notifyError(11);
            return;
        }

        // Repeated so that a trade without selection data is also held to the EC-only rule.
        if (isECTransaction && !isECCard && !isQPBOCCard) {
            notifyError(15);
            return;
        }
        StartAppData data = startAppData;
        if (data == null) {
            data = new StartAppData();
        }
        // Only the first pass sets terminal type, capabilities, procCode and amounts; reselection
        // passes its StartAppData back and skips this block.
        if (startAppData == null) {
            // 设置卡片交易相关参数
            String tmType = String.format("", EmvConfig.getTerminalConfig().getTmType());
            int ret1 = emvLevel2.setData(BytesUtil.hexString2Bytes("" + tmType));
            if (ret1 != 0) {
                Log.e("Transaciton", "" + ret1);
                notifyError(11);
                return;
            }
            currentTmCap = defaultTmCap.clone();
            if (aidParam.getTmCap() != null && aidParam.getTmCap()[0] == 0x00) {
                currentTmCap[1] &= 0xBF;
            }
            String tmCap = "";
            int ret2 = emvLevel2.setData(BytesUtil.hexString2Bytes(tmCap + BytesUtil.bytes2HexString(currentTmCap)));
            if (ret2 != 0) {
                Log.e("Transaciton", "" + ret2);
                notifyError(11);
                return;
            }
            String procCodeStr = "";
            procCodeStr += getProcCode();
            int ret3 = emvLevel2.setData(BytesUtil.hexString2Bytes(procCodeStr));
            if (ret3 != 0) {
                Log.e("Transaciton", "" + ret3);
                notifyError(11);
                return;
            }
            // The type byte is the first byte of procCode read as hex, so 31 gives 0x31 and 00
            // gives 0x00.
            data.setTransType(BytesUtil.hexString2Bytes(getProcCode())[0]);
            data.setAuthAmount(getTransAmount());
            data.setOtherAmount(getOtherAmount());
        }

        // 设置交易日期
        Date today = new Date(); // 得到的是系统时间
        SimpleDateFormat sdf3 = new SimpleDateFormat("");
        String todayYMD = new String(sdf3.format(today));
        String dateStr = sdf3.format(today);
        icTransactionData.put("DATE", dateStr);
        data.setDate(BytesUtil.hexString2Bytes(dateStr));
        SimpleDateFormat sdf4 = new SimpleDateFormat("");
        String todayHMS = new String(sdf4.format(today));
        data.setTime(BytesUtil.hexString2Bytes(sdf4.format(today)));
        StringBuilder todayYMDHMS = new StringBuilder(todayYMD).append(todayHMS);
        setTransactionTime(todayYMDHMS.toString());

        candAppList.clear(); // 置空再用
        // The cleared list receives any reselection candidates returned by getProcOption.
        ret = emvLevel2.getProcOption(appNo, data, candAppList);
        // For type 1, result 0, 97 or 98 ends here: balance and track data are stored and the
        // trade finishes with code 9.
        if ((ret == 0 || ret == 98 || ret == 97) && quitOnCheckECBalance()) {
            return;
        }
        Log.d(TAG, " get proc option = " + String.format("", ret));
        final List<CandidateAppInfo> candAppListWithoutEP2 = filterEPAppInfo(candAppList);
        // Reselection again, re-entering with the same StartAppData so the first-pass setup is not
        // repeated.
        if (!candAppListWithoutEP2.isEmpty()) {
            final StartAppData appData = data;
            final ApplicationSelectionHandler selectionHandler = new ApplicationSelectionHandler() {
                @Override
                public void select(final int index) {
                    runOnWorkThread(new Runnable() {

                        @Override
                        public void run() {
                            candidateAppInfo = candAppListWithoutEP2.get(index - 1);
                            appNo = indexOfCandidateAppList(candidateAppInfo, candAppList);
                            aidParam = AidParameterManager.getInstance()
                                    .find(candidateAppInfo.getAID()).clone();
                            startApplication(appData, next);
                        }
                    });
                }
            };

            if (isUseQPBOC()) {
                selectionHandler.select(1);
            } else {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSelectApplication(candAppListWithoutEP2, selectionHandler);
                    }
                });
            }
        } else if (ret != 0 && ret != 97) {
            if (ret == 96 && (getTransType() != 12 || !isUseQPBOC())) {
                readECBalance();
                notifyError(203);
            } else if (!handleQPBOCResult(ret)) {
                notifyError(11);
            }
        } else {
            // APN and label are refreshed from the kernel; a failed read keeps the previous value.
            BytesBuffer appBuffer = new BytesBuffer();
            if (emvLevel2.getAppData("", appBuffer) == 0) {
                candidateAppInfo.setAPN(appBuffer.getData());
            }

            if (emvLevel2.getAppData("", appBuffer) == 0) {
                candidateAppInfo.setAppLabel(appBuffer.getData());
            }
            // Category 2 with card type 1 switches the kernel kind to 64 before records are read.
            if(getTransCategory() == 2 && getCardType() == 1) {
                emvLevel2.setKernKind(64);
            }
            next.run();
        }
    }

    /**
     * 根据AID参数初始化应用数据
     */
    protected int initApplication(AppInitData initData) {
        if (aidParam == null) {
            // startApplication turns this 11 into its own 11 report.
            return 11;
        }
        initData.setDDOL(getDDOL(aidParam));
        initData.setAppVersion(aidParam.getAppVerNo());
        initData.setPercent(aidParam.getPercent());
        // The limit travels as its decimal text in the configured encoding: a bytesToInt value of
        // 5000 becomes the characters 5000.
        initData.setLmt(gbk(String.valueOf(BytesUtil.bytesToInt(aidParam.getLmt()))));
        initData.setMaxPercent(aidParam.getMaxPercent());
        initData.setTACDefault(aidParam.getTACDefault());
        initData.setTACDenial(aidParam.getTACDenial());
        initData.setTACOnline(aidParam.getTACOnline());
        initData.setTDOL(BytesUtil.hexString2Bytes(""));
        initData.setTransactionCategoryCode((byte) 0x52);
        initData.setRiskManageCheckFlag((byte) 2);
        // Merchant and terminal fields are only set when non-null.
        if (getMerchantId() != null) {
            initData.setMerchantID(gbk(getMerchantId()));
        }
        if (getMerchantName() != null) {
            initData.setMerchantNameAndLocation(gbk(getMerchantName()));
        }
        if (getTerminalId() != null) {
            initData.setTerminalID(gbk(getTerminalId()));
        }

        if (getCardType() == 1) {
            // Types 7 and 8 return 23 when the amount reaches the contactless limit, e.g. limit
            // 100000 and amount 100000.
            if ((getTransType() == 7 || getTransType() == 8)
                     && convertAmount(aidParam.getRfLimt()) <= getTransAmount()) {
                // 非接交易超过非接限额不能走非接流程,必须走接触
                return 23;
            } else if(!isUseQPBOC()) {
                // The CVM limit counts at equality, the floor limit only when exceeded: with both
                // at 1000 and amount 1000, overCVMLimit is true and overFloorLimit false; the
                // flags pick the bits ORed into the data sent next.
                boolean overCVMLimit = convertAmount(aidParam.getRfCVMLimt()) <= getTransAmount();
                boolean overFloorLimit = convertAmount(aidParam.getRfFloorLmt()) < getTransAmount();
                byte[] tag9f66 = BytesUtil.hexString2Bytes("");
                if (overCVMLimit) {
                    tag9f66[4] |= 0x40;
                }
                if (overFloorLimit) {
                    tag9f66[4] |= 0x80;
                }
                emvLevel2.setData(tag9f66);
            } else {
                // QPBOC types 13 and 12 send fixed data without any limit comparison.
                if (getTransType() == 13) {
                    byte[] tag9f66 = BytesUtil.hexString2Bytes("");
                    emvLevel2.setData(tag9f66);
                } else if (getTransType() == 12) {
                    byte[] tag9f66 = BytesUtil.hexString2Bytes("");
                    emvLevel2.setData(tag9f66);
                } else {
                    boolean overCVMLimit = convertAmount(aidParam.getRfCVMLimt()) <= getTransAmount();
                    boolean overFloorLimit = convertAmount(aidParam.getRfFloorLmt()) < getTransAmount();
                    byte[] tag9f66 = BytesUtil.hexString2Bytes("");
                    if (overCVMLimit) {
                        tag9f66[4] |= 0x40;
                    }
                    if (overFloorLimit) {
                        tag9f66[4] |= 0x80;
                    }
                    emvLevel2.setData(tag9f66);
                }
            }
            // Contactless passes the raw floor limit bytes; the contact branch converts with
            // bytesToInt and sends the decimal text.
            byte[] floorlimit = aidParam.getRfFloorLmt();
            if (floorlimit != null) {
                initData.setFloorLimit(floorlimit);
            }
        } else {
            if (aidParam.getFloorLmt() != null) {
                int lmt = BytesUtil.bytesToInt(aidParam.getFloorLmt());
                initData.setFloorLimit(gbk(String.valueOf(lmt)));
            }
        }

        // Nonzero kernel results are logged and returned to the caller.
        int ret = emvLevel2.initApplicationInfo(initData);
        if (ret != 0) {
            Log.e("Transaciton", "initApplicationInfo Ret=" + ret);
        }
        return ret;
    }

    protected int indexOfCandidateAppList(CandidateAppInfo app, List<CandidateAppInfo> list) {
        // One-based; an application not found in the list gives 0.
        return list.indexOf(app) + 1;
    }

    private boolean quitOnCheckECBalance() {
        // Only type 1 quits early; the balance is read, and track data is stored only when track 2
        // is readable, before the trade finishes with code 9.
        if (getTransType() == 1) {
            readECBalance();
            if (readTrack2()) {
                icTransactionData.put("", getPanFromTrack2());
                icTransactionData.put("EXPIRED_DATE",expiredDate);
                icTransactionData.put("TRACK2", track2);
            }
            notifyFinish();
            return true;
        }
        return false;
    }

    /**
     * 设置电子现金相关参数
     */
    private boolean setECParam() {
        // Returns false only when a kernel setData call fails.
        boolean isEC = true;
        if (isSupportEC() && isECTransaction) {
            if (getTransCategory() == 1) {
                // The EC limit is parsed as a plain decimal string and the flag is 01 only when it
                // exceeds the amount, e.g. limit 1000 with amount 999 gives 01 and amount 1000
                // gives 00.
                boolean belowEcLimit = Integer.parseInt(StringUtil.fromGBK(aidParam.getEcLimt())) > getTransAmount();
                String ecSupport = isECTransaction && belowEcLimit ? "01" : "00";
                if (emvLevel2.setData(BytesUtil.hexString2Bytes("" + ecSupport)) != 0) {
                    isEC = false;
                }
            } else {
                // EC in any category other than 1 is dropped without touching the kernel.
                isECTransaction = false;
            }

        } else {
            // Without EC support or an EC trade, EC is dropped and a fixed value is sent, whose
            // status decides the result.
            isECTransaction = false;
            isEC = emvLevel2.setData(BytesUtil.hexString2Bytes("")) == 0;
        }
        return isEC;
    }

    /**
     * 读取应用数据
     */
    protected void readAppData(final NextOperation next) {
        BytesBuffer out = new BytesBuffer();
        int ret = emvLevel2.readAppData(out);
        // A type 8 trade with kernel code 113 is treated as QPBOC result 96.
        boolean ecLoadAppBlocked = getTransType() == 8
                && ret == 113;
        if (ecLoadAppBlocked) {
            handleQPBOCResult(96);
            return;
        } else if (ret != 0) {
            Log.e("Transaciton", "readAppData Ret=" + ret);
            notifyError(11);
            return;
        }

        // The output holds length-prefixed fields: PAN length and PAN, serial length and serial,
        // date length and date; a PAN length of 8 puts the serial length at offset 9 and the date
        // length at 9 plus serial length plus 1.
        int offset = 0;
        byte panLen = out.getData()[offset];
        offset += 1 + panLen;
        byte serialLen = out.getData()[offset];
        byte dateLen = out.getData()[offset + serialLen + 1];

        String pan = null;
        // A zero PAN length leaves pan null, and the track 2 PAN is used later.
        if (panLen != 0) {
            pan = out.subBytes(1, panLen).toHexString();
        }
        if (pan != null && pan.endsWith("")) {
            pan = pan.substring(0, pan.length() - 1);
        }
        // Only EC trades check the record PAN against CardBinManager.
        if(isECTransaction && CardBinManager.getInstance().hasCard(pan)) {
            notifyError(24);
            return;
        }

        int offset1 = offset + 1;
        final String cardSN = out.subBytes(offset1, serialLen).toHexString();
        offset1 += serialLen + 1;
        final String expiredDate = out.subBytes(offset1, dateLen).toHexString();

        icTransactionData.put("", pan);
        icTransactionData.put("EXPIRED_DATE", expiredDate);
        icTransactionData.put("CARD_SN", cardSN);

        // 读取卡上余额
        if (isECCard) {
            if(getTransCategory() != 2 && !readECBalance()) {
                notifyError(11);
                return;
            }
        }

        if (!readTrack2()) {
            notifyError(11);
            return;
        }
        if (!readExpiredDate()) {
            notifyError(11);
            return;
        }

        // Track 2 must yield a PAN, and it must equal the record PAN when both exist, otherwise
        // 19.
        String trackPan = getPanFromTrack2();
        if (trackPan == null) {
            notifyError(11);
            return;
        }

        if (pan != null) {
            if (!trackPan.equals(pan)) {
                notifyError(19);
                return;
            }
        } else {
            pan = trackPan;
        }
        icTransactionData.put("TRACK2", track2);
        this.pan = pan;

        // QPBOC trades skip the card confirmation and continue at once.
        if (isUseQPBOC()) {
            next.run();
        } else {
            final String cardNumFinal = pan;
            final String cardSnFinal = cardSN;
            final String expiredDateFinal = expiredDate;
            final NextOperation operation = new NextOperation() {
                @Override
                public void run() {
                    handler.confirmCardInfo(cardNumFinal, cardSnFinal, expiredDateFinal, new CardInfoConfirmHandler() {

                        @Override
                        public void confirm() {
                            // After confirmation, category 4 and type 12 end with code 9; others
                            // resume on the worker thread.
                            if(getTransCategory() == 4
                                    || getTransType() == 12) {
                                notifyFinish();
                            } else
                                runOnWorkThread(next);
                        }
                    });
                }
            };

            // Type 12 with DDA enabled authenticates before confirmation; a failed authentication
            // then ends with 13.
            if (getTransType() == 12
                    && needDDAForSimpleProcess) {
                offlineDataAuth(new NextOperation() {

                    @Override
                    public void run() {
                        runOnUi(operation);
                    }
                });
            } else {
                runOnUi(operation);
            }
        }
    }

    /**
     * 脱机数据认证
     */
    protected void offlineDataAuth(final NextOperation next) {
        // 加载公钥，输入参数为公钥索引和卡片Rid，以组成公钥的唯一标识
        loadCAPKey();
        // loadCAPKey's result is ignored; authentication runs with whatever key the kernel now
        // holds.
        int ret = emvLevel2.offlineDataAuth();
        // 78 gives 13 for every trade type.
        if (ret == 78) {
            notifyError(13);
            return;
        }
        // Non-QPBOC type 12 treats any nonzero result as 13.
        if (getTransType() == 12
                && !isUseQPBOC()) {
            if (ret != 0) {
                notifyError(13);
            } else {
                next.run();
            }
            return;
        }

        // Otherwise codes 96 to 99 end the trade through handleQPBOCResult and every other code
        // continues.
        if(!handleQPBOCResult(ret)) {
            next.run();
        }
    }

    /**
     * 加载公钥
     * <p>
     * 该应用需在脱机数据认证之前调用
     *
     * @return
     */
    protected boolean loadCAPKey() {
        // 读取索引
        int index = getPublicKeyIndex();
        // -1 means the index read failed; all kernel keys are removed so none from a previous
        // trade stays loaded.
        if (index == -1) {
            emvLevel2.delAllCAPKey();
            // 公钥索引读取失败
            return false;
        }
        // The key id combines the first 5 AID bytes with the index byte, so candidateAppInfo must
        // be set.
        byte[] id = PublicKeyParameterManager.makeParameterId(
                BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5), (byte) (index & 0xFF));
        icTransactionData.put("CAP_INDEX", String.valueOf(index));
        icTransactionData.put("", BytesUtil.bytes2HexString(BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5)));
        PublicKeyInfo pko = PublicKeyParameterManager.getInstance().find(id);
        // 在添加之前删除之前的公钥，确保当前交易使用新公钥
        emvLevel2.delAllCAPKey();
        // An unknown key leaves the kernel with no keys and still returns true.
        if (pko == null) {
            return true;
        } else {
            return emvLevel2.setCAPKey(pko) == 0;
        }
    }

    /**
     * 读取当前公钥的索引
     *
     * @return
     */
    protected int getPublicKeyIndex() {
        BytesBuffer out = new BytesBuffer();
        if (emvLevel2.getAppData("", out) != 0) {
            return -1;
        }
        // The index is the first byte of the returned data.
        int index = out.getData()[0];
        return index;
    }

    /**
     * 处理限制和终端风险管理
     */
    protected void processRestrictAndTerminalRisk(final NextOperation next) {
        // 处理限制
        EMVL2.ProcessRestrict restrictRet = new EMVL2.ProcessRestrict();
        // The result objects are not inspected; any nonzero status from either call gives 11.
        int ret = emvLevel2.processRestrict(restrictRet);
        if (ret != 0) {
            notifyError(11);
            return;
        }
        // 终端风险管理
        EMVL2.RiskResult riskResult = new EMVL2.RiskResult();
        ret = emvLevel2.terminalRiskManage(false, 0, riskResult);
        if (ret != 0) {
            notifyError(11);
            return;
        }
        next.run();
    }

    /**
     * 持卡人验证（流程复杂必调）
     */
    protected void cardHolderValidate(final NextOperation next) {
        // Category 4 ends here with code 9 before any verification.
        if (getTransCategory() == 4) {
            notifyFinish();
            return;
        }

        // Types 5 and 6 skip cardholder verification entirely.
        if (getTransType() != 5 && getTransType() != 6) {
            emvLevel2.setKernelOption(2, 1);
            int ret;
            BytesBuffer out = new BytesBuffer();
            // A 256-byte buffer gives the kernel room for the prompt data it returns.
            out.setData(new byte[256]);
            ret = emvLevel2.cardHolderValidate(0, 0, out);
            // Types 4 and 3 continue whatever the verification result.
            if(getTransType() == 4) {
                next.run();
                return ;
            }
            if(getTransType() == 3) {
                next.run();
                return ;
            }

            handleCardHolderValidateResult(ret, out, next);
            return;
        }
        next.run();
    }

    /**
     * CVM结果的处理（流程复杂必调）
     */
    protected void handleCardHolderValidateResult(final int ret, final BytesBuffer out,
                                                  final NextOperation next) {
        // Loops with the kernel: each code needing input asks the handler, then calls
        // cardHolderValidate again with the previous code and a choice, 1 entered, 0 cancelled or
        // 2 mismatch, and handles the new result, until 0 continues or an unlisted code fails with
        // 20.
        switch (ret) {
            case 0:
                next.run();
                break;
            case 1:
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        handler.cardHolderValidateOnlinePin(new PinConfirmHandler() {

                            @Override
                            public void confirm(byte[] pin) {
                                runOnWorkThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // For online PIN only the choice goes to the kernel; the
                                        // entered PIN is not passed here.
                                        int result = emvLevel2.cardHolderValidate(ret, 1, null);
                                        handleCardHolderValidateResult(result, out, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                runOnWorkThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The buffer is reset to 256 bytes before every retry that
                                        // lets the kernel write into it.
                                        out.setData(new byte[256]);
                                        int result = emvLevel2.cardHolderValidate(ret, 0, out);
                                        handleCardHolderValidateResult(result, out, next);
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            case 2:
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        // The first output byte is passed to the offline PIN prompt.
                        handler.cardHolderValidateOfflinePin(out.getData()[0],
                                new PinConfirmHandler() {

                                    @Override
                                    public void confirm(final byte[] pin) {
                                        runOnWorkThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // The entered PIN bytes become the buffer handed to
                                                // the kernel.
                                                out.setData(pin);
                                                int result = emvLevel2
                                                        .cardHolderValidate(ret, 1, out);
                                                handleCardHolderValidateResult(result, out, next);
                                            }
                                        });
                                    }

                                    @Override
                                    public void cancel() {
                                        runOnWorkThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                out.setData(new byte[256]);
                                                int result = emvLevel2
                                                        .cardHolderValidate(ret, 0, out);
                                                handleCardHolderValidateResult(result, out, next);
                                            }
                                        });
                                    }
                                });
                    }
                });
                break;
            case 5:
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        // Certificate checks offer three answers, each mapped to its own choice
                        // value for the retry.
                        cardHolderValidateCert(out, new CertInfoConfirmHandler() {

                            @Override
                            public void confirm() {
                                runOnWorkThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        int result = emvLevel2.cardHolderValidate(ret, 1, null);
                                        handleCardHolderValidateResult(result, out, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                runOnWorkThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        out.setData(new byte[256]);
                                        int result = emvLevel2.cardHolderValidate(ret, 0, out);
                                        handleCardHolderValidateResult(result, out, next);
                                    }
                                });
                            }

                            @Override
                            public void notmatch() {
                                runOnWorkThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        out.setData(new byte[256]);
                                        int result = emvLevel2.cardHolderValidate(ret, 2, out);
                                        handleCardHolderValidateResult(result, out, next);
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            default:
                // 持卡验证失败，这里返回的是原因
                Log.e("Transaciton", "CardHolderValidate Ret=" + ret);
                notifyError(20);
                break;
        }
    }

    /**
     * 证书验证信息的显示（流程复杂必调）
     */
    protected void cardHolderValidateCert(BytesBuffer out, CertInfoConfirmHandler handler) {
        String field = "";
        // Codes 0 to 4 choose the field text; any other code leaves it empty.
        switch (out.getData()[0]) {
            case 0:
                field = "";
                break;
            case 1:
                field = "";
                break;
            case 2:
                field = "";
                break;
            case 3:
                field = "";
                break;
            case 4:
                field = "";
                break;
        }
        // The bytes taken by subBytes(2, 40) are decoded with StringUtil.fromGBK and passed as
        // pin.
        String pin = StringUtil.fromGBK(out.subBytes(2, 40).getData());
        // this.handler is the PBOC handler; the parameter named handler only receives the user's
        // answer.
        this.handler.confirmCertInfo(field, pin, handler);
    }

    /**
     * 终端行为分析（必调）
     */
    protected void actionAnalysis(final NextOperation next) {
        TransData transData = new TransData();
        // 0 for category 1, 1 for every other category.
        int termTransTp = 0;
        if (getTransCategory() != 1) {
            termTransTp = 1;
        }
        // 终端行为分析（必调）
        int ret = emvLevel2.actionAnalysis(termTransTp, transData);

        // 70 ends the trade with 11.
        if (ret == 70) {
            notifyError(11);
            return;
        }

        // For termTransTp 1, result 3 is treated as 2, the branch that sends the ARQC TLV.
        if (termTransTp == 1 && ret == 3) {
            ret = 2;
        }
        // Purely EC purchases must get result 0: a shortfall against ecBalance gives 22, otherwise
        // 21; amount 500 with balance 300 gives 22.
        if (isPurelyECPurchase() && ret != 0) {
            if (getTransAmount() > this.ecBalance) {
                notifyError(22);
            } else {
                notifyError(21);
            }
            return;
        }
        // Outside category 2, 33 gives 22 and 34 is treated as 2.
        if (getTransCategory() != 2) {
            if (ret == 33) {
                notifyError(22);
                return;
            } else if (ret == 34) {
                ret = 2;
            }
        }

        // Transaction data is fetched before the saveTransactionData hook sees it.
        emvLevel2.getTransactionData(transData);
        saveTransactionData(transData);
        BytesBuffer outASP = new BytesBuffer();
        // For a purely EC purchase this value is required; its absence ends with 22 or 21 by the
        // same balance comparison.
        if(emvLevel2.getAppData("", outASP) == 0) {
            String strASP = outASP.toHexString();
            icTransactionData.put("", strASP);
        } else if (isPurelyECPurchase()){
            Log.w(TAG, "---------- ec transaction 9f74 not found -----------");
            if (getTransAmount() > this.ecBalance) {
                notifyError(22);
            } else {
                notifyError(21);
            }
            return;
        }

        // Both reads store into icTransactionData; their failures are ignored.
        readCardProduct();
        readIssAppData();

        // 0 and 1 report directly; 2 needs a non-null ARQC TLV, otherwise 11; 3 and 4 run
        // onlineDataProcess with ARC 0x04 and no data, then report 1; others give 11.
        switch (ret) {
            case 0:
                notifyAAResult(0);
                break;

            case 1:
                notifyAAResult(1);
                break;
            case 2:
                if (getARQCTLV() == null) {
                    notifyError(11);
                } else {
                    notifyAAResult(2, getARQCTLV());
                }
                break;
            case 3:
            case 4:
                onlineDataProcess((byte) 0x04, (byte) 0x00, "",new StringBuilder());
                notifyAAResult(1);
                break;
            default:
                notifyError(11);
                break;
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void saveTransactionData(TransData data) {
    }

    protected boolean readCardProduct() {
        BytesBuffer out = new BytesBuffer();
        if (emvLevel2.getAppData("", out) == 0) {
            icTransactionData.put("CARD_PRODUCT", out.toHexString());
            return true;
        }
        return false;
    }

    protected boolean readIssAppData() {
        BytesBuffer out = new BytesBuffer();
        if (emvLevel2.getAppData("", out) == 0) {
            String issAppData = out.toHexString();
            icTransactionData.put("ISS_APP_DATA", issAppData);
            // At least 30 hex chars: chars 20 to 29, bytes 10 to 14, become BALANCE with 00
            // prefixed, giving 12 digits.
            if (issAppData.length() >= 30) {
                String balanceStr = "00" + issAppData.substring(20, 30);
                icTransactionData.put("BALANCE", balanceStr);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when ret was a handled code and the trade was ended or passed to the PIN step;
     * false lets the caller continue or report its own error.
     */
    protected boolean handleQPBOCResult(final int ret) {
        int result = ret;
        // Type 13 maps 97 to 98; QPBOC type 12 maps 96 and 97 to 98.
        if(getTransType() == 13 && result == 97)
            result = 98;
        if(getTransType() == 12 && isUseQPBOC()
                && (result == 96 || result == 97))
            result = 98;

        boolean success = true;
        String tlv;
        switch (result) {
            case 96:
                readECBalance();
                readCardInfoForQPBOC();
                notifyError(202);
                break;
            case 97:
                readECBalance();
                notifyError(204);
                break;
            // 98 needs readable card info and an ARQC TLV, otherwise 203; a purely EC EC trade
            // ends with 22; type 12 reports 201 with the TLV at once, others first go through
            // readQPBOCPin.
            case 98:
            {
                readECBalance();
                if (isECTransaction && isPurelyEC()) {
                    notifyError(22);
                    break;
                }
                if(!readCardInfoForQPBOC()) {
                    notifyError(203);
                    break;
                }
                tlv = getARQCTLV();
                if (tlv == null) {
                    notifyError(203);
                    break;
                } else {
                    TLVDataList list = TLVDataList.fromBinary(tlv);
                    // A TLV with the single value 0x80 is appended when the list lacks the tag
                    // checked.
                    if (!list.contains("")) {
                        tlv += TLVData.fromData("", new byte[]{(byte) 0x80});
                    }
                }
                icTransactionData.put("", tlv);
                if(getTransType() == 12) {
                    notifyError(201, tlv);
                    break;
                }
                final String tlvTmp = tlv;
                final NextOperation next = new NextOperation() {

                    @Override
                    public void run() {
                        notifyError(201, tlvTmp);
                    }
                };
                readQPBOCPin(next);
                break;
            }
            // 99 switches to type 7, which clears EC and sets category 1, then reports 205.
            case 99:
                setTransType(7);
                notifyError(205);
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    protected boolean isPurelyECPurchase() {
        // Category 1 on the purely-EC AID with an EC card.
        return getTransCategory() == 1 && isPurelyEC() && isECCard;
    }

    protected boolean isPurelyEC() {
        // Requires a selected candidateAppInfo.
        return Arrays.equals(PURELY_EC_AID, candidateAppInfo.getAID());
    }

    protected boolean readCardInfoForQPBOC() {
        BytesBuffer buffer = new BytesBuffer();

        // A failed serial read is only logged; whatever the buffer holds is stored as CARD_SN.
        if (emvLevel2.getAppData("", buffer) != 0) {
            Log.d(TAG, "---- read tag[5F34] error ----");
        }
        icTransactionData.put("CARD_SN", buffer.toHexString());
        // Failure at track 2, PAN or expiry returns false; values found before that point are
        // already stored.
        if (!readTrack2()) {
            return false;
        }
        icTransactionData.put("TRACK2", this.track2);
        this.pan = getPanFromTrack2();
        if (this.pan == null) {
            return false;
        }
        icTransactionData.put("", this.pan);
        this.expiredDate = getExpiredDateFromTrack2();
        if (this.expiredDate == null) {
            return false;
        }
        icTransactionData.put("EXPIRED_DATE", this.expiredDate);
        checkCandidateAppInfo();
        icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(candidateAppInfo.getAppLabel()));
        icTransactionData.put("", BytesUtil.bytes2HexString(candidateAppInfo.getAPN()));
        return true;
    }

    private void checkCandidateAppInfo() {
        BytesBuffer buffer = new BytesBuffer();

        // Only empty values are refreshed; one buffer serves both reads.
        if (candidateAppInfo.getAPN().length == 0) {
            if (emvLevel2.getAppData("", buffer) == 0) {
                candidateAppInfo.setAPN(buffer.getData());
            }
        }
        if (candidateAppInfo.getAppLabel().length == 0) {
            if (emvLevel2.getAppData("", buffer) == 0) {
                candidateAppInfo.setAppLabel(buffer.getData());
            }
        }
    }

    protected boolean readQPBOCPin(final NextOperation next) {
        BytesBuffer buffer = new BytesBuffer();
        // If the kernel has no data for the tag, next runs at once.
        int ret = emvLevel2.getAppData("", buffer);
        if (ret != 0) {
            next.run();
            return true;
        }
        // The background path has no worker thread, so next runs on the UI thread; otherwise it is
        // posted back to the worker. Either answer continues, and the PIN itself is not used here.
        if(useInnerQPBOC) {
            // 内部qpboc输入联机pin流程
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handler.cardHolderValidateOnlinePin(new PinConfirmHandler() {
                        @Override
                        public void confirm(byte[] pin) {
                            next.run();
                        }

                        @Override
                        public void cancel() {
                            next.run();
                        }
                    });
                }
            });
        } else {
            // 输入联机pin后回到工作线程继续
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handler.cardHolderValidateOnlinePin(new PinConfirmHandler() {
                        @Override
                        public void confirm(byte[] pin) {
                            runOnWorkThread(next);
                        }

                        @Override
                        public void cancel() {
                            runOnWorkThread(next);
                        }
                    });
                }
            });
        }
        return true;
    }

    protected void runOnUi(Runnable action) {
        uiHandler.post(action);
    }

    protected void runOnUi(Runnable action, int delay) {
        uiHandler.postDelayed(action, delay);
    }

    protected void runOnWorkThread(Runnable action) {
        // Needs threadHandler, so it only works once start() has run its worker thread.
        threadHandler.post(action);
    }

    /**
     * 读取二磁道数据
     */
    protected boolean readTrack2() {
        BytesBuffer buffer = new BytesBuffer();
        if (emvLevel2.getAppData("", buffer) != 0) {
            Log.d(TAG, "---- read track2 error ----");
            return false;
        }
        // The kernel data is kept as its hex string.
        this.track2 = buffer.toHexString();
        if (track2.endsWith("")) {
            track2 = track2.substring(0, track2.length() - 1);
        }
        return true;
    }

    /**
     * 通过磁道数据，获取PAN(磁道分隔符之前的部分)
     */
    protected String getPanFromTrack2() {
        // Digits before the first non-digit: 1234D5678 gives 1234; no separator gives null and a
        // leading separator gives an empty string.
        if (track2 != null) {
            for (int i = 0; i < track2.length(); i++) {
                if (track2.charAt(i) < '0' || track2.charAt(i) > '9') {
                    return track2.substring(0, i);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 通过磁道数据，获取失效期（YYMM）
     */
    protected String getExpiredDateFromTrack2() {
        // The four characters after the first non-digit: 1234D2512999 gives 2512; no separator
        // gives null.
        if (track2 != null) {
            for (int i = 0; i < track2.length(); i++) {
                if (track2.charAt(i) < '0' || track2.charAt(i) > '9') {
                    return track2.substring(i + 1, i + 5);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    protected boolean readExpiredDate() {
        BytesBuffer buffer = new BytesBuffer();
        if (emvLevel2.getAppData("", buffer) != 0) {
            Log.d(TAG, "---- read expired date error ----");
            return false;
        }
        // The kernel data is kept as its hex string.
        this.expiredDate = buffer.toHexString();
        return true;
    }

    /**
     * 获取要上送的ARQC信息的TLV数据值
     * @return TLV表示的数据,如果失败,则返回null
     */
    @Override
    public String getARQCTLV() {
        BytesBuffer tmpArqcBuf = new BytesBuffer();
        StringBuilder tagsStr = new StringBuilder();

        // Optional tags use flag 2 and mandatory tags flag 1; the first byte of each kernel result
        // is skipped, and any kernel failure returns null.
        if (!tagOList.isEmpty()) {
            int ret = emvLevel2.getVISAEMVTag(tagOList, 2, tmpArqcBuf);// 可选的
            if (ret != 0) {
                Log.w(TAG, "" + ret);
                return null;
            }
            tagsStr.append(tmpArqcBuf.toHexString().substring(2));
            if (tagOList.contains("")) {
                tagsStr.append(get9F1E().toString());
            }
        }

        if (!tagMList.isEmpty()) {
            int ret = emvLevel2.getVISAEMVTag(tagMList, 1, tmpArqcBuf);// 必要的
            if (ret != 0) {
                Log.w(TAG, "" + ret);
                return null;
            }
            tagsStr.append(tmpArqcBuf.toHexString().substring(2));
            if (tagMList.contains("")) {
                tagsStr.append(get9F1E().toString());
            }
        }
        // Whatever a subclass appends becomes part of the returned string and of the parse for
        // arqc.
        onARQCTLVGenerated(tagsStr);

        String tlvStr = tagsStr.toString();
        // arqc is only updated when the string is not empty.
        if (tlvStr != null && !tlvStr.isEmpty())
            arqc = TLVDataList.fromBinary(tlvStr).getTLV("").getBytesValue();

        return tlvStr;
    }

    /**
     * ARQC的TLV数据生成后，追加额外的数据
     */
    protected void onARQCTLVGenerated(StringBuilder tagsStr) {
        tagsStr.append("");
        tagsStr.append("");
    }

    /**
     * 过滤EP支付应用
     */
    protected List<CandidateAppInfo> filterEPAppInfo(List<CandidateAppInfo> candAppList) {
        // Returns a new list in input order; the input list is not changed.
        List<CandidateAppInfo> filteredList = new ArrayList<CandidateAppInfo>();
        for (CandidateAppInfo appInfo : candAppList) {// 过滤EP应用
            if (!Arrays.equals(appInfo.getAID(), EP_AID))
                filteredList.add(appInfo);
        }
        return filteredList;
    }

    protected String getDescription(int error) {
        // Unlisted codes produce a generic text ending with the number and a bracket.
        switch (error) {
            case 11:
                return "";
            case 12:
                return "FALLBACK";
            case 13:
                return "";
            case 14:
                return "";
            case 15:
                return "非电子现金卡";
            case 16:
                return "该交易不支持纯电子现金卡\n请使用其他界面";
            case 17:
                return "该卡为纯电子现金卡\n交易金额大于等于\n电子现金交易限额";
            case 18:
                return "";
            case 19:
                return "卡内账号不一致";
            case 20:
                return "持卡人验证失败";
            case 21:
                return "";
            case 22:
                return "";
            case 23:
                return "超过非接交易限额";
            case 24:
                return "";
            case 25:
                return "";
            case 26:
                return "";
            case 27:
                return "";
            case 202:
                return "";
            case 203:
                return "";
            case 204:
                return "";
            case 205:
                return "";
            case 206:
                return "";
            case 207:
                return "";
            default:
                return "" + error + "]";
        }
    }

    /**
     * 联机数据处理
     */
    @Override
    public int onlineDataProcess(byte arc, byte authDataLen, String authData, StringBuilder outSriptResult) {
        TransData transData = new TransData();
        StringBuilder sb = new StringBuilder();
        // Category 2 approvals with arc 0 must carry exactly one of tags 71 and 72: both give 105,
        // neither gives 104.
        if(arc == 0 && getTransCategory() == 2) {
            TLVDataList tlvList = TLVDataList.fromBinary(authData);
            boolean lp71 = tlvList.contains("71");
            boolean hp72 = tlvList.contains("72");
            if(lp71 && hp72) {
                Log.w(TAG, "下送多个脚本");
                outSriptResult.append("下送多个脚本");
                return 105;
            }
            if(!lp71 && !hp72) {
                Log.w(TAG, "");
                outSriptResult.append("");
                return 104;
            }
        }

        // 根据后台返回的参数设置卡片参数
        sb.append(String.format("", arc));
        sb.append(String.format("", authDataLen));
        sb.append(authData);
        // The tag 91 value is kept for getResultTLV in case ARPC validation fails.
        if (authData != null && !authData.isEmpty()) {
            final TLVData tagTlv = TLVDataList.fromBinary(authData).getTLV("91");
            if (tagTlv != null && tagTlv.isValid()) {
                arpcErrTAG91 = tagTlv.getValue();
            }
        }
        int ret = emvLevel2.onlineDataProcess(BytesUtil.hexString2Bytes(sb.toString()), transData);
        Log.i(TAG, "onlineDataProcess Ret = " + ret);
        // 0 and 1 are accepted; 143 returns 106, anything else 107.
        if (ret != 0 && ret != 1) {
            if (ret != 143) {
                outputKernLog();
                Log.w(TAG, "onlineDataProcess Ret = " + ret);
                return 107;
            }
            outputKernLog();
            Log.w(TAG, "onlineDataProcess Ret = " + ret);
            return 106;
        }

        // For arc 0, the 0x04 bit of the first TSI byte decides whether a script result is built;
        // without it category 2 returns 102.
        if (arc == 0) {
            boolean isNeedScriptResult;
            if ((transData.getTSI()[0] & 0x04) != 0x04) {
                if (getTransCategory() == 2) {
                    outputKernLog();
                    return 102;
                }
                isNeedScriptResult = false;
            } else {
                // 需要组织上送脚本结果
                isNeedScriptResult = true;
            }

            // Category 2 approvals refresh the balance after the kernel step.
            if(getTransCategory() == 2) {
                readECBalance();
            }

            hasScriptResult = isNeedScriptResult;
            if (isNeedScriptResult) {
                TLVData res = TLVData.fromData("", transData.getIssSrptRslt());
                scriptResult = res.toString();
            }

            // Bits 0x10 or 0x20 of TVR byte 4 set isScriptError; category 2 then returns 103.
            if ((transData.getTVR()[4] & 0x10) == 0x10 || (transData.getTVR()[4] & 0x20) == 0x20) {
                isScriptError = true;
                if (getTransCategory() == 2) {
                    outputKernLog();
                    return 103;
                }
            }
        }

        // A kernel result of 0 with an empty ARC in category 1 is returned as 101.
        int result = ret;
        if (ret == 0) {
            if (!Arrays.equals(transData.getARC(), new byte[] {})) {
                outputKernLog();
            } else if(getTransCategory() == 1) {
                outputKernLog();
                result = 101;
            }
        }
        Log.i("Transaciton", "onlineDataProcess num = " + (int) transData.getNumIssSrptRslt());
        // The result TLV from a fresh kernel read is appended to the caller's builder.
        outSriptResult.append(getResultTLV());
        outputKernLog();
        return result;
    }

    public boolean readECBalance() {
        //获取电子现金余额
        if(getTransType() == 1 && readDoubleBalance()) {
            return true;
        }

        BytesBuffer out = new BytesBuffer();

        // QPBOC trades read the balance as app data, others through getECBalance.
        int ret = isUseQPBOC() ?
                emvLevel2.getAppData("", out) :
                emvLevel2.getECBalance(out);
        if (ret != 0) {
            Log.d(TAG, "---- read ec balance error ----");
            return false;
        }
        // The hex digits are parsed as decimal, e.g. 000000012345 gives 12345.
        this.ecBalance = Integer.parseInt(out.toHexString());

        // Category 1 EC trades outside QPBOC take BALANCE from issuer data chars 20 to 29 with 00
        // prefixed; otherwise BALANCE is ecBalance as decimal text.
        if(getTransCategory() == 1 && !isUseQPBOC()
                && isECTransaction()) {
            BytesBuffer buffer = new BytesBuffer();
            if (emvLevel2.getAppData("", buffer) == 0) {
                String strIAD = buffer.toHexString();
                if (strIAD.length() >= 30) {
                    String balanceStr = "00" + strIAD.substring(20, 30);
                    icTransactionData.put("BALANCE", balanceStr);
                }
            }
        } else {
            icTransactionData.put("BALANCE", "" + ecBalance);
        }
        return true;
    }

    public boolean readDoubleBalance() {
        BytesBuffer outBal = new BytesBuffer();
        BytesBuffer outRem = new BytesBuffer();
        BytesBuffer outCurBal = new BytesBuffer();
        BytesBuffer outCurRem = new BytesBuffer();
        int balance = 0, remBalance = 0;

        // Each currency and amount pair is stored only when both of its reads succeed.
        if(emvLevel2.getDataFromCard("", outCurBal) == 0 &&
                emvLevel2.getDataFromCard("", outBal) == 0) {
            balance = Integer.parseInt(BytesUtil.bytes2HexString(outBal.getData()));
            icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(outCurBal.getData()));
            icTransactionData.put("BALANCE", "" + balance);
            this.ecBalance = balance;
        }
        if(emvLevel2.getDataFromCard("", outCurRem) == 0 &&
                emvLevel2.getDataFromCard("", outRem) == 0) {
            remBalance = Integer.parseInt(BytesUtil.bytes2HexString(outRem.getData()));
            icTransactionData.put("SEC_CURRENCY", "" + BytesUtil.bytes2HexString(outCurRem.getData()));
            icTransactionData.put("SEC_BALANCE", "" + remBalance);
        }

        // False when neither currency is present; when only the second is, its values are copied
        // into BALANCE and CURRENCY.
        if(icTransactionData.get("CURRENCY") == null &&
                icTransactionData.get("SEC_CURRENCY") == null)
            return false;
        else if(icTransactionData.get("CURRENCY") == null) {
            icTransactionData.put("BALANCE", "" + remBalance);
            icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(outCurRem.getData()));
            this.ecBalance = remBalance;
        }
        return true;
    }

    /**
     * 金额超出int范围时返回int最大值
     */
    protected static long convertAmount(byte[] amount) {
        // Null gives 0 and an in-range value is returned as is; 3000000000 parses as long but
        // fails as int, so amountInt stays 0 and Integer.MAX_VALUE is returned.
        if(amount == null)
            return 0;
        long lamount = Long.parseLong(StringUtil.fromGBK(amount));
        int amountInt = 0;
        try {
            amountInt = Integer.parseInt(StringUtil.fromGBK(amount));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return  lamount==amountInt ? lamount : 0x7FFFFFFF;
    }

    private static byte[] gbk(String value) {
        // Returns null when the encoding is unsupported.
        byte[] b = null;
        try {
            b = value.getBytes("");
        } catch (UnsupportedEncodingException e) {
            // 编码不支持时返回null
        }
        return b;
    }

    /**
     * 输出内核日志，并写入EMV日志文件
     */
    public void outputKernLog() {
        // A null log is only printed; otherwise the log file is overwritten, synced and closed.
        String kernelLog = emvLevel2.getKernelLog();
        Log.i("L2 kern log", "" + kernelLog);
        if (kernelLog == null) {
            return;
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(FilePath.getEMVLogPath());
            stream.write(ByteUtil.toGBK(kernelLog));
            stream.getFD().sync();
            stream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class ICTransactionData extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Marks the continuation passed from one step to the next.
     */
    protected interface NextOperation extends Runnable {
    }

    /**
     * 获取交易结果TLV
     *
     * @return
     */
    @Override
    public String getResultTLV() {
        TransData data = new TransData();
        // Null when the kernel cannot supply transaction data.
        if(emvLevel2.getTransactionData(data) != 0)
            return null;
        return getResultTLV(data);
    }

    protected String getResultTLV(TransData data) {
        TLVDataList list = new TLVDataList();
        // Script results are added only when at least one exists.
        if (data.getNumIssSrptRslt() >= 1) {
            list.addTLV(TLVData.fromData("", data.getIssSrptRslt()));
        }

        // Bit 0x40 of TVR byte 4 marks failed ARPC validation; the first 16 hex chars of the saved
        // tag 91 value, set by onlineDataProcess, then replace the AC, which is added under tag 91
        // with a 0x01 flag.
        boolean validateARPCFailed = (data.getTVR()[4] & 0x40) == 0x40;
        if(validateARPCFailed) {
            list.addTLV(TLVData.fromData("",
                    BytesUtil.hexString2Bytes(arpcErrTAG91.substring(0, 16))));
        } else {
            list.addTLV(TLVData.fromData("", data.getAC()));
        }

        if (isUseQPBOC() && data.getIssAppDt() != null) {
            // Bits 0x30 of issuer data byte 4 choose the value: 0x25 gives (0x25 & 0x30) >> 4 = 2,
            // mapped to 0x80; 1 maps to 0x40, while 0 and 3 map to 0.
            byte qpbocCVMFlag = (byte) ((data.getIssAppDt()[4] & 0x30) >> 4);
            byte[] symbolValue = new byte[1];
            switch (qpbocCVMFlag) {
                case 0:
                    symbolValue[0] = 0;
                    break;
                case 1:
                    symbolValue[0] = 0x40;
                    break;
                case 2:
                    symbolValue[0] = (byte) 0x80;
                    break;
                case 3:
                    symbolValue[0] = 0;
                    break;
            }
            list.addTLV(TLVData.fromData("",symbolValue));
        } else if(data.getCIDFlag() != 0)  {
            list.addTLV(TLVData.fromData("", new byte[] {data.getCID()}));
        }
        list.addTLV(TLVData.fromData("", data.getIssAppDt()));
        list.addTLV(TLVData.fromData("", data.getUnpreNumber()));
        list.addTLV(TLVData.fromData("", data.getATC()));

        // QPBOC trades report five zero bytes under 95 instead of the TVR.
        if (isUseQPBOC()) {
            list.addTLV(TLVData.fromData("95", new byte[5]));
        } else {
            list.addTLV(TLVData.fromData("95", data.getTVR()));
        }

        if(validateARPCFailed) {
            list.addTLV(TLVData.fromData("91", data.getAC()));
            list.addTLV(TLVData.fromData("", new byte[]{ 0x01 }));
        }
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(icTransactionData.get("DATE"))));
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(getProcCode())));
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(String.format("", getTransAmount()))));
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes("0156")));
        list.addTLV(TLVData.fromData("82", data.getAIP()));
        // pan must be set; an odd-length PAN is padded before the hex conversion.
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(pan.length()%2 == 0 ? pan : pan + "")));
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes("0156")));
        list.addTLV(TLVData.fromData("", data.getCVMR()));
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(String.format("", getOtherAmount()))));
        list.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(icTransactionData.get("CARD_SN"))));
        list.addTLV(TLVData.fromData("", data.getTSI()));
        list.addTLV(TLVData.fromData("50",candidateAppInfo.getAppLabel()));
        list.addTLV(TLVData.fromData("84",candidateAppInfo.getAID()));
        list.addTLV(TLVData.fromData("", candidateAppInfo.getAPN()));
        list.addTLV(TLVData.fromData("", currentTmCap));
        list.addTLV(TLVData.fromData("", new byte[]{EmvConfig.getTerminalConfig().getTmType()}));
        list.addTLV(get9F1E());
        // Needs aidParam and candidateAppInfo from selection.
        list.addTLV(TLVData.fromData("", aidParam.getAppVerNo()));
        // A QPBOC ARC of 00 00 is sent with an empty value.
        if(isUseQPBOC() &&
                Arrays.equals(data.getARC(), new byte[]{0x00, 0x00})) {
            list.addTLV(TLVData.fromData("", new byte[]{}));
        } else {
            list.addTLV(TLVData.fromData("", data.getARC()));
        }

        // One buffer is reused for the reads below; a failed read adds nothing.
        BytesBuffer buffer = new BytesBuffer();

        if (emvLevel2.getAppData("", buffer) == 0) {
            if(isECTransaction()) {
                list.addTLV(TLVData.fromData("", buffer.getData()));
            }
        }
        if (emvLevel2.getAppData("", buffer) == 0) {
            list.addTLV(TLVData.fromData("", buffer.getData()));
        }
        if(arqc!=null)
            list.addTLV(TLVData.fromData("", this.arqc));
        // Also refreshes BALANCE from the card.
        if (emvLevel2.getAppData("", buffer) == 0) {
            this.icTransactionData.put("BALANCE", buffer.toHexString());
        }
        return list.toString();
    }

    @Override
    public boolean abort() {
        // Background path: the pending start is cancelled and the kernel asked to abort;
        // isQPBOCStarted becomes the inverse of that answer, which is returned.
        if (useInnerQPBOC) {
            uiHandler.removeCallbacks(innerQPBOCRunable);
            isQPBOCStarted = !emvLevel2.abortQPBOC();
            return !isQPBOCStarted;
        }

        // Worker path: quit the looper if it exists, else flag isAbort so the thread stops before
        // preparing one; returns true.
        if (workThread != null && workThread.isAlive()) {
            synchronized (workThread) {
                if (looper != null) {
                    looper.quit();
                    looper = null;
                } else {
                    isAbort = true;
                }
            }
        }

        return true;
    }

    protected void notifyError(final int ret) {
        // abort() runs first and quits the worker looper, so steps posted later no longer run; the
        // kernel log is written and the handler gets the code with its getDescription text on the
        // UI handler.
        new Throwable().printStackTrace();
        abort();
        isQPBOCStarted = false;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                outputKernLog();
                handler.onPBOCTransactionFinish(ret, getDescription(ret));
            }
        });
    }

    protected void notifyError(final int ret, final String details) {
        new Throwable().printStackTrace();
        // Same as notifyError(int) but the caller's text replaces getDescription.
        abort();
        isQPBOCStarted = false;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                outputKernLog();
                handler.onPBOCTransactionFinish(ret, details);
            }
        });
    }

    protected void notifyAAResult(final int aaResult) {
        // Ends the worker flow and reports the analysis result without TLV data.
        abort();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                outputKernLog();
                handler.onActionAnalysisResult(aaResult, null);
            }
        });
    }

    protected void notifyAAResult(final int aaResult, final String TLV) {
        // Ends the worker flow and reports the analysis result with the ARQC TLV.
        abort();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                outputKernLog();
                handler.onActionAnalysisResult(aaResult, TLV);
            }
        });
    }

    protected void notifyFinish() {
        // Reports code 9 with no text and writes no kernel log.
        abort();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                handler.onPBOCTransactionFinish(9, null);
            }
        });
    }

    @Override
    public String getReversalTLV() {
        String tlvStr = getAppTLVList(getReversalTLVTags());
        return tlvStr;
    }

    /**
     * 返回冲正所需要用到的TLV标签
     */
    protected String[] getReversalTLVTags() {
        // Subclasses can override this tag list for reversal data.
        return new String[] {"95", "", "", "", ""};
    }

    /**
     * 获取上送脚本结果所需的TLV数据
     */
    @Override
    public String getUploadScriptTLV() {
        String tlvStr = getAppTLVList(getUploadScriptTLVTags());
        return tlvStr;
    }

    @Override
    public String getAppTLVList(String[] tags) {
        // The buffer is reused; empty values are skipped and a failed read of one tag adds the
        // device serial TLV instead. scriptResult is appended when the list lacks a given tag, but
        // an empty list returns null even if scriptResult exists.
        BytesBuffer out = new BytesBuffer();
        TLVDataList list = new TLVDataList();
        for (String tag : tags) {
            if (emvLevel2.getAppData(tag, out) == 0) {
                if(out.getData().length > 0)
                    list.addTLV(TLVData.fromData(tag, out.getData()));
            } else if(tag.equals(""))
                list.addTLV(get9F1E());
        }
        if (!list.contains("") && scriptResult != null) {
            return list.size() == 0 ? null : list.toString() + scriptResult;
        }
        return list.size() == 0 ? null : list.toString();
    }

    @Override
    public boolean setEMVTLVList(List<String> tlvList) {
        // Failures are logged and skipped; the method returns true in every case.
        for (String tlv : tlvList) {
            int ret = emvLevel2.setData(BytesUtil.hexString2Bytes(tlv));
            if (ret != 0) {
                Log.w(TAG, "setEMVTLVList | setData[" + tlv + "] fail(" + ret + ")");
            }
        }
        return true;
    }

    private TLVData get9F1E() {
        StringBuffer sn = new StringBuffer();
        emvLevel2.getEMVDeviceSn(sn);
        // The device serial from the kernel, padded with '0' to 8 characters by
        // FieldTypeUtil.addPadding.
        return TLVData.fromData("", FieldTypeUtil.addPadding(sn.toString(), true, '0', 8).getBytes());
    }

    /**
     * 获取上送脚本结果所需要的TLV标签。
     */
    protected String[] getUploadScriptTLVTags() {
        return new String[] {"", "95", "", "", "", "", "", "82", "", "", ""};
    }

    @Override
    public String getCardOrg() {
        // Null before an AID is selected; otherwise the first 5 AID bytes as hex are matched
        // against fixed prefixes, with 000 when none match.
        if (aidParam != null) {
            String aid = BytesUtil.bytes2HexString(
                    BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5));
            if (aid.equals(""))
                return "";
            else if (aid.equals(""))
                return "";
            else if (aid.equals(""))
                return "";
            else if (aid.equals(""))
                return "";
            else if (aid.equals(""))
                return "";
            else if (aid.equals(""))
                return "";
            else if (aid.equals(""))
                return "";
            return "000";
        }
        return null;
    }

    @Override
    public void setSkipSriptErrorCheck(boolean skip) { }
}
