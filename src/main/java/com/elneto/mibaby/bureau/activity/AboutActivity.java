/*
 * Shows the installed app version and a set of contact links. The blog and website links open in
 * the in-app web view, the email link opens an email composer, and the phone link opens the
 * dialer. A separate website view opens the agreement screen.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;

public class AboutActivity extends BabyActivity implements View.OnClickListener {

	private TextView about_blog;
	private TextView about_email;
	private TextView about_net;
	private TextView about_tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_about);
		TextView tv_about = (TextView) findViewById(R.id.tv_about);
		TextView website = (TextView) findViewById(R.id.website);

		about_blog = (TextView) findViewById(R.id.about_blog);
		about_email = (TextView) findViewById(R.id.about_email);
		about_net = (TextView) findViewById(R.id.about_net);
		about_tel = (TextView) findViewById(R.id.about_tel);

		about_blog.setOnClickListener(this);
		about_net.setOnClickListener(this);
		about_email.setOnClickListener(this);
		about_tel.setOnClickListener(this);
		

		// If the package lookup fails, the stack trace is printed and the version text keeps
		// whatever the layout set.
		try {

			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tv_about.setText("版本号: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		website.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				toAgreement();
			}
		});

		
	}

	/**
	 * Only finishes the screen; the View parameter gives it the signature of a click handler.
	 */
	public void back(View view) {
		finish();
	}

	private void toAgreement() {
		Intent intent = new Intent();
		intent.setClass(AboutActivity.this, Agreement.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Each case starts a separate activity; any view not listed is ignored.
		switch(v.getId()) {
		case R.id.about_blog:
			Intent intent1 = new Intent();
			// MiWebView reads the page to open from the "url" extra.
			intent1.setClass(AboutActivity.this, MiWebView.class);
			intent1.putExtra("url", "http://weibo.com/u/0000000000");
			startActivity(intent1);
			break;
		case R.id.about_email:
			  Uri uri = Uri.parse("mailto:contact@company.example");  
			  // ACTION_SENDTO with a mailto URI is handled only by apps that can send email.
			  Intent intent = new Intent(Intent.ACTION_SENDTO, uri);  
			  startActivity(intent);
			  break;
		case R.id.about_net:
			Intent intent3 = new Intent();
			intent3.setClass(AboutActivity.this, MiWebView.class);
			intent3.putExtra("url", "http://www.company.example");
			startActivity(intent3);
			break;
		case R.id.about_tel:
			// ACTION_DIAL opens the dialer with the number filled in without placing the call, so
			// no call permission is needed.
			Intent intent4 = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
			startActivity(intent4);
			break;
		}
	}

}
