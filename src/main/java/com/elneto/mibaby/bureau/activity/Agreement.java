/*
 * Shows the agreement page bundled in the app's assets in a JavaScript-enabled WebView, and closes
 * when back is tapped.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.elneto.mibaby.bureau.R;

public class Agreement extends Activity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_agreement);
		WebView wView=(WebView)findViewById(R.id.mi_agreement);
		wView.getSettings().setJavaScriptEnabled(true);
		wView.loadUrl("file:///android_asset/agreement.html");
	}
    
	public void back(View view) {
		finish();
	}
	
}
