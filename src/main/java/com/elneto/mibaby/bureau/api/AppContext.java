/*
 * Base Application with app-wide helpers: string settings in the private "app_config" preferences,
 * the app's own package info, a random id, and whether a network is up. getAppId builds on
 * getProperty and setProperty.
 */
package com.elneto.mibaby.bureau.api;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * Application base: small settings kept in SharedPreferences, package info, a per-install
 * client id and the network state.
 */
public class AppContext extends Application {

	private static final String CONFIG = "app_config";
	private static final String APP_UNIQUEID = "APP_UNIQUEID";

	public String getProperty(String key) {
		// Returns null for a key that was never set.
		return getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getString(key, null);
	}

	public void setProperty(String key, String value) {
		// commit writes the value to storage before returning.
		getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns an empty PackageInfo, whose fields are null or zero, instead of throwing.
			return new PackageInfo();
		}
	}

	/**
	 * Made once per install and kept in the settings.
	 */
	public String getAppId() {
		String id = getProperty(APP_UNIQUEID);
		// An empty stored value is treated like a missing one and replaced with a new random UUID.
		if (id == null || id.length() == 0) {
			id = UUID.randomUUID().toString();
			setProperty(APP_UNIQUEID, id);
		}
		return id;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service and no active network both count as not connected.
		return ni != null && ni.isConnected();
	}
}
