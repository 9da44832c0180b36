/*
 * Implements the IDeviceBlock interface for a card payment terminal, using the device SDK's
 * service login, system information, pinpad and PBOC engine. A caller gets the singleton and calls
 * init with a Context, which creates the PBOC engine and pinpad and logs in to the device service;
 * after that the object serves device info, key loading, card reading, MAC calculation and
 * printing. readCard waits for a swiped, inserted or tapped card. A swipe goes straight to online
 * PIN entry, while chip and contactless cards run a PBOC flow whose online-process callback starts
 * PIN entry; results and errors both reach the caller as JSON through OnReadCardListener.onRead.
 * loadMainKey writes the master key, loadKey loads and KCV-checks the working keys, and calMac
 * computes channel-specific MACs with the key loaded at number 108. The pinpad is shared state:
 * several paths open it if it is closed, and the MAC and main-key paths close it when they finish.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.SystemInfomation;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.PBOCFactory;
import com.landicorp.pbocengine.parameter.AidParameter;
import com.landicorp.pbocengine.parameter.AidParameterManager;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;
import com.landicorp.pbocengine.parameter.PublicKeyParameterManager;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pinpad.IntWraper;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.ResourceUtil;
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
import com.qd.qdcode.print.device.LandiAPOSPrint;
import com.qd.qdcode.print.listener.PrintListener;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Holds one pinpad and one PBOC engine for the whole process; both stay null until init runs, so
 * the card, key and MAC methods need init first.
 */
public class LandiA8Impl implements IDeviceBlock {
    private static final String TAG = "LandiA8Impl";
    private static final String CUSTOM_FILE = "custom_file";

    /**
     * Set by init and used for SharedPreferences, the parameter file paths and the printer; the
     * custom-file methods throw NullPointerException if init was never called.
     */
    private Context context;
    private PrinterSample printerSample;

    // 密码键盘
    private Pinpad mPinpad;
    // PBOC
    private PBOCEngine pbocEngine;

