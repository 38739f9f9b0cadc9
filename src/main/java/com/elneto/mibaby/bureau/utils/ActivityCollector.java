/*
 * A static list of open activities, added and removed by the activities themselves, lets finishAll
 * close every screen.
 */
package com.elneto.mibaby.bureau.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens now open, so that leaving the app can finish them all.
 */
public class ActivityCollector {

	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAll() {
		// Walks a copy, so removeActivity calls made during finishing cannot change the list
		// mid-loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing())
				activity.finish();
		}
	}
}
