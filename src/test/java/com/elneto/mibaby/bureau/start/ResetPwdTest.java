/*
 * Walks a password reset through its three screens, each built directly with the extras the screen
 * before it would pass. MiResetPwdActivity2 checks the phone, Register2 in reset mode checks the
 * code, and MiResetpwd4 takes the new password and signs in. The code is read back from
 * server.ApiServer.lastCode, and started and type come from StartTest.
 */
package com.elneto.mibaby.bureau.start;

import static com.elneto.mibaby.bureau.TestSignIn.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.elneto.mibaby.bureau.start.StartTest.*;

import android.content.Intent;
import android.widget.EditText;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.*;
import com.elneto.mibaby.bureau.api.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password: phone → code → new password → signed in, through the real screens. */
@RunWith(AppTestRunner.class)
public class ResetPwdTest {
	/**
	 * A phone the server knows; 13912345678, used below, is one it does not know.
	 */
	static final String PHONE = "13800000003";
	MibabyApplication app;

	@Before
	public void setUp() {
		// Each test starts from reset app state.
		app = TestSignIn.reset();
	}

	@Test
	public void knownPhoneGetsACodeAndUnknownOneTheServersMessage() throws Exception {
		// The phone1 extra fills the field in advance, which is enough to enable the next button.
		MiResetPwdActivity2 a = Robolectric.buildActivity(MiResetPwdActivity2.class,
				new Intent(app, MiResetPwdActivity2.class).putExtra("phone1", "13912345678")).setup().get();
		assertTrue(a.findViewById(R.id.reset_next_btn).isEnabled());
		a.findViewById(R.id.reset_next_btn).performClick();
		waitFor(() -> "该手机号尚未注册".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) a.findViewById(R.id.reset_phone_edit)).setText(PHONE);
		// With the known phone, next opens Register2 with that phone, and a code has been issued
		// for it.
		a.findViewById(R.id.reset_next_btn).performClick();
		Intent i = started(Register2.class);
		assertEquals(PHONE, i.getStringExtra("phone"));
		assertNotNull(server.ApiServer.lastCode(PHONE));
	}

	@Test
	public void onlyTheRightCodeLeadsToTheNewPassword() throws Exception {
		// The MiResetPwdActivity2 extra set to true puts Register2 in reset mode, so a right code
		// leads to MiResetpwd4.
		Register2 r = Robolectric.buildActivity(Register2.class, new Intent(app, Register2.class)
				.putExtra("phone", PHONE).putExtra("MiResetPwdActivity2", true)).setup().get();
		r.findViewById(R.id.register2_resend).performClick();
		waitFor(() -> server.ApiServer.lastCode(PHONE) != null);
		// Prefixing x makes the code wrong, so the refusal toast comes and nothing is started.
		type(r, R.id.register2_code, "x" + server.ApiServer.lastCode(PHONE));
		r.findViewById(R.id.register2_next).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		type(r, R.id.register2_code, server.ApiServer.lastCode(PHONE));
		r.findViewById(R.id.register2_next).performClick();
		Intent i = started(MiResetpwd4.class);
		assertEquals(PHONE, i.getStringExtra("phone"));
		assertEquals(server.ApiServer.lastCode(PHONE), i.getStringExtra("verifyCode"));
	}

	@Test
	public void newPasswordSignsInAndTheOldOneNoLonger() throws Exception {
		// Issues a code through the API directly, because MiResetpwd4 is built without the earlier
		// screens.
		ApiClient.resetPWDSendVerifyCode(app, PHONE);
		MiResetpwd4 m = Robolectric.buildActivity(MiResetpwd4.class, new Intent(app, MiResetpwd4.class)
				.putExtra("phone", PHONE).putExtra("verifyCode", server.ApiServer.lastCode(PHONE))).setup().get();
		type(m, R.id.reset_pwd, "newpass9");
		type(m, R.id.reset_pwd_ok, "newpass8");
		m.findViewById(R.id.reset_finish_btn).performClick();
		assertEquals("两次密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
		type(m, R.id.reset_pwd_ok, "newpass9");
		m.findViewById(R.id.reset_finish_btn).performClick();
		started(Main.class);
		assertEquals(PHONE, app.getUid());
		// The old password abc123 now gets code 10019 from bureauLogin.
		assertEquals("10019", ApiClient.bureauLogin(app, PHONE, "abc123", "").getCode());
	}
}
