// Stand-in for the A8 device API's ReloginException (checked exception of the device service calls).
package com.landicorp.android.eptapi.exception;

public class ReloginException extends Exception {
    public ReloginException(String message) {
        super(message);
    }
}
