// Stand-in for the push SDK's JPushInterface: keeps the alias, clears the app's notifications.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static String alias = "";

	/**
	 * Empty here, while the real SDK keeps only the given number of latest notifications on show.
	 */
	public static void setLatestNotificationNumber(Context context, int maxNum) {
	}

	/**
	 * Always reports success (code 0) here, while the real SDK registers the alias with its push
	 * server and can report failure.
	 */
	public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
		alias = newAlias == null ? "" : newAlias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, alias, null);
				}
			});
		}
	}

	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
