/*
 * Shows the launch screen, asks the server for app version information, then either offers an
 * update or routes the user onward. A background GetAppInfoTask feeds checkVersion. checkVersion
 * shows an optional or a forced update dialog, or calls toNextPage directly. toNextPage picks the
 * guide page, the login screen, or an automatic login whose success routes to chat, a push target
 * or Main. A forced update downloads the package on a DownloadTask thread, which reports through
 * mHandler so progress and installation run on the main thread. Without a network connection the
 * user goes straight to login.
 */
package com.elneto.mibaby.bureau.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.AppInfo;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.elneto.mibaby.bureau.update.Config;
import com.elneto.mibaby.bureau.update.UpdateService;
import com.elneto.mibaby.bureau.utils.CryptoUtils;
import com.elneto.mibaby.bureau.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class SplashActivity extends InstrumentedActivity {
	/**
	 * Holds the version request started in onCreate; it is created only when a network connection
	 * is reported.
	 */
	GetAppInfoTask mGetAppInfoTask;
	private SharedPreferences preferences;
	/**
	 * Delay in milliseconds before leaving the splash after an automatic login succeeds, so the
	 * screen stays visible for two seconds.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Message codes sent by DownloadTask to mHandler: a progress tick, end of stream, and a
	 * network or file error.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAILED = 3;
	private ProgressBar mProgress;
	private TextView percentage, text, text2;
	private View view;
	private Dialog downloadDialog;
	/**
	 * Download percentage written by the worker thread and read by mHandler when DOWN_UPDATE
	 * arrives; it stays within 0 to 100 when the content length is known.
	 */
	private int progress;
	/**
	 * Loop condition of DownloadTask; the download dialog's close button sets it false so the
	 * worker stops after its current chunk. It is volatile because it is written on the main
	 * thread and read on the worker.
	 */
	private volatile boolean interceptFlag = true;
	/**
	 * Created on the main thread, so runnables posted from login callbacks run there and may start
	 * activities and show toasts.
	 */
	Handler handler = new Handler();


	/**
	 * Receives DownloadTask messages on the main thread, since the progress bar and percentage
	 * text may only be updated from there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_UPDATE:
					mProgress.setProgress(progress);
					percentage.setText(progress + "%");
					break;
				case DOWN_OVER:
					// The splash is finished first, then the package installer is launched in a
					// new task.
					finish();
					installApk();
					break;
				case DOWN_FAILED:
					Toast.makeText(SplashActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Inflated once here and reused as the body of either update dialog in checkVersion; its
		// message views are looked up after the dialog is shown.
		view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
		if (getApp().isNetworkConnected()) {
			mGetAppInfoTask = new GetAppInfoTask();
			mGetAppInfoTask.execute();
			// Keeps at most the latest 10 push notifications in the notification bar.
			JPushInterface.setLatestNotificationNumber(getApp(), 10);

		} else {

			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
			jumpToLogin();

		}
	}

	public MibabyApplication getApp() {
		return (MibabyApplication) getApplication();
	}

	/**
	 * Decides where to go after the version check. A launch counter in the "count" preferences
	 * picks the guide page on the first run. Later runs log in automatically with stored
	 * credentials or fall back to the login screen. The counter is incremented on every call after
	 * the branch is taken, so only the first call sees 0.
	 */
	private void toNextPage() {
		preferences = getSharedPreferences("count", MODE_PRIVATE);
		int count = preferences.getInt("count", 0);

		// 首次启动显示引导页，否则尝试自动登录
		if (count == 0) {
			final Intent intent = new Intent();
			intent.setClass(
					getApplicationContext(),
					GuideViewPage.class);
			startActivity(intent);
			finish();
		} else {
			
			
			SharedPreferences prefer = getSharedPreferences(MibabyApplication.PREFERENCE_NAME, MODE_PRIVATE);
			String uid = prefer.getString("uid", "");
			String pwd = prefer.getString("pwd", "");
			// The stored password is kept encoded; it is decoded with the application key before
			// it is used for login.
			if (pwd!= null && !pwd.equals("")) {
				pwd = CryptoUtils.decode(MibabyApplication.CRYPTO_KEY, pwd);
			}
			// Both a user id and a decoded password are needed for automatic login; otherwise the
			// login screen is shown.
			if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(pwd)) {
				try {
					getApp().login(uid, pwd, new MibabyApplication.LoginCompletedListener() {
						
						@Override
						public void onLoginSuccess(String uid) {
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									
									// The push alias is the logged-in user's id, so pushes can
									// target this account; the callback only logs the result.
									String alias = getApp()
											.getCurrentUser().getId();
									JPushInterface.setAlias(getApp(), alias, new TagAliasCallback() {
										@Override
										public void gotResult(int code, String alias,
												Set<String> tags) {
											Log.i("JPush", "set alias  ==  "+alias);
										}
									});
									
									Intent mainIntent = new Intent();
									// A launch from a chat notification carries "fromChatNoitce"
									// and goes to ChatActivity. chatType defaults to 3, which
									// disables both branches below. A userId selects single chat
									// (1) and a groupId selects group chat (2); the group branch
									// wins when both are present because it runs second.
									String from=getIntent().getStringExtra("fromChatNoitce");
									boolean fromJPush = getIntent().getBooleanExtra("fromJPush", false);
									if (from!=null&& from.equals("fromChatNoitce")) {
										String userId = getIntent().getStringExtra("userId");
										String groupId=getIntent().getStringExtra("groupId");
										int chatType = getIntent().getIntExtra("chatType", 3);
										if (userId!=null && chatType !=3) {
											mainIntent.putExtra("chatType", 1);
											mainIntent.putExtra("userId", userId);
											mainIntent.putExtra("isFromSplash", "isFromSplash");
										}
										if (groupId!=null && chatType !=3) {
											mainIntent.putExtra("groupId", groupId);
											mainIntent.putExtra("chatType", 2);
											mainIntent.putExtra("isFromSplash", "isFromSplash");
										}
										mainIntent.setClass(SplashActivity.this, ChatActivity.class);
									}else {
										// A launch from a push notification is routed by the push
										// payload instead. That method starts and finishes
										// activities itself, hence the early return.
										if (fromJPush) {
											toNextPageFromJPush();
											return;
										}else {
											mainIntent.setClass(SplashActivity.this, Main.class);
										}
									}
									
									startActivity(mainIntent);
									finish();
									// This second login runs after the activity has finished, so
									// its failures are reported with a toast on the application
									// context, posted to the main handler.
									getApp().loginHuanXin(getApp().getUid(), getApp().getHxPwd(), new MibabyApplication.LoginHuanXinListener() {
										
										@Override
										public void onLoginSuccess(String uid) {
										}
										
										@Override
										public void onLoginHuanxinProgress(int progress, String status) {
										}
										
										@Override
										public void onFailed(String uid, String code, final String message) {
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
												}
											});
										}
										
										@Override
										public void onLoginHuanxinFailed(String uid, String code,
												final String message) {
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
												}
											});
										}
									});
								}
							}, SPLASH_DISPLAY_LENGHT);
						}

						// On the first-login callback the user is sent to the manual login screen
						// instead of Main.
						@Override
						public void onFirstLogin() {
							Intent intent = new Intent();
							intent.setClass(
									SplashActivity.this,
									MiLoginActivity.class);
							startActivity(intent);
							finish();
						}

						@Override
						public void onFailed(String uid, String code, final String message) {
							
							Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
							jumpToLogin();
						}

						@Override
						public void onLoginAppServerFailed(String uid,
								String code, final String message) {
							Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
							jumpToLogin();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				jumpToLogin();
			}
		}
		// Runs right after the login request is issued, not after it completes, and whichever
		// branch ran above.
		SharedPreferences.Editor editor = preferences.edit();
		count++;
		editor.putInt("count", count);
		editor.commit();
	}
	
	private void jumpToLogin(){
		Intent mainIntent = new Intent(SplashActivity.this, MiLoginActivity.class);
		SplashActivity.this.startActivity(mainIntent);
		SplashActivity.this.finish();
	}


	/**
	 * Compares the installed versionCode with the server's. When the server is newer, remark "0"
	 * offers an optional update that continues to toNextPage either way. Remark "1" forces an
	 * update whose only choices are downloading or closing. When the server is not newer the user
	 * proceeds directly.
	 */
	private void checkVersion(final AppInfo appInfo) {
		try {
			Config.localVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			Config.serverVersion = appInfo.getVersionCode();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			jumpToLogin();
		}
		if (Config.localVersion < Config.serverVersion) {
			if (appInfo.getRemark().equals("0")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级")
						.setIcon(R.drawable.dialog_icon)
						.setCancelable(false)
						.setView(view)
						.setPositiveButton("稍后",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										toNextPage();
									}
								})
						.setNegativeButton("升级",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// 通过后台服务下载更新
										Intent updateIntent = new Intent(SplashActivity.this,UpdateService.class);
										updateIntent.putExtra("titleId",R.string.app_name);
										updateIntent.putExtra("download",appInfo.getDownload());
										SplashActivity.this.startService(updateIntent);
										toNextPage();
									}
								});
				AlertDialog ad = alert.create();
				ad.show();
				// The dialog's views exist only after show(), so these lookups must follow it.
				text = (TextView) ad.findViewById(R.id.message);
				text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				// Bytes per megabyte; the size line formats the package size with the "#.0"
				// pattern, one decimal place.
				int s = 1024*1024;
				text2.setText("发现新版本"+appInfo.getVersion()+",安装包大小"+new DecimalFormat("#.0").format(appInfo.getSize()/s)+"M,是否现在升级?");

			} else if (appInfo.getRemark().equals("1")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级")
						.setIcon(R.drawable.dialog_icon)
						.setCancelable(false)
						.setView(view)
						.setCancelable(false)
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Closing a forced update ends the splash without going
										// any further.
										SplashActivity.this.finish();
									}
								})
						.setNegativeButton("升级",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Reset before each download so an earlier close does not
										// stop the new loop at once.
										interceptFlag = true;
										showDownloadDialog(appInfo);
									}
								});
				AlertDialog ad = alert.create();
				ad.show();
				text = (TextView) ad.findViewById(R.id.message);
				text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				int s = 1024*1024;
				text2.setText("发现新版本"+appInfo.getVersion()+",安装包大小"+new DecimalFormat("#.0").format(appInfo.getSize()/s)+"M,是否现在升级?");
			}
		} else {
			toNextPage();
		}
	}

	@SuppressLint("InflateParams")
	public void showDownloadDialog(final AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_icon);
		builder.setMessage("正在下载中...");
		builder.setCancelable(false);

		builder.setPositiveButton("关闭",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishes the splash and clears interceptFlag, which makes the worker
						// stop after the chunk it is reading.
						SplashActivity.this.finish();
						interceptFlag = false;
					}
				});

		View v = LayoutInflater.from(this).inflate(R.layout.update_progress,null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		downloadDialog = builder.create();
		downloadDialog.show();
		percentage = (TextView) downloadDialog.findViewById(R.id.percentage);
		downloadApk(appInfo);
	}

	private void downloadApk(AppInfo appInfo) {
		new DownloadTask(appInfo).start();
	}

	/**
	 * Streams the package from the download URL into Config.saveFileName in 200 KB chunks on its
	 * own thread. A malformed URL or any I/O error posts DOWN_FAILED.
	 */
	class DownloadTask extends Thread {
		private AppInfo mApp;
		public DownloadTask(AppInfo app) {
			
			this.mApp = app;
		}
		public void run() {
			try {
				URL url = new URL(mApp.getDownload());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// This is -1 when the server sends no length; progress is then left unchanged.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(Config.savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(Config.saveFileName);
				FileOutputStream fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024 * 200];
				do {
					int numread = is.read(buf);
					// read returns -1 at end of stream, so negative values are kept out of the
					// running total.
					count += Math.max(numread, 0);
					if (length > 0)
						progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// End of stream is the only path that posts DOWN_OVER, which triggers
					// installation.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (interceptFlag);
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
	};

	private void installApk() {
		File file = new File(Config.saveFileName);
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		// The flag lets the installer start even though the splash has just been finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The file URI with the package-archive MIME type lets the system installer handle the
		// intent.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}
	/**
	 * 获取应用版本信息
	 */
	class GetAppInfoTask extends AsyncTask<String, Object, Result> {
		/**
		 * Set on the main thread by onProgressUpdate when the request threw, so onPostExecute does
		 * not navigate a second time.
		 */
		boolean failed;

		@Override
		protected Result doInBackground(String... params) {
			Result result = null;

			try {
				result = ApiClient.updateApp(getApp());

			} catch (Exception e) {
				e.printStackTrace();
				// The exception is passed to the main thread through publishProgress, where the
				// toast and the jump to login can run.
				publishProgress(e);
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(SplashActivity.this, R.string.net_error,
							Toast.LENGTH_SHORT).show();

					jumpToLogin();

					return;
				}
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			try {
				if (!failed && result != null) {
					// "10000" marks success; the entity is parsed into AppInfo and handed to
					// checkVersion. Any other code shows the server message and goes to login, and
					// so does any parse error.
					if (result.getCode().equals("10000")) {
						Log.i("splashActivity", result.toString());

						JSONObject info = (JSONObject) result.entity;
						AppInfo appInfo = AppInfo.parse(info);
						checkVersion(appInfo);

					} else {
						Toast.makeText(SplashActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
						
						jumpToLogin();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				jumpToLogin();
			}
		}
	};

	/**
	 * Routes a push-launched start by the "type" field of the push extras. "1" opens
	 * MessageActivity, "5" opens Main with the class id, and "8" opens PolicyNoticeDetail with the
	 * notice id. Anything else opens Main, including empty or "{}" extras and malformed JSON.
	 * Every route finishes the splash.
	 */
	private void toNextPageFromJPush() {
		Bundle bundle = getIntent().getExtras();
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.d("JPush", String.valueOf(extra));
		if (extra == null || extra.trim().equals("") || extra.trim().equals("{}")) {
			SplashActivity.this.startActivity(new Intent(SplashActivity.this, Main.class));
			SplashActivity.this.finish();
			return;
		}
		try {
			JSONObject extraJson = new JSONObject(extra);
			// getString throws JSONException when "type" or "id" is missing, which falls through
			// to Main below.
			String type = extraJson.getString("type");
			Intent i = null;
			
			if (type.equals("1")) {
				i = new Intent(SplashActivity.this, MessageActivity.class);
				i.putExtra("from", "push");
				SplashActivity.this.startActivity(i);
				SplashActivity.this.finish();
			}else if (type.equals("5")) {
				
				String classId = extraJson.getString("id");
				i = new Intent(SplashActivity.this, Main.class);
				i.putExtra("from", "push");
				i.putExtra("classId", classId);
				SplashActivity.this.startActivity(i);
				SplashActivity.this.finish();
			}else if (type.equals("8")) {
				String noticeId = extraJson.getString("id");
				i = new Intent(SplashActivity.this, PolicyNoticeDetail.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				i.putExtra("from", "push");
				i.putExtra("noticeId", noticeId);
				SplashActivity.this.startActivity(i);
				SplashActivity.this.finish();
			}
			else {
				SplashActivity.this.startActivity(new Intent(SplashActivity.this, Main.class));
				SplashActivity.this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SplashActivity.this.startActivity(new Intent(SplashActivity.this, Main.class));
			SplashActivity.this.finish();
		}
	}
}
