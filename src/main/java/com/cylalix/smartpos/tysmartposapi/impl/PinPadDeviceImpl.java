/*
 * Exposes PIN-pad, key-management and RSA operations for a POS terminal. Most methods hand the
 * request to the shared PinPadHelper and turn its CommandResponseData into either an int result
 * code or an OperationResult. In those wrappers, status 0x9000 becomes 0, 2 marks input rejected
 * before any command is sent, 1 marks a missing helper or response, and most other device statuses
 * pass through unchanged. RSA encryption, decryption and signing are built here by splitting data
 * into 256-byte blocks and adding PKCS#1 v1.5-style block padding before each helper call. PIN
 * entry runs in a separate keyboard app: startPinPad registers a broadcast receiver and launches a
 * service or activity, and the receiver reports key presses and the final result to the most
 * recently supplied listener, then unregisters itself.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PinPadHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.utils.CRC16Util;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.tysecuritypin.customkeyboard.model.KeyInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A singleton facade over PinPadHelper. Extending BasePos gives it the device API, terminal API,
 * POS terminal and Context that the methods below rely on.
 */
public class PinPadDeviceImpl extends BasePos implements PinPadDevice {
    private final String TAG = "PinPadDeviceImpl";
    /**
     * The single lazily created instance that every caller of getInstance shares, together with
     * its listener, receiver and helper.
     */
    private static PinPadDeviceImpl pinPadDevice;
    /**
     * Listener for the current PIN entry. Each startPinPad call overwrites it, so only the latest
     * caller receives key presses and the final result.
     */
    private PinPadResultListener mListener;
    /**
     * Non-null only while a result receiver is registered. startPinPad checks it to avoid
     * registering twice, and onReceive clears it after unregistering, so a new session registers
     * again.
     */
    private BroadcastReceiver receiver;
    /**
     * Broadcast action used both in the IntentFilter and in the check inside onReceive. Broadcasts
     * carrying any other action are ignored.
     */
    public final String PINPAD = "com.cylalix.tysecuritypin.keyboard.result";
    /**
     * Created once in the constructor and used by every operation below. Most methods still
     * null-check it before calling and report 1 when it is absent.
     */
    private final PinPadHelper mPinPadHelper;

    private PinPadDeviceImpl() {
        // The helper is obtained with the device and terminal APIs that BasePos provides at the
        // moment the singleton is first built.
        mPinPadHelper = PinPadHelper.getInstance(getDeviceApi(), getTerminalApi());
    }

    /**
     * Double-checked creation. The outer check skips locking once the instance exists, and the
     * inner check, made under the class lock, stops two threads that both saw null from each
     * building an instance.
     */
    public static PinPadDeviceImpl getInstance() {
        if (pinPadDevice == null) {
            synchronized (PinPadDeviceImpl.class) {
                if (pinPadDevice == null) {
                    pinPadDevice = new PinPadDeviceImpl();
                }
            }
        }
        return pinPadDevice;
    }


