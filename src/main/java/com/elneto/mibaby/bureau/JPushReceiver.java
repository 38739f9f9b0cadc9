/*
 * Turns a tapped push notification into a launch of SplashActivity, marking it with "fromJPush"
 * and passing the push's extra JSON string on unchanged. Every other broadcast action is ignored.
 */
package com.elneto.mibaby.bureau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elneto.mibaby.bureau.activity.SplashActivity;

import cn.jpush.android.api.JPushInterface;

/**
 * Called by the push service when the user opens one of its notifications: starts the app at
 * SplashActivity, which signs in and opens the screen the push names.
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent i = new Intent(context, SplashActivity.class);
            i.putExtra("fromJPush", true);
            i.putExtra(JPushInterface.EXTRA_EXTRA, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            // A receiver's context is not an activity, so starting an activity from here needs the
            // new-task flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
