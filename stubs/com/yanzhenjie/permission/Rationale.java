// Stand-in for AndPermission 1.x (com.yanzhenjie.permission): lets the app go on with a request after explaining it.
package com.yanzhenjie.permission;

public interface Rationale {

    /** Goes on with the system permission request. */
    void resume();
}
