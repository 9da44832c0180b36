/*
 * Maps each card channel to a fixed four-digit code string, which it returns as its IPayChannel
 * code, and finds the constant for a given code.
 */
package com.qd.qdcode.enumbean;

import com.qd.qdcode.payment.IPayChannel;

public enum DeviceChannelType implements IPayChannel {
    CHANEL_TYPE_CUPA("0022"),
    CHANEL_TYPE_POSP("0081"),
    CHANEL_TYPE_QUANQUDAO("0019"),
    CHANEL_TYPE_GLOBE_BILL("0170"),
    CHANEL_TYPE_SAND("0323"),
    CHANNEL_TYPE_SAND_PRE_AUTH("0325");

    DeviceChannelType(String name) {
        this.channelTypeName = name;
    }

    private String channelTypeName;

    /**
     * Compares each constant's code with name in declaration order and returns the first match; an
     * unknown or null name gives null.
     */
    public static DeviceChannelType fromChannelName(String name) {
        for (DeviceChannelType type : values()) {
            if (type.getPayChannel().equals(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String getPayChannel() {
        return channelTypeName;
    }
}