    /**
     * 单例模式 获取实例
     */
    private static volatile LandiA8Impl INSTANCE = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static LandiA8Impl getInstance() {
        if (INSTANCE == null) {
            synchronized (LandiA8Impl.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LandiA8Impl();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void init(Context context) {
        // The context is stored before bindDeviceService runs because the login call reads this
        // field.
        this.context = context;

        pbocEngine = PBOCFactory.getDefault();
        // Created here and reused by readCard, the key loaders and the MAC helpers; calling init
        // again replaces it with a new Pinpad object.
        mPinpad = new Pinpad(0, 2, "IPP");

        bindDeviceService();
    }


    @Override
    public void bindDeviceService(String address, OnBTDeviceConnectListener btDeviceConnectListener) {

    }

    /**
     * 绑定设备服务进程
     */
    @Override
    public void bindDeviceService() {
        try {
            // Each of the four login failures is only printed; init still returns normally, so the
            // caller is not told that the login failed.
            DeviceService.login(context);

        } catch (RequestException e) {
            e.printStackTrace();
        } catch (ServiceOccupiedException e) {
            e.printStackTrace();
        } catch (ReloginException e) {
            e.printStackTrace();
        } catch (UnsupportMultiProcess unsupportMultiProcess) {
            unsupportMultiProcess.printStackTrace();
        }
    }


    @Override
    public void unbindDeviceService(Context context) {
        // The context parameter is not used; logout takes no arguments.
        DeviceService.logout();
    }

    @Override
    public boolean isConnected() {
        // Returns true without querying the device.
        return true;
    }

    @Override
    public boolean isSmartDevice() {
        return true;
    }

    /**
     * 获取设备型号
     * 1011·联迪设备
     */
    @Override
    public String getDeviceType() {
        return DeviceTypes.EQUI_LANDI_A8;
    }

    /**
     * 获取厂家的SN
     * 当获取为空时回调失败
     *
     * @param callback
     */
    @Override
    public void getDeviceInfo(String deviceType, OnDeviceInfoListener callback) {
        // Both serial numbers are read before the checks; a missing SN fails for every device
        // type, while a missing CSN fails only when deviceType is "0019".
        String deviceSN = SystemInfomation.getDeviceInfo().getSerialNo();
        String csn = SystemInfomation.getDeviceInfo().getSpecialSerialNo();
        if (TextUtils.isEmpty(deviceSN)) {
            // 未检测到设备SN
            callback.onFail(null, ResourceUtil.getStringById("no_device_sn"));
            return;
        } else if ("0019".equalsIgnoreCase(deviceType) && TextUtils.isEmpty(csn)) {
            // 未检测到设备CSN
            callback.onFail(null, ResourceUtil.getStringById("no_csn"));
            return;
        }
        // For other device types pn may be null or empty; with fastjson's default settings a null
        // value is left out of the JSON text, so the result may hold only the sn key.
        JSONObject json = new JSONObject();
        json.put("sn", deviceSN);
        json.put("pn", csn);
        callback.onSuccess(JSONObject.toJSONString(json));
    }

    /**
     * 获取系统版本
     *
     * @return
     */
    @Override
    public String getVersion() {
        // 系统版本
        String version = SystemInfomation.getDeviceInfo().getVersion();
        // Both null and empty become the empty string, so callers never receive null.
        if (TextUtils.isEmpty(version)) {
            return "";
        }
        return version;
    }

    /**
     * 获取CSN
     *
     * @param callback
     */
    @Override
    public void getPN(OnDeviceInfoListener callback) {
        String special = SystemInfomation.getDeviceInfo().getSpecialSerialNo();

        // Unlike getDeviceInfo, the failure text here is a literal rather than a resource string.
        if (TextUtils.isEmpty(special)) {
            callback.onFail(null, "未检测到设备CSN");
            return;
        }
        callback.onSuccess(special);
    }

    /**
     * 获取SN
     *
     * @param callback
     */
    @Override
    public void getSN(OnDeviceInfoListener callback) {
        String sn2 = SystemInfomation.getDeviceInfo().getSerialNo();

        if (TextUtils.isEmpty(sn2)) {
            callback.onFail(null, "未检测到设备SN");
            return;
        }
        callback.onSuccess(sn2);
    }

    @Override
    public String getDeviceKSN() {
        return null;
    }

    @Override
    public String getDeviceKSNCipher(String souceData) {
        return "3132333435363738";
    }

    @Override
    public void destroy() {
    }

    /**
     * 自定义文件保存在应用私有存储（init传入的context）
     */
    @Override
    public String loadCustomFile(String fileName) {
        // Entries live in one private preferences file keyed by file name; a name never saved, or
        // deleted, returns null.
        return context.getSharedPreferences(CUSTOM_FILE, Context.MODE_PRIVATE).getString(fileName, null);
    }

    /**
     * commit writes synchronously before the method returns, and its boolean result is not
     * checked.
     */
    @Override
    public void saveCustomFile(String fileName, String content) {
        // 空值不覆盖已保存的内容（同P30），删除用deleteCustomFile
        if (!TextUtils.isEmpty(content)) context.getSharedPreferences(CUSTOM_FILE, Context.MODE_PRIVATE).edit().putString(fileName, content).commit();
    }

    @Override
    public void deleteCustomFile(String fileName) {
        // Removing a name that was never stored leaves the file unchanged; commit runs
        // synchronously.
        context.getSharedPreferences(CUSTOM_FILE, Context.MODE_PRIVATE).edit().remove(fileName).commit();
    }


    @Override
    public void scan(OnScanListener scanListener) {

    }

    @Override
    public void getPANPlain(OnReadCardListener readCardListener) {

    }

    @Override
    public void getPANCipher(OnReadCardListener readCardListener) {

    }

    /**
     * PBOC读卡
     *
     * @param orderInfo          订单
     * @param isSecurityBoot     未使用
     * @param readCardListener   读卡结果回调
     */
    @Override
    public void readCard(OrderInfo orderInfo, boolean isSecurityBoot, final OnReadCardListener readCardListener) {
        // amount is parsed with Integer.parseInt only when a chip or contactless card appears, so
        // it must be a plain integer string; null or text such as "1.00" throws
        // NumberFormatException inside that callback.
        String amount = orderInfo.getTransAmount();
        final String channelType = orderInfo.getPayChannel();
        // Shared by the chip and contactless paths: the card callbacks put the type code into it,
        // and the online-process PIN confirm adds the card fields and hands it to onRead. The
        // swipe path builds its own object instead.
        final JSONObject returnJson = new JSONObject();
        //准备刷卡
        PBOCEngine.PBOCHandler pbocHandler = new PBOCEngine.PBOCHandler() {

            @Override
            public void onSelectApplication(List<String> list) {
                // Answers with the fixed value 1 whatever list arrives.
                pbocEngine.importAppSelect(1);
            }

            @Override
            public void onRequestAmount() {
            }

            @Override
            public void onConfirmCardInfo(Bundle bundle) {
                // 直接确认卡号
                pbocEngine.importCardConfirmResult(true);
            }

            @Override
            public void onConfirmCertInfo(String certificateType, String certificateNumber) {
                // 直接确认证件信息
                pbocEngine.importCertConfirmResult(1);
            }

            @Override
            public void onRequestInputPIN(boolean b, int j) {

                //用户输入密码
                if (b) {  //是否联机密码
                    pbocEngine.importPin(1, null);  //联机密码输入
                } else {
                    pbocEngine.importPin(0, null); // 输入脱机密码
                }
            }

            /**
             * 联机处理请求
             */
            @Override
            public void onRequestOnlineProcess(Bundle data) {
                Log.d(TAG, "-------------onOnlineProcessRequest------------");
                // The card data handed over for online processing is captured in final locals so
                // the PIN listener below can still use it after this callback returns.
                final String PAN = data.getString("PAN");
                // PAN, track and ARQC data are logged only as present or absent; card serial,
                // service code and expiry are logged in full.
                Log.d(TAG, "PAN received = " + !TextUtils.isEmpty(PAN));
                Log.d(TAG, "TRACK2 received = " + !TextUtils.isEmpty(data.getString("TRACK2")));
                Log.d(TAG, "TRACK3 received = " + !TextUtils.isEmpty(data.getString("TRACK3")));
                Log.d(TAG, "CARD_SN = " + data.getString("CARD_SN"));
                Log.d(TAG, "SERVICE_CODE = " + data.getString("SERVICE_CODE"));
                Log.d(TAG, "EXPIRED_DATE = " + data.getString("EXPIRED_DATE"));
                Log.d(TAG, "ARQC_TLV received = " + !TextUtils.isEmpty(data.getString("ARQC_TLV")));
                Log.d(TAG, "REVERSAL_TLV received = " + !TextUtils.isEmpty(data.getString("REVERSAL_TLV")));
                final String IC_DATA = data.getString("ARQC_TLV");
                final String TRACK2 = data.getString("TRACK2");
                final String TRACK3 = data.getString("TRACK3");
                final String EXPIRED_DATE = data.getString("EXPIRED_DATE");
                final String CARD_SN = data.getString("CARD_SN");


                //Pinpad
                if (!mPinpad.isOpen()) {
                    mPinpad.open();
                }
                if (mPinpad.isInputing()) {
                    mPinpad.cancelInput();
                }
                // The two-byte array {0, 6} is passed as the PIN length limit.
                byte[] boundaryOfPinLen = new byte[2];
                boundaryOfPinLen[0] = 0;
                boundaryOfPinLen[1] = 6;
                mPinpad.setPinLengthLimit(boundaryOfPinLen);
                mPinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
                    @Override
                    public void onInput(int i, int i1) {
                        // i表示已经输入的密码位数
                        if (i1 == 27) { //“27”是键盘Cancel事件的key值，退出输入
                            Log.d(TAG, "-- cancel the input --");
                            // This branch does not call readCardListener itself; user cancellation
                            // is reported as 8002 from onCancel.
                            mPinpad.close();
                        }
                    }

                    @Override
                    public void onConfirm(byte[] bytes, boolean isNonePin) {   //Pin输入完成（“确认”），bytes就是输入的Pin密文

                        // The PIN ciphertext is hex-encoded so it can be stored as text in the
                        // JSON.
                        String pinBlock = SecurityUtil.hexEncode(bytes);
                        if ("ffffffffffffffff".equals(pinBlock)) {  //如果Pin内容为空
                            pinBlock = "";
                        }

                        //返回的数据
                        returnJson.put("state", "9000");
                        returnJson.put("cardNo", PAN);
                        returnJson.put("track2", TRACK2);
                        returnJson.put("track3", TRACK3);
                        returnJson.put("pinBlock", pinBlock);
                        returnJson.put("cardSerialNumber", CARD_SN);
                        returnJson.put("cardValidThru", EXPIRED_DATE);
                        returnJson.put("icData55", IC_DATA);
                        readCardListener.onRead(returnJson);
                    }

                    @Override
                    public void onCancel() {  //用户取消了输入
                        errorListener(8002, "取消输入", readCardListener);
                    }

                    @Override
                    public void onError(int i) {   //输入过程出现的异常
                        mPinpad.close();
                        // The pinpad is closed before reporting, so the next read finds it closed
                        // and reopens it.
                        errorListener(i, "Pin Input FAIL - " + getErrorDescription(i), readCardListener);
                    }

                });

                byte[] pan = null;
                // For channel 0170 the PAN is cut to its last 13 characters behind "000", e.g. PAN
                // 6222021234567890123 gives 0001234567890123, which decodes to 8 bytes for PIN
                // entry; a null PAN or one shorter than 13 characters throws here.
                if ("0170".equals(channelType)) {  //pinBlock使用pan的后13位
                    String objPan = "000" + PAN.substring(PAN.length() - 13, PAN.length());
                    pan = SecurityUtil.hexDecode(objPan);
                }

                //调用联机密码输入
                if (pan != null) {
                    Log.d(TAG, "pan参与计算pinBlock");
                    mPinpad.inputOnlinePin(pan, 100);
                } else {
                    Log.d(TAG, "pan不参与计算pinBlock");
                    mPinpad.inputOnlinePin(100);
                }

            }


            /**
             * 交易结果
             * @param i 代表执行的结果
             * @param bundle 结束之后的结果 PBOC_ERROR
             */
            @Override
            public void onTransactionResult(int i, Bundle bundle) {
                Log.d(TAG, "-------------onTransactionResult------------");
                Log.d(TAG, "result = " + i);
                Log.d(TAG, "data = " + bundle.toString());
                Log.d(TAG, "PBOC_ERROR = " + bundle.getString("PBOC_ERROR"));

                // A non-empty engine error string is reported as 9004 with its text; when neither
                // PBOC_ERROR nor PBOC_RESULT is present, nothing is sent to readCardListener from
                // here.
                if (!TextUtils.isEmpty(bundle.getString("PBOC_ERROR"))) {
                    errorListener(9004, "读卡失败:" + bundle.getString("PBOC_ERROR"), readCardListener);
                } else if (bundle.containsKey("PBOC_RESULT")) {
                    errorListener(9004, "读卡失败:" + bundle.getString("PBOC_ERROR"), readCardListener);
                }
            }
        };


        // 这些渠道的磁道不加密
        boolean plainTrack = "0022".equals(channelType) || "0081".equals(channelType) || "0170".equals(channelType);

        // 开启磁条卡、IC卡、非接卡检测
        Bundle checkCardBuilder = plainTrack
                ? new CardBuilder().magCard().icCard().rfCard().create()
                : new CardBuilder().magCard().icCard().rfCard().encryptTrack().create();


        // Channels 0022, 0081 and 0170 ask for plain tracks and every other channel adds
        // encryptTrack; all three card kinds are watched. The callbacks below report the outcome,
        // and a chip or contactless card leads into the PBOC handler above.
        pbocEngine.checkCard(checkCardBuilder, 30, new PBOCEngine.CheckCardListener() {   //开始刷卡
            @Override
            public void onCardSwiped(Bundle message) {

                Log.d(TAG, "-------------onCardSwiped------------");
                Log.d(TAG, "IS_COMPOUND_CARD:" + message.getBoolean("IS_COMPOUND_CARD"));
                boolean isComposite = message.getBoolean("IS_COMPOUND_CARD");
                // Returns before the pinpad is touched, so no PIN entry starts for such a card.
                if (isComposite) {            // 带芯片的卡不允许刷卡降级
                    errorListener(9002, "禁止降级交易，请插卡", readCardListener);
                    return;
                }

                final String track2 = message.getString("TRACK2");   // 磁道2信息
                Log.d(TAG, "磁道2已读取:" + !TextUtils.isEmpty(track2));

                final String track3 = message.getString("TRACK3");   // 磁道3信息(可选)
                Log.d(TAG, "磁道3已读取:" + !TextUtils.isEmpty(track3));

                final String pan = message.getString("PAN");
                Log.d(TAG, "PAN已读取:" + !TextUtils.isEmpty(pan));

                byte[] pan2 = null;
                // Same 0170 rule as the chip path, last 13 characters behind "000", but taken from
                // the swiped PAN; a null or short PAN throws inside this callback.
                if ("0170".equals(channelType)) {  //pinBlock使用pan的后13位
                    String objPan = "000" + pan.substring(pan.length() - 13, pan.length());
                    pan2 = SecurityUtil.hexDecode(objPan);
                }


                //Pinpad
                if (!mPinpad.isOpen()) {
                    mPinpad.open();
                }
                if (mPinpad.isInputing()) {
                    mPinpad.cancelInput();
                }
                byte[] boundaryOfPinLen = new byte[2];
                boundaryOfPinLen[0] = 0;
                boundaryOfPinLen[1] = 6;
                mPinpad.setPinLengthLimit(boundaryOfPinLen);
                mPinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
                    @Override
                    public void onInput(int i, int i1) {
                        // i表示已经输入的密码位数
                        if (i1 == 27) { //“27”是键盘Cancel事件的key值，退出输入
                            Log.d(TAG, "-- cancel the input --");
                            mPinpad.close();
                        }
                    }

                    @Override
                    public void onConfirm(byte[] bytes, boolean isNonePin) {   //Pin输入完成（“确认”），bytes就是输入的Pin密文
                        String pinBlock = SecurityUtil.hexEncode(bytes);

                        // A null hex result is reported as 8001; unlike the chip path, an all-F
                        // block is not cleared here and goes into pinBlock and mData as returned.
                        if (pinBlock == null) {
                            errorListener(8001, "请输入密码", readCardListener);
                        } else {

                            //磁道数据处理
                            String mData = DeviceUtil.modifyMagneticCardData(track2, track3, pinBlock);

                            // A fresh object rather than the shared returnJson, so this result
                            // carries no chip fields.
                            JSONObject returnJson = new JSONObject();
                            returnJson.put("type", "00"); //读卡状态：00磁条，01插卡，02挥卡
                            returnJson.put("cardNo", pan);  //卡号
                            returnJson.put("track2", track2); //二磁
                            returnJson.put("track3", track3);  //三磁
                            returnJson.put("pinBlock", pinBlock);   // PinBlock
                            returnJson.put("state", "9000");
                            returnJson.put("mData", mData); //磁道数据
                            readCardListener.onRead(returnJson);
                        }
                    }

                    @Override
                    public void onCancel() {  //用户取消了输入
                        errorListener(8002, "取消输入", readCardListener);
                    }

                    @Override
                    public void onError(int i) {   //输入过程出现的异常
                        mPinpad.close();
                        errorListener(i, "Pin Input FAIL - " + getErrorDescription(i), readCardListener);
                    }

                });

                //调用联机密码输入
                if (pan2 != null) {
                    mPinpad.inputOnlinePin(pan2, 100);
                } else {
                    mPinpad.inputOnlinePin(100);
                }
            }

            @Override
            public void onCardPowerUp() {    // IC卡上电，启动pboc流程
                Log.d(TAG, "IC卡上电...");

                // A positive amount calls startPBOC with 7 and passes the amount to authAmount;
                // zero or a negative amount calls it with 9 and no amount. The zero-amount builder
                // here sets no card type, while the contactless one sets 1.
                if (Integer.parseInt(amount) > 0) {
                    Bundle pbocBuilder = new PBOCBuilder()
                            .cardType(0) //指定卡类型
                            .authAmount(Integer.parseInt(amount))  //传递交易金额
                            .create();
                    pbocEngine.startPBOC(7, pbocBuilder, pbocHandler);
                } else {  //金额为0
                    Bundle pbocBuilder = new PBOCBuilder()
                            .create();
                    pbocEngine.startPBOC(9, pbocBuilder, pbocHandler);
                }

                // The type is stored after startPBOC is called, in the shared object that the
                // online-process step later fills and sends.
                returnJson.put("type", "01"); //读卡状态：00磁条，01插卡，02挥卡

            }

            @Override
            public void onCardActivate() {  //RF卡激活，启动pboc流程
                Log.d(TAG, "RF卡激活...");

                // Same amount rule as the chip path, with card type 1 in both builders.
                if (Integer.parseInt(amount) > 0) {
                    Bundle pbocBuilder = new PBOCBuilder()
                            .cardType(1) //指定卡类型
                            .authAmount(Integer.parseInt(amount))  //传递交易金额
                            .create();
                    pbocEngine.startPBOC(7, pbocBuilder, pbocHandler);
                } else {  //金额为0
                    Bundle pbocBuilder = new PBOCBuilder()
                            .cardType(1)
                            .create();
                    pbocEngine.startPBOC(9, pbocBuilder, pbocHandler);
                }
                returnJson.put("type", "02"); //读卡状态：00磁条，01插卡，02挥卡
            }

            @Override
            public void onTimeout() {
                // 9001 reports a timeout; engine errors below pass their own code and message
                // straight through.
                errorListener(9001, "操作超时", readCardListener);
            }

            @Override
            public void onError(int error, String message) {
                errorListener(error, message, readCardListener);
            }

        });
    }


    /**
     * 更新RID
     */
    @Override
    public void updateRID(List<String> ridList, OnUpdateICParamsListener onUpdateICParamsListener) {
        LogUtils.logd("公钥信息列表(" + ridList.size() + "):" + ridList.toString());

        PBOCParameterManager PBOCManager = PBOCParameterManager.me();
        PublicKeyParameterManager pksManager = PublicKeyParameterManager.getInstance();
        // The manager is bound to its backing file only while it is empty; later calls reuse the
        // existing data.
        if (pksManager.isEmpty()) {
            pksManager.init(context.getFileStreamPath("capkey.dat").getAbsolutePath());    // 此文件用来序列化RID数据
        }

        // All stored RIDs are cleared before any new one is added, so a failure part-way leaves
        // only the entries added before it; an empty list clears everything and still reports
        // success.
        boolean result = PBOCManager.clearRID();
        if (!result) {
            onUpdateICParamsListener.OnError("更新RID失败");
            return;
        }
        for (String id : ridList) {
            if (!PBOCManager.addRID(id)) {
                onUpdateICParamsListener.OnError("更新RID失败");
                return;
            }
        }

        onUpdateICParamsListener.OnSuccess();
    }

    /**
     * 更新AID（使用内置参数列表，传入列表不使用）
     */
    @Override
    public void updateAID(List<String> list, OnUpdateICParamsListener onUpdateICParamsListener) {
        // These strings replace every stored AID on each call.
        final List<String> list2 = Arrays.asList(new String[]{
                "9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
                "9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
                "9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
                "9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
                "9F0607A0000000651010DF0101009F08020200DF1105FC6024A800DF1205FC60ACF800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100DF2006000999999999",
                "9F0607A0000000043060DF0101009F08020002DF1105FC5058A000DF1205F85058F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101DF2006000999999999",
                "9F0607A0000000041010DF0101009F08020002DF1105FC5080A000DF1205F85080F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101DF2006000999999999",
                "9F0607A0000000033010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100DF2006000999999999",
                "9F0607A0000000032010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100DF2006000999999999",
                "9F0607A0000000031010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101DF2006000999999999"
        });
        LogUtils.logd("参数信息列表(" + list2.size() + "):" + list2.toString());

        PBOCParameterManager PBOCManager = PBOCParameterManager.me();
        AidParameterManager manager = AidParameterManager.getInstance();
        if (manager.isEmpty()) {
            manager.init(context.getFileStreamPath("aid.dat").getAbsolutePath());  // 此文件用来序列化AID数据
        }

        // Same clear-then-add order as updateRID: a failed add stops the loop and keeps the
        // entries added so far.
        boolean result = PBOCManager.clearAID();
        if (!result) {
            onUpdateICParamsListener.OnError("更新AID失败");
            return;
        }
        for (String aid : list2) {
            if (!PBOCManager.addAID(aid)) {
                onUpdateICParamsListener.OnError("更新AID失败");
                return;
            }
        }


        onUpdateICParamsListener.OnSuccess();
    }


    /**
     * 导入默认的AIDs
     */
    private void loadDefaultAid() {
        // Delegates to UpdateDefaultAIDAndRid, passing this instance's PBOC engine.
        UpdateDefaultAIDAndRid.getInstance(pbocEngine)
                .loadDefaultAids();
    }

    /**
     * 导入默认的RIDs
     */
    private void loadDefaultRid() {
        UpdateDefaultAIDAndRid.getInstance(pbocEngine)
                .loadDefaultRid();
    }


    /**
     * 取消读卡
     */
    @Override
    public void cancelReadCard() {
        if (null != pbocEngine) {
            // Stops only card detection; a PBOC flow already running is ended through stopPBOC.
            pbocEngine.stopCheckCard();
        }
    }

    /**
     * 停止pboc
     */
    @Override
    public void stopPBOC(OnCancelReadCardListener onCancelReadCardListener) {
        if (null != pbocEngine) {
            // The listener passed in is not called, and nothing happens if init never ran.
            pbocEngine.abortPBOC();
        }
    }


    /**
     * 秘钥加载
     */
    @Override
    public void loadKey(String payChannel, String pinKey, String trackKey, String macKey, String pinKcv, String trackKcv, String macKcv, OnSignInListener onSignInListener) {
        // Steps run in a fixed order and the first failure returns: open, PIN key, PIN KCV,
        // optional track key and KCV, MAC key, MAC KCV. The pinpad is left open when this method
        // ends.
        boolean ret = mPinpad.open();
        if (!ret) {
            onSignInListener.onFail(getErrorDescription());
            return;
        }


        //下装PIN密钥
        ret = loadPinKey(pinKey);
        if (!ret) {
            onSignInListener.onFail(getErrorDescription());
            return;
        }

        // 校验PIN密钥
        ret = checkPinKey(pinKcv);
        if (!ret) {
            onSignInListener.onFail("PinKey checking error");
            return;
        }

        //下载TRACK密钥（渠道下发了磁道密钥时）
        if (!TextUtils.isEmpty(trackKey)) {
            ret = loadTrackKey(trackKey);
            if (!ret) {
                onSignInListener.onFail(getErrorDescription());
                return;
            }

            // 校验TRACK密钥
            ret = checkTrackKey(trackKcv);
            if (!ret) {
                onSignInListener.onFail("TrackKey checking error");
                return;
            }
        }

        //下载MAC密钥，0022与0170渠道取key的前16位
        String mac = ("0022".equalsIgnoreCase(payChannel) || "0170".equalsIgnoreCase(payChannel)) ? macKey.substring(0, 16) : macKey;
        // For 0022 and 0170 only the first 16 hex characters (8 bytes) are loaded, e.g. a
        // 32-character key keeps its first half; for those channels a null key or one shorter than
        // 16 characters throws.
        ret = loadMacKey(mac);
        if (!ret) {
            onSignInListener.onFail(getErrorDescription());
            return;
        }


        // check MAC密钥
        ret = checkMacKey(macKcv);
        // Unlike the PIN and track checks, a MAC KCV mismatch reports the pinpad's last error
        // description instead of fixed text.
        if (!ret) {
            onSignInListener.onFail(getErrorDescription());
            return;
        }

        onSignInListener.onSuccess();
    }

    /**
     * 下装pin密钥
     *
     * @param pinKey
     * @return
     */
    private boolean loadPinKey(String pinKey) {
        // Returns loadWorkKey's result; 100 is the same number checkPinKey passes to calcKCV.
        boolean ret = mPinpad.loadWorkKey(1, 2, 100, BytesUtil.hexString2Bytes(pinKey));
        if (!ret) {
            return false;
        }

        return true;
    }


    /**
     * 校验pin密钥
     *
     * @return
     */
    private boolean checkPinKey(String pinKcv) {
        // The full hex of calcKCV's output must equal the expected value ignoring case, e.g.
        // A1B2C3D4 matches a1b2c3d4, so an expected value of a different length never matches.
        byte[] pinVerify = mPinpad.calcKCV(100);
        LogUtils.logd("签到下发的pinKCV：" + pinKcv);
        LogUtils.logd("设备计算的pinKCV：" + BytesUtil.bytes2HexString(pinVerify));
        return (BytesUtil.bytes2HexString(pinVerify).equalsIgnoreCase(pinKcv));
    }


    /**
     * 下装track密钥
     *
     * @param trackKey
     * @return
     */
    private boolean loadTrackKey(String trackKey) {
        // 116 is the number checkTrackKey reads back with calcKCV.
        boolean ret = mPinpad.loadWorkKey(1, 3, 116, BytesUtil.hexString2Bytes(trackKey));
        if (!ret) {
            return false;
        }
        return true;
    }


    /**
     * 校验Track密钥
     *
     * @return
     */
    private boolean checkTrackKey(String trackKcv) {
        // Same comparison rule as checkPinKey, applied to the key loaded at 116.
        byte[] trackVerify = mPinpad.calcKCV(116);
        LogUtils.logd("签到下发的trackKCV：" + trackKcv);
        LogUtils.logd("设备计算的trackKCV：" + BytesUtil.bytes2HexString(trackVerify));
        return (BytesUtil.bytes2HexString(trackVerify).equalsIgnoreCase(trackKcv));
    }


    /**
     * 下装MAC密钥
     *
     * @param macKey
     * @return
     */
    private boolean loadMacKey(String macKey) {
        // 108 is also the number the MAC helpers pass to calcMAC and encryptData, so every MAC is
        // computed with this key.
        boolean ret = mPinpad.loadWorkKey(1, 1, 108, BytesUtil.hexString2Bytes(macKey));
        if (!ret) {
            return false;
        }
        return true;
    }


    /**
     * 校验MAC密钥
     *
     * @return
     */
    private boolean checkMacKey(String macKcv) {
        // Same comparison rule as checkPinKey, applied to the key loaded at 108.
        byte[] macVerify = mPinpad.calcKCV(108);
        LogUtils.logd("签到下发的macKCV：" + macKcv);
        LogUtils.logd("设备计算的macKCV：" + BytesUtil.bytes2HexString(macVerify));
        return (BytesUtil.bytes2HexString(macVerify).equalsIgnoreCase(macKcv));
    }


    /**
     * 下载主密钥
     */

    @Override
    public void loadMainKey(String payChannel, String masterKey, OnMainKeyLoadListener mainKeyLoadListener) {
        // Only a 32-character value passes, 16 bytes once hex-decoded; anything else fails before
        // the pinpad is opened.
        if (TextUtils.isEmpty(masterKey) || masterKey.length() != 32) {
            mainKeyLoadListener.OnError("主密钥格式错误");
            return;
        }

        boolean ret = mPinpad.open();
        if (!ret) {
            mainKeyLoadListener.OnError(getErrorDescription());
            return;
        }
        IntWraper kapMode = new IntWraper();
        // If reading the mode fails with last error 50, the pinpad is formatted and that result
        // replaces ret; any other failure, or a failed format, closes the pinpad and reports the
        // error.
        ret = mPinpad.getKapMode(kapMode);
        if (!ret && mPinpad.getLastError() == 50) {  // 错误码50时格式化密码键盘
            ret = mPinpad.format();
        }

        if (!ret) {
            mPinpad.close();
            mainKeyLoadListener.OnError(getErrorDescription());
            return;
        }


        // A pinpad found in work mode is formatted before the master key is written.
        if (mPinpad.isWorkMode(kapMode)) {
            // 格式化密码键盘
            ret = mPinpad.format();
        }


        // 下载主密钥
        LogUtils.logd("下发主密钥，长度：" + masterKey.length());
        // Both outcomes close the pinpad before returning.
        ret = mPinpad.loadMainKey(1, BytesUtil.hexString2Bytes(masterKey), true);
        if (!ret) {
            mainKeyLoadListener.OnError(getErrorDescription());
            mPinpad.close();
            return;
        }
        mPinpad.close();
        mainKeyLoadListener.OnSuccess();
    }


    /**
     * 打印
     */

    @Override
    public void print(String printContent, String printType, final int contentType, final PrintListener printListener) {
        // Empty content fails before contentType is examined.
        if (TextUtils.isEmpty(printContent)) {
            printListener.OnFail("未检测到打印内容", null);
            return;
        }
        switch (contentType) {
            case 0:                    //支付收据打印
                LandiAPOSPrint.getInstance(context).printPayment(printContent, printListener);
                break;
            case 1:                     //自定义打印
                LandiAPOSPrint.getInstance(context).printCustom(printContent, printListener);
                break;
            default:
                printListener.OnFail("未知的打印类型", null);
                break;
        }
    }

    /**
     * 计算MAC
     */
    @Override
    public String calMac(Pos8583 bizeUnPack, String channelType) {
        // The MAC helpers close the pinpad when they finish, so it is reopened here on each call.
        if (!mPinpad.isOpen()) {
            mPinpad.open();
        }

        String mac;
        // Channels 0022 and 0170 use the XOR-and-encrypt scheme, 0081 the field-by-field scheme,
        // and any other channel gets null.
        if ("0022".equalsIgnoreCase(channelType) || "0170".equalsIgnoreCase(channelType)) {        //CUPA
            mac = calMacCUPA(bizeUnPack);
        } else if ("0081".equalsIgnoreCase(channelType)) {//POSP
            mac = calMacPOSP(bizeUnPack);
        } else {
            mac = null;
        }

        return mac;
    }


    /**
     * 计算MAC：
     * 报文按8字节逐位异或，结果转为16位十六进制字符串；
     * 左8个字符加密后与右8个字符异或，再次加密；
     * 取结果十六进制串的前8个字符作为MAC。
     *
     * @param bizeUnPack 需要计算MAC的报文
     * @return
     */
    private String calMacCUPA(Pos8583 bizeUnPack) {
        // The message bytes are hex-encoded and decoded back into data before folding.
        String msg = SecurityUtil.hexEncode(bizeUnPack.getBytes());
        Log.e("MACSRC>>", String.valueOf(msg.length()));
        byte[] data = ByteUtil.hexString2Bytes(msg);
        //第1步
        byte[] out = new byte[8];
        // XOR-folds the message into 8 bytes, byte i going to position i mod 8; e.g. a 10-byte
        // message puts bytes 0-7 into out[0..7], then byte 8 into out[0] and byte 9 into out[1],
        // so a short last block acts as if zero-padded.
        for (int i = 0; i < data.length; i++) {
            out[i & 7] ^= data[i];
        }
        // str is 16 hex characters; each half below is used as 8 ASCII bytes, not decoded back to
        // 4 bytes.
        String str = ByteUtil.bytes2HexString(out);

        //取左8字节
        String str8 = str.substring(0, 8);

        // First calcMAC with key 108 over the ASCII of the left half; a null result closes the
        // pinpad and returns null.
        byte[] result1 = mPinpad.calcMAC(0, 108, str8.getBytes());
        if (result1 == null) { mPinpad.close(); return null; }

        //取后8字节异或上面8字节数据
        byte[] str16 = str.substring(8).getBytes();

        // XORs the first 8 returned bytes with the ASCII of the right half, so calcMAC must return
        // at least 8 bytes.
        for (int j = 0; j < 8; j++) {
            result1[j] ^= str16[j];
        }

        byte[] outData = mPinpad.calcMAC(0, 108, result1);

        // The first 8 hex characters of the second result are taken as ASCII and hex-encoded
        // again, giving 16 hex characters; e.g. if that prefix is 1A2B3C4D the method returns
        // 3141324233433444.
        str = ByteUtil.bytes2HexString(outData);
        str8 = str.substring(0, 8);

        byte[] finalData = str8.getBytes();

        mPinpad.close();

        return ByteUtil.bytes2HexString(finalData);
    }


    /**
     * 计算MAC pos8583计算MAC
     */
    private String calMacPOSP(Pos8583 bizeUnPack) {
        try {

            Pos8583 mPn = bizeUnPack;

            // The message type and fields 3, 4, 11, 12, 13, 25, 32, 38, 39, 41, 42, 44 and 61 are
            // read as strings with spaces removed; missing fields stay null and are skipped when
            // joining.
            byte[] msgTypeHex = mPn.getMsgType();

            String msgTypeStr = "";
            if (msgTypeHex != null) {
                msgTypeStr = SecurityUtil.hexEncode(msgTypeHex).replace(" ", "");
            }

            String h03 = mPn.getFieldAsString(3);
            if (h03 != null) {
                h03 = h03.replace(" ", "");
            }

            String h04 = mPn.getFieldAsString(4);
            if (h04 != null) {
                h04 = h04.replace(" ", "");
            }

            String h11 = mPn.getFieldAsString(11);
            if (h11 != null) {
                h11 = h11.replace(" ", "");
            }

            String h12 = mPn.getFieldAsString(12);
            if (h12 != null) {
                h12 = h12.replace(" ", "");
            }

            String h13 = mPn.getFieldAsString(13);
            if (h13 != null) {
                h13 = h13.replace(" ", "");
            }

            String h25 = mPn.getFieldAsString(25);
            if (h25 != null) {
                h25 = h25.replace(" ", "");
            }

            String h32 = mPn.getFieldAsString(32);
            if (h32 != null) {
                h32 = h32.replace(" ", "");
                // Fields 32 and 44 get a length prefix only when non-empty: e.g. for an
                // 8-character value the text "8" is padded by StringUtil.getLeftZeroNumString to
                // width 2 and placed in front.
                if (h32.length() > 0) {
                    h32 = StringUtil.getLeftZeroNumString(h32.length() + "", 2) + h32; //两位长度前缀
                }
            }

            String h38 = mPn.getFieldAsString(38);
            if (h38 != null) {
                h38 = h38.replace(" ", "");
            }

            String h39 = mPn.getFieldAsString(39);
            if (h39 != null) {
                h39 = h39.replace(" ", "");
            }

            String h41 = mPn.getFieldAsString(41);
            if (h41 != null) {
                h41 = h41.replace(" ", "");
            }

            String h42 = mPn.getFieldAsString(42);
            if (h42 != null) {
                h42 = h42.replace(" ", "");
            }

            String h44 = mPn.getFieldAsString(44);
            if (h44 != null) {
                h44 = h44.replace(" ", "");
                if (h44.length() > 0) {
                    h44 = StringUtil.getLeftZeroNumString(h44.length() + "", 2) + h44; //两位长度前缀
                }
            }

            String h61 = mPn.getFieldAsString(61);
            if (h61 != null) {
                h61 = h61.replace(" ", "");
            }

            // Present values are joined with single spaces in this fixed order and the trailing
            // space is trimmed, e.g. only type, field 3 and field 11 present gives "<type> <f3>
            // <f11>"; the MAC input is this ASCII text, not packed bytes.
            StringBuilder buffer = new StringBuilder();
            buffer.append(TextUtils.isEmpty(msgTypeStr) ? "" : msgTypeStr + " ");   //消息类型
            buffer.append(TextUtils.isEmpty(h03) ? "" : (h03 + " "));    //3
            buffer.append(TextUtils.isEmpty(h04) ? "" : (h04 + " "));      //4
            buffer.append(TextUtils.isEmpty(h11) ? "" : (h11 + " "));            //11
            buffer.append(TextUtils.isEmpty(h12) ? "" : (h12 + " "));            //12
            buffer.append(TextUtils.isEmpty(h13) ? "" : (h13 + " "));            //13
            buffer.append(TextUtils.isEmpty(h25) ? "" : (h25 + " "));            //25
            buffer.append(TextUtils.isEmpty(h32) ? "" : (h32 + " "));            //32
            buffer.append(TextUtils.isEmpty(h38) ? "" : (h38 + " "));            //38
            buffer.append(TextUtils.isEmpty(h39) ? "" : (h39 + " "));            //39
            buffer.append(TextUtils.isEmpty(h41) ? "" : (h41 + " "));            //41
            buffer.append(TextUtils.isEmpty(h42) ? "" : (h42 + " "));            //42
            buffer.append(TextUtils.isEmpty(h44) ? "" : (h44 + " "));            //44
            buffer.append(TextUtils.isEmpty(h61) ? "" : (h61 + " "));            //61
            byte[] tmpBytes = buffer.toString().trim().getBytes();   //转为ASCII
            int len = tmpBytes.length;
            // Splits the bytes into 8-byte blocks with the last one zero-padded: e.g. 20 bytes
            // gives count 3 and lastCount 4, while 16 bytes gives count 2 and lastCount 8.
            int lastCount = len % 8 == 0 ? 8 : (len % 8);
            int count = (len / 8) + ((len % 8 > 0) ? 1 : 0);
            byte[][] data = new byte[count][8];    //分割为8的倍数进行异或
            for (int i = 0; i < count; i++) {
                System.arraycopy(tmpBytes, i * 8, data[i], 0, (i == count - 1) ? lastCount : 8);
            }


            // Chains the blocks: each block is XORed with the previous encrypted output, starting
            // from eight zero bytes, and then encrypted with key 108.
            byte tmp[] = new byte[8];
            for (int i = 0; i < count; i++) {
                byte[] hex_temp = SecurityUtil.xor(tmp, data[i]);
                tmp = mPinpad.encryptData(108, hex_temp);
            }

            mPinpad.close();
            // The first 4 bytes of the last encrypted block are hex-encoded and passed through
            // SecurityUtil.asciiToHex to form the result.
            return SecurityUtil.asciiToHex(SecurityUtil.hexEncode(Arrays.copyOfRange(tmp, 0, 4)));
        } catch (Exception e) {
            // Any exception gives an empty string, while calMacCUPA returns null on its failure
            // path.
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            return "";
        }
    }


    /**
     * 封装错误返回
     *
     * @param code
     * @param message
     * @param readCardListener
     */
    private void errorListener(int code, String message, OnReadCardListener readCardListener) {
        try {
            JSONObject returnJson = new JSONObject();
            // Errors reuse onRead with the numeric code in state, so a listener tells success from
            // failure only by state being 9000; an exception thrown by the listener is printed and
            // swallowed.
            returnJson.put("state", String.valueOf(code));
            returnJson.put("msg", message);
            readCardListener.onRead(returnJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取异常返回码描述信息
     *
     * @return 异常返回码描述信息
     */
    private String getErrorDescription() {
        // Describes the pinpad's most recent error, so it must be called right after the failing
        // pinpad call.
        return Pinpad.getErrorDescription(mPinpad.getLastError());
    }


    /**
     * 获取异常返回码描述信息
     *
     * @param errorCode 异常返回码
     * @return 异常返回码描述信息
     */
    private String getErrorDescription(int errorCode) {
        return Pinpad.getErrorDescription(errorCode);
    }


    /**
     * @param aidPartTLVsList aid 参数数据，使用TLV存储
     * @return true 操作成功 false 操作失败
     */
    private boolean addAID(String aidPartTLVsList) {

        // Parses one TLV string and copies tagged values into an AidParameter; DF01 equal to 0
        // sets partial selection to 1, and any other value sets it to 0.
        A8TLVDataList aidTlvList = A8TLVDataList.fromBinary(aidPartTLVsList);
        AidParameter aidParameter = new AidParameter();
        aidParameter.setAID(aidTlvList.getTLV("9F06").getBytesValue());
        aidParameter.setPartSelect((byte) (aidTlvList.getTLV("DF01").getByteValue() == 0 ? 1 : 0));
        // The app version comes from the first TLV found among tags 9F08 and 9F09.
        aidParameter.setAppVerNo(aidTlvList.getTLVs("9F08",
                "9F09").getTLV(0).getBytesValue());
        aidParameter.setTACDefault(aidTlvList.getTLV("DF11").getBytesValue());
        aidParameter.setTACOnline(aidTlvList.getTLV("DF12").getBytesValue());
        aidParameter.setTACDenial(aidTlvList.getTLV("DF13").getBytesValue());
        aidParameter.setFloorLmt(aidTlvList.getTLV("9F1B").getBytesValue());
        aidParameter.setLmt(aidTlvList.getTLV("DF15").getBytesValue());
        aidParameter.setMaxPercent(aidTlvList.getTLV("DF16").getBytesValue());
        aidParameter.setPercent(aidTlvList.getTLV("DF17").getBytesValue());
        aidParameter.setDDOL(aidTlvList.getTLV("DF14").getBytesValue());
        aidParameter.setTmCap(aidTlvList.getTLV("DF18").getBytesValue());
        // The four remaining tags are optional, set only when present, and read as numbers through
        // getGBKNumberValue.
        if (aidTlvList.contains("9F7B")) {
            aidParameter.setEcLimt(aidTlvList.getTLV("9F7B").getGBKNumberValue());
        }
        if (aidTlvList.contains("DF19")) {
            aidParameter.setRfFloorLmt(aidTlvList.getTLV("DF19").getGBKNumberValue());
        }
        if (aidTlvList.contains("DF20")) {
            aidParameter.setRfLimt(aidTlvList.getTLV("DF20").getGBKNumberValue());
        }
        if (aidTlvList.contains("DF21")) {
            aidParameter.setRfCVMLimt(aidTlvList.getTLV("DF21").getGBKNumberValue());
        }
        AidParameterManager.getInstance().add(aidParameter);

        // 按照AID长短排序，长的排在前面
        AidParameterManager.getInstance().sort(new Comparator<AidParameter>() {
            @Override
            public int compare(AidParameter a1, AidParameter a2) {
                if (a2.getAID().length - a1.getAID().length != 0) {
                    return a2.getAID().length - a1.getAID().length;
                } else {
                    return a2.getAID().length - a1.getAID().length;
                }
            }
        });
        // Returns sync's result, so the caller sees false when the manager reports a failed sync.
        return AidParameterManager.getInstance().sync();
    }

}
