/*
 * Stand-in for the POS service's StorageInfo parcelable (terminal information returned over the binder).
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageInfo implements Parcelable {

    private final long total;
    private final long free;

    public StorageInfo(long total, long free) {
        this.total = total;
        this.free = free;
    }

    protected StorageInfo(Parcel in) {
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

    public static final Creator<StorageInfo> CREATOR = new Creator<StorageInfo>() {
        @Override
        public StorageInfo createFromParcel(Parcel in) {
            return new StorageInfo(in);
        }

        @Override
        public StorageInfo[] newArray(int size) {
            return new StorageInfo[size];
        }
    };
}
