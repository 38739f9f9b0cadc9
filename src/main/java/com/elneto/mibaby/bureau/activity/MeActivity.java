/*
 * Shows the signed-in user's profile tab: the user id in the phone field, the name and the avatar,
 * plus a settings entry and links to the user's details and messages. Name and avatar are read
 * again on every onResume, so edits made on other screens appear on return. UserInfoActivity is
 * started for a result under REQUST_CODE_LOGOUT. When it comes back with RESULT_OK,
 * onActivityResult logs out, clears notifications and resets the push alias. getApp and
 * getCurrentUser come from BabyActivity.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.utils.AvatarUtil;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Set;

public class MeActivity extends BabyActivity {

    /**
     * Used only to recognise the result of the UserInfoActivity launched by myInfo in
     * onActivityResult.
     */
    private static final int REQUST_CODE_LOGOUT = 123456789;
    private TextView userName;
    private TextView userPhone;
    private ImageView userImg;
    private RelativeLayout setting;
    private LinearLayout title_back;
    BadgeView badge;
    private ProgressDialog mProgressDialog;
    AlertDialog ad;
    int[] meDate = {R.string.me_system,
            R.string.me_mine,
            R.string.me_new_version,
    };
    private ImageView  message;
    private String uType;
    private String name;
    private int gender ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.me);


        // 消息图标
        message = (ImageView) findViewById(R.id.me_message);
        // The badge is attached to the message icon and positioned here. Nothing in this class
        // sets a count on it.
        badge = new BadgeView(this, message);
        badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badge.setBadgeMargin(0, 0);
        badge.setTextSize(10);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("加载中...");


        // 我的页面点击过来的标题展示
        String isFrom = getIntent().getStringExtra("isFrom");
        // The back area of the title bar is shown only when the caller passes isFrom equal to
        // "MichildList". Otherwise title_back stays null and the view keeps its layout visibility.
        if (isFrom != null && isFrom.equals("MichildList")) {

           title_back = (LinearLayout) findViewById(R.id.mi_me_title_back);
           title_back.setVisibility(View.VISIBLE);

        }


        // 用户名、头像
        userName = (TextView) findViewById(R.id.me_user_name);
        userPhone = (TextView) findViewById(R.id.me_user_phone);

        // The text comes from the current user's id. There is no null check here, unlike in
        // onResume, so a signed-in user is required before this screen is created.
        userPhone.setText(getApp().getCurrentUser().getId());


        // 头像
        userImg = (ImageView) findViewById(R.id.me_user_img);


        // Failures while reading the name or loading the avatar are only logged, so the rest of
        // onCreate still sets up the settings click. onResume sets the name again anyway.
        try {
             name = getApp().getCurrentUser().getName();
             userName.setText(name);
            AvatarUtil.setUserAvatar(getCurrentUser(),userImg
            );

        } catch (Exception e) {
            e.printStackTrace();
        }


        setting = (RelativeLayout) findViewById(R.id.me_setting);
        // 设置
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this,MiSetting.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (getApp().getCurrentUser() == null) {
            return; // signed out on coming back (a password change): the login screen replaces this one
        }
        String name = getApp().getCurrentUser().getName();
        userName.setText(name);
        // The avatar is reloaded only when the user has a portrait, so an avatar already shown is
        // kept when portrait is null.
        if(getApp().getCurrentUser().getPortrait()!= null){
            AvatarUtil.setUserAvatar(getCurrentUser(),userImg
            );
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从个人信息页面退出登录返回后，清除通知并清空alias以停止推送
        if (requestCode == REQUST_CODE_LOGOUT
                && resultCode == Activity.RESULT_OK) {

            getApp().logout();
            JPushInterface.clearAllNotifications(getApp());
            // The callback only logs the alias the push service reports back. A failed status is
            // not retried or shown.
            JPushInterface.setAlias(getApp(), "",
                    new TagAliasCallback() {
                        @Override
                        public void gotResult(int status,
                                              String alias, Set<String> tags) {
                            Log.i("jpush", "set alias = " + alias);
                        }
                    });
        }

    }

    /**
     * 个人信息
     */
    public void myInfo(View view) {

                Intent intent = new Intent();
                intent.setClass(this, UserInfoActivity.class);

                startActivityForResult(intent, REQUST_CODE_LOGOUT);//退出登录时返回该activity清除alias

    }

    /**
     * Opens the message list with no "from" extra, so MessageActivity's back just finishes and
     * returns here.
     */
    public void  getMessage(View view){

        Intent intent = new Intent();
        intent.setClass(this, MessageActivity.class);
        startActivity(intent);

    }

}
