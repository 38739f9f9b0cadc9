/*
 * Drives the notice editor PostPolicyActivity through its real screens. The tests check the toast
 * publish gives for each missing or oversized field, the round trip to ChooseGardenActivity and
 * GardenAdapter's static selection map, and pictures added from an album served by the Pictures
 * provider and from the camera. They also cover deletion by long press and a full publish whose
 * notice heads PolicyNoticeList and the API's first page. Helpers build on each other: takePhoto
 * uses addFrom, and chooseGardens uses openChooser; the child screen's answer is always handed
 * back by hand with receiveResult.
 */
package com.elneto.mibaby.bureau.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.ChooseGardenActivity;
import com.elneto.mibaby.bureau.activity.GrowSelectMultiPic;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.elneto.mibaby.bureau.activity.PostPolicyActivity;
import com.elneto.mibaby.bureau.activity.ShowImage;
import com.elneto.mibaby.bureau.adapter.GardenAdapter;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.elneto.mibaby.bureau.utils.AudioRecorder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class PostPolicyTest {

	@Before
	public void signIn() throws Exception {
		TestSignIn.signIn();
		ChooseGardenActivity.NEED_CLEAR = true; // static: nothing chosen in an earlier test
		// Storage is reported as mounted for every test, because the camera step writes its
		// picture to a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Runs every task queued on the main looper, so posted work such as a dialog button's handler
	 * has taken effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls publish with a null view and returns the newest toast; when publish shows none, the
	 * text of an older toast comes back instead.
	 */
	static String publishToast(PostPolicyActivity a) {
		a.publish(null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void publishRefusesEachGap() {
		PostPolicyActivity a = Robolectric.setupActivity(PostPolicyActivity.class);
		EditText title = a.findViewById(R.id.et_notice_title), content = a.findViewById(R.id.edNote);
		CheckBox garden = a.findViewById(R.id.garden_checkbox), teacher = a.findViewById(R.id.teacher_checkbox),
				parent = a.findViewById(R.id.parent_checkbox);
		// An array of 201 '\0' chars becomes 201 x's, one over the limit; the counter shows the
		// overrun as (201/200).
		title.setText(new String(new char[201]).replace('\0', 'x'));
		assertEquals("(201/200)", ((TextView) a.findViewById(R.id.text_counter_notice)).getText().toString());
		assertEquals("最多输入200字标题", publishToast(a));
		title.setText("t");
		content.setText(new String(new char[4001]).replace('\0', 'x'));
		assertEquals("最多输入4000字内容", publishToast(a));
		content.setText("");
		// With no content, the content counter is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.text_counter_notice_contain).getVisibility());
		assertEquals(a.getString(R.string.input_content_hint), publishToast(a));
		content.setText("c");
		title.setText("");
		assertEquals(a.getString(R.string.input_title_hint), publishToast(a));
		title.setText("t");
		// Unchecking the garden box leaves no target ticked at all.
		garden.setChecked(false);
		assertEquals("请至少选择一个接受目标", publishToast(a));
		// Ticking parent also ticks garden and teacher; with targets set, the missing garden
		// choice is the next refusal.
		parent.performClick();
		assertTrue(garden.isChecked() && teacher.isChecked());
		assertEquals("请至少选择一所幼儿园", publishToast(a));
		// Clicking teacher off also clears parent, while garden stays ticked.
		teacher.performClick();
		assertTrue(garden.isChecked() && !parent.isChecked());
	}

	/**
	 * Taps the chooser button, builds ChooseGardenActivity from the intent the editor started for
	 * result, and waits until its list shows three rows; callers' row indices must stay below
	 * three.
	 */
	static ChooseGardenActivity openChooser(PostPolicyActivity a) throws Exception {
		a.findViewById(R.id.choose_garden).performClick();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		ChooseGardenActivity g = Robolectric.buildActivity(ChooseGardenActivity.class, next.intent).setup().get();
		ListView list = g.findViewById(R.id.garden_list);
		TestSignIn.waitFor(() -> list.getChildCount() == 3);
		return g;
	}

	/** Ticks the given rows in the chooser and hands its answer back to the editor. */
	static void chooseGardens(PostPolicyActivity a, int... rows) throws Exception {
		ChooseGardenActivity g = openChooser(a);
		ListView list = g.findViewById(R.id.garden_list);
		// performItemClick takes the row's view, its position and an id; the row index serves as
		// both the position and the id.
		for (int r : rows)
			list.performItemClick(list.getChildAt(r), r, r);
		g.findViewById(R.id.garden_ok).performClick();
		// Pins the result code the chooser finishes with, which is passed on unchanged to the
		// editor.
		assertEquals(1000, shadowOf(g).getResultCode());
		// receiveResult finds the pending request whose intent filter-equals this one, so an
		// intent naming only the chooser's component matches the editor's request whatever extras
		// it carried.
		shadowOf(a).receiveResult(new Intent(a, ChooseGardenActivity.class), 1000, shadowOf(g).getResultIntent());
	}

	@Test
	public void gardensChosenAndReturned() throws Exception {
		ActivityController<PostPolicyActivity> c = Robolectric.buildActivity(PostPolicyActivity.class).setup();
		chooseGardens(c.get(), 0, 2);
		assertEquals("已选中2所幼儿园", ((TextView) c.get().findViewById(R.id.count_num)).getText().toString());
		openChooser(c.get());
		assertEquals("{0=true, 1=false, 2=true}", GardenAdapter.getIsSelected().toString());
		c.pause().stop().destroy();
		openChooser(Robolectric.setupActivity(PostPolicyActivity.class));
		assertTrue(!GardenAdapter.getIsSelected().containsValue(true));
	}

	/** The device's pictures as MediaStore lists them: two in DCIM/Camera, one in Pictures. */
	public static class Pictures extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the selection, arguments and order: every query gets the same three paths, one
		 * per row, so the projection must have exactly one column or MatrixCursor.addRow throws.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			for (String p : new String[] { "/sdcard/DCIM/Camera/a.jpg", "/sdcard/DCIM/Camera/b.jpg", "/sdcard/Pictures/c.png" })
				c.addRow(new Object[] { p });
			return c;
		}

		/** The media scan a camera intent's file output goes through: the file keeps its path. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are not served: insert returns null, and delete and update report no rows.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Taps the add tile and the popup's button; returns the intent the popup started. */
	static IntentForResult addFrom(PostPolicyActivity a, int button) {
		// The add tile is the grid's last item, so its position is count − 1; no view is passed,
		// and the position alone selects the tile.
		GridView photos = a.findViewById(R.id.gvGrowPhotos);
		photos.performItemClick(null, photos.getCount() - 1, 0);
		// The popup is found through the application shadow, which records the most recently shown
		// PopupWindow.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	static void takePhoto(PostPolicyActivity a) throws Exception {
		IntentForResult cam = addFrom(a, R.id.image_source_camera);
		// The camera is requested with code 18 and the album, in the test below, with 19.
		assertEquals(18, cam.requestCode);
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No camera app answers, so the test writes three bytes to the file the intent named in
		// EXTRA_OUTPUT. The result carries no data, so the editor has to take the picture from
		// that path.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			f.write(new byte[] { 1, 2, 3 });
		}
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void picturesFromAlbumAndCameraOneDeleted() throws Exception {
		// Registering under MediaStore's authority routes the album screen's queries to Pictures.
		Robolectric.setupContentProvider(Pictures.class, "media");
		PostPolicyActivity a = Robolectric.setupActivity(PostPolicyActivity.class);
		IntentForResult album = addFrom(a, R.id.image_source_album);
		assertEquals(19, album.requestCode);
		GrowSelectMultiPic s = Robolectric.buildActivity(GrowSelectMultiPic.class, album.intent).setup().get();
		GridView grid = s.findViewById(R.id.select_pic_grid);
		// The album grid is awaited at two children, and both are ticked, which gives the counter
		// (2/8).
		TestSignIn.waitFor(() -> grid.getChildCount() == 2);
		for (int i = 0; i < 2; i++)
			grid.getChildAt(i).findViewById(R.id.id_item_image).performClick();
		assertEquals("(2/8)", ((TextView) s.findViewById(R.id.select_pic_counter)).getText().toString());
		s.findViewById(R.id.select_pic_ok).performClick();
		shadowOf(a).receiveResult(album.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		takePhoto(a);
		GridView photos = a.findViewById(R.id.gvGrowPhotos);
		// Two album pictures plus the camera one, with the add tile last, make 4.
		assertEquals(4, photos.getCount());

		// Position 2 is the camera picture, the third of three, so the viewer reads 3/3.
		photos.performItemClick(null, 2, 2);
		Intent show = shadowOf(a).getNextStartedActivity();
		ShowImage v = Robolectric.buildActivity(ShowImage.class, show).setup().get();
		assertEquals("3/3", ((TextView) v.findViewById(R.id.show_image_index)).getText().toString());

		// Cleared so that the check below sees only what the long press started.
		shadowOf(a).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		// A press at (10,10), on the first tile, is held for two seconds of looper time before
		// release. That is long enough to count as a long press, not a tap, so no activity starts
		// and a confirm dialog appears.
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		photos.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// Confirming deletes the pressed picture. Three items remain and the first is b.jpg, so
		// a.jpg, the first tile, was removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, photos.getCount());
		photos.performItemClick(null, 0, 0);
		ArrayList<ImageInfo> left = shadowOf(a).getNextStartedActivity().getParcelableArrayListExtra(MibabyApplication.Extra.IMAGES);
		assertEquals("/sdcard/DCIM/Camera/b.jpg", left.get(0).getLocalPath());
	}

	@Test
	public void noticeWithPictureAndClipPublishedFirstInList() throws Exception {
		Robolectric.setupContentProvider(Pictures.class, "media");
		PolicyNoticeList list = Robolectric.setupActivity(PolicyNoticeList.class);
		// The rows live in the ListView inside the pull-to-refresh wrapper, and they are awaited
		// before the editor is opened.
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pull2refresh_policy_notice)).getRefreshableView();
		TestSignIn.waitFor(() -> rows.getAdapter() != null && rows.getCount() > 0);
		// The editor is started for result; the result handed back at the end makes the list show
		// the new notice first.
		list.publish(null);
		IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
		PostPolicyActivity a = Robolectric.buildActivity(PostPolicyActivity.class, next.intent).setup().get();
		((EditText) a.findViewById(R.id.et_notice_title)).setText("新学期通知");
		((EditText) a.findViewById(R.id.edNote)).setText("请做好准备");
		// Only row 1 is chosen; ticking parent then ticks all three target boxes.
		chooseGardens(a, 1);
		((CheckBox) a.findViewById(R.id.parent_checkbox)).performClick();
		takePhoto(a);

		a.findViewById(R.id.iv_press_to_speak).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View record = pop.getContentView().findViewById(R.id.cordAudio);
		// Successive clicks on the record button start, stop and then play the clip.
		record.performClick();
		// Robolectric's MediaRecorder writes no file: the clip's bytes are written here, where the recorder points
		AudioRecorder rec = ReflectionHelpers.getField(pop, "audioRecorder");
		try (FileOutputStream f = new FileOutputStream(rec.getFile())) {
			f.write("#!AMR\n".getBytes());
		}
		// Three seconds of looper time pass while recording, and the published clip's length reads
		// 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		record.performClick();
		// a clip that can't be played leaves the popup ready to play it
		ShadowMediaPlayer.addException(DataSource.toDataSource(rec.getFile().getAbsolutePath()), new IOException("unreadable"));
		// Playing meets the planted IOException: a failure toast appears and the button shows its
		// start icon again.
		record.performClick();
		assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.postgrow_start_audio_normal, shadowOf(((ImageView) record).getDrawable()).getCreatedFromResId());
		// Completing hands the clip to the editor, whose audio grid then holds one item.
		pop.getContentView().findViewById(R.id.complete).performClick();
		assertEquals(1, ((GridView) a.findViewById(R.id.gvGrowAudios)).getCount());

		a.publish(null);
		TestSignIn.waitFor(a::isFinishing);
		// The editor's result code, with no data, goes back to the list, which then must show the
		// new title in its first row.
		shadowOf(list).receiveResult(next.intent, shadowOf(a).getResultCode(), null);
		TestSignIn.waitFor(() -> "新学期通知".equals(((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.tvTitle)).getText().toString()));
		// The first notice of page 1 from the API is the one just published, with one picture and
		// the three-second clip.
		JSONObject n = ((JSONArray) ApiClient.getPolicyNotice((MibabyApplication) a.getApplication(), 1).entity).getJSONObject(0);
		assertEquals(2, n.getInt("type")); // all three boxes
		assertEquals(1, n.getJSONArray("img").length());
		assertEquals(3, n.getJSONArray("audio").getJSONObject(0).getInt("length"));
	}
}
