/*
 * Helpers that put the test server and the app's static singletons back in a known state and sign
 * in the test account, then run the main looper until the asynchronous callbacks arrive. signIn
 * calls reset first, so each test starts from the server's seed data. waitFor is the polling loop
 * the other test classes share.
 */
package com.elneto.mibaby.bureau;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easemob.chat.EMChatManager;
import com.elneto.mibaby.bureau.db.MibabyDbOpenHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts and resets the server stand-in and the app's static state, then signs in through MibabyApplication.login. */
public class TestSignIn {

	/**
	 * The account every sign-in uses; the chat tests send messages to this number.
	 */
	public static final String PHONE = "13800000001", PASSWORD = "abc123";

	/** Seed data on the server; no session, user, database or chat sign-in left by an earlier test (static fields outlive it). */
	public static MibabyApplication reset() {
		server.ApiServer.start();
		server.ApiServer.reset();
		MibabyApplication app = (MibabyApplication) RuntimeEnvironment.getApplication();
		MibabyManager.getInstance().logout();
		MibabyDbOpenHelper.getInstance(app).closeDB();
		EMChatManager.getInstance().logout(null);
		return app;
	}

	public static MibabyApplication signIn() throws Exception {
		return signIn(PHONE);
	}

	public static MibabyApplication signIn(String phone) throws Exception {
		MibabyApplication app = reset();
		// A one-element array lets the anonymous listener set a flag the test can read; only
		// success sets it, so a failed login ends in waitFor's timeout.
		final boolean[] done = new boolean[1];
		app.login(phone, PASSWORD, new MibabyApplication.LoginCompletedListener() {
			public void onFirstLogin() {
			}

			public void onLoginSuccess(String userId) {
				done[0] = true;
			}

			public void onFailed(String userId, String errorCode, String errorMsg) {
			}

			public void onLoginAppServerFailed(String userId, String errorCode, String errorMsg) {
			}
		});
		waitFor(() -> done[0]);
		return app;
	}

	/** Runs the main looper, its clock included, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass moves the looper clock 100 ms but sleeps only 20 ms, so delayed posts fire
		// about five times faster than in real time while background threads still get time to
		// post results.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A final idle runs whatever is already due, then one more check lets a timeout fail with
		// a message.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
