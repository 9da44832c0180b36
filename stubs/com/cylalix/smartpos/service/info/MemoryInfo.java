/*
 * Stand-in for the POS service's MemoryInfo parcelable (terminal information returned over the binder).
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoryInfo implements Parcelable {

    private final long total;
    private final long free;

    public MemoryInfo(long total, long free) {
        this.total = total;
        this.free = free;
    }

    protected MemoryInfo(Parcel in) {
        total = in.readLong();
        free = in.readLong();
    }

    public long getTotal() {
        return total;
    }

    public long getFree() {
        return free;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(total);
        dest.writeLong(free);
    }

    public static final Creator<MemoryInfo> CREATOR = new Creator<MemoryInfo>() {
        @Override
        public MemoryInfo createFromParcel(Parcel in) {
            return new MemoryInfo(in);
        }

        @Override
        public MemoryInfo[] newArray(int size) {
            return new MemoryInfo[size];
        }
    };
}
