/*
 * Stand-in for the terminal's service getter of the v30 POS service: returns the binder of the
 * in-process terminal (PosServiceHost), as the system service lookup would on the device.
 */
package com.cylalix.smartpos.service.v30;

import com.cylalix.smartpos.service.PosServiceHost;

public class SmartPosService {

    public static IPosService get() {
        return PosServiceHost.get().v30Service();
    }
}
