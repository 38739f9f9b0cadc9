/*
 * Tests chat sign-in, notifications for incoming messages, the conflict raised when the same
 * account signs in on another device, and where an opened push notification leads. The static
 * helpers are shared with ChatScreensTest. post talks to the server over HTTP as a second client,
 * which is how messages and the second sign-in are injected while the app runs.
 */
package com.elneto.mibaby.bureau.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.activity.ChatHistory;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.Main;
import com.elneto.mibaby.bureau.activity.MessageActivity;
import com.elneto.mibaby.bureau.activity.PolicyNoticeDetail;
import com.elneto.mibaby.bureau.activity.SplashActivity;
import com.elneto.mibaby.bureau.activity.MiLoginActivity;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.elneto.mibaby.bureau.chatui.db.UserDao;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class ChatServiceTest {

	/**
	 * The account on the other side of every chat; tests send from it to the signed-in account.
	 */
	static final String OTHER = "13800000003";

	/** Chat sign-in of the signed-in account; returns the failure code, or null on success. */
	public static String chatSignIn(MibabyApplication app, String password) throws Exception {
		// result[0] records which callback ran and result[1] the error code of a chat failure;
		// e.g. a chat failure with code 204 returns "huanxin 204", which the login test expects.
		final String[] result = new String[2];
		app.loginHuanXin(TestSignIn.PHONE, password, new MibabyApplication.LoginHuanXinListener() {
			public void onLoginSuccess(String userId) {
				result[0] = "ok";
			}

			public void onFailed(String userId, String errorCode, String errorMsg) {
				result[0] = "failed";
			}

			public void onLoginHuanxinProgress(int progress, String status) {
			}

			public void onLoginHuanxinFailed(String userId, String errorCode, String errorMsg) {
				result[0] = "huanxin";
				result[1] = errorCode;
			}
		});
		// Waits for any of the three outcome callbacks; progress callbacks leave the result null.
		TestSignIn.waitFor(() -> result[0] != null);
		return result[0].equals("ok") ? null : result[0] + " " + result[1];
	}

	static void send(String from, String to, String text) throws Exception {
		// Values go into the form as given, without URL encoding; the texts the tests send contain
		// no & or =.
		post("/chat/send", "from=" + from + "&to=" + to + "&text=" + text);
	}

	/** Whether the server stand-in keeps this text in the user's chat history. */
	public static boolean inHistory(String user, String text) {
		// A failed call counts as not found, so a waitFor polling this keeps trying instead of
		// failing at once.
		try {
			return post("/chat/history", "username=" + user).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/** A call to the server stand-in as another client; returns its answer. */
	static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example" + path).openConnection();
		// setDoOutput makes the request a POST; the answer body is read whole and decoded as
		// UTF-8.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void chatSignInFromTheLoginScreenThenAWrongChatPassword() throws Exception {
		MibabyApplication app = TestSignIn.reset();
		MiLoginActivity login = Robolectric.setupActivity(MiLoginActivity.class);
		((EditText) login.findViewById(R.id.mi_login_name)).setText(TestSignIn.PHONE);
		((EditText) login.findViewById(R.id.mi_login_pwd)).setText(TestSignIn.PASSWORD);
		login.findViewById(R.id.mi_login_bt_longin).performClick();
		// The contact list in memory appears only when the sign-in chain the button starts has
		// finished, which waitFor lets run.
		TestSignIn.waitFor(() -> app.getContactList() != null && app.getContactList().containsKey(OTHER));
		assertEquals(TestSignIn.PHONE, app.getUserName());
		TestSignIn.waitFor(() -> new UserDao(app).getContactList().containsKey(OTHER)); // written after the list in memory

		// Chat sign-in again with a wrong password is expected to fail through
		// onLoginHuanxinFailed with code 204.
		assertEquals("huanxin 204", chatSignIn(app, "wrong"));
	}

	@Test
	public void aMessageFromAnotherAccountRaisesANotificationNamingItsSender() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		assertNull(chatSignIn(app, "hx1001"));
		Robolectric.setupActivity(ChatHistory.class); // the MESSAGE tab keeps the chat users' names
		TestSignIn.waitFor(() -> app.getUsersById(OTHER) != null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		send(OTHER, TestSignIn.PHONE, "你好");
		// The first message raises one notification; the second is expected to update it, so the
		// count stays 1 while its text changes.
		TestSignIn.waitFor(() -> shadowOf(nm).size() == 1);
		send(OTHER, TestSignIn.PHONE, "在吗");
		TestSignIn.waitFor(() -> shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)
				.toString().equals("你收到来自王主任的2条消息"));
		assertEquals(1, shadowOf(nm).size());
		// The notification's PendingIntent is unwrapped to the intent it would start.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(OTHER, open.getStringExtra("userId"));
	}

	@Test
	public void signingInOnAnotherDeviceShowsTheConflictDialog() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		assertNull(chatSignIn(app, "hx1001"));
		// The same account signs in to chat as another device, straight on the server; the answer
		// must carry code 0.
		assertTrue(post("/chat/login", "username=" + TestSignIn.PHONE + "&password=hx1001&device=other").contains("\"code\":\"0\""));
		// The app reacts by starting Main with a conflict extra, which arrives through the looper.
		TestSignIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("conflict", false));

		// Main is built from that intent so it reads the extra and shows the conflict dialog
		// during setup.
		Main main = Robolectric.buildActivity(Main.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.connect_conflict), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted before checking that Main finished and opened the
		// login screen.
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertEquals(MiLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOpenedPushOfType8LandsOnTheNoticeAndOfType1OnTheMessages() throws Exception {
		MibabyApplication app = TestSignIn.reset();
		// These three settings prepare the state the splash screen reads, so that the only
		// activity it then starts is the one the push names.
		server.ApiServer.store().version.put("version_code", 1);
		app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		app.saveUserPerferences(TestSignIn.PHONE, TestSignIn.PASSWORD);
		// Each row holds the push's extra JSON, the activity expected to open, and the expected
		// noticeId extra, null when there is none.
		String[][] pushes = { { "{\"type\":\"8\",\"id\":\"1\"}", PolicyNoticeDetail.class.getName(), "1" },
				{ "{\"type\":\"1\"}", MessageActivity.class.getName(), null } };
		for (String[] push : pushes) {
			// Simulates the user opening a JPush notification; the app is expected to start
			// SplashActivity in answer.
			app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, push[0]));
			ShadowLooper.idleMainLooper();
			Intent splash = shadowOf(app).getNextStartedActivity();
			assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
			Robolectric.buildActivity(SplashActivity.class, splash).setup();
			// peek leaves the intent in place and getNextStartedActivity then takes it, so the
			// second push starts from an empty record.
			TestSignIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(push[1], opened.getComponent().getClassName());
			assertEquals("push", opened.getStringExtra("from"));
			assertEquals(push[2], opened.getStringExtra("noticeId"));
		}
	}
}
