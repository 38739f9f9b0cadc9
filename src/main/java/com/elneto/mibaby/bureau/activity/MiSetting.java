/*
 * Settings screen offering logout, an about page and an update check. onClick runs GetAppInfoTask.
 * A result with code "10000" is parsed into AppInfo and passed to checkVersion, which compares the
 * installed versionCode with the server's. Depending on the remark, it either hands the download
 * URL to UpdateService or downloads inside the activity through showDownloadDialog and
 * DownloadTask. The download thread reports through the shared progress field and DOWN_* messages
 * to mHandler, so all view changes happen on the main thread. DOWN_OVER dismisses the dialog and
 * opens the package installer on Config.saveFileName.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.AppInfo;
import com.elneto.mibaby.bureau.update.Config;
import com.elneto.mibaby.bureau.update.UpdateService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Set;

import org.json.JSONObject;

public class MiSetting extends BabyActivity {
	private LinearLayout title_back, me_checK;
	private RelativeLayout me_baby;
	private TextView text, text2, userName, userPhone;
	private ImageView setting, userImg;
	private ImageView message;
	private String name, img;
	AlertDialog ad;
	GetAppInfoTask mGetAppInfoTask;
	private ImageLoader imageLoader;
	private ProgressDialog progressdialog;
	private static final int REQUST_CODE_LOGOUT = 123456789;
	int[] meDate = { R.string.me_system, R.string.me_mine, R.string.me_new_version };
	private ProgressDialog mProgressDialog;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAILED = 3;
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	/**
	 * Written by the DownloadTask thread and read by mHandler when DOWN_UPDATE arrives.
	 */
	private int progress;
	/**
	 * When true, the download loop stops after writing the current chunk and sends no DOWN_OVER.
	 */
	private boolean interceptFlag = false;
	/**
	 * Inflated once in onCreate and used as the custom view of both update dialogs in
	 * checkVersion.
	 */
	private View view;
	BadgeView badge;

	/**
	 * Created as a field initializer while the activity is being built on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				// The progress dialog is dismissed before the installer activity is launched.
				installApk();
				break;
			case DOWN_FAILED:
				downloadDialog.dismiss();
				Toast.makeText(MiSetting.this, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_setting);
		view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);	
		message = (ImageView) findViewById(R.id.me_message);
		badge = new BadgeView(this, message);
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge.setBadgeMargin(0, 0);
		badge.setTextSize(10.0F);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("加载中...");
	}
	
	protected void onResume() {
		super.onResume();
	}

	public void logout(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定退出此账号?");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Local logout comes first; then pending notifications are cleared and the alias
				// is reset, and the callback only logs the result.
				getApp().logout();
				JPushInterface.clearAllNotifications(getApp());
				JPushInterface.setAlias(getApp(), "", new TagAliasCallback() {
					@Override
					public void gotResult(int arg0, String arg1, Set<String> arg2) {
						Log.i("jpush", "set alias = " + arg1);
					}
				});
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void toAbout(View view) {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	public void checkVersion(final AppInfo appInfo) {
		try {
			// A failure here is only logged, and the comparison below then uses whatever the
			// static Config fields already hold.
			Config.localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Config.serverVersion = appInfo.getVersionCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Config.localVersion < Config.serverVersion) {
			// Remark "0" hands the download to UpdateService, "1" downloads in this activity with
			// a progress dialog, and any other remark shows nothing.
			if(appInfo.getRemark().equals("0")){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("版本升级").setIcon(R.drawable.dialog_icon).setCancelable(false).
					setView(view).
						setPositiveButton("稍后", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setNegativeButton("升级", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent updateIntent = new Intent(MiSetting.this,UpdateService.class);
				    	        updateIntent.putExtra("titleId", R.string.app_name);
				    	        updateIntent.putExtra("download",appInfo.getDownload());
				    	        startService(updateIntent);
							}
						});
				// ad is created on the first call and reused afterwards; its text views are filled
				// again below on each call.
				if (ad == null) {
					ad = alert.create();
				}
				ad.show();
				// The dialog's views exist only after show(), so the lookups must follow it.
				TextView text = (TextView) ad.findViewById(R.id.message);
				TextView text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				// Dividing by s = 1024*1024 gives the megabyte figure; a size of 5242880 prints as
				// "5.0", since the "#.0" pattern always writes one decimal.
				int s = 1024*1024;
				text2.setText("发现新版本"+appInfo.getVersion()+",安装包大小"+new DecimalFormat("#.0").format(appInfo.getSize()/s)+"M,是否现在升级?");
			}else if(appInfo.getRemark().equals("1")){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级").setIcon(R.drawable.dialog_icon).setCancelable(false).
				setView(view).setCancelable(false). 
					setPositiveButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton("升级", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDownloadDialog(appInfo);
						}
					});
				if (ad == null) {
					ad = alert.create();
				}
				ad.show();
				TextView text = (TextView) ad.findViewById(R.id.message);
				TextView text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				int s = 1024*1024;
				text2.setText("发现新版本"+appInfo.getVersion()+",安装包大小"+new DecimalFormat("#.0").format(appInfo.getSize()/s)+"M,是否现在升级?");
			}
		} else if (Config.localVersion > Config.serverVersion) {
			Toast.makeText(this, "服务器版本小于当前版本,无需更新", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}
	}
	

	public void back(View v) {
		finish();
	}

	/**
	 * The check dialog is dismissed by GetAppInfoTask on success, on a non-success code, on a
	 * request exception and on a parse exception.
	 */
	public void onClick(View v) {
			progressdialog = new ProgressDialog(this);
			progressdialog.setMessage("检查中...");
			progressdialog.show();
			mGetAppInfoTask = new GetAppInfoTask();
			mGetAppInfoTask.execute();
	}

	class GetAppInfoTask extends AsyncTask<String, Object, com.elneto.mibaby.bureau.api.Result> {

		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(String... params) {
			com.elneto.mibaby.bureau.api.Result res = null;
			try {
				res = ApiClient.updateApp(getApp());
			} catch (Exception e) {
				e.printStackTrace();
				// A request exception only dismisses the dialog; onPostExecute then receives null
				// and shows nothing.
				publishProgress(e);
			}
			return res;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if ((values != null) && (values.length > 0)) {
				if (values[0] instanceof Exception) {
					if (progressdialog != null) {
						progressdialog.dismiss();
					}
				}
			}

		}

		@Override
		protected void onPostExecute(com.elneto.mibaby.bureau.api.Result result) {
			try {
				if (result != null) {
					if (result.getCode().equals("10000")) {
						if (progressdialog != null) {
							progressdialog.dismiss();
						}
						Log.i("meactivity--", result.toString());
						// A cast or parse failure here falls into the catch below, which logs it
						// and dismisses the dialog.
						JSONObject info = (JSONObject) result.entity;
						AppInfo appInfo = AppInfo.parse(info);
						checkVersion(appInfo);
					} else {
						if (progressdialog != null) {
							progressdialog.dismiss();
						}
						Toast.makeText(MiSetting.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (progressdialog != null) {
					progressdialog.dismiss();
				}
			}
		}

	}

	/**
	 * mProgress is assigned before the thread starts, so DOWN_UPDATE messages always find the bar.
	 */
	public void showDownloadDialog(AppInfo mApp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_small);
		builder.setMessage("版本更新...");
		builder.setCancelable(false);
		View v = LayoutInflater.from(this).inflate(R.layout.update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk(mApp);
	}

	private void downloadApk(AppInfo mApp) {
		// Runs on a plain Thread, so it never touches views and reports only through mHandler.
		new DownloadTask(mApp).start();
	}

	private void installApk() {
		File file = new File(Config.saveFileName);
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	class DownloadTask extends Thread {
		private AppInfo mApp;

		public DownloadTask(AppInfo app) {
			mApp = app;
		}
		@Override
		public void run() {
			URL url;
			try {
				url = new URL(mApp.getDownload());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// getContentLength returns -1 when the size is unknown; progress then stays
				// unchanged, but messages are still sent.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(Config.savePath);
				if (!file.exists()) {
					// mkdir creates only the last directory of the path.
					file.mkdir();
				}
				File ApkFile = new File(Config.saveFileName);
				FileOutputStream fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				while (true) {
					int numread = is.read(buf);
					// max() keeps the -1 returned at end of stream out of the total. With length
					// 2048, the first 1024-byte read gives count 1024 and progress 50; the float
					// cast keeps the division from truncating to 0.
					count += Math.max(numread, 0);
					if (length > 0)
						progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read that returns -1 marks the end of the stream, and DOWN_OVER leads the
					// handler to dismiss the dialog and start the install.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
					if (interceptFlag) {
						break;
					}
				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAILED);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAILED);
			}
		}
	}	
}
