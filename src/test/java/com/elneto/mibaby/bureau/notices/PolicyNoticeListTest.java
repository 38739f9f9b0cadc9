package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PolicyNoticeListTest {

	/** Drags the list up past its last row. */
	static void pullUp(View v, ListView lv) throws Exception {
		lv.setSelection(lv.getCount() - 1);
		TestSignIn.waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 100, a == MotionEvent.ACTION_DOWN ? 400 : 0, 0));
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
		TestSignIn.waitFor(() -> lv.getAdapter() != null && lv.getCount() == 10);
		assertEquals("关于做好秋季开学准备工作的通知", title(lv, 0));

		pullUp(plv, lv);
		TestSignIn.waitFor(() -> lv.getCount() == 11);
		assertEquals("工作简报第1期", title(lv, 10));

		pullUp(plv, lv);
		TestSignIn.waitFor(() -> a.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, lv.getCount());
	}

	@Test
	public void noNoticesShowsTheEmptyText() throws Exception {
		TestSignIn.signIn("13800000009"); // of a bureau with no notices
		PolicyNoticeList a = Robolectric.setupActivity(PolicyNoticeList.class);
		TestSignIn.waitFor(() -> a.findViewById(R.id.no_policy_notice).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.pull2refresh_policy_notice).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.webview_error).getVisibility());
	}
}
