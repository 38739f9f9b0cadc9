/*
 * Lets a user sign in with an account name and password, checking both locally before asking the
 * application object to log in. MiUserLogin shows a non-cancelable progress dialog and calls
 * getApp().login with a LoginCompletedListener, and each of that listener's callbacks dismisses
 * the dialog. On success the activity opens Main, finishes, and then starts the second login
 * through loginHuanXin. A first login sends the user to FirstLoginActivity with request code 0,
 * and case 0 of onActivityResult repeats the login with the credentials it returns. progressDialog
 * is shared, so MiUserLogin must create it before any callback dismisses it.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;

import java.util.Set;

public class MiLoginActivity extends BabyActivity implements View.OnClickListener {

	private EditText phoneNumber;
	private EditText password;
	private TextView login_forget;
	private LinearLayout ph;
	private LinearLayout pw;
	private Button bt_login;
	/**
	 * Created anew on each MiUserLogin call. The login callbacks and the onFailed branch of the
	 * HuanXin listener dismiss whichever instance was created last.
	 */
	private ProgressDialog progressDialog;
	/** 输入手机号码合法性正则表达式 */
	private static final String PHONE_PATTERN = "^[1]{1}[0-9]{10}$";

	/** 输入密码合法性正则表达式 */
	private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$";
	
	/** 输入账号合法性正则表达式 */
	private static final String BUREAU_PHONE_PATTERN = "^[a-zA-Z0-9]{6,20}$";

	/** 输入账号密码合法性正则表达式 */
	private static final String BUREAU_PWD_PATTERN = "^[a-zA-Z0-9]{6,20}$";
	
	
	/**
	 * Hold the text read by the latest MiUserLogin call.
	 */
	private String phone;
	private String pwd;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_longin);
		ph = (LinearLayout)findViewById(R.id.longin_userPhone);
		pw = (LinearLayout)findViewById(R.id.login_pwd);
		phoneNumber = (EditText)findViewById(R.id.mi_login_name);
		password = (EditText)findViewById(R.id.mi_login_pwd);
		
		login_forget = (TextView)findViewById(R.id.mi_longin_forget);
		login_forget.setOnClickListener(this);
		bt_login = (Button)findViewById(R.id.mi_login_bt_longin);
		bt_login.setOnClickListener(this);
	}

	/**
	 * Case 0 answers the FirstLoginActivity started by onFirstLogin in MiUserLogin. It reads
	 * "phonenumber" and "password" without checking resultCode, so a null data intent throws
	 * inside the try and the exception is only printed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			try {
				getApp().login(data.getStringExtra("phonenumber"), data.getStringExtra("password"), new MibabyApplication.LoginCompletedListener() {
					
					@Override
					public void onLoginAppServerFailed(String uid, String code, String message) {
						// This is still the dialog created by the MiUserLogin call that led here.
						progressDialog.dismiss();
						Toast.makeText(MiLoginActivity.this, message, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onLoginSuccess(String uid) {
						progressDialog.dismiss();
						// Registers the current user's id as the JPush alias; the callback only
						// logs the alias it reports.
						String alias = getApp().getCurrentUser().getId();
						JPushInterface.setAlias(getApp(), alias, new TagAliasCallback() {

							@Override
							public void gotResult(int code, String alias, Set<String> tags) {
								Log.i("JPush", "set alias  ==  " + alias);
							}
						});
						Intent mainIntent = new Intent(MiLoginActivity.this, Main.class);
						startActivity(mainIntent);
						// finish runs before loginHuanXin. Failures from that call are toasted
						// with the application context, which stays valid after this activity
						// closes.
						finish();
						getApp().loginHuanXin(getApp().getUid(), getApp().getHxPwd(),
								new MibabyApplication.LoginHuanXinListener() {
							@Override
							public void onLoginSuccess(String uid) {}

							@Override
							public void onFailed(String uid, String code, final String message) {
								// The toast is posted through runOnUiThread so it runs on the main
								// thread, whichever thread calls the listener.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
									}
								});

							}
							@Override
							public void onLoginHuanxinProgress(int progress, String status) { }
							
							
							@Override
							public void onLoginHuanxinFailed(String uid, String code, final String message) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
									}
								});

							}
						});
					}
						
					@Override
					public void onFirstLogin() {
						progressDialog.dismiss();
						Toast.makeText(MiLoginActivity.this, "您第一次登录，为了保证账号安全，请重置密码！", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(MiLoginActivity.this, FirstLoginActivity.class);
						// A negative request code means Android delivers no result to
						// onActivityResult for this launch.
						startActivityForResult(intent,-1);
					}
					
					@Override
					public void onFailed(String uid, String code, String message) {
						progressDialog.dismiss();
						Toast.makeText(MiLoginActivity.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			// Case 1 applies only on RESULT_OK. Each of the "phone" and "pwd" extras fills its
			// field on its own, but a new login runs only when both are present.
			case 1:
				if(resultCode == RESULT_OK){
					String phone1 = null,pwd1 = null;
					try{
						phone1 = data.getStringExtra("phone");
						pwd1 = data.getStringExtra("pwd");
					}catch(Exception e){
						e.printStackTrace();
					}
					
					if(phone1 != null){
						phoneNumber.setText(phone1);
					}
					
					if(pwd1 != null){
						password.setText(pwd1);
					}
					
					if(phone1 != null && pwd1 != null){
						// MiUserLogin reads the fields just set, so the returned values go through
						// the same validation as typed ones.
						MiUserLogin();
					}
				}
				break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mi_login_bt_longin:
			MiUserLogin();
			break;
		// This case has no break and falls into default, which does nothing more.
		case R.id.mi_longin_forget:
			toMiResetPwd();
		default:
			break;
		}
	}
	
	/**
	 * Checks the account first and then the password, showing one toast and stopping at the first
	 * failure. For example, "abc" fails the account check, and a valid account with password "12
	 * 345" fails the password check because of the space.
	 */
	private void MiUserLogin() {
		phone = phoneNumber.getText().toString();
		pwd = password.getText().toString();
					
		if(!isValidPhone(phone)){
			Toast.makeText(MiLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}else if(!isValidPwd(pwd)){
			Toast.makeText(MiLoginActivity.this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is not cancelable, so the screen stays blocked until a listener callback
		// dismisses it.
		progressDialog = new ProgressDialog(MiLoginActivity.this);
		progressDialog.setMessage("登录中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		try {
			getApp().login(phone, pwd, new MibabyApplication.LoginCompletedListener() {
				
				@Override
				public void onLoginAppServerFailed(String uid, String code, String message) {
					progressDialog.dismiss();
					Toast.makeText(MiLoginActivity.this, message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoginSuccess(String uid) {
					progressDialog.dismiss();
					Intent mainIntent = new Intent();
					mainIntent.setClass(MiLoginActivity.this, Main.class);
					startActivity(mainIntent);
					finish();
					getApp().loginHuanXin(getApp().getUid(), getApp().getHxPwd(),
							new MibabyApplication.LoginHuanXinListener() {
						@Override
						public void onLoginSuccess(String uid) {}

						@Override
						public void onFailed(String uid, String code, final String message) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
								}
							});

						}
						@Override
						public void onLoginHuanxinProgress(int progress, String status) { }
						
						
						@Override
						public void onLoginHuanxinFailed(String uid, String code, final String message) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
								}
							});

						}
					});
				}
					
				@Override
				public void onFirstLogin() {
					progressDialog.dismiss();
					Toast.makeText(MiLoginActivity.this, "您第一次登录，为了保证账号安全，请重置密码！", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(MiLoginActivity.this, FirstLoginActivity.class);
					// The typed account is passed as the "phone" extra, and request code 0 routes
					// the result to the repeat login in onActivityResult.
					intent.putExtra("phone", phoneNumber.getText().toString());
					startActivityForResult(intent,0);
				}
				
				@Override
				public void onFailed(String uid, String code, String message) {
					progressDialog.dismiss();
					Toast.makeText(MiLoginActivity.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 验证密码<br/>
	 * 密码长度需6到20个字符，且为字母和数字
	 * 
	 * @param pwd
	 *            待验证密码
	 * @return 验证通过返回true
	 */
	private boolean isValidPwd(String pwd) {
		// Empty or null input is rejected before matching; otherwise the whole string must be 6 to
		// 20 ASCII letters or digits. For example, "abc123" passes, while "abc12" and "abc_123"
		// fail.
		return TextUtils.isEmpty(pwd) ? false : pwd.matches(BUREAU_PWD_PATTERN);
	}

	/**
	 * 手机号码验证
	 * 
	 * @param phone
	 *            验证的手机号
	 * @return 验证通过返回true
	 */
	private boolean isValidPhone(String phone) {
		// Matches BUREAU_PHONE_PATTERN, so any 6 to 20 letters or digits pass; "13800138000" and
		// "teacher01" both match.
		return TextUtils.isEmpty(phone) ? false : phone.matches(BUREAU_PHONE_PATTERN);
	}

	/**
	 * 进入重置密码页面
	 */
	private void toMiResetPwd() {
		// toString on the field text does not return null, so the check below only skips an empty
		// field. "phone1" is the key that MiResetPwdActivity2 reads to prefill its input.
		String p = phoneNumber.getText().toString();
		Intent intent = new Intent();
		intent.setClass(MiLoginActivity.this, MiResetPwdActivity2.class);
		if (p != null && !"".equals(p)) {
			intent.putExtra("phone1", p);
		}
		startActivity(intent);
		// Finishing closes the login screen, so leaving the reset flow does not return here.
		finish();
	}

}
