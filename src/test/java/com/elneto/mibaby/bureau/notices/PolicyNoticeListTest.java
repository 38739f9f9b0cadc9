/*
 * Tests paging of the notice list and one layout case inside Main's tab. drag sends a down at one
 * height, two moves and an up at another height, and pullUp first brings the last row on screen so
 * that the drag pulls past the end. Paging goes from 10 rows to 11, and then to a "no more data"
 * toast with the count unchanged. The empty-bureau test checks which of three views is shown. The
 * tab test hosts the list's window inside Main's tab content, then refreshes, pages and scrolls
 * back. It plays and stops a clip, checks that the list settles, and checks that the row still
 * opens the notice.
 */
package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.Main;
import com.elneto.mibaby.bureau.activity.PolicyNoticeDetail;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class PolicyNoticeListTest {

	/** A finger put down at one height and lifted at another. */
	static void drag(View v, int fromY, int toY) {
		// All events share time 0, and only DOWN uses fromY, so the finger jumps straight to toY
		// and moves there twice before lifting.
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 100, a == MotionEvent.ACTION_DOWN ? fromY : toY, 0));
	}

	/** Drags the list up past its last row. */
	static void pullUp(View v, ListView lv) throws Exception {
		lv.setSelection(lv.getCount() - 1);
		// setSelection takes effect at the next layout, so the helper waits until the last row is
		// visible.
		TestSignIn.waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		drag(v, 400, 0);
	}

	static String title(ListView lv, int pos) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.tvTitle)).getText().toString();
	}

	@Test
	public void firstPageThenNextPageThenNoMore() throws Exception {
		TestSignIn.signIn();
		PolicyNoticeList a = Robolectric.setupActivity(PolicyNoticeList.class);
		PullToRefreshListView plv = a.findViewById(R.id.pull2refresh_policy_notice);
		ListView lv = plv.getRefreshableView();
		// The adapter is null until the first load, and the null check keeps getCount from being
		// called too early.
		TestSignIn.waitFor(() -> lv.getAdapter() != null && lv.getCount() == 10);
		assertEquals("关于做好秋季开学准备工作的通知", title(lv, 0));

		pullUp(plv, lv);
		// The second page holds one notice, so the count becomes 11.
		TestSignIn.waitFor(() -> lv.getCount() == 11);
		assertEquals("工作简报第1期", title(lv, 10));

		pullUp(plv, lv);
		// A third pull finds no more notices; the toast appears and the count stays 11.
		TestSignIn.waitFor(() -> a.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, lv.getCount());
	}

	@Test
	public void noNoticesShowsTheEmptyText() throws Exception {
		TestSignIn.signIn("13800000009"); // of a bureau with no notices
		PolicyNoticeList a = Robolectric.setupActivity(PolicyNoticeList.class);
		// With no notices, only the empty text is shown; the list and the error view are both
		// gone.
		TestSignIn.waitFor(() -> a.findViewById(R.id.no_policy_notice).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.pull2refresh_policy_notice).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.webview_error).getVisibility());
	}

	@Test
	public void stoppingAClipOnMainsNoticeTabLeavesTheListStill() throws Exception {
		TestSignIn.signIn();
		File clip = AudioAdapterTest.cache("notice1.amr");
		clip.delete();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a person's touches put the screen in touch mode
		Main main = Robolectric.setupActivity(Main.class);
		// Main's tab shows its activity's window in the tab content, as the start (Launch) does
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// The tab's activity is built from the intent of Main's current tab and taken through
		// create, start, postCreate and resume by hand. Its decor view is then put into the tab
		// content.
		PolicyNoticeList a = Robolectric.buildActivity(PolicyNoticeList.class, intent).create().start().postCreate(null).resume().get();
		((ViewGroup) main.findViewById(android.R.id.tabcontent)).addView(a.getWindow().getDecorView());
		PullToRefreshListView plv = a.findViewById(R.id.pull2refresh_policy_notice);
		ListView lv = plv.getRefreshableView();
		TestSignIn.waitFor(() -> lv.getCount() == 10);

		// Kept so the refresh can be detected by the adapter being replaced.
		Object firstPage = lv.getAdapter();
		// A downward drag from the top refreshes the list, which then holds a new adapter with 10
		// rows.
		drag(plv, 0, 400);
		TestSignIn.waitFor(() -> lv.getAdapter() != firstPage && lv.getCount() == 10);
		pullUp(plv, lv);
		TestSignIn.waitFor(() -> lv.getCount() == 11);
		// Makes up to 20 short downward drags, and stops once row 0 is first and not cut off at
		// the top.
		for (int i = 0; i < 20 && (lv.getFirstVisiblePosition() > 0 || lv.getChildAt(0).getTop() < 0); i++) {
			drag(plv, 0, 150); // scrolls back towards row 0
			TestSignIn.waitFor(() -> true);
		}
		GridView audios = lv.getChildAt(0).findViewById(R.id.gvRadios);
		View frame = audios.getChildAt(0).findViewById(R.id.frame);
		frame.performClick();
		TestSignIn.waitFor(() -> AudioAdapterTest.icon(frame) == R.drawable.audio_end);

		frame.performClick();
		assertFalse(audios.hasFocus()); // the row's grid taking focus set the list and the grid laying each other out forever
		// A list that keeps requesting layout never meets this wait.
		TestSignIn.waitFor(() -> !lv.isLayoutRequested());
		assertEquals(R.drawable.audio_start, AudioAdapterTest.icon(frame));
		assertEquals("00:03", ((TextView) frame.findViewById(R.id.time_txt)).getText().toString());
		lv.getChildAt(0).findViewById(R.id.grow_container).performClick(); // and the user goes on to the notice
		assertEquals(PolicyNoticeDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
