/*
 * Stand-in for the POS service's NetworkInfo parcelable (terminal information returned over the binder).
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkInfo implements Parcelable {

    private final String type;
    private final boolean connected;

    public NetworkInfo(String type, boolean connected) {
        this.type = type;
        this.connected = connected;
    }

    protected NetworkInfo(Parcel in) {
        type = in.readString();
        connected = in.readInt() != 0;
    }

    public String getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(connected ? 1 : 0);
    }

    public static final Creator<NetworkInfo> CREATOR = new Creator<NetworkInfo>() {
        @Override
        public NetworkInfo createFromParcel(Parcel in) {
            return new NetworkInfo(in);
        }

        @Override
        public NetworkInfo[] newArray(int size) {
            return new NetworkInfo[size];
        }
    };
}
