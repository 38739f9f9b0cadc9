/*
 * Runs one download per intent on the IntentService worker thread. It shows an indeterminate
 * progress notification and downloads the URL in the "download" extra to Config.saveFileName
 * through ApiClient. It then updates the same notification and opens the package installer on the
 * file. The title comes from the "titleId" string resource extra, or app_name when that is absent.
 */
package com.elneto.mibaby.bureau.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;

import java.io.File;

/**
 * 后台下载新版本安装包("download")到 Config.saveFileName，通知栏显示进度（标题为 "titleId"），下载完成后打开安装界面
 */
public class UpdateService extends IntentService {
    private static final int NOTIFY_ID = 1001;

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(intent.getIntExtra("titleId", R.string.app_name));
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title);
        // All three notifications use NOTIFY_ID, so each one replaces the previous one rather than
        // stacking.
        nm.notify(NOTIFY_ID, builder.setContentText("正在下载...").setProgress(0, 0, true).build());
        try {
            File file = ApiClient.download(intent.getStringExtra("download"), Config.saveFileName);
            nm.notify(NOTIFY_ID, builder.setContentText("下载完成").setProgress(0, 0, false).build());
            Intent install = new Intent(Intent.ACTION_VIEW);
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
            nm.notify(NOTIFY_ID, builder.setContentText("下载失败").setProgress(0, 0, false).build());
        }
    }
}
