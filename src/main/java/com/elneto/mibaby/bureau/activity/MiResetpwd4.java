/*
 * Final step of a password reset. It reads the phone number and verification code from the
 * launching Intent, takes the new password twice and sends all three through PostPwdTask on a
 * background thread. MyTextWatcher enables the finish button only while both fields are non-empty,
 * and onClick starts no new submission while an earlier task is still running. When the server
 * answers with code "10020", toMain logs in with the new password, registers the user id as the
 * push alias, opens Main and then calls loginHuanXin. postPwd creates the shared dialog field, and
 * the task's callbacks dismiss it.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;

import java.util.Set;

public class MiResetpwd4 extends BabyActivity implements View.OnClickListener {
	private ProgressDialog dialog;
	private ProgressDialog progressDialog;
	PostPwdTask postPwdTask;
	private ImageView look_img1, look_img2;
	private Button finish_btn;
	/**
	 * Each flag records whether its field currently shows plain text; a click on the matching icon
	 * flips the flag, the icon and the transformation together.
	 */
	private boolean lookPwd = false, lookPwd2 = false;
	private EditText reset_pwd, reset_pwd_ok;
	private TextView reset_pwd_phone;
	private String phoneNo, verifyCode, pwd1, pwd2;
	/**
	 * matches() needs the whole string to fit, so "abc123" passes while "abc12" (five characters)
	 * and "abc 123" (a space) fail.
	 */
	private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,20}$"; // 字母、数字6-20位

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_resetpwd4);
		// getStringExtra returns null when the extra is absent, and these values go unchanged into
		// the resetPwd request.
		phoneNo = getIntent().getStringExtra("phone");
		verifyCode = getIntent().getStringExtra("verifyCode");

		reset_pwd = (EditText) findViewById(R.id.reset_pwd);
		reset_pwd_ok = (EditText) findViewById(R.id.reset_pwd_ok);
		reset_pwd_phone = (TextView) findViewById(R.id.reset_pwd_phone);
		reset_pwd_phone.setText(phoneNo);
		look_img1 = (ImageView) findViewById(R.id.look_img1);
		look_img1.setOnClickListener(this);
		look_img2 = (ImageView) findViewById(R.id.look_img2);
		look_img2.setOnClickListener(this);
		finish_btn = (Button) findViewById(R.id.reset_finish_btn);
		finish_btn.setOnClickListener(this);

		MyTextWatcher myTextWatcher = new MyTextWatcher();
		reset_pwd.addTextChangedListener(myTextWatcher);
		reset_pwd_ok.addTextChangedListener(myTextWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.look_img1:
			if (lookPwd) {
				look_img1.setImageResource(R.drawable.hide_pwd_btn);
				reset_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				lookPwd = false;
			} else {
				reset_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				look_img1.setImageResource(R.drawable.show_pwd_btn);
				lookPwd = true;
			}
			break;
		case R.id.look_img2:
			if (lookPwd2) {
				look_img2.setImageResource(R.drawable.hide_pwd_btn);
				reset_pwd_ok.setTransformationMethod(PasswordTransformationMethod.getInstance());
				lookPwd2 = false;
			} else {
				reset_pwd_ok.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				look_img2.setImageResource(R.drawable.show_pwd_btn);
				lookPwd2 = true;
			}
			break;
		case R.id.reset_finish_btn:
			// A submission runs only when no task exists or the previous one has finished, so
			// repeated taps during a request do nothing.
			if (postPwdTask == null || postPwdTask.getStatus() == AsyncTask.Status.FINISHED) {
				// Trimming means surrounding spaces don't count: "  abc123 " is checked and sent
				// as "abc123".
				pwd1 = reset_pwd.getText().toString().trim();
				pwd2 = reset_pwd_ok.getText().toString().trim();
				// Format is checked before equality, so two differing entries where one is
				// malformed get the format message rather than the mismatch message.
				if (isValidPwd(pwd1) && isValidPwd(pwd2)) {
					if (pwd1.equals(pwd2)) {
						postPwd(phoneNo, verifyCode, pwd2);
					} else {
						Toast.makeText(this, "两次密码不一致,请重新输入", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "密码只能包含字母和数字", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * The dialog cannot be cancelled by the user; only PostPwdTask's callbacks dismiss it.
	 */
	private void postPwd(String phone, String verifyCode, String pwd) {
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍后...");
		dialog.setCancelable(false);
		dialog.show();
		postPwdTask = new PostPwdTask();
		postPwdTask.execute(new String[] { phone, verifyCode, pwd });
	}

	/**
	 * Logs in with pwd2, which equals pwd1 here because onClick posts only after the two matched.
	 */
	private void toMain() {
		progressDialog = new ProgressDialog(MiResetpwd4.this);
		progressDialog.setMessage("登录中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		try {
			getApp().login(phoneNo, pwd2, new MibabyApplication.LoginCompletedListener() {

				@Override
				public void onFailed(String uid, String code, String message) {
					progressDialog.dismiss();
					Toast.makeText(MiResetpwd4.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoginSuccess(String uid) {
					progressDialog.dismiss();
					// The alias comes from the user record that getApp holds after the successful
					// login.
					String alias = getApp().getCurrentUser().getId();
					JPushInterface.setAlias(getApp(), alias, new TagAliasCallback() {

						@Override
						public void gotResult(int arg0, String arg1, Set<String> arg2) {
							Log.i("JPush", "set alias  ==  " + arg1);
						}
					});
					// Main is started before loginHuanXin reports back; a later failure there only
					// shows a toast.
					Intent mainIntent = new Intent();
					mainIntent.setClass(MiResetpwd4.this, Main.class);
					startActivity(mainIntent);
					getApp().loginHuanXin(getApp().getUid(), getApp().getHxPwd(), new MibabyApplication.LoginHuanXinListener() {

						@Override
						public void onLoginSuccess(String uid) {
						}

						@Override
						public void onFailed(String uid, String code, final String message) {
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
								}
							});
						}

						@Override
						public void onLoginHuanxinFailed(String uid, String code, final String message) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
								}
							});
						}

						@Override
						public void onLoginHuanxinProgress(final int progress, final String status) {
						}
					});
				}

				@Override
				public void onLoginAppServerFailed(String uid, String code, String message) {
					progressDialog.dismiss();
					Toast.makeText(MiResetpwd4.this, message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFirstLogin() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isValidPwd(String pwd) {
		// The empty check runs first, so null never reaches matches().
		return TextUtils.isEmpty(pwd) ? false : pwd.matches(PWD_PATTERN);
	}

	public void back(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back() finishes the activity, and the key event is still passed to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	public class MyTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads both fields directly instead of using s, so one watcher instance serves both
			// EditTexts.
			boolean Sign1 = reset_pwd.getText().length() > 0;
			boolean Sign2 = reset_pwd_ok.getText().length() > 0;
			if (Sign1 & Sign2) {
				finish_btn.setClickable(true);
				finish_btn.setEnabled(true);
			} else {
				finish_btn.setClickable(false);
				finish_btn.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	class PostPwdTask extends AsyncTask<String, Object, com.elneto.mibaby.bureau.api.Result> {
		/**
		 * Set on the UI thread by onProgressUpdate, so onPostExecute skips result handling after a
		 * request exception.
		 */
		boolean failed;

		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(String... params) {
			com.elneto.mibaby.bureau.api.Result res = null;
			try {
				res = ApiClient.resetPwd(getApp(), params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
				// Hands the exception to the UI thread, where onProgressUpdate shows the error
				// toast; res stays null.
				publishProgress(e);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			return res;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if ((values != null) && (values.length > 0)) {
				if (values[0] instanceof Exception) {
					if (dialog != null) {
						dialog.dismiss();
					}
					failed = true;
					Toast.makeText(MiResetpwd4.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPostExecute(com.elneto.mibaby.bureau.api.Result result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (!failed) {
				if (result != null) {
					// Only this code starts the login, but the server's message is shown for every
					// non-null result.
					if (result.getCode().equals("10020")) {
						toMain();
					}
					Toast.makeText(MiResetpwd4.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
