/*
 * Holds the server's newest-version record. parse fills it once, and afterwards it can only be
 * read.
 */
package com.elneto.mibaby.bureau.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest app version on the server. size is in bytes; remark "0" means an optional update,
 * "1" a forced one.
 */
public class AppInfo {

	private int versionCode;
	private String version;
	private double size;
	private String info;
	private String remark;
	private String download;

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersion() {
		return version;
	}

	public double getSize() {
		return size;
	}

	public String getInfo() {
		return info;
	}

	public String getRemark() {
		return remark;
	}

	public String getDownload() {
		return download;
	}

	public static AppInfo parse(JSONObject j) throws JSONException {
		AppInfo a = new AppInfo();
		// version_code is the only required key: getInt throws when it is absent or not a number.
		// Every other key falls back to a default, and remark falls back to "0".
		a.versionCode = j.getInt("version_code");
		a.version = j.optString("version", "");
		a.size = j.optDouble("size", 0);
		a.info = j.optString("info", "");
		a.remark = j.optString("remark", "0");
		a.download = j.optString("download", "");
		return a;
	}
}