    /**
     * 选择密钥组
     * @param keyIdx 密钥组索引
     * @return 结果码
     */
    @Override
    public int selectKeyGroup(int keyIdx) {
        // The int-returning wrappers share one convention. 1 is kept when the helper or its
        // response is missing, 2 means the argument was rejected here, 0 replaces the success
        // status 0x9000, and any other device status is returned as is.
        int retVal = 1;

        // Only negative indexes are rejected locally; any upper limit is left to the device, whose
        // status is returned unchanged.
        if (keyIdx < 0) {
            TYLog.d(TAG, "不支持的密钥索引");
            retVal = 2;
            return retVal;
        }
        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.selectKeyGroup(keyIdx);
        }
        if (responseData != null) {
            retVal = responseData.getStatusCode();
            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * 更新主秘钥
     *
     * @param keyInfo 待更新的主秘钥
     * @param krk     校验值
     * @return 结果码
     */
    @Override
    public int updateMainKey(String keyInfo, String krk) {
        int retVal = 1;

        // The trimmed hex text must have a length divisible by 8. For example, 32 characters
        // passes and 30 returns 2. Null is rejected, but an empty or blank string has trimmed
        // length 0 and passes. krk is forwarded without checking.
        if (keyInfo == null || keyInfo.trim().length() % 8 != 0) {
            // 输入参数检查
            TYLog.d(TAG, "待更新主秘钥有误");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateMainKey(keyInfo, krk);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    @Override
    public int updatePlainMainKey(String keyInfo) {
        int retVal = 1;

        // Uses the same length rule as updateMainKey, so 48 hex characters passes and 50 is
        // rejected with 2 before any terminal exchange happens.
        if (keyInfo == null || keyInfo.trim().length() % 8 != 0) {
            // 输入参数检查
            TYLog.d(TAG, "待更新主秘钥有误");
            retVal = 2;
            return retVal;
        }
        // This method talks to the POS terminal directly instead of going through the helper, and
        // it counts status 0 as success, not 0x9000. The four exchanges run strictly in order;
        // each is sent only if the previous one returned 0, and the first failure returns 1.
        String command0 = GPMethods.bytesToHexString(new byte[] {});
        if (getPosTerminal().transceive(command0).getStatusCode() == 0) {
            String command1 = GPMethods.bytesToHexString(new byte[] {});
            if (getPosTerminal().transceive(command1).getStatusCode() == 0) {

                byte[] data1 = {};
                // The key hex text is decoded to bytes and placed after a 5-byte header. A 16-byte
                // key therefore gives a 21-byte command, which is hex-encoded before being sent.
                byte[] data2 = GPMethods.str2bytes(keyInfo);
                // 合并数组: 5字节指令头 + 主秘钥数据
                byte[] APDU_Command = new byte[data2.length + 5];
                System.arraycopy(data1, 0, APDU_Command, 0, 5);
                System.arraycopy(data2, 0, APDU_Command, 5, data2.length);
                String APDU_Command_String = GPMethods.bytesToHexString(APDU_Command);

                if (getPosTerminal().transceive(APDU_Command_String).getStatusCode() == 0) {
                    String command3 = GPMethods.bytesToHexString(new byte[] {});
                    if (getPosTerminal().transceive(command3).getStatusCode() != 0) {
                        return 1;
                    }
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
        // Reached only when all four terminal exchanges have reported status 0.
        return 0;
    }



    /**
     * 更新工作秘钥
     *
     * @param type              工作秘钥类型
     * @param keyInfo           工作秘钥
     * @param workKeyCheckValue 校验值
     * @return 结果码
     */
    @Override
    public int updateWorkKey(int type, String keyInfo, String workKeyCheckValue) {
        int retVal = 1;

        // 输入参数检查
        if (keyInfo == null || keyInfo.trim().length() % 8 != 0) {
            TYLog.d(TAG, "待更新工作秘钥有误");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateWorkKey(type, keyInfo, workKeyCheckValue);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * 更新传输秘钥
     *
     * @param tmkInfo 传输秘钥
     * @return 结果码
     */
    @Override
    public int updateTransKey(String tmkInfo) {
        int retVal = 1;

        // 输入参数检查
        if (tmkInfo == null || tmkInfo.trim().length() % 8 != 0) {
            TYLog.d(TAG, "");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateTransKey(tmkInfo);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * 设置加密算法
     *
     * @param dosi 算法
     * @return 结果码
     */
    @Override
    public int setEnAlgorithm(int dosi) {
        int retVal = 1;

        // No local validation. The algorithm value goes straight to the helper, and any rejection
        // comes back as the raw device status.
        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.setEnAlgorithm(dosi);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;

    }

    /**
     * 计算MAC
     *
     * @param indata     输入数据内容
     * @param keyAlgMode 计算mac标识符
     * @return 计算后的密文
     */
    @Override
    public OperationResult calculateMac(byte[] indata, int keyAlgMode, Object... lrc) {
        // The OperationResult wrappers follow the same mapping as the int ones: status 2 for
        // rejected input, and 0 with the response hex as data on 0x9000; any other device status
        // is stored as is. When the helper or its response is missing, the result keeps whatever
        // status a fresh OperationResult starts with.
        OperationResult result = new OperationResult();

        String lrcStr = null;
        if (indata == null || indata.length == 0) {
            TYLog.e(TAG, "待计算数据为空");
            result.setStatusCode(2);
            return result;
        }
        // Only the first optional argument is used. A String is sent as given, a byte[] is
        // hex-encoded, and any other type, or no argument at all, leaves lrcStr null for the
        // helper.
        if (lrc != null && lrc.length > 0) {
            if (lrc[0] instanceof String) {
                lrcStr = (String) lrc[0];
            } else if (lrc[0] instanceof byte[]) {
                lrcStr = GPMethods.bytesToHexString((byte[]) lrc[0]);
            }
        }


        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // The data is sent as hex text, and the mode is narrowed to a byte, so only its low 8
            // bits reach the helper. For example, 0x101 is sent as 0x01.
            responseData = mPinPadHelper.calculateMac(GPMethods.bytesToHexString(indata), (byte) keyAlgMode, lrcStr);

        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);

                // Data is attached only when it is non-empty, so a success with no payload leaves
                // the result's data unset.
                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }


    /**
     * 获取随机数(PED电子密钥随机数)
     *
     * @return 随机数
     */
    @Override
    public OperationResult getRandom() {
        OperationResult result = new OperationResult();


        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.getRandom();
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);

                if (data != null && data.length() > 0) {
                    // The random value is written to the debug log before it is returned to the
                    // caller.
                    TYLog.d(TAG, "getRandom = " + data);
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }


    @Override
    public OperationResult encryptData(int keyId, byte[] originData, int calMode, byte[]... initvector) {
        OperationResult result = new OperationResult();
        if (originData == null || originData.length == 0) {
            TYLog.e(TAG, "encryptData params error!");
            result.setStatusCode(2);
            return result;
        }
        //填充数据为8的整倍数
        if (originData.length % 8 != 0) {
            int blockAmount = originData.length;
            int paddingDataTmpLength = originData.length + (8 - blockAmount % 8);
            // Arrays.copyOf returns a new, longer array, so the padding is written into the copy
            // and the caller's array is not modified.
            originData = Arrays.copyOf(originData, paddingDataTmpLength);
            Arrays.fill(originData, blockAmount, blockAmount + 1, (byte) 0x80);
            if (paddingDataTmpLength > blockAmount + 1) {
                Arrays.fill(originData, blockAmount + 1, paddingDataTmpLength, (byte) 0x00);
            }
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // The varargs initvector array is passed through untouched. When the caller supplies
            // none, Java passes an empty array, not null.
            responseData = mPinPadHelper.encryptData(keyId, originData, calMode, initvector);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }


    /**
     * KSN加密
     *
     * @return 加密后的KSN
     */
    @Override
    public OperationResult encryptKSN(String KSN, String scatterFactor) {
        OperationResult result = new OperationResult();


        // Both the KSN and the scatter factor must be non-null and non-empty; otherwise 2 is
        // returned before any bytes are built.
        if (KSN == null || KSN.length() == 0 || scatterFactor == null
                || scatterFactor.length() == 0) {
            TYLog.e(TAG, "");
            result.setStatusCode(2);
            return result;
        }

        // Both strings are converted with the platform default charset, not hex-decoded. The text
        // "0A" is therefore sent as two character bytes, not as one byte 0x0A.
        byte[] keySN = KSN.getBytes();
        byte[] dataSCF = scatterFactor.getBytes();

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.getEncryptedUnionDefinedTerminalSN(keySN, dataSCF);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);

                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * 启动密码键盘
     *
     * @param pinPadConfig 配置
     */
    @Override
    public void startPinPad(PinPadConfig pinPadConfig, PinPadResultListener listener) {
        // The listener is stored before the keyboard is launched, so the receiver can reach it as
        // soon as any result broadcast arrives.
        this.mListener = listener;
        //添加广播注册,监听密码键盘的结果广播
        if (receiver == null) {
            receiver = new TYBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(PINPAD);
            getContext().getApplicationContext().registerReceiver(receiver, filter);
        }

        // The helper's hardware configuration string selects the launch route. When it is
        // non-empty, has at least 19 characters and its character at index 18 matches the compared
        // value, the manual keyboard activity is started; otherwise the keyboard service is tried
        // first.
        String sn2 = mPinPadHelper.getHardwareConfig();
        TYLog.d(TAG, "get sn2 :" + sn2);
        if (!TextUtils.isEmpty(sn2) && sn2.length() >= 19 && sn2.substring(18, 19).equalsIgnoreCase("")) {
            TYLog.d(TAG, "startPinPad :com.cylalix.tysecuritypin.keyboard.manual.main");
            //启动键盘页面
            Intent intent = new Intent("com.cylalix.tysecuritypin.keyboard.manual.main");
            // On the activity route the config bundle's entries are merged directly into the
            // intent extras, whereas the service route nests the whole bundle under the single
            // "config" extra.
            intent.putExtras(pinPadConfig.getConfig());
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on a context that
            // may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

        } else {

            TYLog.d(TAG, "startPinPad :com.cylalix.tysecuritypin.SecurityKeyBoardService");
            //直接调用另外一个APP中的service
            Intent intent = new Intent();
            intent.setAction("com.cylalix.tysecuritypin.SecurityKeyBoardService");
            // Setting the package makes this an explicit intent aimed at the keyboard app, as
            // Android requires for startService.
            intent.setPackage("com.cylalix.tysecuritypin");
            intent.putExtra("config", pinPadConfig.getConfig());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = getContext().startService(intent);
            // startService returns null when no matching service is found. In that case the plain
            // keyboard activity is started with the same config, so the user still gets a keypad.
            if (componentName == null) {
                //service不可用时启动键盘页面
                TYLog.d(TAG, "startPinPad : SecurityKeyBoardService is null");
                TYLog.d(TAG, "startPinPad :com.cylalix.tysecuritypin.keyboard.main");
                intent = new Intent("com.cylalix.tysecuritypin.keyboard.main");
                intent.putExtras(pinPadConfig.getConfig());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }


    }

    @Override
    public void startPinPad(PinPadConfig pinPadConfig, ArrayList<KeyInfo> keyInfo, PinPadResultListener listener) {
        // Follows the same flow as the first startPinPad but uses the custom keyboard actions. The
        // KeyInfo list is attached as the "keyInfo" parcelable extra on every route, including the
        // fallback activity.
        this.mListener = listener;
        //添加广播注册,监听密码键盘的结果广播
        if (receiver == null) {
            receiver = new TYBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(PINPAD);
            getContext().getApplicationContext().registerReceiver(receiver, filter);
        }

        // Uses the same hardware-config test as the plain keyboard to choose between the manual
        // custom activity and the custom keyboard service.
        String sn2 = mPinPadHelper.getHardwareConfig();
        TYLog.d(TAG, "get sn2 :" + sn2);
        if (!TextUtils.isEmpty(sn2) && sn2.length() >= 19 && sn2.substring(18, 19).equalsIgnoreCase("")) {
            TYLog.d(TAG, "startCustomPinPad :com.cylalix.tysecuritypin.keyboard.manual.custom.main");
            //启动自定义键盘页面
            Intent intent = new Intent("com.cylalix.tysecuritypin.keyboard.manual.custom.main");
            intent.putParcelableArrayListExtra("keyInfo", keyInfo);
            intent.putExtras(pinPadConfig.getConfig());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            TYLog.d(TAG, "startCustomPinPad :com.cylalix.tysecuritypin.CustomKeyboardService");
            //直接调用另外一个APP中的service
            Intent intent = new Intent();
            intent.setAction("com.cylalix.tysecuritypin.CustomKeyboardService");
            intent.setPackage("com.cylalix.tysecuritypin");
            intent.putParcelableArrayListExtra("keyInfo", keyInfo);
            intent.putExtra("config", pinPadConfig.getConfig());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = getContext().startService(intent);
            // If the custom keyboard service cannot be found, the custom keyboard activity is
            // launched instead with both the key layout and the config.
            if (componentName == null) {
                //service不可用时启动自定义键盘页面
                TYLog.d(TAG, "startCustomPinPad :CustomKeyboardService is null");
                TYLog.d(TAG, "startCustomPinPad :com.cylalix.tysecuritypin.keyboard.custom.main");
                intent = new Intent("com.cylalix.tysecuritypin.keyboard.custom.main");
                intent.putParcelableArrayListExtra("keyInfo", keyInfo);
                intent.putExtras(pinPadConfig.getConfig());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }

    }

    /**
     * 取消输入密码
     */
    @Override
    public void cancelPinPad() {
        // Cancellation is sent only as a broadcast and nothing is unregistered here. The receiver
        // stays active until a result broadcast arrives; a result of type CANCEL or
        // CANCEL_BROADCAST is reported to the listener as -1.
        Intent intent = new Intent();
        intent.setAction("com.cylalix.tysecuritypin.cancel");
        getContext().sendBroadcast(intent);
    }

    /**
     * The key-pair, certificate and screen-control methods that follow delegate straight to the
     * helper, with no local checks and no status mapping; their return values come from the helper
     * unchanged.
     */
    @Override
    public void generateKeyPair(String alias, int encOrSign, int len) {
        mPinPadHelper.generateKeyPair(alias, encOrSign, len);
    }

    @Override
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] data, int format) {

        return mPinPadHelper.injectPublicKeyCertificate(alias, aliasPrivateKey, data, format);
    }

    @Override
    public boolean injectPrivateKey(byte[] data, int format) {
        return mPinPadHelper.injectPrivateKey(data, format);
    }

    @Override
    public boolean injectRootCertificate(int type, String alias, byte[] data, int format) {
        return mPinPadHelper.injectRootCertificate(type, alias, data, format);
    }

    @Override
    public byte[] getCertificate(int type, String alias, int format) {
        return mPinPadHelper.getCertificate(type, alias, format);
    }

    @Override
    public boolean deleteCertificate(int type, String alias) {
        return mPinPadHelper.deleteCertificate(type, alias);
    }

    @Override
    public String[] queryCertificates(int type) {
        return mPinPadHelper.queryCertificates(type);
    }

    @Override
    public boolean deleteKeyPair(String alias) {
        return mPinPadHelper.deleteKeyPair(alias);
    }

    @Override
    public byte[] generateCSR(String alias, X500Principal principal) {
        return mPinPadHelper.generateCSR(alias, principal);
    }

    @Override
    public byte[] encrypt(int padding, String alias, byte[] data) {

        return mPinPadHelper.encrypt(padding, alias, data);
    }

    @Override
    public byte[] decrypt(int padding, String alias, byte[] data) {
        return mPinPadHelper.decrypt(padding, alias, data);
    }

    @Override
    public boolean switchScreenControlToK21(String[] bitmapValue, int faceMaxTime, int minLen, int maxLen) {
        return mPinPadHelper.switchScreenControlToK21(bitmapValue, faceMaxTime, minLen, maxLen);
    }

    @Override
    public GetSignResponseEntity getSignNum() {
        return mPinPadHelper.getSignNum();
    }

    @Override
    public boolean releaseK21ScreenControl() {
        return mPinPadHelper.releaseK21ScreenControl();
    }

    /**
     * 获取加密的PIN码(内部秘钥方式)
     *
     * @return 加密后的结果
     */
    @Override
    public OperationResult getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan) {
        // No argument is checked here. The pin, random and pan values reach the helper exactly as
        // given, and only the device status reveals bad input.
        OperationResult result = new OperationResult();


        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.getEncPinBlock(pin, mode, pinFormat, random, pan);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);

                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * 更新传输秘钥(明文下载KEK)
     *
     * @param tmkIdx  传输秘钥索引
     * @param tmkInfo 传输秘钥
     * @return 结果码
     */
    @Override
    public int updateTransKey(int tmkIdx, String tmkInfo) {
        int retVal = 1;

        // 输入参数检查
        if (tmkInfo == null || tmkInfo.trim().length() % 8 != 0) {
            TYLog.e(TAG, "");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateTransKey(tmkIdx, tmkInfo);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * 更新主秘钥（密文下载MK）
     *
     * @param tmkIdx     传输密钥索引
     * @param mainKeyIdx 主秘钥索引
     * @param keyInfo    待更新的主秘钥（加密的）
     * @param krk        kvc
     * @return 结果码
     */
    @Override
    public int updateMainKey(int tmkIdx, int mainKeyIdx, String keyInfo, String krk) {
        int retVal = 1;

        // Only the encrypted key text is validated. Both indexes and the check value krk go to the
        // helper as given.
        if (keyInfo == null || keyInfo.trim().length() % 8 != 0) {
            // 输入参数检查
            TYLog.e(TAG, "待更新主秘钥有误");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateMainKey(tmkIdx, mainKeyIdx, keyInfo, krk);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * 更新主秘钥（明文下载MK）
     *
     * @param mainKeyIdx 主秘钥索引
     * @param keyInfo    待更新的主秘钥
     * @return 更新的结果码
     */
    @Override
    public int updateMainKey(int mainKeyIdx, String keyInfo) {
        int retVal = 1;

        // Applies the multiple-of-8 rule to the plaintext key text. mainKeyIdx is left for the
        // device to validate.
        if (keyInfo == null || keyInfo.trim().length() % 8 != 0) {
            // 输入参数检查
            TYLog.e(TAG, "待更新主秘钥有误");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateMainKey(mainKeyIdx, keyInfo);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;

    }

    /**
     * 更新工作秘钥(密文下载WK)
     *
     * @param mainKeyIdx    主秘钥索引
     * @param workKeyIdx    工作秘钥索引
     * @param workKeyInfo   需要更新的工作密钥
     * @param workKeyCheckV kvc
     * @return 结果码
     */
    @Override
    public int updateWorkKey(int mainKeyIdx, int workKeyIdx, String workKeyInfo, String workKeyCheckV) {
        int retVal = 1;

        // The encrypted work key must pass the multiple-of-8 rule. The two indexes and the check
        // value are forwarded unchecked.
        if (workKeyInfo == null || workKeyInfo.trim().length() % 8 != 0) {
            // 输入参数检查
            TYLog.e(TAG, "待更新工作秘钥有误");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateWorkKey(mainKeyIdx, workKeyIdx, workKeyInfo, workKeyCheckV);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;

    }

    /**
     * 更新工作秘钥(明文下载WK)
     *
     * @param workKeyIdx  工作秘钥索引
     * @param workKeyInfo 需要更新的工作密钥
     * @return 结果码
     */
    @Override
    public int updateWorkKey(int workKeyIdx, String workKeyInfo) {
        int retVal = 1;

        if (workKeyInfo == null || workKeyInfo.trim().length() % 8 != 0) {
            // 输入参数检查
            TYLog.e(TAG, "待更新工作秘钥有误");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.updateWorkKey(workKeyIdx, workKeyInfo);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * 测试秘钥正确性KCV
     *
     * @param keyType   密钥类型
     * @param keyIdx    密钥索引
     * @param kcvLength kcv长度
     * @return 计算后的kcv
     */
    @Override
    public OperationResult getKcv(int keyType, int keyIdx, int kcvLength) {
        OperationResult result = new OperationResult();

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // kcvLength is passed through to the helper. The returned data, a hex KCV, is set only
            // on 0x9000 and only when non-empty.
            responseData = mPinPadHelper.getKcv(keyType, keyIdx, kcvLength);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;

    }

    /**
     * 加密数据
     *
     * @param keyIndex   密钥索引
     * @param calMode    计算模式
     * @param originData 初始数据
     * @return 加密后的数据
     */
    @Override
    public OperationResult encryptData(int keyIndex, int calMode, byte[] originData) {
        OperationResult result = new OperationResult();
        if (originData == null || originData.length == 0) {
            TYLog.e(TAG, "encryptData params error!");
            result.setStatusCode(2);
            return result;
        }
        //填充数据为8的整倍数
        if (originData.length % 8 != 0) {
            int blockAmount = originData.length;
            int paddingDataTmpLength = originData.length + (8 - blockAmount % 8);
            originData = Arrays.copyOf(originData, paddingDataTmpLength);
            Arrays.fill(originData, blockAmount, blockAmount + 1, (byte) 0x80);
            if (paddingDataTmpLength > blockAmount + 1) {
                Arrays.fill(originData, blockAmount + 1, paddingDataTmpLength, (byte) 0x00);
            }
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.encryptData(keyIndex, calMode, originData);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }


    /**
     * 发送PIN(内部秘钥方式)
     *
     * @param keyIndex  密钥索引
     * @param pin       pin码
     * @param pan       卡号
     * @param pinFormat pin格式
     * @return 加密后的结果
     */
    @Override
    public OperationResult getEncPinBlock(int keyIndex, String pin, String pan, int pinFormat) {
        OperationResult result = new OperationResult();

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.getEncPinBlock(keyIndex, pin, pan, pinFormat);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);

                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * 计算MAC(内部秘钥方式)
     *
     * @param keyIndex   密钥索引
     * @param originData 初始数据
     * @param alg        计算方式
     * @return 计算后的密文
     */
    @Override
    public OperationResult calculateMac(int keyIndex, byte[] originData, int alg) {
        OperationResult result = new OperationResult();

        if (originData == null || originData.length == 0) {
            TYLog.e(TAG, "待计算数据为空");
            result.setStatusCode(2);
            return result;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // Unlike the other calculateMac overload, no LRC value is sent. The data is
            // hex-encoded and the algorithm narrowed to its low byte.
            responseData = mPinPadHelper.calculateMac(keyIndex, GPMethods.bytesToHexString(originData), (byte) alg);

        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);

                if (data != null && data.length() > 0) {
                    result.setData(data);
                }

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;

    }

    /**
     * dukpt秘钥更新
     *
     * @param transferKeyIdx 传输秘钥索引
     * @param dukptKeyIdx    秘钥索引
     * @param keyType        秘钥类型
     * @param keyData        更新的秘钥内容
     * @param ksnInfo        KSN
     * @return 结果码
     */
    @Override
    public int dukptUpdateKey(int transferKeyIdx, int dukptKeyIdx, int keyType, String keyData, String ksnInfo) {
        int retVal = 1;

        // Both the key data and the KSN must be non-empty. Unlike the key updates, no
        // multiple-of-8 length check is applied.
        if (keyData == null || keyData.length() == 0 || ksnInfo == null || ksnInfo.length() == 0) {
            TYLog.d(TAG, "待更新秘钥为空");
            retVal = 2;
            return retVal;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.dukptUpdateKey(transferKeyIdx, dukptKeyIdx, keyType, keyData, ksnInfo);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * dupkt 秘钥ksn自增
     *
     * @param dukptOrDik 秘钥索引
     * @return 结果码
     */
    @Override
    public int dukptKsnIncrease(int dukptOrDik) {
        int retVal = 1;

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // The index is sent as given, and the device status is mapped with the usual rule,
            // 0x9000 to 0.
            responseData = mPinPadHelper.dukptKsnIncrease(dukptOrDik);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * dupkt 秘钥获取ksn
     *
     * @param dukptOrDik 秘钥索引
     * @return ksn
     */
    @Override
    public OperationResult dukptGetKsn(int dukptOrDik) {
        OperationResult result = new OperationResult();

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.dukptGetKsn(dukptOrDik);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                // Data is copied even when it is null or empty, unlike the wrappers that attach
                // only a non-empty payload.
                result.setData(data);
            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * DUPKT加密
     *
     * @param keyIndex   秘钥索引
     * @param calMode    加密模式
     * @param originData 待加密数据
     * @param initVector 附加参数，首个元素为Byte或Integer时与加密模式合成计算模式
     * @return 加密后的结果
     */
    @Override
    public OperationResult dukptEncrypt(int keyIndex, int calMode, byte[] originData, Object... initVector) {
        OperationResult result = new OperationResult();
        if (originData == null || originData.length == 0) {
            TYLog.e(TAG, "dukptEncryptData params error!");
            result.setStatusCode(2);
            return result;
        }
        //填充数据为8的整倍数
        if (originData.length % 8 != 0) {
            int blockAmount = originData.length;
            int paddingDataTmpLength = originData.length + (8 - blockAmount % 8);
            originData = Arrays.copyOf(originData, paddingDataTmpLength);
            Arrays.fill(originData, blockAmount, blockAmount + 1, (byte) 0x80);
            if (paddingDataTmpLength > blockAmount + 1) {
                Arrays.fill(originData, blockAmount + 1, paddingDataTmpLength, (byte) 0x00);
            }
        }

        // When the first extra is a Byte or Integer, its low 8 bits are turned into bit text by
        // GPMethods.byteToBit. Characters 1 to 7 are kept, calMode's decimal text is appended, and
        // bitToByte converts the result back. This gives 8 bit characters only when calMode is 0
        // or 1. For example, bit text 00000101 with calMode 1 gives 00001011. Any other extra type
        // is ignored.
        if (initVector != null && initVector.length > 0) {
            if (initVector[0] instanceof Byte || initVector[0] instanceof Integer) {
                String bit = GPMethods.byteToBit(((Number) initVector[0]).byteValue());
                bit = bit.substring(1, 8);
                calMode = GPMethods.bitToByte(bit + calMode);
            }
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.dukptEncrypt(keyIndex, calMode, originData);

        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                result.setData(data);

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * 设置密钥体制
     *
     * @param cipherMode 密钥体制
     * @return 结果码
     */
    @Override
    public int setCipherMode(int cipherMode) {
        int retVal = 1;

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.setCipherMode(cipherMode);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;

    }

    /**
     * 设置初始向量
     *
     * @param dataIV 初始向量
     * @return 结果码
     */
    @Override
    public int setInitVector(byte[] dataIV) {
        int retVal = 1;

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.setInitVector(dataIV);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }
        return retVal;
    }

    // RSA加解密的单位是2048位，即256字节
    private final int RSA2048_DATA_LEN = 256;

    /**
     * RSA秘钥存储
     * @param keyID 秘钥id
     * @param keyData 秘钥数据
     * @return 结果码
     */
    @Override
    public int saveRSAKey(int keyID, byte[] keyData) {
        int retVal = 1;

        // keyID must be 0 or 1. Any other value returns 2 before the key data is even examined.
        if (keyID != 0 && keyID != 1) {
            TYLog.e(TAG, "写入公钥或私钥类型参数有误");
            retVal = 2;
            return retVal;
        }

        if (keyData == null || keyData.length == 0) {
            TYLog.e(TAG, "");
            retVal = 2;
            return retVal;
        }


        // The CRC-16 of the whole key is produced as hex text, decoded to bytes and appended after
        // the key. For example, a 270-byte key with a CRC that decodes to 2 bytes is sent as 272
        // bytes.
        byte[] crc = GPMethods.str2bytes(CRC16Util.getCrc16(keyData, keyData.length));
        TYLog.e(TAG, "" + GPMethods.bytesToHexString(crc));
        byte[] keyDataCrc = new byte[keyData.length + crc.length];
        System.arraycopy(keyData, 0, keyDataCrc, 0, keyData.length);
        System.arraycopy(crc, 0, keyDataCrc, keyData.length, crc.length);

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.saveRSAKey(keyID, keyDataCrc);
        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {
                retVal = 0;
            }
        }

        return retVal;
    }

    /**
     * 清除所有rsa秘钥功能
     * @return 结果码
     */
    @Override
    public int clearRSAKeys() {
        // 清除公钥
        CommandResponseData commandResponseDataPub = null;
        // The second clear is attempted whatever the first one returned, so a single call tries
        // both slots whenever the helper exists.
        int statusCodePub = 1;
        if (mPinPadHelper != null) {
            commandResponseDataPub = mPinPadHelper.clearRSAKey((byte) 0x00);
        }

        if (commandResponseDataPub != null) {
            statusCodePub = commandResponseDataPub.getStatusCode();

            if (statusCodePub == 0x9000) {
                statusCodePub = 0;
            }
        }

        // 清除私钥
        CommandResponseData commandResponseDataPri = null;
        int statusCodePri = 1;
        if (mPinPadHelper != null) {
            commandResponseDataPri = mPinPadHelper.clearRSAKey((byte) 0x01);
        }

        if (commandResponseDataPri != null) {
            statusCodePri = commandResponseDataPri.getStatusCode();

            if (statusCodePri == 0x9000) {
                statusCodePri = 0;
            }
        }
        // 任意一个失败就错误
        if (statusCodePub == 0 && statusCodePri == 0) {
            return 0;
        } else if (statusCodePub != 0) {
            return statusCodePub;
        } else {
            return statusCodePri;
        }

    }

    /**
     * RSA加密
     * @param rawData 待加密数据
     * @return 加密后的数据
     */
    @Override
    public OperationResult encryptDataRSA(byte[] rawData) {
        OperationResult result = new OperationResult();

        StringBuilder stringBuilder = new StringBuilder();
        if (rawData == null || rawData.length == 0) {
            TYLog.e(TAG, "待加密的数据为空");
            result.setStatusCode(2);
            return result;
        }

        int blockAmount = rawData.length;
        // Taking 245 bytes per group leaves 256 - 245 - 3 = 8 random padding bytes in a full
        // block. Shorter final groups get more padding.
        int paddingDataLength = 245;

        // 计算分组数
        int group = (int) Math.ceil((float) blockAmount / paddingDataLength);
        TYLog.d(TAG, "encryptData group : " + group);
        for (int i = 0; i < group; i++) {
            byte[] rawPaidData;
            if (i == group - 1) {
                rawPaidData = new byte[rawData.length - i * paddingDataLength];
                System.arraycopy(rawData, i * paddingDataLength, rawPaidData, 0, rawData.length - i * paddingDataLength);

            } else {
                rawPaidData = new byte[paddingDataLength];
                System.arraycopy(rawData, i * paddingDataLength, rawPaidData, 0, paddingDataLength);
            }

            // Each group is padded and encrypted separately and its hex result appended, so the
            // output is one 256-byte ciphertext per group, joined in order.
            OperationResult groupResult = encryptRSA(rawPaidData);

            // The status is overwritten for each group. The first failure clears the data and
            // returns that group's status, discarding groups already encrypted.
            result.setStatusCode(groupResult.getStatusCode());
            if (groupResult.getStatusCode() == 0) {
                stringBuilder.append(groupResult.getData());
                TYLog.i(TAG, "groupIndex : " + i);
                TYLog.i(TAG, "groupResult : " + groupResult.getData());
            } else {
                result.setData("");
                return result;
            }
        }

        result.setData(stringBuilder.toString());
        return result;
    }

    /**
     * 单次加密
     * @param rawData 待加密数据
     * @return 加密后的数据结果
     */
    private OperationResult encryptRSA(byte[] rawData) {

        OperationResult result = new OperationResult();

        // step 1 数据填充
        byte[] paddingData = new byte[RSA2048_DATA_LEN];
        // A 10-byte group gets 243 random bytes, so 2 + 243 + 1 + 10 = 256. Input longer than 253
        // bytes would make this negative, and encryptDataRSA keeps groups at no more than 245
        // bytes.
        int padStringLeng = RSA2048_DATA_LEN - rawData.length - 3;
        byte[] padString = new byte[padStringLeng];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < padStringLeng; i++) {
            // nextInt(255) yields 0 to 254, so adding 1 keeps every padding byte in the range 1 to
            // 255.
            padString[i] = (byte) (random.nextInt(255) + 1); // 类型2填充为非零随机字节
        }

        // 填充数据
        paddingData[0] = 0x00;
        paddingData[1] = 0x02;
        System.arraycopy(padString, 0, paddingData, 2, padStringLeng);
        paddingData[padStringLeng + 2] = 0x00;
        System.arraycopy(rawData, 0, paddingData, padStringLeng + 3, rawData.length);

        TYLog.i(TAG, "encryptDataRSA paddingData length : " + paddingData.length);

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // The helper's first argument differs per caller: 0x00 here, 0x01 in decryptRSA, 0x03
            // in signRSA and 0x02 in verifyRSASignature.
            responseData = mPinPadHelper.rsaEncDecData(0x00, paddingData);
        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                result.setData(data);

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * RSA解密
     * @param rawData 待解密数据
     * @return 解密后的数据明文
     */
    @Override
    public OperationResult decryptDataRSA(byte[] rawData) {

        OperationResult result = new OperationResult();
        // RSA单次加解密最大长度为RSA_DATA_LEN-11字节

        StringBuilder stringBuilder = new StringBuilder();

        if (rawData == null || rawData.length == 0) {
            TYLog.e(TAG, "待加密的数据为空");
            result.setStatusCode(2);
            return result;
        }

        // 计算分组数
        int group = (int) Math.ceil(rawData.length / (float) RSA2048_DATA_LEN);

        TYLog.e(TAG, "decryptData group : " + group);

        for (int i = 0; i < group; i++) {

            byte[] paddingData;

            if (i == group - 1) {
                paddingData = new byte[rawData.length - i * RSA2048_DATA_LEN];
                System.arraycopy(rawData, i * RSA2048_DATA_LEN, paddingData, 0, rawData.length - i * RSA2048_DATA_LEN);

            } else {
                paddingData = new byte[RSA2048_DATA_LEN];
                System.arraycopy(rawData, i * RSA2048_DATA_LEN, paddingData, 0, RSA2048_DATA_LEN);
            }

            OperationResult groupResult = decryptRSA(paddingData);

            // As in encryption, the first failing group clears the data and returns its status,
            // and earlier plaintext is discarded.
            result.setStatusCode(groupResult.getStatusCode());
            if (groupResult.getStatusCode() == 0) {
                stringBuilder.append(groupResult.getData());
                TYLog.i(TAG, "groupIndex : " + i);
                TYLog.i(TAG, "groupResult length : " + (groupResult.getData() == null ? 0 : groupResult.getData().length()));
            } else {
                result.setData("");
                return result;
            }

        }

        result.setData(stringBuilder.toString());
        return result;

    }

    /**
     * 分组解密
     * @param paddingData 单组密文
     * @return 去除填充后的明文
     */
    private OperationResult decryptRSA(byte[] paddingData) {
        OperationResult result = new OperationResult();

        if (paddingData == null || paddingData.length == 0) {
            TYLog.e(TAG, "待解密的数据为空");
            result.setStatusCode(2);
            return result;
        }

        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            responseData = mPinPadHelper.rsaEncDecData(0x01, paddingData);
        }

        String data = null;
        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
            } else {
                result.setStatusCode(statusCode);
            }
        }

        // Without response data the result keeps only the mapped status and has no data.
        if (data == null || TextUtils.isEmpty(data)) {
            return result;
        }

        // The first byte (two hex characters) of the decrypted block is dropped. The loop below
        // then finds the first zero byte in the rest and returns the hex after it. For example, 00
        // 02 R… 00 41 42 becomes 02 R… 00 41 42, giving 4142. If there is no zero byte, no data is
        // set.
        data = data.substring(2);

        byte[] dataByte = GPMethods.str2bytes(data);

        // 跳过填充，取第一个0x00分隔符之后的数据
        for (int i = 0; i < dataByte.length; i++) {
            if (dataByte[i] == 0x00) {
                // (i + 1) * 2 converts the byte position just past the separator into a
                // hex-character offset in data.
                result.setData(data.substring((i + 1) * 2));
                break;
            }
        }

        return result;
    }

    /**
     * RSA签名
     * @param rawData 原始数据
     * @return 签名数据结果
     */
    @Override
    public OperationResult signRSA(byte[] rawData) {

        OperationResult result = new OperationResult();
        if (rawData == null || rawData.length == 0) {
            TYLog.e(TAG, "待签名的数据为空");
            result.setStatusCode(2);
            return result;
        }

        String hashSHA256 = null;
        try {
            // GPMethods.computeHash returns the hash as hex text. Its exceptions are only printed,
            // which leaves the hash null so the next check returns 2.
            hashSHA256 = GPMethods.computeHash(rawData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (hashSHA256 == null || TextUtils.isEmpty(hashSHA256)) {
            TYLog.e(TAG, "");
            result.setStatusCode(2);
            return result;
        }
        hashSHA256 = "" + hashSHA256;
        TYLog.e(TAG, "待签名的数据HASH : " + hashSHA256);
        byte[] hashTmp = GPMethods.str2bytes(hashSHA256);

        // 将hash数据按照填充规则填充
        byte[] paddingData = new byte[256];
        // For a 32-byte hash the run of 0xFF bytes is 256 - 32 - 3 = 221 bytes long.
        int padStringLeng = 256 - hashTmp.length - 3;
        byte[] padString = new byte[padStringLeng];

        for (int i = 0; i < padStringLeng; i++) {
            padString[i] = (byte) 0xFF;
        }
        // 编辑填充数据
        // 00||01||N*FF||00||Data
        paddingData[0] = 0x00;
        paddingData[1] = 0x01;
        System.arraycopy(padString, 0, paddingData, 2, padStringLeng);
        paddingData[padStringLeng + 2] = 0x00;
        System.arraycopy(hashTmp, 0, paddingData, padStringLeng + 3, hashTmp.length);

        TYLog.i(TAG, "signRSA paddingData : " + GPMethods.bytesToHexString(paddingData));

        // 调用RSA进行签名计算
        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // The whole 256-byte padded block goes to the helper, and on 0x9000 the signature
            // comes back as hex data.
            responseData = mPinPadHelper.rsaEncDecData(0x03, paddingData);

        }

        if (responseData != null) {

            int statusCode = responseData.getStatusCode();
            String data = (String) responseData.getData();

            if (statusCode == 0x9000) {
                result.setStatusCode(0);
                result.setData(data);

            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    /**
     * 验证签名
     * @param rawData 原始数据
     * @param signData 待验证数据
     * @return 验证结果码
     */
    @Override
    public int verifyRSASignature(byte[] rawData, byte[] signData) {
        int retVal = 1;

        if (rawData == null || rawData.length == 0) {
            TYLog.e(TAG, "验签的原始数据块为空");
            retVal = 2;
            return retVal;
        }

        if (signData == null || signData.length == 0) {
            TYLog.e(TAG, "验签的签名数据块为空");
            retVal = 2;
            return retVal;
        }

        String hashSHA256 = null;
        try {
            hashSHA256 = GPMethods.computeHash(rawData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (hashSHA256 == null || TextUtils.isEmpty(hashSHA256)) {
            TYLog.e(TAG, "");
            // A hash failure returns 1 here, whereas signRSA returns 2 for the same failure.
            retVal = 1;
            return retVal;
        }

        hashSHA256 = "" + hashSHA256;
        TYLog.e(TAG, "验签的原始数据块hash : " + hashSHA256);


        // 调用RSA解签，并与原始数据hash比较
        CommandResponseData responseData = null;
        if (mPinPadHelper != null) {
            // The raw signature bytes are sent without padding, and the recovered hex block is
            // then compared with the local hash.
            responseData = mPinPadHelper.rsaEncDecData(0x02, signData);

        }

        if (responseData != null) {
            retVal = responseData.getStatusCode();

            if (retVal == 0x9000) {

                String unSignData = (String) responseData.getData();
                if (unSignData == null || TextUtils.isEmpty(unSignData)) {
                    retVal = 1;
                } else {
                    // The search for "00" starts at hex position 2, past the leading byte, and
                    // everything after that match must equal the hash, ignoring case. A mismatch
                    // or empty data gives 1, and a status other than 0x9000 is returned as is.
                    if (hashSHA256.equalsIgnoreCase(unSignData.substring(unSignData.indexOf("00", 2) + 2))) {
                        retVal = 0x00;
                    } else {
                        retVal = 1;
                    }

                }
            }
        }

        // Logs the raw response data and status whatever the outcome, after retVal has already
        // been decided.
        if (responseData != null) {
            TYLog.e(TAG, "CommandResponseData : " + (responseData.getData() != null ? responseData.getData() : "null"));
            TYLog.e(TAG, "CommandResponseData : " + responseData.getStatusCode());
        }

        return retVal;
    }

    /**
     * A non-static inner class, so it can read mListener, receiver and PINPAD from the enclosing
     * singleton.
     */
    class TYBroadcastReceiver extends BroadcastReceiver {
        /**
         * These are type codes carried in the "type" extra. PINPAD_SWITCH_FAILURE and EXCEPTION
         * are not matched below, so they and any unknown type produce result code -3.
         */
        public final int PINPAD_SWITCH_FAILURE = -2;
        public final int CONFIRM_WITH_PIN = -1;

        public final int CONFIRM_WITHOUT_PIN = 20; // 确认（无密码）
        public final int CANCEL = 21; // 取消按键
        public final int TIME_OUT = 22; // 超时按键
        public final int ON_CLICK = 23;
        public final int CANCEL_BROADCAST = 24;
        public final int EXCEPTION = -255; //异常
        public final String TYPE = "type";
        public final String PIN_BLOCK = "pinblock";
        public final String COUNT = "count";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PINPAD.equals(intent.getAction())) {
                // A broadcast without a type extra reads as 0. That matches no case, so it ends
                // the session with -3.
                int type = intent.getIntExtra(TYPE, 0);
                // Key-press notifications pass the digit count to the listener and return early,
                // keeping the receiver registered for later presses and the final result.
                if (type == ON_CLICK) {
                    int count = intent.getIntExtra(COUNT, 0);
                    TYLog.i(TAG, "count : " + count);
                    if (mListener != null) {
                        mListener.onKeyDown(count);
                    }

                    return;
                }
                PinPadResult result = new PinPadResult();
                // Result codes: CONFIRM_WITH_PIN gives 0 with the pin block, CONFIRM_WITHOUT_PIN
                // gives 1, CANCEL and CANCEL_BROADCAST give -1, and TIME_OUT gives -2.
                if (type == CONFIRM_WITH_PIN) {
                    String pinBlock = intent.getStringExtra(PIN_BLOCK);
                    result.setResultCode(0);
                    result.setPinBlock(pinBlock);
                } else if (type == CONFIRM_WITHOUT_PIN) {
                    result.setResultCode(1);
                } else if (type == CANCEL || type == CANCEL_BROADCAST) {
                    result.setResultCode(-1);
                } else if (type == TIME_OUT) {
                    result.setResultCode(-2);
                } else {
                    result.setResultCode(-3);
                }
                TYLog.i(TAG, "PinPadResult : " + result.toString());
                if (mListener != null) {
                    mListener.onGetPinPadResult(result);
                }
                // Any non-click broadcast ends the session. The receiver unregisters from the
                // application context it was registered on and clears the field, so the next
                // startPinPad registers again.
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        }

    }
}
