// Stand-in for the A8 device API's ServiceOccupiedException (checked exception of the device service calls).
package com.landicorp.android.eptapi.exception;

public class ServiceOccupiedException extends Exception {
    public ServiceOccupiedException(String message) {
        super(message);
    }
}
