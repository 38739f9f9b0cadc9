/*
 * Checks what ApiClient does when the server has dropped the session. With saved credentials it
 * signs in again and repeats the call. Without them it returns a failure code, shows a toast and
 * opens the login screen.
 */
package com.elneto.mibaby.bureau.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.MiLoginActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SessionRetryTest {

	@Test
	public void forgottenSessionSignsInAgainWithSavedCredentialsAndRetries() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		String oldSid = app.getSid();

		// Clearing the server's session table makes the app's sid unknown to the server without
		// the app being told.
		server.ApiServer.store().sessions.clear();
		Result r = ApiClient.getPolicyNotice(app, 1);

		assertEquals("14000", r.getCode());
		assertEquals(10, ((JSONArray) r.entity).length()); // a page
		// A new sid shows that a second sign-in happened, and the server holding it shows that the
		// repeated call used it.
		assertNotEquals(oldSid, app.getSid());
		assertTrue(server.ApiServer.store().sessions.containsKey(app.getSid()));
	}

	@Test
	public void forgottenSessionWithoutSavedCredentialsReturnsToLogin() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		// With the preferences cleared the app has no saved credentials to sign in again with.
		app.getSharedPreferences(MibabyApplication.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().commit();

		server.ApiServer.store().sessions.clear();
		final Result[] r = new Result[1];
		Thread worker = new Thread(() -> { // as the screens' tasks call it
			try {
				r[0] = ApiClient.getPolicyNotice(app, 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// join waits until the call has returned and makes its result visible to the test thread
		// before the looper is run.
		worker.join();
		assertEquals("10031", r[0].getCode());

		// The toast and the login intent are posted to the main looper, so they appear only once
		// waitFor runs it.
		TestSignIn.waitFor(() -> "无法自动登录，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isLogined());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(MiLoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
