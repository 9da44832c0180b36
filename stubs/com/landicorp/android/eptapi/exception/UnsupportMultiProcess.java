// Stand-in for the A8 device API's UnsupportMultiProcess (checked exception of the device service calls).
package com.landicorp.android.eptapi.exception;

public class UnsupportMultiProcess extends Exception {
    public UnsupportMultiProcess(String message) {
        super(message);
    }
}
