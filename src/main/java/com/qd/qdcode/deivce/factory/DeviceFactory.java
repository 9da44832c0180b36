/*
 * Lazily created singleton that builds the terminal implementation and remembers the last one in
 * mDeviceBlock, which getDeviceBlock hands out. A device comes either by reflection, calling a
 * static getInstance on a given class, or by matching a DeviceTypes ID. getDeviceBlock returns
 * null until a create call has set it.
 */
package com.qd.qdcode.deivce.factory;

import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.constants.DeviceTypes;
import com.qd.qdcode.deivce.liandi.A8.LandiA8Impl;
import com.qd.qdcode.deivce.liandi.MPos.LandiMPOSImpl;
import com.qd.qdcode.deivce.whty.P30.TYP30Impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceFactory extends AbstractDeviceFactory {

    /**
     * The class-based create overwrites this on every call, with null if it fails. The ID-based
     * create changes it only when the ID matches.
     */
    private IDeviceBlock mDeviceBlock = null;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built factory.
     */
    private static volatile DeviceFactory INSTANCE;


    public IDeviceBlock getDeviceBlock() {
        return mDeviceBlock;
    }


    /**
     * 反射方式获取设备实例
     * @param pClass
     * @param <T>
     * @return
     */
    @Override
    public <T extends IDeviceBlock> T createDevice(Class<T> pClass) {
        IDeviceBlock deviceBlock = null;
        try {
            Class dclass = Class.forName(pClass.getName());
            try {
                // getInstance must be a static no-argument method declared on the class itself,
                // since getDeclaredMethod does not search superclasses. Any lookup or invoke
                // failure is printed and swallowed, leaving null.
                Method method = dclass.getDeclaredMethod("getInstance");
                try {
                    deviceBlock =  (IDeviceBlock) method.invoke(dclass);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        mDeviceBlock = deviceBlock;
        return (T) deviceBlock;
    }

    /**
     * 根据设备类型获取设备实例
     * @param deviceID
     * @param <T>
     * @return
     */
    @Override
    public <T extends IDeviceBlock> T createDevice(String deviceID) {
        if (DeviceTypes.EQUI_LANDI_A8.equals(deviceID)){
            mDeviceBlock = LandiA8Impl.getInstance();
        }else if (DeviceTypes.EQUI_P30.equals(deviceID)){
            mDeviceBlock = TYP30Impl.getInstance();
        }else if (DeviceTypes.EQUI_LANDI_M36.equals(deviceID)){
            // The M35 and M36 IDs both map to the same implementation.
            mDeviceBlock = LandiMPOSImpl.getInstance();
        }else if (DeviceTypes.EQUI_LANDI_M35.equals(deviceID)){
            mDeviceBlock = LandiMPOSImpl.getInstance();
        }

        // An unknown or null ID keeps the previous device, so this may return an earlier instance
        // or null.
        return (T) mDeviceBlock;
    }


    public static DeviceFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (DeviceFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DeviceFactory();
                }
            }
        }
        return INSTANCE;
    }
}
