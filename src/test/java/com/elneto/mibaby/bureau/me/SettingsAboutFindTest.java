/*
 * Covers the settings, about and discover screens. The update tests edit the test server's version
 * record through server.ApiServer.store() and reset it afterwards. They then tap the update-check
 * row, which is found by its position in the layout, and read the outcome from toasts, the update
 * dialog, and the service or activity that was started. The about test taps each link and turns
 * each started intent into a short string for comparison, and the discover test follows a grid
 * cell into the web view.
 */
package com.elneto.mibaby.bureau.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.AboutActivity;
import com.elneto.mibaby.bureau.activity.Agreement;
import com.elneto.mibaby.bureau.activity.MiFind;
import com.elneto.mibaby.bureau.activity.MiSetting;
import com.elneto.mibaby.bureau.activity.MiWebView;
import com.elneto.mibaby.bureau.update.Config;
import com.elneto.mibaby.bureau.update.UpdateService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SettingsAboutFindTest {

	@Test
	public void updateCheckOutcomes() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		MiSetting a = Robolectric.setupActivity(MiSetting.class);
		// The check row is the second child of the content root's first child, so this depends on
		// the layout order.
		View check = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		String[] toasts = { "已经是最新版本", "服务器版本小于当前版本,无需更新" };
		// v is 1 and then 0; the index 1 - v picks toasts[0] for v=1 and toasts[1] for v=0.
		for (int v = 1; v >= 0; v--) {
			server.ApiServer.store().version.put("version_code", v);
			check.performClick();
			// Copied into an effectively final local so the lambda can capture it.
			String want = toasts[1 - v];
			TestSignIn.waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
		}
		// After the reset the server offers version 1.1, so the check shows the update dialog.
		server.ApiServer.reset();
		check.performClick();
		// The instanceof check also excludes null before findViewById is called. The wait is
		// needed because the check runs in the background.
		TestSignIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_version) != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.1,安装包大小1.5M,是否现在升级?",
				((TextView) d.findViewById(R.id.update_version)).getText().toString());
		// Here the negative button is the one that starts the download service.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), s.getComponent().getClassName());
		// The package URL reaches UpdateService in the "download" extra.
		assertEquals("https://api.service.example/files/mibaby-1.1.apk", s.getStringExtra("download"));
	}

	/** A forced update downloads in a dialog that ends either way: failed (told), or done (the installer opens). */
	@Test
	public void forcedUpdateDialogEndsWithTheDownload() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		new File(Config.savePath).mkdirs(); // as on a device, where /sdcard exists
		// Each round marks the update as forced through remark "1". The first file is expected to
		// fail to download and the second to complete, which gives both endings of the dialog.
		for (String file : new String[] { "none.apk", "mibaby-1.1.apk" }) {
			server.ApiServer.store().version.put("remark", "1");
			server.ApiServer.store().version.put("file", file);
			// A fresh settings screen is set up for each round.
			MiSetting a = Robolectric.setupActivity(MiSetting.class);
			((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
			TestSignIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_version) != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
			// The forced download shows its progress in a dialog, and each round ends when that
			// dialog closes.
			assertTrue(download.findViewById(R.id.progress) != null);
			TestSignIn.waitFor(() -> !download.isShowing());
		}
		// After both rounds, the failure toast from the first round is still the latest toast, and
		// the started activity is the installer, opened on the saved file.
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(Config.saveFileName, shadowOf(app).getNextStartedActivity().getData().getPath());
		// Removes the downloaded package so that it does not remain on disk.
		new File(Config.saveFileName).delete();
	}

	@Test
	public void aboutLinks() {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("版本号: 1.0", ((TextView) a.findViewById(R.id.tv_about)).getText().toString());
		int[] ids = { R.id.about_blog, R.id.about_email, R.id.about_tel, R.id.website };
		String[] want = { "MiWebView http://weibo.com/u/0000000000", "android.intent.action.SENDTO mailto:contact@company.example",
				"android.intent.action.DIAL tel:4000000000", "Agreement null" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			Intent in = shadowOf(a).getNextStartedActivity();
			// Intents with no component (mail, dial) are described by action and data. In-app
			// screens are described by their short class name with ".activity." removed, plus the
			// "url" extra; Agreement has no such extra, hence "Agreement null".
			String what = in.getComponent() == null ? in.getAction() + " " + in.getDataString()
					: in.getComponent().getShortClassName().replace(".activity.", "") + " " + in.getStringExtra("url");
			assertEquals(want[i], what);
		}
		Agreement ag = Robolectric.setupActivity(Agreement.class);
		// The agreement page is loaded from the app's bundled assets.
		assertEquals("file:///android_asset/agreement.html",
				shadowOf((WebView) ag.findViewById(R.id.mi_agreement)).getLastLoadedUrl());
	}

	@Test
	public void discoverCellOpensItsUrl() {
		MiFind f = Robolectric.setupActivity(MiFind.class);
		GridView g = f.findViewById(R.id.mi_find_grid2);
		// Binds cell 5 of the second grid directly through the adapter.
		View cell = g.getAdapter().getView(5, null, g);
		assertEquals("三字经", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		cell.performClick();
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(MiWebView.class.getName(), i.getComponent().getClassName());
		MiWebView w = Robolectric.buildActivity(MiWebView.class, i).setup().get();
		// The web view loads the discover address with the cell's name as the type parameter.
		assertEquals("http://content.example/discover/getDizi?type=三字经",
				shadowOf((WebView) w.findViewById(R.id.mi_webview)).getLastLoadedUrl());
	}
}
