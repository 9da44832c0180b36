/*
 * Keeps one process-wide AppManager that stores the latest location result, two zip path strings
 * and the AMap location client. initAmap creates the client, attaches a listener and starts a
 * single high-accuracy fix. On each successful fix the listener builds a fresh string map, which
 * getLocHm then returns, and calls back the AmapListener passed to initAmap. The zip paths are
 * plain values that other code sets and reads with no checks.
 */
package com.qd.emalls_retail.common.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.qd.common.commonutils.LogUtils;
import com.qd.emalls_retail.common.listener.AmapListener;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 管理整个App的单例
 */

public class AppManager {
    /**
     * volatile so that the second-chance read in getInstance sees a fully constructed object.
     */
    private static volatile AppManager instance;
    private Context mContext;
    private Map<String,String> locHm = new HashMap<>();
    private AmapListener listener;
    private String zipPath;
    private String zipUnPath;

    /**
     * The context given here is kept for the lifetime of the singleton and is used to build the
     * location client.
     */
    private AppManager(Context context) { this.mContext = context; }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static AppManager getInstance(Context context) {
        if (instance == null)
            synchronized (AppManager.class) {
                if (instance == null){
                    instance = new AppManager(context);
                }
            }
        return instance;
    }

    /**
     * Returns the current map object. It is empty until the first successful fix, and each fix
     * replaces it, so a reference taken earlier keeps the old values.
     */
    public Map<String,String> getLocHm() {
        return locHm;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipUnPath(String zipUnPath) {
        this.zipUnPath = zipUnPath;
    }

    public String getZipUnPath() {
        return zipUnPath;
    }

    /**
     * Null until initAmap constructs a client, and it stays null if construction throws.
     */
    public AMapLocationClient mLocationClient=null;
    /**
     * 初始化定位
     */
    public void initAmap(AmapListener listener) {
        // The consent flags are set before the client is created. If any step throws, the
        // exception is only printed and the null check below skips setup, so no fix is requested
        // and the listener is never called.
        try {
            AMapLocationClient.updatePrivacyShow(mContext, true, true);
            AMapLocationClient.updatePrivacyAgree(mContext, true);
            mLocationClient = new AMapLocationClient(mContext);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (mLocationClient != null) {
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (aMapLocation != null) {
                        if (aMapLocation.getErrorCode() == 0) {
                            // A new map replaces the old one rather than clearing it. Accuracy and
                            // coordinates are stored as strings by concatenating them with "".
                            locHm = new HashMap<>();
                            locHm.put("Radius",aMapLocation.getAccuracy()+"");
                            locHm.put("Latitude",aMapLocation.getLatitude()+"");//获取纬度
                            locHm.put("Longitude",aMapLocation.getLongitude()+"");//获取经度
                            locHm.put("AddrStr", aMapLocation.getAddress());
                            locHm.put("Province", aMapLocation.getProvince());
                            locHm.put("City", aMapLocation.getCity());
                            locHm.put("AdCode", aMapLocation.getAdCode());
                            // Calls the listener passed to initAmap, not the field of the same
                            // name.
                            listener.onSuccess();
                        } else {
                            // Failures are only logged; the caller's listener gets no callback
                            // here.
                            LogUtils.loge("AmapError","location Error, ErrCode:"
                                    + aMapLocation.getErrorCode() + ", errInfo:"
                                    + aMapLocation.getErrorInfo());
                        }

                    }
                }
            });

            //初始化定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //获取一次定位结果
            mLocationOption.setOnceLocation(true);
            //设置是否返回地址信息（默认返回地址信息）
            mLocationOption.setNeedAddress(true);
            //单位是毫秒。20分钟
            mLocationOption.setInterval(1200000);
            //关闭缓存机制
            mLocationOption.setLocationCacheEnable(false);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();

        }
    }


}
