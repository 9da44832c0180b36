/*
 * Contract for getting an IDeviceBlock either from its implementing class or from a device ID
 * string.
 */
package com.qd.qdcode.deivce.factory;

import com.qd.qdcode.deivce.IDeviceBlock;

public abstract class AbstractDeviceFactory {
    public abstract <T extends IDeviceBlock> T createDevice(final Class<T> pClass);
    public abstract <T extends IDeviceBlock> T createDevice(final String deviceID);

}
