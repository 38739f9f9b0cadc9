/*
 * Common parent of the app's screens. It registers each instance with ActivityCollector from
 * onCreate to onDestroy, and gives subclasses typed access to MibabyApplication and its current
 * user.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.Activity;
import android.os.Bundle;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.utils.ActivityCollector;

/**
 * Base of the app's screens: each one is kept in ActivityCollector while it exists.
 */
public class BabyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * The cast is unchecked, so the application object must be a MibabyApplication.
	 */
	public MibabyApplication getApp() {
		return (MibabyApplication) getApplication();
	}

	public UserInfo getCurrentUser() {
		return getApp().getCurrentUser();
	}
}
