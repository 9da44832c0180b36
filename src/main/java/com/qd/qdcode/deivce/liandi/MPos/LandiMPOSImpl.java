/*
 * Adapts a Bluetooth card-reader SDK to the IDeviceBlock interface. It connects to the reader,
 * queries its serial numbers, loads the master key and working keys, reads magnetic, contact IC
 * and contactless cards with PIN entry, computes MACs, prints, and keeps small strings in
 * SharedPreferences. init must run first, because nearly every method goes through the mPos handle
 * it creates. Most results arrive on listener callbacks that the SDK invokes. getPANPlain and
 * calMac instead block the calling thread on a CountDownLatch until a callback fires. All keys and
 * the MAC calculation share one key index, masterKeyIndex.
 */
package com.qd.qdcode.deivce.liandi.MPos;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.landicorp.android.mpos.reader.InputPinAndGegetTrackListener;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.PrivaDorMPOS;
import com.landicorp.android.mpos.reader.PrivaDorReader;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.enumbean.DeviceChannelType;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.listener.OnBTDeviceConnectListener;
import com.qd.qdcode.payment.listener.OnCancelReadCardListener;
import com.qd.qdcode.payment.listener.OnDeviceInfoListener;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnReadCardListener;
import com.qd.qdcode.payment.listener.OnScanListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.payment.listener.OnUpdateICParamsListener;
import com.qd.qdcode.print.device.LandiMPosPrint;
import com.qd.qdcode.print.listener.PrintListener;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * 联迪MPOS设备的实现类
 */
public class LandiMPOSImpl implements IDeviceBlock {
    private static final String TAG = "LandiMPOSImpl";
    //主密钥索引
    private byte masterKeyIndex = 0x00 ;
    /**
     * Reader handle created in init and used by every device method; isConnected and the key and
     * card methods dereference it directly, while cancelReadCard and stopPBOC check it for null
     * first.
     */
    private PrivaDorMPOS mPos = null ;
    private Context context;
    /**
     * Name of the SharedPreferences file shared by saveCustomFile, loadCustomFile and
     * deleteCustomFile, so all three see the same key/value store.
     */
    private static final String CUSTOM_FILE = "custom_file";
    /**
     * Holds the last stopPBOC error code as converted by Int2HexStr; getPANPlain's error log
     * prints this field, so it shows whatever stopPBOC stored last, or "0000" if stopPBOC never
     * failed.
     */
    private String result ="0000";
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile LandiMPOSImpl INSTANCE = null;
    /**
     * Prompt text sent to the reader's display while waitingCard waits for a swipe, insert or tap.
     */
    private static final String SWIPE_OR_INSERT_TIP = "请刷卡或插IC卡";
    /**
     * 初始化联迪设备核心类
     *
     * @param context
     */
    @Override
    public void init(Context context) {
        // Kept for the SharedPreferences calls in the custom-file methods.
        this.context = context;
        // The SDK hands out its own instance for this context; calling init again replaces the
        // handle this object uses.
        this.mPos = PrivaDorMPOS.getInstance(context);
    }


