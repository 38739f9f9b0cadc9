/*
 * Two server calls share one screen. The "next" button checks the code typed for the phone number
 * from the "phone" extra, and the resend button asks for a new code. Each click shows a progress
 * dialog and runs a CodeTask whose check flag picks the call, and the task dismisses the dialog
 * when it finishes. Only a passed check opens the new-password screen, handing on the phone and
 * the code; any other answer shows the server's message.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;

/**
 * 输入服务器发到手机的验证码（可重新获取），验证通过后进入设置新密码页 MiResetpwd4
 */
public class Register2 extends BabyActivity implements View.OnClickListener {
	private EditText codeEdit;
	private ProgressDialog progressDialog;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register2);
		phone = getIntent().getStringExtra("phone");
		((TextView) findViewById(R.id.register2_phone)).setText(phone);
		codeEdit = (EditText) findViewById(R.id.register2_code);
		findViewById(R.id.register2_resend).setOnClickListener(this);
		findViewById(R.id.register2_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String code = codeEdit.getText().toString().trim();
		// Only "next" needs a code. A resend click goes ahead even with the box empty, and its
		// task gets check set to false.
		if (v.getId() == R.id.register2_next && code.length() == 0) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");
		progressDialog.show();
		new CodeTask(v.getId() == R.id.register2_next).execute(code);
	}

	public void back(View v) {
		finish();
	}

	/**
	 * 校验验证码，或重新发送验证码
	 */
	class CodeTask extends AsyncTask<String, Object, Result> {
		private boolean check;
		private String code;

		CodeTask(boolean check) {
			this.check = check;
		}

		@Override
		protected Result doInBackground(String... params) {
			// The code is kept in a field so that onPostExecute can pass it on to the next screen.
			code = params[0];
			try {
				if (check) {
					return ApiClient.validateCaptcha(getApp(), phone, code);
				}
				return ApiClient.resetPWDSendVerifyCode(getApp(), phone);
			} catch (Exception e) {
				e.printStackTrace();
				// A failure is reported through publishProgress so that the toast appears on the
				// UI thread. Null is then returned, and onPostExecute only closes the dialog.
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Toast.makeText(Register2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Result result) {
			progressDialog.dismiss();
			if (result == null) {
				return;
			}
			// Only a check answered with code "10000" counts as passed. After a resend, every
			// answer, "10000" included, just shows its message.
			if (check && result.getCode().equals("10000")) {
				Intent intent = new Intent(Register2.this, MiResetpwd4.class);
				intent.putExtra("phone", phone);
				intent.putExtra("verifyCode", code);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(Register2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
