/*
 * Wraps the chat SDK for the app. onInit must run first, because it sets the context that every
 * other method uses for preferences and the contact database. The chat id and password are kept in
 * the default shared preferences. The contact list is cached in memory and loaded from UserDao on
 * first use. A sign-in conflict reported by the SDK reopens Main with the "conflict" extra.
 */
package com.elneto.mibaby.bureau.chatui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConnectionListener;
import com.elneto.mibaby.bureau.activity.Main;
import com.elneto.mibaby.bureau.chatui.db.UserDao;
import com.elneto.mibaby.bureau.chatui.domain.User;

import java.util.Map;

/**
 * Starts the chat SDK for the app and keeps the chat account (id and password, across restarts)
 * and its contact list.
 */
public class MibabyHXSDKHelper {
    private static final String PREF_HX_ID = "hx_id";
    private static final String PREF_HX_PWD = "hx_pwd";

    private Context appContext;
    private Map<String, User> contactList;

    public void onInit(Context context) {
        appContext = context.getApplicationContext();
        contactList = null;
        EMChatManager.getInstance().init(appContext);
        // 帐号在其它设备登录时, 打开主界面的下线提示
        EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onDisconnected(int error) {
                // Only a conflict reopens Main; other disconnect codes are ignored here.
                if (error == CONNECTION_CONFLICT) {
                    // Posted to the main looper so that Main is started from the UI thread,
                    // whatever thread the SDK calls back on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(appContext, Main.class);
                            // NEW_TASK is needed to start an activity from the application
                            // context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("conflict", true);
                            appContext.startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    // synchronized: a load from the database must not overwrite the list the chat sign-in sets meanwhile
    public synchronized Map<String, User> getContactList() {
        // Loads only while nothing is cached and a chat id is stored. Without an id it returns
        // null, and the next call tries again.
        if (contactList == null && getHXId() != null) {
            contactList = new UserDao(appContext).getContactList();
        }
        return contactList;
    }

    public synchronized void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    public String getHXId() {
        return prefs().getString(PREF_HX_ID, null);
    }

    public void setHXId(String hxId) {
        prefs().edit().putString(PREF_HX_ID, hxId).commit();
    }

    public String getPassword() {
        return prefs().getString(PREF_HX_PWD, null);
    }

    public void setPassword(String password) {
        prefs().edit().putString(PREF_HX_PWD, password).commit();
    }

    /**
     * Signs the chat account out; the password is forgotten, the id kept.
     */
    public void logout(EMCallBack callback) {
        // Clearing the cache lets the next getContactList reload from the database, which the kept
        // id still allows.
        setPassword(null);
        contactList = null;
        EMChatManager.getInstance().logout(callback);
    }
}