    /**
     * 返回单例
     * @return
     */
    public static LandiMPOSImpl getInstance() {
        // First unsynchronized check avoids taking the lock once the instance exists; the second
        // check inside the lock stops two threads that both saw null from creating two instances.
        if (INSTANCE == null) {
            synchronized (LandiMPOSImpl.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LandiMPOSImpl();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public boolean isSmartDevice() {
        // Reports this as an external reader, not a smart terminal with built-in hardware.
        return false;
    }

    @Override
    public boolean isConnected() {
        // Throws if init has not run, since mPos is still null then.
        return mPos.isConnected() ;
    }

    @Override
    public void updateAID(List<String> list, OnUpdateICParamsListener listener) {

    }

    @Override
    public void updateRID(List<String> list, OnUpdateICParamsListener listener) {

    }

    @Override
    public void bindDeviceService() {

    }

    /**
     * 判断设备是否已断开
     * @return 设备未连接时返回true
     */
    private boolean disConnectDevice() {
        // Inverse of isConnected.
        return !mPos.isConnected();
    }

    @Override
    public void destroy() {

    }

   /**
     * 通过蓝牙连接(打开)设备
     *
     * @param identifier 设备唯一标识，蓝牙则是用蓝牙的MAC地址，
     */
    @Override
    public void bindDeviceService(String identifier, final OnBTDeviceConnectListener listener) {
        // When the reader is already connected, the listener gets onSuccess at once and no new
        // Bluetooth open is attempted.
        if(!isConnected()){
            DeviceInfo deviceInfo = new DeviceInfo();
            // The identifier is interpreted as a Bluetooth address because the channel is fixed to
            // BLUETOOTH.
            deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
            deviceInfo.setIdentifier(identifier);
            mPos.openDevice(deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
                @Override
                public void openSucc() {
                    listener.onSuccess();
                }
                @Override
                public void openFail() {
                    // The SDK's open failure carries no detail, so a fixed message is reported.
                    listener.onFail("设备连接失败");
                }
            });
        }else{
            listener.onSuccess();
        }
    }

    @Override
    public void unbindDeviceService(Context mContext) {

    }

    @Override
    public void getDeviceInfo(String channelType, OnDeviceInfoListener listener) {
        // When the reader is not connected, neither listener method is called, so callers waiting
        // on this listener get no answer.
        if(isConnected()){
            mPos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                @Override
                public void onGetDeviceInfoSucc(MPosDeviceInfo posDeviceInfo) {
                    // Only for channel "0019" is a missing clientSN treated as a failure; every
                    // other channel returns the JSON even when pn is empty.
                    if ("0019".equalsIgnoreCase(channelType) && TextUtils.isEmpty(posDeviceInfo.clientSN)) {
                        listener.onFail(null, ResourceUtil.getStringById("no_csn"));
                    } else {
                        // Result is a JSON string such as {"sn":"<deviceSN>","pn":"<clientSN>"}.
                        JSONObject resultMap = new JSONObject();
                        resultMap.put("sn", posDeviceInfo.deviceSN);
                        resultMap.put("pn", posDeviceInfo.clientSN);
                        listener.onSuccess(JSONObject.toJSONString(resultMap));
                    }
                }
                @Override
                public void onError(int i, String s) {
                    listener.onFail(String.valueOf(i), s);
                }
            });

        }

    }

