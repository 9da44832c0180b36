/*
 * Adapts a smart POS terminal's ITYSmartPosApi to the IDeviceBlock interface: key loading, CAPK
 * and AID table updates, device identity, stored files, card reading with PIN entry, a contactless
 * wallet APDU exchange, printing, scanning and MAC calculation. init must run first, because every
 * device call goes through the tyApi and mContext it stores. readCard branches on the pay channel.
 * Channel 0195 runs a direct contactless search. Channel 0232 runs a three-step APDU exchange.
 * Every other channel goes through the device's card-read callback and then the PIN pad. Results
 * go back through the caller's listeners, mostly as fastjson JSONObjects whose "state" is "9000"
 * on success or an error code built by errorListener. Channel ids such as 0022, 0170, 0323, 0325
 * and 0081 also choose the key slots, read-card flags and MAC routine.
 */
package com.qd.qdcode.deivce.whty.P30;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.loadkey.LoadKey;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.common.commonutils.SecureRandomUtil;
import com.qd.qdcode.R;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.constants.DeviceTypes;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.listener.OnBTDeviceConnectListener;
import com.qd.qdcode.payment.listener.OnCancelReadCardListener;
import com.qd.qdcode.payment.listener.OnDeviceInfoListener;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnReadCardListener;
import com.qd.qdcode.payment.listener.OnScanListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.payment.listener.OnUpdateICParamsListener;
import com.qd.qdcode.print.device.P30Print;
import com.qd.qdcode.print.listener.PrintListener;
import com.qd.qdcode.utils.AppUtil;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResult;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerConfig;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Every method that touches the device dereferences tyApi, which stays null until init has run;
 * isSmartDevice and isConnected return true without asking the device.
 */
public class TYP30Impl implements IDeviceBlock {
    private static final String TAG = TYP30Impl.class.getSimpleName();

    /**
     * 磁条卡
     */
    public static final int CARD_TYPE_MAG_CARD = 0;
    /**
     * IC卡（接触）
     */
    public static final int CARD_TYPE_IC_CARD_CONTACT = 16;
    /**
     * IC卡（非接）
     */
    public static final int CARD_TYPE_IC_CARD_CONTACTLESS = 32;
    /**
     * 搜卡超时
     */
    public static final int SEARCH_CARD_TIMEOUT = 48;
    /**
     * 搜卡取消
     */
    public static final int SEARCH_CARD_CANCEL = 64;

    /**
     * Device API handle obtained in init from the context; shared by every method and by the
     * callbacks created in standardReadCard.
     */
    private ITYSmartPosApi tyApi;
    /**
     * Used to look up the string resources in failure messages, so init must have run before any
     * failure path is reached.
     */
    private Context mContext;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object; the
     * public constructor still lets other instances exist beside this one.
     */
    private volatile static TYP30Impl INSTANCE;
    /**
     * Only destoryAsyncTask reads or clears this field in this class.
     */
    protected AsyncTask<Object, Object, Object> asyncTask;

    public static final String T5_VE_SD = "31FFF2SD";
    public static final String T5_VE_QB = "31FFF2QB";

    public TYP30Impl() {
    }

