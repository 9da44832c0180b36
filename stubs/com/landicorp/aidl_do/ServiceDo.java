// Stand-in for the Landi system service (com.landicorp.aidl_do.ServiceDo), the privileged side of
// the AIDL interface: airplane mode, GPS switch, silent APK install and reboot. It does the work
// through the framework settings and keeps what it installed and how often it was asked to reboot.
package com.landicorp.aidl_do;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class ServiceDo {
	private static ServiceDo instance;
	private final Context context;
	private final List<String> installed = new ArrayList<String>();
	private int rebootCount = 0;

	private ServiceDo(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ServiceDo getInstance(Context context) {
		if (instance == null) {
			instance = new ServiceDo(context);
		}
		return instance;
	}

	/** Switches airplane mode and tells the system, as the privileged service does. */
	public void setAirPhone_aidl(boolean on) {
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", on);
		context.sendBroadcast(intent);
	}

	/** Switches the location providers on (high accuracy) or off. */
	public void setGpsOpen_aidl(boolean on) {
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
				on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
	}

	/**
	 * Installs an APK without asking. The file must exist and be an APK (a zip holding
	 * AndroidManifest.xml); a reinstall of the same path replaces the earlier one.
	 */
	public synchronized boolean salientInstallApk_aidl(String path) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(path);
			if (zip.getEntry("AndroidManifest.xml") == null) {
				return false;
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		installed.remove(path);
		installed.add(path);
		return true;
	}

	public synchronized void reboot_aidl() {
		rebootCount++;
	}

	/** Paths installed through this service, oldest first. */
	public synchronized List<String> getInstalled() {
		return new ArrayList<String>(installed);
	}

	public synchronized int getRebootCount() {
		return rebootCount;
	}
}
