// Stand-in for the A8 device service session (login/logout of the calling process).
package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;

public final class DeviceService {
    private static String owner;

    private DeviceService() {
    }

    public static synchronized void login(Context context)
            throws RequestException, ServiceOccupiedException, ReloginException, UnsupportMultiProcess {
        if (context == null) {
            throw new RequestException("no context");
        }
        String pkg = context.getPackageName();
        if (owner != null) {
            if (owner.equals(pkg)) {
                throw new ReloginException("already logged in: " + pkg);
            }
            throw new ServiceOccupiedException("device service used by " + owner);
        }
        owner = pkg;
    }

    public static synchronized void logout() {
        owner = null;
    }

    /** Device calls made without a session fail, as on the terminal. */
    public static synchronized void checkLogin() throws RequestException {
        if (owner == null) {
            throw new RequestException("device service not logged in");
        }
    }

    public static synchronized boolean isLogin() {
        return owner != null;
    }
}
