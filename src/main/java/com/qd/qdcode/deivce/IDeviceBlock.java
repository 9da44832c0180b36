package com.qd.qdcode.deivce;

import android.content.Context;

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
import com.qd.qdcode.print.listener.PrintListener;

import java.util.List;

/**
 * 设备实现接口
 *
 */
public interface IDeviceBlock {
    /**
     * 初始化设备
     *
     * @param context
     */
    public void init(Context context);

    /**
     * 获取设备版本信息
     *
     * @return 版本号
     */
    public String getVersion();

    /**
     * 获取设备信息
     *
     * @param type 指定获取的信息，由设备相关的class定义
     */
    public void getDeviceInfo(String type, OnDeviceInfoListener listener);

    /**
     * The return value is a plain String, so compare it with equals against codes such as those in
     * DeviceTypes.
     */
    public String getDeviceType();

    /**
     * 手机读卡器模式时获取手机串号
     *
     * @param listener
     */
    public void getPN(final OnDeviceInfoListener listener);

    /**
     * 获取设备SN号(pos),手机为手机串号
     *
     * @param listener
     */
    public void getSN(final OnDeviceInfoListener listener);

    /**
     * 绑定设备服务
     */
    public void bindDeviceService();

    /**
     * 绑定蓝牙设备服务,4.0 or 2.4g (arg)
     *
     * @param arg
     * @param connectListener
     */
    public void bindDeviceService(String arg, final OnBTDeviceConnectListener connectListener);

    /**
     * 从设备服务解绑
     */
    public void unbindDeviceService(Context context);

    /**
     * 判断设备连接是否正常
     *
     * @return
     */
    public boolean isConnected();

    /**
     * 是否是智能pos
     *
     * @return
     */
    public boolean isSmartDevice();

    /**
     * 获取加密PAN
     *
     * @param listener 读卡回调
     */
    public void getPANCipher(final OnReadCardListener listener);

    /**
     * 获取明文PAN
     *
     * @param listener 读卡回调
     */
    public void getPANPlain(final OnReadCardListener listener);

    /**
     * 读取 IC 卡，通过回调返回加密数据，可根据返回的cardType判断是IC卡还是PBOC
     *
     * @param orderInfo    订单对象
     * @param isCheckPin   是否对输入PIN
     * @param readCardListener
     */
    public void readCard(OrderInfo orderInfo, boolean isCheckPin, OnReadCardListener readCardListener);

    /**
     * Unlike cancelReadCard, this reports its outcome through the listener, so callers can wait
     * for the callback.
     */
    public void stopPBOC(OnCancelReadCardListener listener);

    /**
     * Takes no listener, so callers get no completion signal from this call.
     */
    public void cancelReadCard();

    /**
     * 更新 RID，注意要更新完，需要全部调用一边
     *
     * @param params
     */
    public void updateRID(List<String> params, OnUpdateICParamsListener listener);

    /**
     * 更新 AID，注意要更新完，需要全部调用一边
     *
     * @param params
     */
    public void updateAID(List<String> params, OnUpdateICParamsListener listener);

    /**
     * 载入 MainKey
     *
     * @param channel 支付通道
     * @param keyHex  主密钥及校验值（16进制）
     */
    public void loadMainKey(String channel, String keyHex, OnMainKeyLoadListener listener);

    /**
     * 装载密钥签到
     *
     * @param channel    支付通道
     * @param pinKey     pin密钥密文
     * @param tdKey      磁道密钥密文（可为空）
     * @param macKey     mac密钥密文
     * @param pinKcv     pin密钥校验值
     * @param tdKcv      磁道密钥校验值（可为空）
     * @param macKcv     mac密钥校验值
     * @param listener   签到回调
     */
    public void loadKey(String channel, String pinKey, String tdKey, String macKey, String pinKcv, String tdKcv, String macKcv, final OnSignInListener listener);

    /**
     * Returns the content directly as a String rather than through a callback.
     */
    public String loadCustomFile(final String filePath);

    /**
     * Use the same path with loadCustomFile to read the content back.
     */
    public void saveCustomFile(String filePath, final String content);

    /**
     * Takes the same path form as loadCustomFile and saveCustomFile.
     */
    public void deleteCustomFile(String filePath);

    /**
     * 二维码扫描
     *
     * @param listener
     */
    public void scan(OnScanListener listener);

    /**
     * 打印小票
     *
     * @param printText
     * @param style
     * @param printType   打印类型：0 支付小票，1 自定义内容
     * @param printListener
     */
    public void print(String printText, String style, int printType, PrintListener printListener);

    /**
     * 回收设备对象
     */
    public void destroy();

    /**
     * 终端标识密文
     *
     * @return
     */
    public String getDeviceKSNCipher(String randomFactor);

    /**
     * 获取 KSN
     *
     * @return
     */
    public String getDeviceKSN();

    /**
     * 计算 MAC
     *
     * @param data
     * @param payChannel
     * @return
     */
    public String calMac(Pos8583 data, String payChannel);
}
