/*
 * Covers start-up and the account screens: splash with the first-run guide, automatic and manual
 * sign-in, and first sign-in with a forced password change. It also covers session reload from
 * SQLite, sign-out, optional and forced updates, and an offline start. Each screen is built from
 * an intent the app started, found with started, and results are fed back by hand. click, started
 * and type are also used by ResetPwdTest, and setUp's version_code of 1 keeps the update dialog
 * away unless a test resets the server or raises it.
 */
package com.elneto.mibaby.bureau.start;

import static com.elneto.mibaby.bureau.TestSignIn.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.*;
import com.elneto.mibaby.bureau.db.MibabyDbOpenHelper;
import com.elneto.mibaby.bureau.update.Config;
import com.elneto.mibaby.bureau.update.UpdateService;

import java.io.File;

import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in, first sign-in, session and sign-out through the real screens and the server stand-in. */
@RunWith(AppTestRunner.class)
public class StartTest {
	MibabyApplication app;

	@Before
	public void setUp() {
		app = TestSignIn.reset();
		server.ApiServer.store().version.put("version_code", 1);
	}

	/**
	 * Presses a button of the newest dialog, then runs the main looper so that work the handler
	 * posted is done.
	 */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app to start an activity of this class (null: the package installer) and returns its intent. */
	static Intent started(Class<?> c) throws Exception {
		// A one-slot array, because the lambda can only assign into an effectively final holder.
		Intent[] got = new Intent[1];
		waitFor(() -> {
			// Drains the application's queue of started intents; intents that don't match are
			// consumed and lost, and draining stops at the first match, so later ones stay queued.
			// With c null, the match is the package-archive MIME type that an install intent
			// carries.
			for (Intent i; got[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (c == null ? "application/vnd.android.package-archive".equals(i.getType()) : i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					got[0] = i;
			return got[0] != null;
		});
		return got[0];
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void firstRunShowsTheGuideThenLogin() throws Exception {
		Robolectric.setupActivity(SplashActivity.class);
		// On a first run, splash starts the guide, which is then built from that intent.
		GuideViewPage g = Robolectric.buildActivity(GuideViewPage.class, started(GuideViewPage.class)).setup().get();
		Button next = g.findViewById(R.id.guide_next);
		next.performClick();
		// Two taps reach the last page, whose button text changes; the third tap opens login and
		// records one run in the count preferences.
		next.performClick();
		assertEquals("立即体验", next.getText().toString());
		next.performClick();
		started(MiLoginActivity.class);
		assertEquals(1, app.getSharedPreferences("count", 0).getInt("count", 0));
	}

	@Test
	public void savedCredentialsSignInToMainAndChat() throws Exception {
		// A count of 1 marks the guide as seen, and the saved credentials let splash sign in and
		// go straight to Main.
		app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		app.saveUserPerferences(TestSignIn.PHONE, TestSignIn.PASSWORD);
		Robolectric.setupActivity(SplashActivity.class);
		started(Main.class);
		assertTrue(app.isLogined());
		waitFor(() -> TestSignIn.PHONE.equals(app.getUserName()));
	}

	@Test
	public void loginChecksPatternsAndShowsTheServersRefusal() throws Exception {
		MiLoginActivity a = Robolectric.setupActivity(MiLoginActivity.class);
		// abc fails the phone pattern and abc_123 fails the password pattern, both toasted at once
		// without waiting; abc124 passes the patterns, and the server's refusal is shown.
		type(a, R.id.mi_login_name, "abc");
		a.findViewById(R.id.mi_login_bt_longin).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(a, R.id.mi_login_name, TestSignIn.PHONE);
		type(a, R.id.mi_login_pwd, "abc_123");
		a.findViewById(R.id.mi_login_bt_longin).performClick();
		assertEquals("请输入正确的密码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.mi_login_pwd, "abc124");
		a.findViewById(R.id.mi_login_bt_longin).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isLogined());
	}

	/** Account and password go over TLS only: with plain HTTP refused, the sign-in still gets its session. */
	@Test
	public void signInGoesOverTls() throws Exception {
		// Replaces commons-httpclient's http protocol so that any plain HTTP request fails to
		// connect; finally unregisters it so that later tests get the default again.
		Protocol.registerProtocol("http", new Protocol("http", new DefaultProtocolSocketFactory(), 1)); // nothing listens on port 1
		try {
			TestSignIn.signIn();
			assertTrue(app.isLogined());
		} finally {
			Protocol.unregisterProtocol("http");
		}
	}

	@Test
	public void firstSignInSetsANewPasswordThenOpensMain() throws Exception {
		MiLoginActivity a = Robolectric.setupActivity(MiLoginActivity.class);
		// 13800000002 is an account the server treats as signing in for the first time.
		type(a, R.id.mi_login_name, "13800000002");
		type(a, R.id.mi_login_pwd, "abc123");
		a.findViewById(R.id.mi_login_bt_longin).performClick();
		Intent i = started(FirstLoginActivity.class);
		assertEquals("13800000002", i.getStringExtra("phone"));
		FirstLoginActivity f = Robolectric.buildActivity(FirstLoginActivity.class, i).setup().get();
		type(f, R.id.first_login_pwd, "newpass1");
		type(f, R.id.first_login_pwd_ok, "newpass2");
		f.findViewById(R.id.first_login_btn).performClick();
		assertEquals("两次密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
		type(f, R.id.first_login_pwd_ok, "newpass1");
		f.findViewById(R.id.first_login_btn).performClick();
		// Matching passwords make the screen finish with RESULT_OK, and its result intent goes
		// back to login, which signs in and opens Main as user 1002.
		waitFor(f::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		started(Main.class);
		assertEquals("1002", app.getCurrentUser().getUserId());

		// a password handed back that is still the first one: the server asks for a new one again
		server.ApiServer.reset();
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("phonenumber", "13800000002").putExtra("password", "abc123"));
		started(FirstLoginActivity.class);
	}

	@Test
	public void userAndSessionAreReloadedFromSQLite() throws Exception {
		TestSignIn.signIn();
		String sid = app.getSid();
		// as after a restart: nothing in memory, the database opened anew
		app.manager().setUser(null);
		app.getSession().clear();
		MibabyDbOpenHelper.getInstance(app).closeDB();
		assertEquals("1001", app.getCurrentUser().getUserId());
		assertEquals(TestSignIn.PHONE, app.getUid());
		assertEquals(sid, app.getSid());
	}

	@Test
	public void signOutEndsTheSessionAndOpensLogin() throws Exception {
		TestSignIn.signIn();
		String sid = app.getSid();
		MiSetting s = Robolectric.setupActivity(MiSetting.class);
		// logout with a null view asks for confirmation, and the positive button signs out.
		s.logout(null);
		click(DialogInterface.BUTTON_POSITIVE);
		Intent i = started(MiLoginActivity.class);
		// Login starts with FLAG_ACTIVITY_CLEAR_TASK set, the server drops the session id, and the
		// app forgets the user.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		waitFor(() -> !server.ApiServer.store().sessions.containsKey(sid));
		assertNull(app.getCurrentUser());
		assertFalse(app.isLogined());
	}

	@Test
	public void optionalUpdateDownloadsInTheBackground() throws Exception {
		// A reset server offers version 1.1, overriding setUp's version code.
		server.ApiServer.reset();
		Robolectric.setupActivity(SplashActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) d.findViewById(R.id.update_version)).getText().toString().startsWith("发现新版本1.1"));
		// Here the negative button starts a service and lets splash continue to the guide; the
		// service is then run by hand with startId 1.
		click(DialogInterface.BUTTON_NEGATIVE);
		Intent svc = shadowOf(app).getNextStartedService();
		started(GuideViewPage.class);
		// A file left over from an earlier run is deleted, so the length check sees only this
		// download.
		new File(Config.saveFileName).delete();
		Robolectric.buildService(UpdateService.class, svc).create().startCommand(0, 1);
		// Given null, started waits for the install intent, whose data path is the saved file.
		assertEquals(Config.saveFileName, started(null).getData().getPath());
		assertEquals(1572864, new File(Config.saveFileName).length());
		new File(Config.saveFileName).delete();
		// The service also posted a notification carrying the app title.
		assertEquals("眯宝贝", shadowOf((android.app.NotificationManager) app.getSystemService("notification")).getAllNotifications().get(0).extras.getString("android.title"));
	}

	@Test
	public void forcedUpdateDownloadsInTheDialogThenInstalls() throws Exception {
		// Version code 2 with remark 1 makes the update forced: the negative button starts the
		// download inside the dialog, which ends with the install intent and a full progress bar.
		server.ApiServer.store().version.put("version_code", 2);
		server.ApiServer.store().version.put("remark", "1");
		Robolectric.setupActivity(SplashActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		new File(Config.savePath).mkdirs(); // as on a device, where /sdcard exists
		new File(Config.saveFileName).delete();
		click(DialogInterface.BUTTON_NEGATIVE);
		ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress);
		assertEquals(Config.saveFileName, started(null).getData().getPath());
		assertEquals(100, bar.getProgress()); // the end of the stream counts no byte
		assertEquals(1572864, new File(Config.saveFileName).length());
		new File(Config.saveFileName).delete();
	}

	@Test
	public void offlineStartToastsAndOpensLogin() throws Exception {
		server.ApiServer.stop(); // nothing listens on port 80
		try {
			Robolectric.setupActivity(SplashActivity.class);
			// Offline, splash toasts net_error and opens login, and signing in then toasts
			// net_warn.
			MiLoginActivity a = Robolectric.buildActivity(MiLoginActivity.class, started(MiLoginActivity.class)).setup().get();
			assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
			type(a, R.id.mi_login_name, TestSignIn.PHONE);
			type(a, R.id.mi_login_pwd, TestSignIn.PASSWORD);
			a.findViewById(R.id.mi_login_bt_longin).performClick();
			waitFor(() -> app.getString(R.string.net_warn).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarted in finally, so later tests have the server again.
			server.ApiServer.start();
		}
	}
}
