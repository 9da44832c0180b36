/*
 * Looks up Android resource ids by name and type within the application's own package, reads
 * string resources by name, and creates objects from class names through reflection. Most methods
 * take a Context; getStringById(String) instead uses the static context stored by init, so init
 * must have run with a non-null context first. Missing resources show up as the id 0 or the text
 * "Error", and other failed lookups return null, "ERROR" or "error".
 */
package com.qd.common.commonutils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ResourceUtil {

	private static Context mContext;

	public static void init(Context context) {
		// A null context is ignored, keeping whatever context was stored before.
		if (context != null) {
			mContext = context;
		}
	}

	private static int getResourceId(Context context, String resName,
			String resType) {
		// Callers receive the 0 unchanged when nothing matches; only the getStringById overloads
		// check for it.
		return context.getResources().getIdentifier(resName, resType,
				context.getPackageName());
	}

	public static int getId(Context context, String id) {
		return getResourceId(context, id, "id");
	}

	public static int getMenuId(Context context, String id) {
		return getResourceId(context, id, "menu");
	}

	public static int getViewId(Context context, String id) {
		return getResourceId(context, id, "id");
	}

	public static int getLayoutId(Context context, String layout) {
		return getResourceId(context, layout, "layout");
	}

	public static int getStringId(Context context, String layout) {
		return getResourceId(context, layout, "string");
	}

	public static String getStringById(Context context, String id) {
		int i = getStringId(context, id);
		// getIdentifier returns 0 when the resource does not exist
		if (i != 0) {
			return context.getString(i);
		} else {
			return "Error";
		}
	}

	/**
	 * Uses the stored context, so calling this before init has stored a non-null context throws
	 * NullPointerException.
	 */
	public static String getStringById(String id) {
		int i = getStringId(mContext, id);
		if (i != 0) {
			return mContext.getString(i);
		} else {
			return "Error";
		}
	}

	public static int getDrawableId(Context context, String drawable) {
		return getResourceId(context, drawable, "drawable");
	}

	public static int getStyleId(Context context, String style) {
		return getResourceId(context, style, "style");
	}

	public static int getDimenId(Context context, String dimen) {
		return getResourceId(context, dimen, "dimen");
	}

	public static int getArrayId(Context context, String array) {
		return getResourceId(context, array, "array");
	}

	public static int getColorId(Context context, String color) {
		return getResourceId(context, color, "color");
	}

	public static int getAnimId(Context context, String anim) {
		return getResourceId(context, anim, "anim");
	}

	public static int getAttrId(Context context, String anim) {
		return getResourceId(context, anim, "attr");
	}

	public static int getRawId(Context context, String raw) {
		return getResourceId(context, raw, "raw");
	}

	public static boolean isClassFounded(String mPackageName) {
		try {
			Class.forName(mPackageName);
			return true;
		} catch (ClassNotFoundException e) {
            e.printStackTrace();
		}
		return false;
	}

	public static Object getObjectByClassName(String mPackageName) {
		Object mObject = null;
		Class<?> mClass;
		try {
			mClass = Class.forName(mPackageName);
			// Needs an accessible no-argument constructor; on any of the three caught exceptions
			// the method returns null.
			mObject = mClass.newInstance();
		} catch (ClassNotFoundException e) {
            e.printStackTrace();
		} catch (InstantiationException e) {
            e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
		}
		return mObject;
	}

	public static String getApplicationName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			return packageManager.getPackageInfo(context.getPackageName(), 0)
					.applicationInfo.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
			return "ERROR";
		}
	}

	public static String getAppStringById(Context context, String id) {
		try{
			String string = getStringById(context,id);
			String applicationName = getApplicationName(context);
			// The string resource is used as a format pattern with the app name as its argument,
			// so "Welcome to %s" is completed with the label; a pattern with a bad specifier lands
			// in the catch and yields "error".
			return String.format(string,applicationName);
		}catch (Exception e){
            e.printStackTrace();
		}
		return "error";

	}
}
