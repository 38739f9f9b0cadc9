/*
 * Shows the signed-in user's profile (name, id in the phone field, avatar) and lets the user
 * change name, password and portrait. Taps go through onClick to one of three dialogs. Name and
 * password input is checked against regex patterns, then sent to ApiClient by an AsyncTask. A
 * portrait change chains activity results: request 1 (gallery pick) or 2 (camera into cameraFile)
 * leads to startPhotoZoom, whose request 3 returns a bitmap that saveBitmap writes to disk and
 * uploadPortrait sends. Each task reports a caught exception through publishProgress, which sets
 * its failed flag so onPostExecute shows nothing more; successes persist with saveSysData.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.chatui.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class UserInfoActivity extends BabyActivity implements
		View.OnClickListener {
	
	private TextView userName;
	private TextView phone;
	private RelativeLayout title;
	private ImageLoader imageLoader;
	private ImageView userImg;
	private RelativeLayout userNames;
	private RelativeLayout userPwd;
	private EditText uname;
	private EditText pwd1;
	private EditText pwd2;
	/**
	 * Filled by initAvatar from the current user and used only to choose the default image
	 * options.
	 */
	private int gender;
	ModifyPwdTask modifyPwd;
	UploadUserNameTask mUploadUserNameTask;
	UploadUserPortraitTask mUploadUserPortraitTask;
	String capFile = null;
	/**
	 * Absolute path of the last cropped image; saveBitmap sets it and onActivityResult passes it
	 * to uploadPortrait.
	 */
	private String filename;
	File cropImageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_user_info);
		LinearLayout llUserInfo = (LinearLayout) this
				.findViewById(R.id.user_info);
		userName = (TextView) this.findViewById(R.id.user_info_names);
		String name = getApp().getCurrentUser().getName();
		title = (RelativeLayout) this.findViewById(R.id.user_info_title);
		title.setOnClickListener(this);
		imageLoader = ImageLoader.getInstance();
		userImg = (ImageView) this.findViewById(R.id.user_info_head_img);
		// Returning false leaves the touch event unconsumed, so normal click and touch handling
		// still runs.
		userImg.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return false;
		    }
		});
		// The avatar is loaded only when the user has a portrait; otherwise the image view keeps
		// whatever the layout gives it.
		if (getCurrentUser().getPortrait()!=null){
			initAvatar();
		}
		userName.setText(name);
		phone = (TextView) this.findViewById(R.id.user_info_phones);
		// The user id is what the phone field displays.
		String ph = getApp().getCurrentUser().getId();
		phone.setText(ph);
		userNames = (RelativeLayout) this.findViewById(R.id.user_name);
		userNames.setOnClickListener(this);
		userPwd = (RelativeLayout) this.findViewById(R.id.user_pwd);
		userPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_info_title:
			ShowPickDialog();
			break;
		case R.id.user_name:
			nameDialog();
			break;
		case R.id.user_pwd:
			pwdDialog();
			break;
		default:
			break;
		}
	}

	public void nameDialog() {
		final View resetName = LayoutInflater.from(UserInfoActivity.this)
				.inflate(R.layout.mi_user_info_namedialog, null);
		AlertDialog nameDialog = new AlertDialog.Builder(UserInfoActivity.this)
				.setIcon(R.drawable.dialog_icon).setTitle("修改名称")
				.setView(resetName)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The field is looked up on each confirm because it lives in the freshly
						// inflated dialog view.
						uname = (EditText) resetName
								.findViewById(R.id.user_info_dialog_name);
						String un = uname.getText().toString().trim();
						// Upload runs before setName on purpose: uploadUserName compares against
						// the stored name, so updating it first would make every change look
						// unchanged and skip the request. The local name and label change without
						// waiting for the server.
						if(isValidName(un)){
							uploadUserName(un);
							getApp().getCurrentUser().setName(un);
							userName.setText(un);
						}else{
							Toast.makeText(UserInfoActivity.this,
									"姓名只能包含文字，字母，数字", Toast.LENGTH_SHORT)
									.show();							
						}
						
					}
				}).setNegativeButton("取消", null).create();

		nameDialog.show();
	}

	public void pwdDialog() {
		final View resetPwd = LayoutInflater.from(UserInfoActivity.this)
				.inflate(R.layout.mi_user_info_dialog, null);
		AlertDialog pwdDialog = new AlertDialog.Builder(UserInfoActivity.this)
				.setIcon(R.drawable.dialog_icon).setTitle("修改密码")
				.setView(resetPwd)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						pwd1 = (EditText) resetPwd
								.findViewById(R.id.user_info_pwd1);
						pwd2 = (EditText) resetPwd
								.findViewById(R.id.user_info_pwd2);
						// Not trimmed, so a space anywhere makes the pattern fail.
						String newPwd1 = pwd1.getText().toString();
						String newPwd2 = pwd2.getText().toString();
						// For example "abc123" passes, while "abc12" (five characters) and
						// "abc_123" (underscore) are rejected with the format toast.
						if (isValidPwd(newPwd1)) {
							if (newPwd1.equals(newPwd2)) {
								try {
									modifyPwd(newPwd2);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(UserInfoActivity.this,
										"两次密码输入不一致,请重新输入", Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(UserInfoActivity.this,
									"请输入6-20位数字或字母组合", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).setNegativeButton("取消", null).create();
		pwdDialog.show();

	}

	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("设置头像...")
				.setIcon(R.drawable.dialog_icon)
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = null;
								// Below API level 2 a generic image GET_CONTENT is used; otherwise
								// the external images provider is picked from directly.
								if (Build.VERSION.SDK_INT < 2) {
									intent = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
								} else {
									intent = new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								}
								// Request code 1 is the gallery branch in onActivityResult.
								startActivityForResult(intent, 1);
							}
						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// The photo goes into IMAGE_DIR, so external storage must be
								// present before the camera starts.
								if (!CommonUtils.isExitsSdcard()) {
									Toast.makeText(getApplicationContext(),
											"SD卡不存在，不能拍照", Toast.LENGTH_SHORT)
											.show();
									return;
								}
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// 创建一个文件，当目录不存在时自动创建
								cameraFile = new File(
										MibabyApplication.IMAGE_DIR,
										System.currentTimeMillis() + ".jpg");
								// EXTRA_OUTPUT makes the camera write to cameraFile, so case 2
								// reads that file instead of the result intent.
								cameraFile.getParentFile().mkdirs();
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(cameraFile));
								startActivityForResult(intent, 2);
							}
						}).show();
	}

	public static final int REQUEST_CODE_CAMERA = 18;
	private File cameraFile;// 用于保存拍照图片的文件

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 有可能点击舍弃
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			if (data == null) {
				return;
			}
			// 读取相册缩放图片
			Uri uri = data.getData();
			if (uri != null) {
				startPhotoZoom(uri);
			}
			break;
		case 2:
			// 拍照
			if (cameraFile != null && cameraFile.exists()) {
				startPhotoZoom(Uri.fromFile(cameraFile));
			}
			break;
		// 取得裁剪后的图片
		case 3:
			// Because the crop asked for return-data, the cropped bitmap comes back inline under
			// the "data" extra.
			if (data != null) {
				Bundle extras = data.getExtras();
				Bitmap photo = extras.getParcelable("data");
				// saveBitmap must run first: it sets filename, which the upload then sends.
				saveBitmap(photo);
				uploadPortrait(filename);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 150x150 pixels, returned inline as a
	 * bitmap under request code 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Writes the bitmap as a new timestamp-named JPEG at quality 100 in IMAGE_DIR, creating the
	 * directory if needed. It sets cropImageFile and filename as side effects; a file that can't
	 * be made is left unwritten, and its upload then fails.
	 */
	public void saveBitmap(Bitmap bitmap) {
		cropImageFile = new File(MibabyApplication.IMAGE_DIR, System
				.currentTimeMillis() + ".jpg");
		cropImageFile.getParentFile().mkdirs();
		filename = cropImageFile.getAbsolutePath();
		FileOutputStream fOut = null;
		try {
			cropImageFile.createNewFile();
			fOut = new FileOutputStream(cropImageFile);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void modifyPwd(String params) {
		modifyPwd = new ModifyPwdTask();
		modifyPwd.execute(params);
	}

	public void uploadPortrait(String path) {
		mUploadUserPortraitTask = new UploadUserPortraitTask(this);
		mUploadUserPortraitTask.execute(path);
	}

	/**
	 * An unchanged name only shows a toast; no request is made.
	 */
	public void uploadUserName(String un) {
		String username = getApp().getCurrentUser().getName();
		if (un.equals(username)) {
			Toast.makeText(this, "更改姓名与原姓名相同", Toast.LENGTH_LONG).show();
		} else {
			mUploadUserNameTask = new UploadUserNameTask(this);
			mUploadUserNameTask.execute(un);
		}
	}

	// 点击返回
	public void back(View view) {
		finish();
	}

	/**
	 * Empty or null input is rejected before the regex runs.
	 */
	private boolean isValidPwd(String pwd) {
		if (TextUtils.isEmpty(pwd))
			return false;
		else
			return pwd.matches(PWD_PATTERN);
	}
	
	private boolean isValidName(String name) {
		if(TextUtils.isEmpty(name))
			return false;
		else
			return name.matches(NAME_PATTERN);
	}
	
	/**
	 * Whole string of 6 to 20 ASCII letters or digits.
	 */
	private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,20}$";
	/**
	 * One or more characters from the CJK ideograph range, ASCII letters, digits or underscore.
	 */
	private static final String NAME_PATTERN = "^[\u4e00-\u9fa5a-zA-Z0-9_]+$";

	/**
	 * Chooses one of five option sets by role and gender: teacher or parent with gender 0 or 1 get
	 * their own, any other combination gets defaultUserOptions. The same thumbnail URL is shown in
	 * every case.
	 */
	private void initAvatar() {
		gender = getApp().getCurrentUser().getGender();
		if (getApp().getCurrentUser().isTeacher() && gender == 0) {
			imageLoader.displayImage(getCurrentUser().getPortrait().getThumbUrl(),
					userImg, MibabyApplication.defaultTeacherMaleOptions);
		} else if (getApp().getCurrentUser().isTeacher() && gender == 1) {
			imageLoader.displayImage(getCurrentUser().getPortrait().getThumbUrl(),
					userImg, MibabyApplication.defaultTeacherOptions);
		} else if (getApp().getCurrentUser().isParent() && gender == 0) {
			imageLoader.displayImage(getCurrentUser().getPortrait().getThumbUrl(),
					userImg, MibabyApplication.defaultDadOptions);
		} else if (getApp().getCurrentUser().isParent() && gender == 1) {
			imageLoader.displayImage(getCurrentUser().getPortrait().getThumbUrl(),
					userImg, MibabyApplication.defaultMomOptions);
		} else {
			imageLoader.displayImage(getCurrentUser().getPortrait().getThumbUrl(),
					userImg, MibabyApplication.defaultUserOptions);
		}
	}

	class ModifyPwdTask extends
			AsyncTask<String, Object, com.elneto.mibaby.bureau.api.Result> {

		/**
		 * Set on the UI thread by onProgressUpdate when doInBackground caught an exception;
		 * onPostExecute then skips reading the result, which is null in that case.
		 */
		boolean failed;

		@Override
		protected void onPostExecute(
				com.elneto.mibaby.bureau.api.Result result) {
			if (!failed) {
				// Only code "21004" counts as success; then data is saved, RESULT_OK is set and
				// the screen closes.
				if (result.getCode().equals("21004")) {
					getApp().saveSysData();
					Toast.makeText(UserInfoActivity.this, "密码修改成功!",
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(UserInfoActivity.this, "修改失败,请重试!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(UserInfoActivity.this, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(
				String... params) {
			com.elneto.mibaby.bureau.api.Result result = null;
			try {
				result = ApiClient
						.updatePassword(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// The exception travels as progress so the error toast is shown on the UI thread.
				publishProgress(e);
			}
			return result;
		}
	}

	class UploadUserNameTask extends
			AsyncTask<String, Object, com.elneto.mibaby.bureau.api.Result> {

		boolean failed;
		/**
		 * Holds the activity passed in by uploadUserName, used for the result toasts.
		 */
		Context mContext;

		public UploadUserNameTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPostExecute(
				com.elneto.mibaby.bureau.api.Result result) {

			if (!failed) {
				if (result.getCode().equals("21004")) {
					getApp().saveSysData();
					Toast.makeText(mContext, "更新成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// On any other code the server's message is shown as is.
					Toast.makeText(mContext, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(UserInfoActivity.this, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(
				String... params) {
			com.elneto.mibaby.bureau.api.Result result = null;
			try {
				result = ApiClient
						.updateUserName(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}
	}

	class UploadUserPortraitTask extends
			AsyncTask<String, Object, com.elneto.mibaby.bureau.api.Result> {

		boolean failed;
		Context mContext;

		public UploadUserPortraitTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPostExecute(
				com.elneto.mibaby.bureau.api.Result result) {

			if (!failed) {
				// Success here is code "21000", with the entity expected to be a JSON object
				// describing the user.
				if (result.getCode().equals("21000")) {
					try{
					UserInfo user = UserInfo.parse((JSONObject) result.entity);
					// Only the portrait is copied from the parsed user; initAvatar then redraws it
					// from the new thumbnail URL.
					getApp().getCurrentUser().setPortrait(user.getPortrait());					
					initAvatar();
					getApp().saveSysData();
					Toast.makeText(mContext, "更新成功",
							Toast.LENGTH_SHORT).show();
					}catch(Exception e){
						
						// A parse or cast failure is only logged, so no success toast appears and
						// the stored portrait may be unchanged.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(UserInfoActivity.this, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(
				String... params) {
			com.elneto.mibaby.bureau.api.Result result = null;
			try {
				result = ApiClient
						.updateUserPortrait(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}
	}

}
