/*
 * Holds the app context and one lazily created terminal device, shared through a single instance.
 * init must run before getDeviceBlock. getDeviceBlock builds the device for the type named in a
 * system property and initialises it with the stored context. For a non-smart device it then
 * blocks until the card reader connection attempt ends.
 */
package com.qd.emalls_retail.common;

import android.content.Context;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.constants.DeviceTypes;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.payment.listener.OnBTDeviceConnectListener;

import java.util.concurrent.CountDownLatch;

/**
 * 应用配置：持有当前终端设备
 */
public class AppConfig {

    /** 终端类型的系统属性名（DeviceTypes 中的编码），未设置时为 P30 */
    public static final String DEVICE_TYPE_PROPERTY = "qd.device.type";

    /** 蓝牙读卡器（非智能终端，如MPOS）地址的系统属性名 */
    public static final String READER_ADDRESS_PROPERTY = "qd.mpos.address";

    private static final AppConfig instance = new AppConfig();

    private Context context;

    private IDeviceBlock deviceBlock;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * 应用启动时调用：记下应用上下文，设备在首次使用时创建
     */
    public synchronized void init(Context context) {
        // Compares by reference: a different context drops the current device, so the next
        // getDeviceBlock builds a new one with that context.
        if (this.context != context) {
            this.context = context;
            deviceBlock = null;
        }
    }

    /**
     * 按设置的终端类型创建设备，并用应用上下文初始化（只做一次）；非智能终端先按设置的地址连接读卡器
     */
    public synchronized IDeviceBlock getDeviceBlock() {
        if (deviceBlock == null) {
            // Without the property the type falls back to DeviceTypes.EQUI_P30.
            deviceBlock = DeviceFactory.getInstance().createDevice(System.getProperty(DEVICE_TYPE_PROPERTY, DeviceTypes.EQUI_P30));
            deviceBlock.init(context);
            if (!deviceBlock.isSmartDevice()) {
                // Either callback releases the latch, so the wait ends on failure as well as on
                // success, and a failure leaves the device in place.
                final CountDownLatch paired = new CountDownLatch(1);
                deviceBlock.bindDeviceService(System.getProperty(READER_ADDRESS_PROPERTY), new OnBTDeviceConnectListener() {
                    @Override
                    public void onSuccess() {
                        paired.countDown();
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        LogUtils.loge("读卡器连接失败：" + errorMsg);
                        paired.countDown();
                    }
                });
                try {
                    paired.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the device is still returned.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return deviceBlock;
    }
}
