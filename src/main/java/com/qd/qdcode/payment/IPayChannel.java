/*
 * Exposes a channel code string, as DeviceChannelType does with its four-digit codes.
 */
package com.qd.qdcode.payment;

public interface IPayChannel {
    String getPayChannel();
}
