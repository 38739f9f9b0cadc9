/*
 * Shows the page named by the "url" intent extra in a WebView, with toolbar buttons for back,
 * forward, reload and close. The WebView stays hidden behind a loading view until onPageFinished,
 * or a progress of 100, makes it visible. A progress bar fed by the chrome client tracks each
 * load. An error panel appears when there is no network or the client reports an error. refresh()
 * is shared by the toolbar and the error panel's reload button, and it puts the screen back into
 * the hidden-and-loading state before reloading.
 */
package com.elneto.mibaby.bureau.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;

public class MiWebView extends Activity implements View.OnClickListener {

	private WebView web;
	private ImageView wv_back, wv_up, wv_down, wv_refresh;
	private LinearLayout webError;
	private RelativeLayout isGetting;
	private ProgressBar pb;
	private TextView reloadBtn;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_webview);

		wv_back = (ImageView) findViewById(R.id.webview_back);
		wv_back.setOnClickListener(this);
		wv_up = (ImageView) findViewById(R.id.webview_up);
		wv_up.setOnClickListener(this);
		wv_down = (ImageView) findViewById(R.id.webview_down);
		wv_down.setOnClickListener(this);
		// History is empty at start, so back and forward begin disabled; onPageFinished sets them
		// again after each load.
		wv_up.setEnabled(false);
		wv_down.setEnabled(false);
		wv_refresh = (ImageView) findViewById(R.id.webview_refresh);
		wv_refresh.setOnClickListener(this);

		webError = (LinearLayout) findViewById(R.id.webview_error);

		reloadBtn = (TextView) findViewById(R.id.btn_reload);

		pb = (ProgressBar) findViewById(R.id.webview_pb);
		pb.setMax(100);

		isGetting = (RelativeLayout) findViewById(R.id.is_getting);

		web = (WebView) findViewById(R.id.mi_webview);

		String url = getIntent().getStringExtra("url");
		/**
		 * 支持Js
		 */
		web.getSettings().setJavaScriptEnabled(true);
		/**
		 * 开启硬件加速，只在Api14以上起作用
		 */
		if (android.os.Build.VERSION.SDK_INT >= 14)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		/**
		 * 支持js打开新窗口
		 */
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web.setWebViewClient(new MyWebViewClient());
		//加载进度条
		web.setWebChromeClient(new MyWebChromeClient());
		
		// On older API levels images are blocked during the first load and switched on in
		// onPageFinished, so the text can appear before the images.
		if(android.os.Build.VERSION.SDK_INT >= 19){
			//Api19以上直接加载图片，否则在页面加载完成后再加载图片
			web.getSettings().setLoadsImagesAutomatically(true);
		} else {
			web.getSettings().setLoadsImagesAutomatically(false);
		}
		// The WebView stays hidden until a load completes; the is_getting loading view covers it
		// meanwhile.
		web.setVisibility(View.GONE);
		// The load is started even when offline; the check below only switches the UI to the error
		// panel and hides both loading indicators.
		web.loadUrl(url);
		if (!isNetworkConnected()) {
			webError.setVisibility(View.VISIBLE);
			isGetting.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
		}

		reloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 将webview视图返回到前台
		web.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 将webview视图挂起到后台
		web.onPause();
	}

	@Override
	protected void onDestroy() {
		// 清除缓存
		web.clearCache(true);
		// Child views are removed and the WebView destroyed before super.onDestroy; web must not
		// be used after this point.
		web.removeAllViews();
		web.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key walks back through the WebView history and closes the activity only when
		// there is no earlier page; returning true consumes the key either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击返回按钮的时候判断有没有上一页
			if (web.canGoBack()) {
				web.goBack(); // goBack()表示返回WebView的上一页面
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.webview_up:
			if (web.canGoBack()) {
				web.goBack();
			}
			break;
		case R.id.webview_down:
			if (web.canGoForward()) {
				web.goForward();
			}
			break;
		case R.id.webview_refresh:
			refresh();
			break;
		case R.id.webview_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself available; with no active
	 * network the result is false.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only the error panel is shown here; the loading view and the WebView keep their
			// current visibility.
			webError.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Turns images back on after they were deferred on pre-19 devices; they then stay on
			// for later pages as well.
			if(!web.getSettings().getLoadsImagesAutomatically()){
				web.getSettings().setLoadsImagesAutomatically(true);
			}
			isGetting.setVisibility(View.GONE);
			web.setVisibility(View.VISIBLE);
			// The up/down buttons follow the WebView history after every finished page.
			wv_up.setEnabled(web.canGoBack());
			wv_down.setEnabled(web.canGoForward());
		}

	}
	
	private class MyWebChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	pb.setProgress(newProgress);
        	// At 100 the bar is hidden and the page shown, in parallel with onPageFinished. A
        	// lower value brings the bar back if an earlier load hid it, as happens after
        	// refresh().
        	if(newProgress == 100){
        		pb.setVisibility(View.GONE);
        		web.setVisibility(View.VISIBLE);
        	} else if(pb.getVisibility() == View.GONE){
        		pb.setVisibility(View.VISIBLE);
        	}
        	super.onProgressChanged(view, newProgress);
        }
	}
	
	/**
	 * When offline, the error panel is shown without reloading. When online, the error panel is
	 * hidden, the WebView is blanked and hidden, and the page is reloaded with the loading view
	 * showing until onPageFinished reveals it again.
	 */
	private void refresh(){
		if (isNetworkConnected()) {
			webError.setVisibility(View.GONE);
			web.clearView();
			web.setVisibility(View.GONE);
			web.reload();
			isGetting.setVisibility(View.VISIBLE);
		} else {
			webError.setVisibility(View.VISIBLE);
			isGetting.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
		}
	}
}
