package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PolicyNoticeListTest {

	@Before
	public void signIn() throws Exception {
		TestSignIn.signIn();
	}

	/** The stand-in's notices (server-side JSONObjects). */
	@SuppressWarnings("unchecked")
	static List<Object> notices() throws Exception {
		Field f = server.Store.class.getDeclaredField("notices");
		f.setAccessible(true);
		return (List<Object>) f.get(server.ApiServer.store());
	}

	static void pull(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}

	@Test
	public void firstPageThenNextPageThenNoMore() throws Exception {
		List<Object> ns = notices();
		Object n3 = ns.get(2);
		for (int i = 0; i < 8; i++)
			ns.add(n3.getClass().getConstructor(String.class).newInstance(n3.toString()
					.replace("\"notice_id\":\"3\"", "\"notice_id\":\"" + (10 + i) + "\"").replaceAll("\"title\":\"[^\"]*\"", "\"title\":\"T" + i + "\"")));
		PolicyNoticeList a = Robolectric.setupActivity(PolicyNoticeList.class);
		PullToRefreshListView plv = a.findViewById(R.id.pull2refresh_policy_notice);
		final ListView lv = plv.getRefreshableView();
		TestSignIn.waitFor(() -> lv.getAdapter() != null && lv.getCount() == 10);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("关于做好秋季开学准备工作的通知", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("张科长", ((TextView) row.findViewById(R.id.sender)).getText().toString());

		lv.setSelection(9);
		TestSignIn.waitFor(() -> lv.getLastVisiblePosition() == 9);
		pull(plv, -400);
		TestSignIn.waitFor(() -> lv.getCount() == 11);
		assertEquals("T7", ((TextView) lv.getAdapter().getView(10, null, lv).findViewById(R.id.tvTitle)).getText().toString());

		lv.setSelection(10);
		TestSignIn.waitFor(() -> lv.getLastVisiblePosition() == 10);
		pull(plv, -400);
		TestSignIn.waitFor(() -> a.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, lv.getCount());
	}

	@Test
	public void noNoticesShowsTheEmptyText() throws Exception {
		notices().clear();
		PolicyNoticeList a = Robolectric.setupActivity(PolicyNoticeList.class);
		TestSignIn.waitFor(() -> a.findViewById(R.id.no_policy_notice).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.pull2refresh_policy_notice).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.webview_error).getVisibility());
	}
}
