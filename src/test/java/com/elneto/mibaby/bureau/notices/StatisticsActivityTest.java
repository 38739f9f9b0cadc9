/*
 * Checks the read-statistics screen of a notice. The first test signs in, opens a notice's detail,
 * taps its statistics entry and builds StatisticsActivity from the intent that tap started, while
 * the shadow ConnectivityManager reports no network, so the first load shows the error panel. It
 * then restores the saved NetworkInfo and taps reload, after which the totals and per-school rows
 * must appear. The second test opens the screen directly for notice 99 and expects only the
 * deleted panel.
 */
package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.PolicyNoticeDetail;
import com.elneto.mibaby.bureau.activity.StatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StatisticsActivityTest {

	/**
	 * Casts the found view to TextView, so an id that is missing or not a text view fails the test
	 * with an exception rather than with an assertion.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void readCountsOfANoticeAfterAFailedLoad() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) TestSignIn.signIn().getSystemService(Context.CONNECTIVITY_SERVICE);
		PolicyNoticeDetail d = Robolectric.buildActivity(PolicyNoticeDetail.class, new Intent().putExtra("noticeId", "1")).setup().get();
		d.findViewById(R.id.notice_stat).performClick();
		// Kept so that the same network can be put back before the reload.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The network is removed before setup, so the screen's first load already sees no
		// connection; the intent is the one the detail's tap started.
		StatisticsActivity s = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		View content = s.findViewById(R.id.llContent);
		TestSignIn.waitFor(() -> s.findViewById(R.id.rlError).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, content.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(net);
		s.findViewById(R.id.btn_reload).performClick();
		TestSignIn.waitFor(() -> content.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, s.findViewById(R.id.rlError).getVisibility());
		assertEquals("所有人", text(content, R.id.aim_txt));
		assertEquals("40", text(content, R.id.read_txt));
		assertEquals("83", text(content, R.id.unread_txt));
		ListView lv = s.findViewById(R.id.statistics_list);
		assertEquals(3, lv.getCount());
		// A null convertView makes the adapter build a fresh view for position 0, whose count
		// reads as 30/47.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("阳光幼儿园", text(row, R.id.school_name));
		assertEquals("30/47", text(row, R.id.read_count));
	}

	@Test
	public void deletedNoticeShowsTheDeletedPanel() throws Exception {
		TestSignIn.signIn();
		StatisticsActivity s = Robolectric.buildActivity(StatisticsActivity.class, new Intent().putExtra("noticeId", "99")).setup().get();
		TestSignIn.waitFor(() -> s.findViewById(R.id.rlDeleted).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, s.findViewById(R.id.llContent).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.rlError).getVisibility());
	}
}
