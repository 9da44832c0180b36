/*
 * Stand-in for the PIN-pad app's KeyInfo parcelable: one key of a custom keyboard layout (its
 * code and screen rectangle), passed to the PIN-pad app in the "keyInfo" extra.
 */
package com.cylalix.tysecuritypin.customkeyboard.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyInfo implements Parcelable {

    private final int keyCode;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public KeyInfo(int keyCode, int left, int top, int right, int bottom) {
        this.keyCode = keyCode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    protected KeyInfo(Parcel in) {
        keyCode = in.readInt();
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
    }

    public int getKeyCode() {
        return keyCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyCode);
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(right);
        dest.writeInt(bottom);
    }

    public static final Creator<KeyInfo> CREATOR = new Creator<KeyInfo>() {
        @Override
        public KeyInfo createFromParcel(Parcel in) {
            return new KeyInfo(in);
        }

        @Override
        public KeyInfo[] newArray(int size) {
            return new KeyInfo[size];
        }
    };
}
