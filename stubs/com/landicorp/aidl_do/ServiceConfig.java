// Stand-in for the Landi system service binding (com.landicorp.aidl_do.ServiceConfig): on the
// terminal it binds the vendor's privileged AIDL service; here the "binding" hands out an
// in-process ServiceDo that does the privileged work through the framework.
package com.landicorp.aidl_do;

import android.content.Context;

public class ServiceConfig {
	private static ServiceDo serviceDo;

	/** Binds the service for this context; later calls reuse the binding. */
	public static synchronized void bindService(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		serviceDo = ServiceDo.getInstance(context);
	}

	public static synchronized void unBindService() {
		serviceDo = null;
	}

	public static synchronized boolean isServerConnect() {
		return serviceDo != null;
	}

	/** The bound service, or null when nothing is bound (as on the terminal). */
	public static synchronized ServiceDo getServiceDo() {
		return serviceDo;
	}
}
