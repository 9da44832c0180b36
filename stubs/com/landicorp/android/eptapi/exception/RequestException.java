// Stand-in for the A8 device API's RequestException (checked exception of the device service calls).
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
