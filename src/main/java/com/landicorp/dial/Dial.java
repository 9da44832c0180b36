/*
 * Reports whether a phone connection is alive by finding an internal telephony class and its
 * isAlive method through reflection, then logs the result.
 */
package com.landicorp.dial;

import android.provider.ContactsContract;

import com.landicorp.poslog.Log;

import java.lang.reflect.Method;

public class Dial {
	private final static String TAG = "landi_tag_dial";
	
	ContactsContract.CommonDataKinds.Phone phone;
	
	public void test()  {}
	/**
	 * 判断是连通电话
	 */
	public boolean isPhoneAlive() {
		boolean ret = false;
		// Any failure to find or invoke the method is caught, and the result stays false.
		try {
			// 获得Class对象
			Class c = Class.forName("com.android.internal.telephony.Connection");
			Method m = c.getMethod("isAlive", new Class[] {});
			ret = (Boolean) m.invoke(c, new Object[] {});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "is dial alive:" + ret);
		return ret;
	}
}