    @Override
    public void getPN(OnDeviceInfoListener listener) {
        // Returns only clientSN from the same device-info query; like getDeviceInfo, it stays
        // silent when not connected.
        if(isConnected()){
            mPos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                @Override
                public void onGetDeviceInfoSucc(MPosDeviceInfo posDeviceInfo) {
                    listener.onSuccess(posDeviceInfo.clientSN);
                }
                @Override
                public void onError(int i, String s) {
                    listener.onFail(String.valueOf(i), s);
                }
            });
        }

    }

    @Override
    public void getSN(OnDeviceInfoListener listener) {
        // Returns only deviceSN; no callback fires when the reader is disconnected.
        if(isConnected()){
            mPos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                @Override
                public void onGetDeviceInfoSucc(MPosDeviceInfo posDeviceInfo) {
                    listener.onSuccess(posDeviceInfo.deviceSN);
                }

                @Override
                public void onError(int i, String s) {
                    listener.onFail(String.valueOf(i),s);
                }
            });
        }

    }

    /**
     * The working keys are loaded strictly one after another: PIN, then track (only when the
     * channel sends one), then MAC. Each load starts only from the previous success callback. The
     * first error stops the chain and reports "message(code)", and onSuccess fires only after all
     * have loaded.
     */
    @Override
    public void loadKey(final String channelType, String enWKPin, final String enWKTrack, final String enWKMac, String enKCVPin, final String enKCVTrack, final String enKCVMac, final OnSignInListener listener) {
        loadPinKey(enWKPin,enKCVPin,new BasicReaderListeners.LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                loadTrackKey(enWKTrack,enKCVTrack,new BasicReaderListeners.LoadTrackKeyListener() {
                    @Override
                    public void onLoadTrackKeySucc() {
                        loadMacKey(channelType,enWKMac,enKCVMac,new BasicReaderListeners.LoadMacKeyListener() {
                            @Override
                            public void onLoadMacKeySucc() {
                                listener.onSuccess();
                            }

                            @Override
                            public void onError(int i, String s) {
                                // The error message and code are joined, so message "timeout" with
                                // code 3 reaches the caller as "timeout(3)".
                                listener.onFail(s + "(" + i + ")");
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        listener.onFail(s + "(" + i + ")");
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                listener.onFail(s + "(" + i + ")");
            }
        });


    }

    private void loadPinKey(String enWKPin, String enKCVPin, BasicReaderListeners.LoadPinKeyListener listener){
        // The check value's hex is appended directly after the encrypted key's hex, and the
        // combined string is decoded and loaded under masterKeyIndex.
        String encrypPinKey = enWKPin + enKCVPin;
        mPos.loadPinKey(masterKeyIndex, SecurityUtil.hexDecode(encrypPinKey), listener);
    }

    private void loadTrackKey(String enWKTrack, String enKCVTrack, BasicReaderListeners.LoadTrackKeyListener listener){
        //渠道未下发磁道密钥时直接下载MAC密钥
        if (TextUtils.isEmpty(enWKTrack)) {
            // Calling the success callback directly keeps loadKey's chain moving on to the MAC key
            // when no track key is sent.
            listener.onLoadTrackKeySucc();
            return;
        }
        String encrypTrackKey = enWKTrack + enKCVTrack;
        mPos.loadTrackKey(masterKeyIndex, SecurityUtil.hexDecode(encrypTrackKey), listener);
    }

    private void loadMacKey(String channelType, String enWKMac, String enKCVMac, BasicReaderListeners.LoadMacKeyListener listener){
        String encrypMacKey = "";
        // For channel "0022" only the first 16 hex characters of the MAC key are kept before the
        // check value is appended; substring throws if enWKMac is shorter than 16 characters or
        // null.
        if ("0022".equalsIgnoreCase(channelType)) {
            encrypMacKey = enWKMac.substring(0, 16);
        } else {
            encrypMacKey = enWKMac;
        }
        encrypMacKey = encrypMacKey + enKCVMac;
        mPos.loadMacKey(masterKeyIndex, SecurityUtil.hexDecode(encrypMacKey), listener);
    }

    @Override
    public void loadMainKey(String keyId, String enKey, final OnMainKeyLoadListener listener) {
        // The master key goes to masterKeyIndex, the same index loadPinKey, loadTrackKey,
        // loadMacKey and calMac pass to the reader.
        mPos.loadMasterKey(masterKeyIndex, SecurityUtil.hexDecode(enKey), new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                listener.OnSuccess();
            }

            @Override
            public void onError(int i, String s) {
                // Only the message is forwarded; the numeric error code is dropped here.
                listener.OnError(s);
            }
        }); //加载主密钥
    }

    @Override
    public void readCard(OrderInfo orderInfo,boolean isPosReady, final OnReadCardListener listener) {
        final String amount = LandiMPosUtil.amountFormat(orderInfo.getTransAmount());   //金额
        final String channelType = orderInfo.getPayChannel();//交易通道
        // Waits for a magnetic, contact IC or contactless card, with WAITCARD_TIMEOUT (30) as the
        // SDK timeout. Every failure along any branch goes through errorListener, so the caller
        // always sees onRead, with state "9000" on success or the numeric error code.
        mPos.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, amount, SWIPE_OR_INSERT_TIP, WAITCARD_TIMEOUT,new BasicReaderListeners.WaitingCardListener() {

            @Override
            public void onError(int i, String s) {
                Log.e(TAG,"设备读卡失败:" + s + "(" + i + ")");
                errorListener(i, s, listener);
            }

            @Override
            public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                String cardtype=cardType.toString();
                Log.d(TAG,"读卡识别成功:" + cardtype);
                // Dispatches on the enum name; a card type other than IC_CARD, MAGNETIC_CARD or
                // RF_CARD produces no callback to the caller.
                if(cardtype.contentEquals("IC_CARD")){
                    /**************************IC卡、CPU卡或者Mspboc卡******************************/
                    final StringBuffer mData = new StringBuffer();
                    final JSONObject responseObj = new JSONObject();
                    StartPBOCParam startPBOCParam = new StartPBOCParam();
                    startPBOCParam.setTransactionType((byte) 0x00);         //交易类型：消费
                    startPBOCParam.setAuthorizedAmount(amount);     //授权金额
                    // Twelve zero digits: no secondary amount.
                    startPBOCParam.setOtherAmount("000000000000");  //其它金额
                    startPBOCParam.setDate(getDate());    //交易日期
                    startPBOCParam.setTime(getTime());     //交易时间
                    startPBOCParam.setForbidContactCard(false);             //不禁止插卡
                    startPBOCParam.setForceOnline(true); 	              //强制联机
                    startPBOCParam.setForbidMagicCard(false);               //不禁用磁条卡
                    startPBOCParam.setForbidContactlessCard(false); 		//不禁止RF卡
                    mPos.startPBOC(startPBOCParam, new BasicReaderListeners.EMVProcessListener() {
                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG,"联迪EMVProcess报错:"+s+"("+i);
                            errorListener(i, s, listener);
                        }

                        @Override
                        public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
                            String cardNo = mPosEMVProcessResult.getPan();
                            // type "01" marks a contact chip read, "00" a magnetic swipe, and "02"
                            // a contactless read.
                            responseObj.put("type", "01");
                            responseObj.put("cardNo", cardNo);
                            responseObj.put("track2", mPosEMVProcessResult.getTrack2());
                            responseObj.put("cardSerialNumber", mPosEMVProcessResult.getPanSerial());
                            mData.append(DeviceUtil.modifyDec00(mPosEMVProcessResult.getTrack2())).append(DeviceUtil.modifyDec00(mPosEMVProcessResult.getExpireData()))
                                    .append(DeviceUtil.modifyDec00(mPosEMVProcessResult.getPanSerial()));
                        }
                    }, new PBOCStartListener() {
                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG,"联迪PBOCStart报错:"+s+"("+i);
                            errorListener(i, s, listener);
                        }

                        @Override
                        public void onPBOCStartSuccess(StartPBOCResult startPBOCResult) {
                            // An all-F PIN block (lowercase, as hexEncode produces here) is
                            // replaced by sixteen zeros before it is appended to mData.
                            String pwdStr = SecurityUtil.hexEncode(startPBOCResult.getPwdData());
                            if ("ffffffffffffffff".equals(pwdStr)) {
                                pwdStr = "0000000000000000";
                            }
                            mData.append(DeviceUtil.modifyDec00(pwdStr)).append(DeviceUtil.modifyDec00(SecurityUtil.hexEncode(startPBOCResult.getICCardData())));
                            responseObj.put("state", "9000");
                            responseObj.put("mData", mData);
                            // onRead is fired from the start callback, so the result holds
                            // whatever the EMV callback had put into responseObj and mData by
                            // then.
                            listener.onRead(responseObj);
                        }
                    });
                }else if(cardtype.contentEquals("MAGNETIC_CARD")){
                    /**************************磁条卡******************************/
                    final JSONObject responseObj = new JSONObject();
                    // For the CUPA and POSP channels the plaintext PAN, then the plaintext tracks,
                    // then the PIN are fetched in nested calls, and cardNo and tracks go into the
                    // result. Other channels use a single combined PIN-and-track call whose result
                    // carries only type, state and mData.
                    if ( DeviceChannelType.CHANEL_TYPE_CUPA.getPayChannel().equals(channelType) || DeviceChannelType.CHANEL_TYPE_POSP.getPayChannel().equals(channelType)) {
                        mPos.getPANPlain(new BasicReaderListeners.GetPANListener() {
                            @Override
                            public void onGetPANSucc(final String cardNo) {
                                mPos.getTrackDataPlain(new BasicReaderListeners.GetTrackDataPlainListener() {

                                    @Override
                                    public void onError(int i, String s) {
                                        Log.e(TAG,"联迪设备PIN输入报错:"+s+"("+i+")");
                                        errorListener(i, s, listener);
                                    }

                                    @Override
                                    public void onGetTrackDataPlainSucc(String s, String s1, String s2) {
                                        //终端返回的明文磁道数据以“=”分隔，改回“D”
                                        final String track2 = s1.replace("=", "D");
                                        // track3 may be absent from the card; it stays null and is
                                        // stored as null.
                                        final String track3 = s2 == null ? null : s2.replace("=", "D");
                                        InputPinParameter inputPinParameter = new InputPinParameter();
                                        // PIN entry waits up to INPUTPIN_TIMEOUT (60) in the SDK's
                                        // unit.
                                        inputPinParameter.setTimeout(INPUTPIN_TIMEOUT);
                                        inputPinParameter.setAmount(amount);
                                        // Passing the plaintext PAN to the PIN call lets the
                                        // reader bind the PIN block to this card.
                                        inputPinParameter.setCardNO(cardNo);
                                        mPos.inputPin(inputPinParameter, new BasicReaderListeners.InputPinListener() {
                                            @Override
                                            public void onError(int i, String s) {
                                                errorListener(i, s, listener);
                                            }

                                            @Override
                                            public void onInputPinSucc(byte[] bytes) {
                                                String pinData = SecurityUtil.hexEncode(bytes);
                                                // Same all-F to all-zero substitution as the IC
                                                // branch.
                                                if ("ffffffffffffffff".equals(pinData)) {
                                                    pinData = "0000000000000000";
                                                }
                                                String mData = DeviceUtil.modifyMagneticCardData(track2, track3, pinData);
                                                responseObj.put("type", "00");
                                                responseObj.put("cardNo", cardNo);
                                                responseObj.put("track2", track2);
                                                responseObj.put("track3", track3);
                                                responseObj.put("state", "9000");
                                                responseObj.put("mData", mData);
                                                listener.onRead(responseObj);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {
                                errorListener(i, s, listener);
                            }
                        });
                    }else{
                        InputPinParameter inputPinParameter = new InputPinParameter();
                        inputPinParameter.setTimeout(INPUTPIN_TIMEOUT);
                        inputPinParameter.setAmount(amount);
                        mPos.inputPinAndGegetTrack(inputPinParameter, new InputPinAndGegetTrackListener() {
                            @Override
                            public void onError(int i, String s) {
                                Log.e(TAG,"联迪设备PIN输入报错:"+s+"("+i+")");
                                errorListener(i, s, listener);
                            }

                            @Override
                            public void onInputPinAndGetTrackSucc(String cardNo,
                                                                  String track2,
                                                                  String track3,
                                                                  String pinData) {
                                // Here the all-F check compares against uppercase
                                // "FFFFFFFFFFFFFFFF" as the combined call returns it; a match
                                // becomes sixteen zeros.
                                String mData = DeviceUtil.modifyMagneticCardData(track2, track3, ("FFFFFFFFFFFFFFFF".equals(pinData)) ? "0000000000000000" : pinData);
                                responseObj.put("type", "00");
                                responseObj.put("state", "9000");
                                responseObj.put("mData", mData);
                                listener.onRead(responseObj);
                            }
                        });


                    }
                }else if(cardtype.contentEquals("RF_CARD")){
                    /**************************非接触IC卡******************************/
                    String date ="";
                    String time ="";
                    // One timestamp is formatted as yyMMddHHmmss so that date and time come from
                    // the same instant: characters 0 to 5 give yyMMdd and 6 to 11 give HHmmss. If
                    // formatting throws, both stay empty strings.
                    try {
                        Date ds = new Date();
                        SimpleDateFormat formatter    = new SimpleDateFormat("yyMMddHHmmss");
                        String dateTime=formatter.format(ds);
                        date=dateTime.substring(0,6);
                        time=dateTime.substring(6,12);
                    }catch (Exception e){}

                    /*
                    * onlineFlag :为联机标志，0：为脱机，1：为联机
                    * tradeType： 交易类型，为1个字节
                    * tradeAmount：交易金额
                    * date：交易日期
                    * time：交易时间
                    * */
                    MPosQPBOCStartTradeParameter parameter = new MPosQPBOCStartTradeParameter();
                    parameter.setOnlineFlag((byte) 0x01);
                    parameter.setTradeType((byte) 0x00);
                    // The same formatted amount string as used for waitingCard and the PIN prompt.
                    parameter.setTradeAmount(amount);
                    parameter.setDate(date);
                    parameter.setTime(time);
                    final JSONObject responseObj = new JSONObject();
                    Log.d(TAG,"开始联迪非接操作...");
                    mPos.qpbocStartTrade(parameter, new BasicReaderListeners.QpbocStartListener() {
                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG,"联迪设备非接获取卡数据报错:" + s );
                            errorListener(i, s, listener);
                        }

                        @Override
                        public void onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade qpbocStartTrade, String ecPin, final String cardNo, final String track2, final String cardSerialNumber, final String expireData, String dataJson) {
                            Log.d(TAG,"联迪设备非接获取卡数据成功");
                            // If any of track2, expiry, PAN serial or ecPin comes back empty, the
                            // read is treated as card-not-present and reported with error code
                            // 8150 instead of card data.
                            if (TextUtils.isEmpty(track2) || TextUtils.isEmpty(expireData) || TextUtils.isEmpty(cardSerialNumber) || TextUtils.isEmpty(ecPin)) {
                                Log.e(TAG,"联迪非接卡片不在位");
                                Log.e(TAG,"错误码：8E50");
                                errorListener(8150, "联迪非接卡片不在位", listener);
                            } else {
                                // When isPosReady is true, no PIN is asked for, and mData is
                                // track2 + expiry + serial + ecPin. Otherwise a PIN is entered and
                                // its block is inserted before ecPin.
                                if (isPosReady) {
                                    Log.d(TAG,"M36读卡成功");
                                    final StringBuffer mData = new StringBuffer();
                                    mData.append(DeviceUtil.modifyDec00(track2)).append(DeviceUtil.modifyDec00(expireData)).append(DeviceUtil.modifyDec00(cardSerialNumber))
                                            .append(DeviceUtil.modifyDec00(ecPin));
                                    responseObj.put("type", "02");
                                    responseObj.put("cardNo", cardNo);
                                    responseObj.put("track2", track2);
                                    responseObj.put("cardSerialNumber", cardSerialNumber);
                                    responseObj.put("state", "9000");
                                    responseObj.put("mData", mData);
                                    listener.onRead(responseObj);
                                }else{
                                    InputPinParameter inputPinParameter = new InputPinParameter();
                                    inputPinParameter.setTimeout(INPUTPIN_TIMEOUT);
                                    inputPinParameter.setAmount(amount);
                                    inputPinParameter.setCardNO(cardNo);
                                    mPos.inputPin(inputPinParameter, new BasicReaderListeners.InputPinListener() {
                                        @Override
                                        public void onError(int i, String s) {
                                            Log.e(TAG,"联迪设备PIN输入报错:" + s);
                                            Log.e(TAG,"错误码："+i);
                                            errorListener(i, s, listener);
                                        }
                                        @Override
                                        public void onInputPinSucc(byte[] bytes) {
                                            // After PIN entry, the type is "02" only for POSP or
                                            // CUPA; other channels label the contactless read
                                            // "01", the same as a contact chip.
                                            if( DeviceChannelType.CHANEL_TYPE_POSP.getPayChannel().equals(channelType) || DeviceChannelType.CHANEL_TYPE_CUPA.getPayChannel().equals(channelType)) {
                                                responseObj.put("type", "02");
                                            }else{
                                                responseObj.put("type", "01");
                                            }

                                            StringBuffer mData = new StringBuffer();
                                            String pinData = SecurityUtil.hexEncode(bytes);
                                            // All-F PIN block becomes sixteen zeros, matching the
                                            // other branches.
                                            if ("ffffffffffffffff".equals(pinData)) {
                                                pinData = "0000000000000000";
                                            }
                                            mData.append(DeviceUtil.modifyDec00(track2)).append(DeviceUtil.modifyDec00(expireData)).append(DeviceUtil.modifyDec00(cardSerialNumber))
                                                    .append(DeviceUtil.modifyDec00(pinData))
                                                    .append(DeviceUtil.modifyDec00(ecPin));
                                            responseObj.put("state", "9000");
                                            responseObj.put("cardNo", cardNo);
                                            responseObj.put("track2", track2);
                                            responseObj.put("cardSerialNumber", cardSerialNumber);
                                            responseObj.put("mData", mData);
                                            listener.onRead(responseObj);
                                        }
                                    });
                                }

                            }
                        }
                    });
                }

            }

            // Progress messages from the reader are ignored.
            @Override
            public void onProgressMsg(String s) {

            }
        });


    }



    @Override
    public void getPANPlain(final OnReadCardListener listener) {
        // Filled by whichever callback fires: state "9000" with data=PAN, or the Int2HexStr form
        // of the error code with msg.
        final JSONObject dataJson = new JSONObject();
        // Latch of one lets the caller's thread wait for exactly one callback, success or error.
        final CountDownLatch startSignal = new CountDownLatch(1);
        BasicReaderListeners.GetPANListener o = new BasicReaderListeners.GetPANListener() {
            @Override
            public void onError(int i, String s) {
                Log.e(TAG,"错误码："+result + ":" + s);
                try {
                    dataJson.put("state", SecurityUtil.Int2HexStr(i, 4));
                    dataJson.put("msg", s);
                    listener.onRead(dataJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted down after onRead, even if building the JSON or onRead threw, so the
                // waiting thread is always released once a callback runs.
                startSignal.countDown();
            }

            @Override
            public void onGetPANSucc(String s) {
                try {
                    dataJson.put("state", "9000");
                    dataJson.put("data", s);
                    listener.onRead(dataJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startSignal.countDown();
            }
        };
        mPos.getPANPlain(o);
        try{
            // Blocks the calling thread until a callback runs; an interrupt is only printed, and
            // the method then returns without waiting further.
            startSignal.await();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }


    @Override
    public void getPANCipher(OnReadCardListener listener) {

    }

    @Override
    public void print(String dataToPrint, String printTitle, int printType, PrintListener listener) {
        // Empty or null content fails before any device call is made.
        if(TextUtils.isEmpty(dataToPrint)){
            listener.OnFail("未检测到打印内容",null);
            return;
        }
        // printType 0 prints a payment slip and 1 prints custom text. Any other value fails
        // without printing.
        switch (printType){
            case 0:
                // The print helper is obtained with the current mPos handle, so printing needs
                // init to have run.
                LandiMPosPrint.getInstance(mPos).printPayment(dataToPrint,listener);
                break;
            case 1:
                LandiMPosPrint.getInstance(mPos).printCustom(dataToPrint,listener);
                break;
            default:
                listener.OnFail("未知的打印类型",null);
                break;
        }

    }



    @Override
    public void cancelReadCard() {
        // Null check makes this callable before init; it then does nothing.
        if (mPos != null) {
            mPos.cancleTrade();
        }
    }

    @Override
    public void stopPBOC(final OnCancelReadCardListener listener) {
        PBOCStopListener PBOCStopListener = new PBOCStopListener() {
            @Override
            public void onError(int i, String s) {
                // Stores the failure code in the shared result field as well as reporting the
                // decimal code to the listener.
                result = SecurityUtil.Int2HexStr(i, 4);
                Log.e(TAG,"PBOCStop错误码：" + result + ":" + s);
                listener.onFail(String.valueOf(i),s);
            }

            @Override
            public void onPBOCStopSuccess() {
                Log.d(TAG,"PBOCStop成功");
                listener.onSuccess();
            }
        };
        // Before init, PBOCStop is never sent and the listener is never called.
        if (mPos != null) {
            mPos.PBOCStop(PBOCStopListener);
        }

    }

    @Override
    public String getDeviceKSN() {
        // Returns null, while getDeviceKSNCipher returns an empty string; callers must handle
        // both.
        return null;
    }

    @Override
    public String getDeviceKSNCipher(String randomFactor) {
        return "";
    }

    /**
     * 由读卡器按ECB方式计算MAC（MAC密钥索引同主密钥），返回MAC的十六进制串
     */
    @Override
    public String calMac(Pos8583 pos8583, String payChannel) {
        // A one-element array lets the anonymous callback hand its value back to this method; on
        // error it stays null, so calMac returns null.
        final String[] mac = new String[1];
        final CountDownLatch macSignal = new CountDownLatch(1);
        // Uses the SDK's second reader instance, not mPos, and MACs the whole packed 8583 message
        // under masterKeyIndex.
        PrivaDorReader.getInstance_2().calculateMacEcb(new MPocCalculateMacDataIn(masterKeyIndex, pos8583.getBytes()), new BasicReaderListeners.CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                // Uppercase hex of the MAC bytes returned by the reader.
                mac[0] = SecurityUtil.hexEncode(bytes).toUpperCase();
                macSignal.countDown();
            }

            @Override
            public void onError(int i, String msg) {
                Log.e(TAG,"联迪设备计算MAC报错:" + msg + "(" + i + ")");
                // Counting down on error too ensures await returns; mac[0] remains null.
                macSignal.countDown();
            }
        });
        try{
            // Blocks until either callback fires; after an interrupt, the current, possibly null,
            // value is returned.
            macSignal.await();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return mac[0];
    }

    /**
     * 自定义文件保存在应用私有存储（init传入的context）
     */
    @Override
    public void saveCustomFile(String fileName, String content) {
        // 空值不覆盖已保存的内容（同P30），删除用deleteCustomFile
        if (!TextUtils.isEmpty(content)) context.getSharedPreferences(CUSTOM_FILE, Context.MODE_PRIVATE).edit().putString(fileName, content).commit();
    }

    @Override
    public String loadCustomFile(String fileName) {
        // Returns null when nothing was saved under fileName or after deleteCustomFile.
        return context.getSharedPreferences(CUSTOM_FILE, Context.MODE_PRIVATE).getString(fileName, null);
    }

    @Override
    public void deleteCustomFile(String fileName) {
        // commit writes synchronously, so a loadCustomFile call right after sees the removal.
        context.getSharedPreferences(CUSTOM_FILE, Context.MODE_PRIVATE).edit().remove(fileName).commit();
    }

    @Override
    public void scan(OnScanListener listener) {

    }

    @Override
    public String getVersion(){
        // No version is reported for this reader; callers get an empty string.
        return "";
    }

    @Override
    public String getDeviceType() {
        // Returns null rather than a type name.
        return null;
    }

    /**
     * Reports failures as {"state":"<decimal code>","msg":...} through onRead, so code 8150
     * arrives as state "8150". This differs from getPANPlain's Int2HexStr form. Exceptions,
     * including any thrown by the caller's onRead, are printed and swallowed.
     */
    private void errorListener(int errorCode, String errorMsg, OnReadCardListener listener) {
        try{
            JSONObject responseObj = new JSONObject();
            responseObj.put("state",String.valueOf(errorCode));
            responseObj.put("msg",errorMsg);
            listener.onRead(responseObj);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取当前日期
     *
     * @return String yyMMdd
     */
    private String getDate() {
        Date now = new Date();
        // A fixed locale keeps the digits and field order stable whatever the device's default
        // locale is; the result is six characters, yyMMdd.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.CHINA);
        return dateFormat.format(now);
    }

    /**
     * 获取当前时间
     *
     * @return String HHmmss
     */
    private String getTime() {
        Date now = new Date();
        // Six-character HHmmss in 24-hour form, read separately from getDate, so the two come from
        // two distinct instants.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.CHINA);
        return timeFormat.format(now);
    }


    /**
     * Card-wait timeout passed to waitingCard. As a compile-time constant, it is usable in methods
     * declared above it.
     */
    private static final int WAITCARD_TIMEOUT = 30;
    /**
     * PIN-entry timeout shared by all three inputPin calls and the combined PIN-and-track call.
     */
    private static final int INPUTPIN_TIMEOUT = 60;
}
