package com.elneto.mibaby.bureau.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SessionRetryTest {

	@Before
	public void setUp() {
		server.ApiServer.start();
		server.ApiServer.reset();
	}

	@Test
	public void forgottenSessionSignsInAgainWithSavedCredentialsAndRetries() throws Exception {
		MibabyApplication app = (MibabyApplication) RuntimeEnvironment.getApplication();
		final String[] outcome = new String[1];
		app.login("13800000001", "abc123", new MibabyApplication.LoginCompletedListener() {
			public void onFirstLogin() {
				outcome[0] = "first";
			}

			public void onLoginSuccess(String userId) {
				outcome[0] = "ok";
			}

			public void onFailed(String userId, String errorCode, String errorMsg) {
				outcome[0] = "failed " + errorMsg;
			}

			public void onLoginAppServerFailed(String userId, String errorCode, String errorMsg) {
				outcome[0] = errorCode;
			}
		});
		for (int i = 0; i < 200 && outcome[0] == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("ok", outcome[0]);
		String oldSid = app.getSid();

		server.ApiServer.store().sessions.clear();
		Result r = ApiClient.getPolicyNotice(app, 1);

		assertEquals("14000", r.getCode());
		assertEquals(3, ((JSONArray) r.entity).length());
		assertNotEquals(oldSid, app.getSid());
		assertTrue(server.ApiServer.store().sessions.containsKey(app.getSid()));
	}
}
