/*
 * Stand-in for the POS service's CpuInfo parcelable (terminal information returned over the binder).
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

public class CpuInfo implements Parcelable {

    private final int cores;

    public CpuInfo(int cores) {
        this.cores = cores;
    }

    protected CpuInfo(Parcel in) {
        cores = in.readInt();
    }

    public int getCores() {
        return cores;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cores);
    }

    public static final Creator<CpuInfo> CREATOR = new Creator<CpuInfo>() {
        @Override
        public CpuInfo createFromParcel(Parcel in) {
            return new CpuInfo(in);
        }

        @Override
        public CpuInfo[] newArray(int size) {
            return new CpuInfo[size];
        }
    };
}
