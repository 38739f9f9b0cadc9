/*
 * Starts a password reset: it checks a number with the server and, if the server answers "10002",
 * sends a verification code and then opens Register2. A watcher enables Next when the field holds
 * exactly 11 characters and disables it otherwise. A click on Next stores the text in phone and
 * runs CheckPhoneTask, whose onPostExecute starts SendVerifyTask. Both tasks share the
 * progressDialog created in toCheckPhone. On code "10000", SendVerifyTask passes the number to
 * Register2 together with a MiResetPwdActivity2 flag.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;

public class MiResetPwdActivity2 extends BabyActivity implements View.OnClickListener{

	private EditText phoneNo;
	private Button next;
	private ProgressDialog progressDialog;
	private String phone;
	private String phone1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_resetpwd2);
		phoneNo = (EditText)findViewById(R.id.reset_phone_edit);
		next = (Button)findViewById(R.id.reset_next_btn);
		next.setOnClickListener(this);
		
		phoneNo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Length counts characters, not digits, so eleven letters also enable the button.
				if(phoneNo.getText().length() == 11){
					next.setClickable(true);
					next.setEnabled(true);
				}else{
					next.setClickable(false);
					next.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// phone1 is the "phone1" extra from the login screen. Because it is set after the watcher
		// is attached, a prefilled 11-character value enables Next right away.
		phone1 = getIntent().getStringExtra("phone1");
		phoneNo.setText(phone1);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_next_btn:
			phone = phoneNo.getText().toString();
			toCheckPhone(phone);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 检查手机号
	 * 
	 * @param phone
	 *            待检查的手机号
	 */
	private void toCheckPhone(String phone) {
		progressDialog = new ProgressDialog(MiResetPwdActivity2.this);
		progressDialog.setMessage("请稍后...");
		progressDialog.show();
		CheckPhoneTask checkPhoneTask = new CheckPhoneTask();
		checkPhoneTask.execute(phone);
	}

	/**
	 * 从服务器检查手机号合法性
	 * 
	 */
	class CheckPhoneTask extends AsyncTask<String, Object, Result> {

		/**
		 * Set on the main thread by onProgressUpdate, so onPostExecute skips result handling after
		 * an exception.
		 */
		boolean failed;
		@Override
		protected Result doInBackground(String... params) {
			Result result;
			try {
				// Any exception becomes a null result, and onProgressUpdate shows net_error.
				result = ApiClient.validatePhone(getApp(), params[0]);
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(MiResetPwdActivity2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (failed || result == null) {
				return;
			}
			// "10002" leads to sending the code, while "10029" and "10001" only show the server
			// message. Any other code does nothing beyond closing the dialog. The task uses the
			// outer phone field, which onClick set before starting it.
			if (result.getCode().equals("10002")) {
				SendVerifyTask task = new SendVerifyTask();
				task.execute(phone);
			} else if (result.getCode().equals("10029")) {
				Toast.makeText(MiResetPwdActivity2.this, result.getMessage(),
						Toast.LENGTH_SHORT).show();
			} else if (result.getCode().equals("10001")) {
				Toast.makeText(MiResetPwdActivity2.this, result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class SendVerifyTask extends AsyncTask<String, Object, Result> {

		/**
		 * Its own copy of the number, taken from params[0] and passed on to Register2.
		 */
		private String phone;

		@Override
		protected Result doInBackground(String... params) {
			phone = params[0];
			Result result;
			try {
				result = ApiClient.resetPWDSendVerifyCode(getApp(), phone);
			} catch (Exception e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				// Only "10000" opens Register2, but the server message is toasted for every
				// non-null result, success included.
				if (result.getCode().equals("10000")) {
					Intent intent = new Intent(MiResetPwdActivity2.this, Register2.class);
					intent.putExtra("phone", phone);
					intent.putExtra("MiResetPwdActivity2", true);
					startActivity(intent);
				}

				Toast.makeText(MiResetPwdActivity2.this, result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	


    /**
     * Just finishes the screen. onKeyDown calls it for the back key and then still passes the
     * event on to super.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

	
	
}
