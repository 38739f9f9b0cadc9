/*
 * Shows another user's profile. The name and phone come from the "userInfo" bundle extra, and a
 * background task fetches that user's details by phone to load the avatar. The message button is
 * hidden when the phone equals the current user's id, and tapping it opens ChatActivity with the
 * phone as userId.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.Users;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class UserInfoTalkActivity extends BabyActivity implements
		View.OnClickListener {

	private String userPhone;
	private ImageView user_img;
	private TextView user_name;
	private TextView title_name;
	private String portraitUrl;
	private int gender;
	private String uType; // 用户类型
	private String userName;
	private String userId;
	private Button message_button;
	private Users userInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_info_talk);
		// A missing bundle is caught and logged, leaving userName and userPhone null.
		try{
			Bundle bundle = new Bundle();
		      bundle = this.getIntent().getBundleExtra("userInfo");
			 userName = bundle.getString("name");
			 userPhone = bundle.getString("phone");
			}catch(Exception e){
				e.printStackTrace();
			}
		
		user_img = (ImageView) findViewById(R.id.info_talk_img);
		user_name = (TextView) findViewById(R.id.info_talk_name);
		user_name.setText(userName);
		message_button = (Button) findViewById(R.id.user_message_button);
		// Viewing one's own profile hides the button; INVISIBLE still keeps its space in the
		// layout.
		if(getApp().getCurrentUser().getId().equals(userPhone)){
			message_button.setVisibility(View.INVISIBLE);
		}else{
			message_button.setVisibility(View.VISIBLE);
		}
		message_button.setOnClickListener(this);
		GetTalkUserInfoTask getTalkUserInfoTask = new GetTalkUserInfoTask();
		getTalkUserInfoTask.execute(new String[]{userPhone});
	}
	
	
	
	/**
	 * The message button is the only view registered with this listener.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(UserInfoTalkActivity.this,
				ChatActivity.class);
		intent.putExtra("userId", userPhone);
		startActivity(intent);
	}



	public void back(View v) {
		finish();
	}

	/**
	 * Gender and type are stored, but only the portrait URL is used, always with the default user
	 * options.
	 */
	private void initAvatar() {
		portraitUrl = userInfo.getPortrait();
		gender = userInfo.getGender();
		uType = String.valueOf(userInfo.getUtype());

		ImageLoader.getInstance().displayImage(portraitUrl, user_img,
				MibabyApplication.defaultUserOptions);
	}


	private class GetTalkUserInfoTask extends
			AsyncTask<String, Object, com.elneto.mibaby.bureau.api.Result> {

		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(
				String... arg0) {
			com.elneto.mibaby.bureau.api.Result mResult = null;

			try {
				mResult = ApiClient.getUserInfo(getApp(),
						arg0[0]);
			} catch (Exception e) {
				// On failure the task returns null; onPostExecute then throws on result.entity and
				// its catch only logs it.
				e.printStackTrace();
			}
			return mResult;
		}

		@Override
		protected void onPostExecute(com.elneto.mibaby.bureau.api.Result result) {
			super.onPostExecute(result);
            try{
			if (result.entity instanceof JSONObject) {
				JSONObject json = (JSONObject) result.entity;
				userInfo = Users.parse(json);
					initAvatar();
			}
            }catch(Exception e){
            	e.printStackTrace();
            }
		}

	}
}
