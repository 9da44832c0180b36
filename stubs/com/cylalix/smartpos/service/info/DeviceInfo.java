/*
 * Stand-in for the POS service's DeviceInfo parcelable (terminal information returned over the binder).
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {

    private final String androidSN;
    private final String model;

    public DeviceInfo(String androidSN, String model) {
        this.androidSN = androidSN;
        this.model = model;
    }

    protected DeviceInfo(Parcel in) {
        androidSN = in.readString();
        model = in.readString();
    }

    public String getAndroidSN() {
        return androidSN;
    }

    public String getModel() {
        return model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(androidSN);
        dest.writeString(model);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
