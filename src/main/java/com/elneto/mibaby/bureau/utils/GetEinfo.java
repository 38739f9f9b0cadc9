/*
 * Builds the sign-in device string from Build fields and the app's versionName; if the package
 * lookup fails, the version part is left blank.
 */
package com.elneto.mibaby.bureau.utils;

import android.content.Context;
import android.os.Build;

/**
 * The device description sent with a sign-in, e.g. "Maker Model/Android 15/app 1.0".
 */
public class GetEinfo {

	public static String getEinfo(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Build.MANUFACTURER + " " + Build.MODEL + "/Android " + Build.VERSION.RELEASE + "/app " + version;
	}
}
