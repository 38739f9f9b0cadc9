/*
 * Exercises the personal info screen: renaming and changing the password through its input
 * dialogs, the sign-out that follows a password change once the Me screen gets the result, and the
 * avatar path from album pick through crop to upload and display. The confirm helper opens a row's
 * dialog, fills it, presses the positive button and then drains the main looper, so the toasts are
 * already shown when the test asserts on them. Each change is checked against the server through
 * ApiClient. The avatar test first makes saving fail by making the image directory unusable, then
 * repeats the same crop result.
 */
package com.elneto.mibaby.bureau.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.MeActivity;
import com.elneto.mibaby.bureau.activity.MiLoginActivity;
import com.elneto.mibaby.bureau.activity.UserInfoActivity;
import com.elneto.mibaby.bureau.api.ApiClient;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ProfileTest {

	MibabyApplication app;
	UserInfoActivity a;

	@Before
	public void setUp() throws Exception {
		app = TestSignIn.signIn();
		a = Robolectric.setupActivity(UserInfoActivity.class);
	}

	/** Fills the latest dialog's fields and presses its 确认. */
	void confirm(int row, String... values) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.user_info_dialog_name, R.id.user_info_pwd1, R.id.user_info_pwd2 };
		// With one value, only the name field is filled. With two, the values go to the two
		// password fields (ids[1] and ids[2]) and the name field is skipped; for example,
		// confirm(R.id.user_pwd, "a", "b") sets ids[1] to "a" and ids[2] to "b".
		for (int i = 0; i < values.length; i++)
			((EditText) d.findViewById(ids[values.length == 1 ? 0 : i + 1])).setText(values[i]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, so a validation toast is already the latest when the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void renameAndPasswordChangeThenSignOut() throws Exception {
		// The three names follow the validation order: a name with an inner space is refused, the
		// unchanged name is refused, and a name with only surrounding spaces is accepted and
		// stored trimmed.
		confirm(R.id.user_name, "张 科长");
		assertEquals("姓名只能包含文字，字母，数字", ShadowToast.getTextOfLatestToast());
		confirm(R.id.user_name, "张科长");
		assertEquals("更改姓名与原姓名相同", ShadowToast.getTextOfLatestToast());
		confirm(R.id.user_name, " 张处长_1 ");
		// The update runs in the background, so the test waits for the success toast instead of
		// asserting at once.
		TestSignIn.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("张处长_1", ((TextView) a.findViewById(R.id.user_info_names)).getText().toString());
		// Reading the user back from the server shows that the name was stored, not only
		// displayed.
		JSONObject u = (JSONObject) ApiClient.getUserInfo(app, TestSignIn.PHONE).entity;
		assertEquals("张处长_1", u.getString("name"));

		// Five characters is below the 6-20 range. The second pair differs and is refused. Only
		// the third, a matching pair, is sent.
		confirm(R.id.user_pwd, "abc12", "abc12");
		assertEquals("请输入6-20位数字或字母组合", ShadowToast.getTextOfLatestToast());
		confirm(R.id.user_pwd, "newpass1", "newpass2");
		assertEquals("两次密码输入不一致,请重新输入", ShadowToast.getTextOfLatestToast());
		confirm(R.id.user_pwd, "newpass1", "newpass1");
		// A successful change finishes the screen with RESULT_OK, and the Me screen acts on that
		// result below.
		TestSignIn.waitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A login with the new password is then checked by the result code it returns.
		assertEquals("10018", ApiClient.bureauLogin(app, TestSignIn.PHONE, "newpass1", "").getCode());

		// MeActivity, covered until then, receives that result, signs out to the login screen and comes back.
		ActivityController<MeActivity> mc = Robolectric.buildActivity(MeActivity.class).setup();
		MeActivity me = mc.get();
		me.myInfo(null);
		// myInfo(null) starts the info screen for a result; that request is answered below.
		IntentForResult r = shadowOf(me).getNextStartedActivityForResult();
		// Pause, stop and restart stand for the Me screen being covered and shown again, so the
		// result arrives before resume, in the order a device delivers it.
		mc.pause().stop().restart();
		shadowOf(me).receiveResult(r.intent, Activity.RESULT_OK, null);
		mc.resume();
		ShadowLooper.idleMainLooper();
		// The login screen is started from the application context, so it is read from the
		// application's shadow.
		assertEquals(MiLoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void avatarFromAlbumIsCroppedUploadedAndShown() throws Exception {
		// Tapping the avatar title opens a chooser dialog; its negative button leads to the album
		// pick asserted below.
		a.findViewById(R.id.user_info_title).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The album answer carries the chosen image's content URI, and the crop request must pass
		// it on unchanged.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals("content://media/external/images/media/7", crop.intent.getDataString());
		// A solid green 150x150 bitmap serves as the crop result, so its colour can be recognised
		// in the avatar view at the end.
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF20C040);
		String dir = MibabyApplication.IMAGE_DIR;
		// Putting the image directory under a regular file makes saving the crop fail, so this
		// first result must end in the network error toast. The finally block restores the
		// directory even if receiveResult throws.
		MibabyApplication.IMAGE_DIR = File.createTempFile("not", "dir").getPath() + "/"; // a file where the folder should be
		try {
			shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		} finally {
			MibabyApplication.IMAGE_DIR = dir;
		}
		TestSignIn.waitFor(() -> app.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		// The same crop result is delivered again with a usable directory, and this time it goes
		// on to the upload.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		TestSignIn.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		String url = app.getCurrentUser().getPortrait().getUrl();
		// After the upload, the current user's portrait points into the server's file area.
		assertTrue(url, url.startsWith("https://api.service.example/files/u"));
		ImageView img = a.findViewById(R.id.user_info_head_img);
		// The green crop comes back from the server's file into the avatar view.
		TestSignIn.waitFor(() -> img.getDrawable() instanceof BitmapDrawable
				&& Color.green(((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(10, 10)) > 0xA0);
	}
}
