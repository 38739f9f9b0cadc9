/*
 * Checks the new password, entered twice, against the letters-and-digits rule. It then sends the
 * password with UpdatePwdTask behind a non-cancelable progress dialog. On code 21004 it finishes
 * with RESULT_OK. A network failure shows a toast, other codes show the server's message, and the
 * screen stays open for another try.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;

/**
 * 首次登录：设置新密码，成功后把账号("phonenumber")和新密码("password")交回登录页
 */
public class FirstLoginActivity extends BabyActivity implements View.OnClickListener {
	private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,20}$"; // 字母、数字6-20位
	private EditText first_pwd, first_pwd_ok;
	private ProgressDialog dialog;
	private String phone, pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_login);
		phone = getIntent().getStringExtra("phone");
		((TextView) findViewById(R.id.first_login_phone)).setText(phone);
		first_pwd = (EditText) findViewById(R.id.first_login_pwd);
		first_pwd_ok = (EditText) findViewById(R.id.first_login_pwd_ok);
		findViewById(R.id.first_login_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both fields are trimmed before checking, so leading or trailing spaces never reach the
		// pattern or the server.
		String pwd1 = first_pwd.getText().toString().trim();
		String pwd2 = first_pwd_ok.getText().toString().trim();
		// The format check runs first, so a short entry like "abc1" gets the letters-and-digits
		// message even though its length is what fails.
		if (!isValidPwd(pwd1) || !isValidPwd(pwd2)) {
			Toast.makeText(this, "密码只能包含字母和数字", Toast.LENGTH_SHORT).show();
		} else if (!pwd1.equals(pwd2)) {
			Toast.makeText(this, "两次密码不一致,请重新输入", Toast.LENGTH_SHORT).show();
		} else {
			// Kept in a field because onPostExecute hands it back to the login screen.
			pwd = pwd1;
			dialog = new ProgressDialog(this);
			dialog.setMessage("请稍后...");
			dialog.setCancelable(false);
			dialog.show();
			new UpdatePwdTask().execute(pwd);
		}
	}

	private boolean isValidPwd(String pwd) {
		// Empty or null input fails before matching. Otherwise 6 to 20 ASCII letters or digits are
		// required: "abc123" passes, while "abc12" and "abc 123" fail.
		return TextUtils.isEmpty(pwd) ? false : pwd.matches(PWD_PATTERN);
	}

	public void back(View v) {
		finish();
	}

	class UpdatePwdTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... params) {
			try {
				return ApiClient.updatePassword(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// Publishing the exception moves the toast onto the UI thread and sets failed
				// before onPostExecute runs.
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			failed = true;
			Toast.makeText(FirstLoginActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Result result) {
			// Dismissed on every path, so a failed or rejected request never leaves the screen
			// blocked.
			dialog.dismiss();
			if (failed || result == null) {
				return;
			}
			if (result.getCode().equals("21004")) {
				Intent data = new Intent();
				data.putExtra("phonenumber", phone);
				data.putExtra("password", pwd);
				setResult(RESULT_OK, data);
				finish();
			} else {
				Toast.makeText(FirstLoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
