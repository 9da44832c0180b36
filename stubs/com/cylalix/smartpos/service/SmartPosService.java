/*
 * Stand-in for the terminal's service getter of the old POS service: returns the binder of the
 * in-process terminal (PosServiceHost), as the system service lookup would on the device.
 */
package com.cylalix.smartpos.service;

public class SmartPosService {

    public static IPosService get() {
        return PosServiceHost.get().oldService();
    }
}
