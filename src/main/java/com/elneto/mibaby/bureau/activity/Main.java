/*
 * Hosts the app's four main tabs (NOTICE, MESSAGE, FIND, ME) in a TabHost and switches between
 * them from a RadioGroup of bottom buttons. onCreate builds the tabs with initResourceRefs and
 * then wires the buttons with initSettings; that order is required because initSettings uses the
 * RadioGroup found by initResourceRefs. A "conflict" extra, arriving at start or later through
 * onNewIntent, logs the user out and shows a dialog that can only be closed by moving to the login
 * screen. Exiting takes two back presses within 2000 ms, tracked in the static FINISH flag and a
 * one-shot Timer.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.utils.ActivityCollector;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面
 */
public class Main extends TabActivity{

    MibabyApplication mApp;
    private RadioGroup tabItems;
    private RadioButton tab_item_notice;
    private RadioButton tab_item_message;

    private RadioButton tab_item_find;
    private RadioButton tab_item_me;
    private TabHost mHost;
    RadioButton tab_item_home;
    private AlertDialog.Builder conflictBuilder;
    // 是否在其它设备登录
    public boolean isConflict = false;
    /**
     * Set before the conflict dialog is built, so a second "conflict" intent arriving later
     * through onNewIntent does not log out again or stack a second dialog.
     */
    private boolean isConflictDialogShow;

    /**
     * Points at the most recently created instance, since onCreate assigns it on every creation.
     */
    public static Main Instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        // When the restored state carries isConflict true, the activity closes and opens the login
        // screen instead of building the tabs. In that case initResourceRefs and initSettings
        // never run, so mHost and tabItems stay null.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            finish();
            startActivity(new Intent(this, MiLoginActivity.class));
        } else {
            mApp = (MibabyApplication) getApplicationContext();
            setContentView(R.layout.mi_onepage);
            tab_item_notice = (RadioButton) findViewById(R.id.tab_item_notice);
            tab_item_message = (RadioButton) findViewById(R.id.tab_item_message);
            tab_item_find = (RadioButton) findViewById(R.id.tab_item_find);
            tab_item_me = (RadioButton) findViewById(R.id.tab_item_me);
            // 其它设备登陆提示框
            if (getIntent().getBooleanExtra("conflict", false) && !isConflictDialogShow) {
                showConflictDialog();
            }
            // Must run before initSettings, which sets a listener on tabItems, and tabItems is
            // only looked up at the end of initResourceRefs.
            initResourceRefs();

            initSettings();
        }
    }

    private void showConflictDialog() {
        isConflictDialogShow = true;
        // The session is ended as soon as the conflict is detected, whether or not the dialog can
        // be shown afterwards.
        MibabyApplication.getInstance().logout(null);

        // 显示帐号在其他设备登陆dialog
        if (!Main.this.isFinishing()) {
            try {
                if (conflictBuilder == null){
                    conflictBuilder = new AlertDialog.Builder(Main.this);
                }
                conflictBuilder.setTitle("下线通知");
                conflictBuilder.setMessage(R.string.connect_conflict);

                conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dropping the builder means any later call to showConflictDialog starts
                        // from a fresh builder rather than reusing this one.
                        conflictBuilder = null;
                        finish();
                        startActivity(new Intent(Main.this, MiLoginActivity.class));
                    }
                });
                // With cancel disabled, back or an outside tap cannot close the dialog, so OK and
                // its move to MiLoginActivity are the only way out.
                conflictBuilder.setCancelable(false);
                conflictBuilder.create().show();
                isConflict = true;
            } catch (Exception e) {

                e.printStackTrace();
            }

        }
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp = (MibabyApplication) getApplicationContext();
    }

    private void initResourceRefs() {
        // The tag given to each tab is what initSettings and onNewIntent pass to
        // setCurrentTabByTag, so all three places must use the same strings.
        mHost = this.getTabHost(); // The activity TabHost
        mHost.addTab(mHost
                .newTabSpec("NOTICE")
                .setIndicator("NOTICE")
                .setContent(new Intent(this,
                        PolicyNoticeList.class)));
        mHost.addTab(mHost
                .newTabSpec("MESSAGE")
                .setIndicator("MESSAGE")
                .setContent(new Intent(this,
                        ChatHistory.class)));

        mHost.addTab(mHost
                .newTabSpec("FIND")
                .setIndicator("FIND")
                .setContent(new Intent(this, MiFind.class)));

        mHost.addTab(mHost
                .newTabSpec("ME")
                .setIndicator("ME")
                .setContent(new Intent(this, MeActivity.class)));

        tabItems = (RadioGroup) findViewById(R.id.tab_items);
    }

    public void resetGrowInfo(boolean force) {
    }

    private void initSettings() {
        // Maps each radio button id to its tab tag. Any other id falls through the switch and
        // leaves the current tab unchanged.
        tabItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.tab_item_notice:
                        mHost.setCurrentTabByTag("NOTICE");
                        break;
                    case R.id.tab_item_message:
                        mHost.setCurrentTabByTag("MESSAGE");
                        break;
                    case R.id.tab_item_find:
                        mHost.setCurrentTabByTag("FIND");
                        break;
                    case R.id.tab_item_me:
                        mHost.setCurrentTabByTag("ME");
                        break;
                }
            }
        });
    }

    //==================================================
    //  退出APP双击事件
    //==================================================
    //是否退出程序
    private static volatile boolean FINISH = false;
    /**
     * Kept so onPause can cancel the "press again" hint if the user leaves while it is still
     * showing.
     */
    Toast backToast;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Only the back key's ACTION_DOWN is handled here, and it is always consumed. The first
        // press arms FINISH, and a second press while FINISH is still true closes every activity
        // tracked by ActivityCollector.
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (!FINISH) {
                backToast = Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT);
                backToast.show();
                FINISH = true;
                final Timer timer = new Timer();
                // After 2000 ms the timer clears FINISH on its own thread and then cancels itself.
                // FINISH is volatile so the UI thread sees that reset.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FINISH = false;
                        timer.cancel();
                    }
                }, 2000);
            } else {
                ActivityCollector.finishAll();
            }

        } else {
            //如果没有重写onKeyDown或者是在onKeyDown调用的时候返回false，将继续将这个事件分发给父类的dispatchKeyEvent方法（使用正常按钮的情况走这个逻辑）
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Leaving the screen disarms a pending exit, so a back press after returning starts the
        // two-press sequence again.
        if (FINISH) {
            backToast.cancel();
            FINISH = false;
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
                showConflictDialog();
            }
            // A "grow" extra of "1" switches to the NOTICE tab. Checking the radio button as well
            // keeps the bottom bar in step with the tab, and it also fires the checked listener,
            // which selects the same tag again.
            if (intent != null && "1".equals(intent.getStringExtra("grow"))) {
                mHost.setCurrentTabByTag("NOTICE");
                tab_item_notice.setChecked(true);
            }
            resetGrowInfo(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
