package com.elneto.mibaby.bureau;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts and resets the server stand-in, then signs in through MibabyApplication.login. */
public class TestSignIn {

	public static final String PHONE = "13800000001", PASSWORD = "abc123";

	public static MibabyApplication signIn() throws Exception {
		server.ApiServer.start();
		server.ApiServer.reset();
		MibabyApplication app = (MibabyApplication) RuntimeEnvironment.getApplication();
		final boolean[] done = new boolean[1];
		app.login(PHONE, PASSWORD, new MibabyApplication.LoginCompletedListener() {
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

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