    /**
     * Lazily creates the shared instance; callers must still call init on it before use.
     */
    public static TYP30Impl getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (INSTANCE == null) {
            synchronized (TYP30Impl.class) {
                if (INSTANCE == null)
                    INSTANCE = new TYP30Impl();
            }
        }
        return INSTANCE;
    }

    @Override
    public void init(Context context) {
        mContext = context;
        // Must run before any other device method, since they all go through tyApi.
        tyApi = ITYSmartPosApi.get(context);
    }

    @Override
    public boolean isSmartDevice() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Returns true without any check; the bind and unbind methods here do nothing.
        return true;
    }

    @Override
    public void destroy() {
        // Only cancels the pending AsyncTask; tyApi and mContext are kept, so the object stays
        // usable after destroy.
        destoryAsyncTask();
    }

    @Override
    public void bindDeviceService() {
    }

    @Override
    public void bindDeviceService(String device, OnBTDeviceConnectListener onBTDeviceConnectListener) {
    }

    @Override
    public void unbindDeviceService(Context context) {
    }

    @Override
    public void loadKey(final String channelId, String pinKey, String tdKey
            , String macKey, String pinKeyCheck, String tdKeyCheck, String macKeyCheck, final OnSignInListener listener) {
        // Each stays -1 until its install runs; only a return of 0 counts as success.
        int retTd = -1;
        int retPin = -1;
        int retMac = -1;

        // For these four channels the MAC key is cut to its first 16 characters before it is
        // installed; a macKey shorter than 16 characters throws StringIndexOutOfBoundsException
        // here.
        if ("0022".equalsIgnoreCase(channelId) || "0170".equalsIgnoreCase(channelId)
                || "0323".equalsIgnoreCase(channelId) || "0325".equalsIgnoreCase(channelId)) {
            macKey = macKey.substring(0, 16);
        }

        // Channels 0323 and 0325 use the four-argument updateWorkKey and install only the PIN key
        // (index 0) and then the MAC key (index 1); tdKey and tdKeyCheck are ignored.
        if ("0323".equalsIgnoreCase(channelId) || "0325".equalsIgnoreCase(channelId)) {
            retPin = tyApi.updateWorkKey(0, 0, pinKey, pinKeyCheck);
            if (retPin == 0) {
                retMac = tyApi.updateWorkKey(0, 1, macKey, macKeyCheck);
                if (retMac == 0) {
                    // Each install runs only if the one before it returned 0, so onFail names the
                    // first key that failed and later keys are never tried; keys already installed
                    // stay in place.
                    listener.onSuccess();
                } else {
                    listener.onFail("MAC KEY" + mContext.getResources().getString(R.string.lower_installation_failed));
                }
            } else {
                listener.onFail("PIN KEY" + mContext.getResources().getString(R.string.lower_installation_failed));
            }
        } else {
            // All other channels install the TD (1), PIN (2) and MAC (0) keys in that order
            // through the three-argument overload.
            retTd = tyApi.updateWorkKey(1, tdKey, tdKeyCheck);
            if (retTd == 0) {
                retPin = tyApi.updateWorkKey(2, pinKey, pinKeyCheck);
                if (retPin == 0) {
                    retMac = tyApi.updateWorkKey(0, macKey, macKeyCheck);
                    if (retMac == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFail("MAC KEY" + mContext.getResources().getString(R.string.lower_installation_failed));
                    }
                } else {
                    listener.onFail("PIN KEY" + mContext.getResources().getString(R.string.lower_installation_failed));
                }
            } else {
                listener.onFail("TD KEY" + mContext.getResources().getString(R.string.lower_installation_failed));
            }
        }
    }

    @Override
    public void loadMainKey(String channelId, String mainKeyData, OnMainKeyLoadListener onMainKeyLoadListener) {
        // Only a 40-character value is accepted: 32 characters of encrypted main key followed by
        // an 8-character check value. Any other length, or an empty value, returns without calling
        // the listener.
        if (!TextUtils.isEmpty(mainKeyData) && mainKeyData.length() == 40) {
            String mainKey = mainKeyData.substring(0, 32);         // 主密钥（密文）
            LogUtils.logd("主密钥（密文）：" + mainKey);
            String mainKeyCheck = mainKeyData.substring(32);       // 主密钥校验值
            LogUtils.logd("主密钥校验值：" + mainKeyCheck);

            int ret = -1;

            // ret starts at -1, so a channel other than 0170, 0323 or 0325 reaches OnError("-1")
            // without touching the device.
            if ("0170".equalsIgnoreCase(channelId)) {
                ret = tyApi.updateMainKey(mainKey, mainKeyCheck);
            } else if ("0323".equalsIgnoreCase(channelId) || "0325".equalsIgnoreCase(channelId)) {
                // Takes the last 16 characters of the serial number and passes their bytes to
                // LoadKey with the key and check value; a serial number shorter than 16 characters
                // throws here.
                String sn = tyApi.getDeviceSN();
                String sn16 = sn.substring(sn.length() - 16);
                ret = LoadKey.loadMainKey(tyApi, sn16.getBytes(), mainKey.getBytes(), mainKeyCheck.getBytes(), 0);
            }

            // The device status goes to OnError as a string, for example -1 becomes "-1".
            if (ret == 0) {
                onMainKeyLoadListener.OnSuccess();
            } else {
                onMainKeyLoadListener.OnError(String.valueOf(ret));
            }
        }
    }

    @Override
    public void updateRID(List<String> list, OnUpdateICParamsListener onUpdateICParamsListener) {
        LogUtils.logd("公钥信息列表(" + (list == null ? 0 : list.size()) + "):" + list);
        // A null or empty list returns without any listener call and leaves the stored keys as
        // they were.
        if (list != null && list.size() > 0) {
            // The whole table is replaced: existing CAPKs are cleared first, then each hex entry
            // is converted to bytes and added.
            boolean clear = tyApi.clearCAPK();
            if (clear) {
                for (String rid : list) {
                    boolean isSuccess = tyApi.updateCAPK(SecurityUtil.str2bytes(rid));
                    // Stops at the first rejected entry; entries added before it stay loaded and
                    // the rest are skipped, so the device can hold a partial table.
                    if (!isSuccess) {
                        onUpdateICParamsListener.OnError(mContext.getResources().getString(R.string.update_rid_failed));
                        return;
                    }
                }
                onUpdateICParamsListener.OnSuccess();

                // Called after the listener has been told of success; its return value is
                // discarded.
                tyApi.getCAPK();
            } else {
                onUpdateICParamsListener.OnError(mContext.getResources().getString(R.string.update_rid_failed));
            }
        }
    }

    @Override
    public void updateAID(List<String> list, OnUpdateICParamsListener onUpdateICParamsListener) {
        LogUtils.logd("参数信息列表(" + (list == null ? 0 : list.size()) + "):" + list);
        // Same flow as updateRID, applied to the AID table: a null or empty list is ignored, the
        // table is cleared first, and the loop stops at the first failed entry.
        if (list != null && list.size() > 0) {
            boolean clear = tyApi.clearAID();
            if (clear) {
                for (String aid : list) {
                    boolean isSuccess = tyApi.updateAID(SecurityUtil.str2bytes(aid));
                    if (!isSuccess) {
                        onUpdateICParamsListener.OnError(mContext.getResources().getString(R.string.update_aid_failed));
                        return;
                    }
                }
                onUpdateICParamsListener.OnSuccess();

                // Return value discarded, as in updateRID.
                tyApi.getAID();
            } else {
                onUpdateICParamsListener.OnError(mContext.getResources().getString(R.string.update_aid_failed));
            }
        }
    }

    @Override
    public void getDeviceInfo(String channelId, OnDeviceInfoListener listener) {
        String sn = tyApi.getDeviceSN();
        // An empty or null serial number goes to onFail with a null first argument and the
        // no_device_sn message.
        if (TextUtils.isEmpty(sn)) {
            listener.onFail(null, ResourceUtil.getStringById("no_device_sn"));
        } else {
            JSONObject object = new JSONObject();
            // Only the serial number is reported here; "pn" is sent as an empty string, unlike
            // getPN, which queries the device. A serial number X gives {"sn":"X","pn":""}.
            object.put("sn", sn);
            object.put("pn", "");
            String json = JSONObject.toJSONString(object);
            listener.onSuccess(json);
        }
    }

    @Override
    public String getDeviceKSN() {
        String sn = "";
        // The device KSN is read twice; when it is empty, the fixed 24-digit value below is
        // returned instead.
        if (!TextUtils.isEmpty(tyApi.getDeviceKSN())) {
            sn = tyApi.getDeviceKSN();
        } else {
            sn = "000024043902150100024736";
        }
        return sn;
    }

    @Override
    public String getDeviceKSNCipher(String randomFactor) {
        // Returns "" when the given random factor or the device KSN is empty, or when encryption
        // reports a non-zero status.
        if (!TextUtils.isEmpty(randomFactor)) {
            String deviceKSN = tyApi.getDeviceKSN();
            if (!TextUtils.isEmpty(deviceKSN)) {
                OperationResult result = tyApi.encryptKSN(deviceKSN, randomFactor);
                if (result.getStatusCode() == 0) {
                    // The data string of a status-0 result is turned into bytes and hex-encoded,
                    // so each character of it becomes two hex digits.
                    return SecurityUtil.hexEncode(result.getData().getBytes());
                }
            }
        }
        return "";
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getDeviceType() {
        return DeviceTypes.EQUI_P30;
    }

    @Override
    public void getPN(OnDeviceInfoListener devicePNListener) {
        // Unlike getDeviceInfo, getPN and getSN pass the device value straight to onSuccess
        // without an empty check.
        devicePNListener.onSuccess(tyApi.getDevicePN());
    }

    @Override
    public void getSN(OnDeviceInfoListener deviceSNListener) {
        deviceSNListener.onSuccess(tyApi.getDeviceSN());
    }

    @Override
    public void getPANCipher(OnReadCardListener pandCipherListener) {
    }

    @Override
    public void getPANPlain(OnReadCardListener onPandPlainListener) {
    }

    @Override
    public String loadCustomFile(String key) {
        // Reads from the same key space that saveCustomFile writes and deleteCustomFile removes
        // from.
        return tyApi.loadSysFile(key);
    }

    @Override
    public void saveCustomFile(String key, String value) {
        // An empty or null value is not saved, so whatever was stored under that key stays; the
        // false flag is passed unchanged to saveSysFile.
        if (!TextUtils.isEmpty(value)) tyApi.saveSysFile(key, value, false);
    }

    @Override
    public void deleteCustomFile(String key) {
        boolean result = tyApi.deleteSysFile(key);
        // The delete result is only logged; the caller gets no sign of failure.
        LogUtils.logd("是否删除" + key + "：" + result);
    }

    @Override
    public void readCard(OrderInfo orderInfo, boolean isQuickFlag, final OnReadCardListener onReadCardListener) {
        // The amount string is passed on unchanged; the standard path later parses it with
        // Long.parseLong, so it must hold only digits.
        String amount = orderInfo.getTransAmount();

        // Channels 0195 and 0232 use a direct contactless search; every other channel goes through
        // the kernel read with PIN entry.
        if ("0195".equalsIgnoreCase(orderInfo.getPayChannel())) {
            SPDBankChannel(tyApi, onReadCardListener);
        } else if ("0232".equalsIgnoreCase(orderInfo.getPayChannel())) { // 数字货币
            DCEPWalletChannel(tyApi, amount, orderInfo.getWalletId(), onReadCardListener);
        } else {
            standardReadCard(tyApi, orderInfo.getPayChannel(), amount, isQuickFlag, onReadCardListener);
        }
    }

    @Override
    public void cancelReadCard() {
        // Stops a startSearchCard search, as used by the 0195 and 0232 paths; stopPBOC calls
        // cancelReadCard, which belongs to the readCard path.
        tyApi.stopSearchCard();
    }

    @Override
    public void stopPBOC(OnCancelReadCardListener onCancelReadCardListener) {
        // The listener argument is never called.
        tyApi.cancelReadCard();
    }

    private void standardReadCard(final ITYSmartPosApi tyApi, final String payChannel, final String transAmount, final boolean isQuickFlag, final OnReadCardListener onReadCardListener) {
        // The first flag is false for channels 0323 and 0325 and true for all others; the other
        // two flags are always true.
        tyApi.setReadCardConfig("0323".equalsIgnoreCase(payChannel) || "0325".equalsIgnoreCase(payChannel) ? false : true, true, true);

        // Passes the amount and a yyyyMMddHHmmss timestamp from getCurrentDate; the result arrives
        // in onReadCard below, on the device's callback.
        tyApi.readCard(transAmount, getCurrentDate(), (byte) 0, (byte) 60, new CardReaderListener() {
            @Override
            public void onReadCardType(CardInfo cardInfo) {
                Log.d(TAG, "--onReadCardType--");
                Log.d(TAG, "CardInfo:" + cardInfo.toString());
            }

            @Override
            public void onReadCard(final CardInfo cardInfo) {
                Log.d(TAG, "--onReadCard--");
                Log.d(TAG, "CardInfo:" + cardInfo.toString());
                String state = cardInfo.getResponseStatus();
                // Status "00" goes on to quick pay or PIN entry. "02" maps to 7001 (cancel) and
                // "01" to 7002 (timeout). Any other status is parsed as an integer code, so a
                // non-numeric status throws NumberFormatException.
                if ("00".equalsIgnoreCase(state)) {
                    // The PIN must be exactly 6 digits; the amount is the parsed transAmount, for
                    // example "100" becomes 100L.
                    PinPadConfig pinPadConfig = PinPadConfig.create();
                    pinPadConfig.setCardNum(cardInfo.getCardNo());
                    pinPadConfig.setAmount(Long.parseLong(transAmount));
                    pinPadConfig.setTimeout(60);
                    pinPadConfig.setMinLen(6);
                    pinPadConfig.setMaxLen(6);
                    pinPadConfig.isTurnOnSound(false);
                    pinPadConfig.isDisplayBar(true);

                    // These channels use PIN key index 0; other channels keep the PinPadConfig
                    // default.
                    if ("0323".equalsIgnoreCase(payChannel) || "0325".equalsIgnoreCase(payChannel)) {
                        pinPadConfig.setKeyIndex(0);
                    }

                    // Card type "03" with isQuickFlag skips the PIN pad. The reply has type "02",
                    // isFree true, an empty pinBlock and the track 2 value as read, and no mData
                    // or track3.
                    if (cardInfo.getCardType().equalsIgnoreCase("03") && isQuickFlag) {
                        String encTrack2 = cardInfo.getEncTrack2();

                        JSONObject object = new JSONObject();
                        object.put("type", "02");
                        object.put("cardNo", cardInfo.getCardNo());
                        object.put("icData55", cardInfo.getIcData55());
                        object.put("track2", encTrack2);
                        object.put("pinBlock", "");
                        object.put("isFree", true);
                        object.put("state", "9000");
                        object.put("cardValidThru", cardInfo.getCardValidThru());
                        object.put("cardSerialNumber", cardInfo.getCardSequence());

                        onReadCardListener.onRead(object);
                    } else {
                        tyApi.startPinPad(pinPadConfig, new PinPadResultListener() {
                            @Override
                            public void onGetPinPadResult(PinPadResult pinPadResult) {
                                // Code 0 builds the success reply; -1, -2 and 1 map to 8002
                                // (cancelled), 8003 (timeout) and 8004 (empty PIN). Any other code
                                // sends nothing to the listener.
                                switch (pinPadResult.getResultCode()) {
                                    case 0:
                                        String encryptedPINBlock = pinPadResult.getPinBlock();
                                        StringBuffer mData = new StringBuffer();

                                        JSONObject object = new JSONObject();

                                        String cardType = cardInfo.getCardType();

                                        String encTrack2 = cardInfo.getEncTrack2();
                                        String encTrack3 = "";

                                        // Card types map to reply types this way: "01" (magnetic)
                                        // gives "00", "02" gives "01", and "03" gives "02". Any
                                        // other card type gets no type, no IC fields and an empty
                                        // mData.
                                        if (cardType.equalsIgnoreCase("01")) { // 磁条卡
                                            encTrack3 = cardInfo.getEncTrack3();

                                            // For magnetic cards the track data is encrypted again
                                            // on the device before it goes into mData, while the
                                            // reply's track2 and track3 fields keep the values as
                                            // read.
                                            String track2Cipher = getTrack2Cipher(encTrack2);
                                            String track3Cipher = getTrack3Cipher(encTrack3);

                                            mData.append(DeviceUtil.modifyMagneticCardData(track2Cipher, track3Cipher, encryptedPINBlock));

                                            object.put("type", "00");
                                        } else if (cardType.equalsIgnoreCase("02") || cardType.equalsIgnoreCase("03")) { // ic卡
                                            // An all-F PIN block is replaced by sixteen zeros
                                            // before it is used in mData and pinBlock.
                                            if ("ffffffffffffffff".equals(encryptedPINBlock)) encryptedPINBlock = "0000000000000000";

                                            // mData order is fixed: track 2, expiry, card
                                            // sequence, PIN block, field 55, each passed through
                                            // modifyDec00. The entered PIN block is always
                                            // included in mData and pinBlock.
                                            mData.append(DeviceUtil.modifyDec00(encTrack2)); // track
                                            mData.append(DeviceUtil.modifyDec00(cardInfo.getCardValidThru())); // 有效期
                                            mData.append(DeviceUtil.modifyDec00(cardInfo.getCardSequence())); // 序列号
                                            mData.append(DeviceUtil.modifyDec00(encryptedPINBlock)); // PIN
                                            mData.append(DeviceUtil.modifyDec00(cardInfo.getIcData55())); // ICData55

                                            object.put("type", cardType.equalsIgnoreCase("02") ? "01" : "02");
                                            object.put("icData55", cardInfo.getIcData55());
                                            object.put("cardValidThru", cardInfo.getCardValidThru());
                                            object.put("cardSerialNumber", cardInfo.getCardSequence());
                                        }

                                        object.put("cardNo", cardInfo.getCardNo());
                                        object.put("track2", encTrack2);
                                        // Stays "" for IC cards; for magnetic cards it holds the
                                        // track 3 value as read, which may be null.
                                        object.put("track3", encTrack3);
                                        object.put("pinBlock", encryptedPINBlock);
                                        object.put("isFree", false);
                                        object.put("state", "9000");

                                        // The StringBuffer itself is stored, not a String copy of
                                        // it.
                                        object.put("mData", mData);

                                        onReadCardListener.onRead(object);
                                        break;
                                    case -1:
                                        errorListener(8002, mContext.getResources().getString(R.string.pin_input_cancel), onReadCardListener);
                                        break;
                                    case -2:
                                        errorListener(8003, mContext.getResources().getString(R.string.pin_input_timeout), onReadCardListener);
                                        break;
                                    case 1:
                                        errorListener(8004, mContext.getResources().getString(R.string.pin_input_empty), onReadCardListener); break;
                                }
                            }

                            @Override
                            public void onKeyDown(int countRemained) {
                            }
                        });
                    }
                } else if ("02".equalsIgnoreCase(state)) {
                    errorListener(7001, mContext.getResources().getString(R.string.read_card_cancel), onReadCardListener);
                } else if ("01".equalsIgnoreCase(state)) {
                    errorListener(7002, mContext.getResources().getString(R.string.read_card_timeout), onReadCardListener);
                } else {
                    errorListener(Integer.parseInt(state), mContext.getResources().getString(R.string.read_card_failed), onReadCardListener);
                }
            }
        });
    }

    private String getTrack2Cipher(String track2) {
        // Pads with padding00 before encryption with mode 2; the data string is returned without
        // checking the status code.
        track2 = SecurityUtil.padding00(track2);
        OperationResult encryptData = tyApi.encryptData(2, GPMethods.str2bytes(track2), 0, new byte[][]{});
        return encryptData.getData();
    }

    private String getTrack3Cipher(String track3) {
        String trackCipher = null;
        // An empty or null track 3 returns null without calling the device.
        if (!TextUtils.isEmpty(track3)) {
            trackCipher = SecurityUtil.padding00(track3);
            Log.d(TAG, "track3明文补00，长度：" + trackCipher.length());
            OperationResult encryptData = tyApi.encryptData(2, GPMethods.str2bytes(trackCipher), 0, new byte[][]{});
            trackCipher = encryptData.getData();
        }
        return trackCipher;
    }

    private void SPDBankChannel(final ITYSmartPosApi tyApi, final OnReadCardListener onReadCardListener) {
        // Contactless-only search; the return value is either one of the card type constants or
        // SEARCH_CARD_TIMEOUT or SEARCH_CARD_CANCEL, and it is handled directly rather than
        // through a callback.
        int state = tyApi.startSearchCard(false, false, true, 60);
        switch (state) {
            // Timeout and cancel reuse the 7002 and 7001 codes of the standard path. Magnetic and
            // contact cards are rejected with the raw state (0 or 16) as the code, and an unknown
            // state is passed through as the code.
            case SEARCH_CARD_TIMEOUT: errorListener(7002, mContext.getResources().getString(R.string.read_card_timeout), onReadCardListener); break;
            case SEARCH_CARD_CANCEL: errorListener(7001, mContext.getResources().getString(R.string.read_card_cancel), onReadCardListener); break;
            case CARD_TYPE_MAG_CARD:
            case CARD_TYPE_IC_CARD_CONTACT: errorListener(state, mContext.getResources().getString(R.string.unsupported_card_types), onReadCardListener); break;
            // Only a contactless card goes on to schoolProcess.
            case CARD_TYPE_IC_CARD_CONTACTLESS: schoolProcess(tyApi, onReadCardListener); break;
            default: errorListener(state, mContext.getResources().getString(R.string.read_card_failed), onReadCardListener); break;
        }
    }

    private void DCEPWalletChannel(final ITYSmartPosApi tyApi, final String transAmount, final String walletId, final OnReadCardListener onReadCardListener) {
        // Same search and state mapping as SPDBankChannel; only a contactless card goes on to
        // dcepWallet with the amount and wallet id.
        int state = tyApi.startSearchCard(false, false, true, 60);
        switch (state) {
            case SEARCH_CARD_TIMEOUT: errorListener(7002, mContext.getResources().getString(R.string.read_card_timeout), onReadCardListener); break;
            case SEARCH_CARD_CANCEL: errorListener(7001, mContext.getResources().getString(R.string.read_card_cancel), onReadCardListener); break;
            case CARD_TYPE_MAG_CARD:
            case CARD_TYPE_IC_CARD_CONTACT: errorListener(state, mContext.getResources().getString(R.string.unsupported_card_types), onReadCardListener); break;
            case CARD_TYPE_IC_CARD_CONTACTLESS: dcepWallet(tyApi, transAmount, walletId, onReadCardListener); break;
            default: errorListener(state, mContext.getResources().getString(R.string.read_card_failed), onReadCardListener); break;
        }
    }

    private void dcepWallet(final ITYSmartPosApi tyApi, final String transAmount, final String walletId, final OnReadCardListener onReadCardListener) {
        // Random 8-character serial that goes into the payment command below.
        String serial = SecureRandomUtil.serial(8);

        // One JSONObject is reused for the single reply that is sent; each failure path fills in
        // state and msg, calls onRead and then ends.
        JSONObject object = new JSONObject();
        // First of three APDU exchanges; each later step runs only if the response before it ended
        // in 9000.
        OperationResult result = tyApi.transmitRF(GPMethods.str2bytes("00A4040009A00000087249000000"));   // 选择数字钱包应用
        String retApdu = result.getData();                      // 应用返回APDU
        // An empty response is reported with state -1, -2 or -3 for steps 1, 2 and 3, so the
        // caller can tell which exchange got no answer.
        if (TextUtils.isEmpty(retApdu)) { // 验证失败：无回应
            try {
                object.put("state", "-1");
                object.put("msg", "读卡失败");
                onReadCardListener.onRead(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // The status word is the last 4 hex characters of the response; a non-empty response
        // shorter than 4 characters throws here.
        String sw = retApdu.substring(retApdu.length() - 4);    // 9000表示成功
        Log.d(TAG, "选择应用返回：" + retApdu);

        if ("9000".equalsIgnoreCase(sw)) { // 如果应用返回指令成功，执行特征协商
            result = tyApi.transmitRF(GPMethods.str2bytes("807300002475225F5201005F5301045F5604020100065F58030005005F2701005F5901015F57020001"));
            retApdu = result.getData();                         // 特征协商返回APDU
            if (TextUtils.isEmpty(retApdu)) { // 验证失败：无回应
                try {
                    object.put("state", "-2");
                    object.put("msg", "读卡失败");
                    onReadCardListener.onRead(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            Log.d(TAG, "特征协商返回：" + retApdu);
            sw = retApdu.substring(retApdu.length() - 4);       // 9000表示成功
            if ("9000".equalsIgnoreCase(sw)) { // 如果特征协商指令成功，执行单离线支付
                // 钱包ID + 交易金额 + 随机序列 + 保留字
                result = tyApi.transmitRF(GPMethods.str2bytes("8052" + "01" + "0013" + walletId + AppUtil.hexWithLeftPadding(transAmount) + serial + "01"));

                retApdu = result.getData();                         // 单离线支付返回APDU
                if (TextUtils.isEmpty(retApdu)) { // 验证失败：无回应
                    try {
                        object.put("state", "-3");
                        object.put("msg", "读卡失败");
                        onReadCardListener.onRead(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                Log.d(TAG, "单离线支付：" + retApdu);
                sw = retApdu.substring(retApdu.length() - 4);       // 9000表示成功
                if ("9000".equalsIgnoreCase(sw)) { // 如果单离线支付指令成功，交易成功
                    try {
                        // The whole final response, status word included, is returned as authApdu.
                        object.put("authApdu", retApdu);            // 验证授权APDU
                        object.put("state", "9000");
                        onReadCardListener.onRead(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The search is stopped only on this success path, even if onRead throws;
                        // on the failure paths the caller must stop it through cancelReadCard.
                        tyApi.stopSearchCard();
                    }
                } else {
                    try {
                        // A non-9000 status word is returned as state, with a message naming the
                        // step.
                        object.put("state", sw);
                        object.put("msg", "离线支付失败");
                        onReadCardListener.onRead(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    object.put("state", sw);
                    object.put("msg", "特征协商失败");
                    onReadCardListener.onRead(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                object.put("state", sw);
                object.put("msg", "选择应用失败");
                onReadCardListener.onRead(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the shared failure reply {"state": code, "msg": message}, for example 7002 becomes
     * "7002". An exception from the listener is caught and printed, not rethrown.
     */
    private void errorListener(int code, String message, OnReadCardListener onReadCardListener) {
        try {
            JSONObject object = new JSONObject();
            object.put("state", String.valueOf(code));
            object.put("msg", message);
            onReadCardListener.onRead(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void schoolProcess(final ITYSmartPosApi tyApi, final OnReadCardListener onReadCardListener) {
    }

    @Override
    public void print(String printData, String bitmapString, int printType, PrintListener listener) {
        // Empty or null print data fails before the printer is used.
        if (TextUtils.isEmpty(printData)) {
            listener.OnFail(mContext.getResources().getString(R.string.print_content_empty), null);
            return;
        }
        // Type 0 prints a payment receipt with the optional bitmap and type 1 prints custom
        // content; any other type fails with print_type_unknown.
        switch (printType) {
            case 0:
                P30Print.getInstance(tyApi).printPayment(printData, bitmapString, listener); break;
            case 1:
                P30Print.getInstance(tyApi).printCustom(printData, listener); break;
            default:
                listener.OnFail(mContext.getResources().getString(R.string.print_type_unknown), null);
        }
    }

    @Override
    public void scan(final OnScanListener listener) {
        // Camera 0 with the flash on, 60 as the timeout and the camera icon shown.
        ScannerConfig config = ScannerConfig.create().setScanCameraId(0).isFlashOn(true).setTimeout(60).isShowCamaraIcon(true);
        tyApi.startScan(config, new ScanResultListener() {
            @Override
            public void onScanResult(ScanResult result) {
                String data = result.getQrContent();
                int resultCode = result.getResultCode();
                // The result code goes to the listener as a string with the QR content, whatever
                // the code is; the caller decides what counts as success.
                listener.onResult(String.valueOf(resultCode), data);
            }
        });
    }

    @Override
    public String calMac(Pos8583 POSP, String payChannel) {
        // The channel picks the MAC routine: 0022 and 0170 use the two-argument calculateMac, 0323
        // and 0325 use the overload with key type 1, and 0081 uses the chained calMacPOSP. Any
        // other channel gets null.
        if ("0022".equalsIgnoreCase(payChannel) || "0170".equalsIgnoreCase(payChannel)) {
            return calMacCUPA(POSP);
        } else if ("0323".equalsIgnoreCase(payChannel) || "0325".equalsIgnoreCase(payChannel)) {
            return calMacCUPA(1, POSP);
        }
        else if ("0081".equalsIgnoreCase(payChannel)) {
            return calMacPOSP(POSP);
        }
        return null;
    }

    private String calMacCUPA(Pos8583 POSP) {
        OperationResult mac = tyApi.calculateMac(POSP.getBytes(), 0);
        // Returns the device's data string without checking its status code.
        return mac.getData();
    }

    private String calMacCUPA(int keyType, Pos8583 POSP) {
        OperationResult mac = tyApi.calculateMac(keyType, POSP.getBytes(), 0);
        return mac.getData();
    }

    private String calMacPOSP(Pos8583 POSP) {
        // 结果
        String calMacResult = "";
        try {
            String mMsgType = "";

            // Each field is read as a string with its spaces removed; a null or empty field is
            // left out of the MAC input entirely.
            byte[] temp = POSP.getMsgType();
            if (temp != null) {
                mMsgType = SecurityUtil.hexEncode(temp).replace(" ", "");
            }
            String mProcessCode = POSP.getFieldAsString(3);
            if (mProcessCode != null) {
                mProcessCode = mProcessCode.replace(" ", "");
            }
            String mAmount = POSP.getFieldAsString(4);
            if (mAmount != null) {
                mAmount = mAmount.replace(" ", "");
            }
            String mTrace = POSP.getFieldAsString(11);
            if (mTrace != null) {
                mTrace = mTrace.replace(" ", "");
            }
            String mLocalTime = POSP.getFieldAsString(12);
            if (mLocalTime != null) {
                mLocalTime = mLocalTime.replace(" ", "");
            }
            String mLocalDate = POSP.getFieldAsString(13);
            if (mLocalDate != null) {
                mLocalDate = mLocalDate.replace(" ", "");
            }
            String mServiceCondition = POSP.getFieldAsString(25);
            if (mServiceCondition != null) {
                mServiceCondition = mServiceCondition.replace(" ", "");
            }
            // 32域前补两位长度
            String mAcquirerId = POSP.getFieldAsString(32);
            // Example: field 32 "12345678" becomes "0812345678", a two-digit length followed by
            // the value; an empty field gets no prefix and is then skipped.
            if (mAcquirerId != null) {
                mAcquirerId = mAcquirerId.replace(" ", "");
                if (mAcquirerId.length() > 0) {
                    mAcquirerId = StringUtil.getLeftZeroNumString(""
                            + mAcquirerId.length(), 2)
                            + mAcquirerId;
                }
            }
            String mAuthCode = POSP.getFieldAsString(38);
            if (mAuthCode != null) {
                mAuthCode = mAuthCode.replace(" ", "");
            }
            String mResponseCode = POSP.getFieldAsString(39);
            if (mResponseCode != null) {
                mResponseCode = mResponseCode.replace(" ", "");
            }
            String mTerminalId = POSP.getFieldAsString(41);
            if (mTerminalId != null) {
                mTerminalId = mTerminalId.replace(" ", "");
            }
            String mMerchantId = POSP.getFieldAsString(42);
            if (mMerchantId != null) {
                mMerchantId = mMerchantId.replace(" ", "");
            }
            // 44域前补两位长度
            String mAdditionalResponse = POSP.getFieldAsString(44);
            if (mAdditionalResponse != null) {
                mAdditionalResponse = mAdditionalResponse.replace(" ", "");
                if (mAdditionalResponse.length() > 0) {
                    mAdditionalResponse = StringUtil.getLeftZeroNumString(""
                            + mAdditionalResponse.length(), 2)
                            + mAdditionalResponse;
                }
            }
            String mField61 = POSP.getFieldAsString(61);
            if (mField61 != null) {
                mField61 = mField61.replace(" ", "");
            }
            // Fields are joined in a fixed order (message type, 3, 4, 11, 12, 13, 25, 32, 38, 39,
            // 41, 42, 44, 61) with single spaces, and trim removes the last one. The spaces
            // between fields are part of the MAC input.
            String mergeString = (TextUtils.isEmpty(mMsgType) ? "" : mMsgType + " ")
                    + (TextUtils.isEmpty(mProcessCode) ? "" : mProcessCode + " ")
                    + (TextUtils.isEmpty(mAmount) ? "" : mAmount + " ")
                    + (TextUtils.isEmpty(mTrace) ? "" : mTrace + " ")
                    + (TextUtils.isEmpty(mLocalTime) ? "" : mLocalTime + " ")
                    + (TextUtils.isEmpty(mLocalDate) ? "" : mLocalDate + " ")
                    + (TextUtils.isEmpty(mServiceCondition) ? "" : mServiceCondition + " ")
                    + (TextUtils.isEmpty(mAcquirerId) ? "" : mAcquirerId + " ")
                    + (TextUtils.isEmpty(mAuthCode) ? "" : mAuthCode + " ")
                    + (TextUtils.isEmpty(mResponseCode) ? "" : mResponseCode + " ")
                    + (TextUtils.isEmpty(mTerminalId) ? "" : mTerminalId + " ")
                    + (TextUtils.isEmpty(mMerchantId) ? "" : mMerchantId + " ")
                    + (TextUtils.isEmpty(mAdditionalResponse) ? "" : mAdditionalResponse + " ")
                    + (TextUtils.isEmpty(mField61) ? "" : mField61 + " ");
            mergeString = mergeString.trim();
            byte[] dataSrc = mergeString.getBytes();
            // 补齐8字节
            int fillLengthMismatch = dataSrc.length % 8;
            // fillLength is the number of bytes copied into the last group. For example, 20 bytes
            // give a remainder of 4, so there are 3 groups, and the last holds 4 data bytes
            // followed by 4 zero bytes from the new array; 16 bytes give 2 full groups.
            int fillLength = 8;
            if (fillLengthMismatch > 0) {
                fillLength = fillLengthMismatch;
            }
            int byteGroup = dataSrc.length / 8;
            if (fillLengthMismatch > 0) {
                byteGroup = byteGroup + 1;
            }
            // 分割
            byte[][] buff = new byte[byteGroup][8];
            for (int i = 0; i < byteGroup; i++) {
                int length = 8;
                if (i == (byteGroup - 1)) {
                    length = fillLength;
                }
                System.arraycopy(dataSrc, i * 8, buff[i], 0, length);
            }
            // 计算MAC，按8字节分组，每组与上一结果异或后加密
            byte[] tempXor = new byte[8];// 异或后数据，初始化为0
            // Chained like CBC: tempXor starts as eight zero bytes, each group is XORed with the
            // previous result and encrypted, and the last result is kept.
            for (int i = 0; i < byteGroup; i++) {
                byte[] temp1 = SecurityUtil.xor(tempXor, buff[i]);
                // Each round XORs the next group into the previous result and encrypts it with
                // encryptData mode 4. The returned hex string is decoded, and those bytes feed the
                // next round.
                tempXor = SecurityUtil.str2bytes(tyApi.encryptData(4, temp1, 0, new byte[][]{}).getData());
            }
            // 取前4字节
            tempXor = Arrays.copyOfRange(tempXor, 0, 4);
            // The first 4 bytes are hex-encoded, then passed through asciiToHex before they are
            // returned.
            calMacResult = SecurityUtil.hexEncode(tempXor);
            calMacResult = SecurityUtil.asciiToHex(calMacResult);
        } catch (Exception e) {
            // Any exception while the fields are read or the blocks are encrypted makes the method
            // return "" instead of a MAC.
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            return "";
        }
        return calMacResult;
    }

    public void destoryAsyncTask() {
        // Cancels with interruption only if the task is not already cancelled; the field is
        // cleared either way, so calling this twice is harmless.
        if (this.asyncTask != null && !this.asyncTask.isCancelled()) {
            this.asyncTask.cancel(true);
        }
        this.asyncTask = null;
    }

    private String getCurrentDate() {
        // Returns a 14-digit yyyyMMddHHmmss string in the device's default time zone, or null if
        // formatting throws.
        String currentTime = null;
        try {
            GregorianCalendar c = new GregorianCalendar();
            Date d = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            currentTime = sdf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentTime;
    }
}
