/*
 * Follows a notice from the list into its detail screen and works with its reply list. The test
 * replies to the notice, replies to a reply, and deletes a reply with a long press, then checks
 * the reply count on the server. The reply list holds two rows besides the replies, so each count
 * is the number of replies plus two, and row() searches only positions 1 to count-2. A second test
 * opens the detail screen as if from a push and checks that back leads to Main.
 */
package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.Main;
import com.elneto.mibaby.bureau.activity.PolicyNoticeDetail;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class PolicyNoticeDetailTest {

	/**
	 * Binds a fresh row view for pos and reads one text field from it.
	 */
	static String text(ListView lv, int pos, int id) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	/**
	 * Searches positions 1 to count-2, which skips the two rows that are not replies, and returns
	 * -1 when no reply has that content.
	 */
	static int row(ListView lv, String content) {
		for (int i = 1; i < lv.getCount() - 1; i++)
			if (text(lv, i, R.id.reply_content).equals(content))
				return i;
		return -1;
	}

	@Test
	public void replyToTheNoticeAndToAReplyThenDeleteOne() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		PolicyNoticeList list = Robolectric.setupActivity(PolicyNoticeList.class);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pull2refresh_policy_notice)).getRefreshableView();
		TestSignIn.waitFor(() -> rows.getChildCount() > 0);
		rows.getChildAt(0).findViewById(R.id.grow_container).performClick();
		PolicyNoticeDetail d = Robolectric.buildActivity(PolicyNoticeDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView lv = d.findViewById(R.id.notice_replies);
		// Three replies plus the two extra rows.
		TestSignIn.waitFor(() -> lv.getCount() == 3 + 2);
		assertEquals("关于做好秋季开学准备工作的通知", ((TextView) d.findViewById(R.id.notice_title)).getText().toString());
		EditText input = d.findViewById(R.id.notice_reply_input);

		input.setText("已阅");
		d.findViewById(R.id.notice_reply_send).performClick();
		TestSignIn.waitFor(() -> lv.getCount() == 4 + 2);
		// The new reply is shown under the signed-in user's name.
		assertEquals("张科长", text(lv, row(lv, "已阅"), R.id.reply_names));

		// Tapping a reply makes the next send a reply to that reply's author, as the hint shows.
		lv.performItemClick(null, row(lv, "收到，已安排检查。"), 0);
		assertEquals("回复陈园长:", input.getHint().toString());
		input.setText("请尽快");
		d.findViewById(R.id.notice_reply_send).performClick();
		TestSignIn.waitFor(() -> lv.getCount() == 5 + 2);
		assertEquals("张科长 回复 陈园长", text(lv, row(lv, "请尽快"), R.id.reply_names));
		// After sending, the hint goes back to replying to the notice itself.
		assertEquals("回复通知", input.getHint().toString());

		// A long press opens a confirmation dialog, and its positive button deletes the reply.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(lv, "已阅"), 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSignIn.waitFor(() -> lv.getCount() == 4 + 2);
		assertEquals(-1, row(lv, "已阅"));
		// The server holds 4 replies: the 3 at the start plus the 2 sent, minus the 1 deleted.
		assertEquals(4, ((JSONArray) ApiClient.getPolicyReply(app, "1", "", 1).entity).length());
	}

	@Test
	public void backFromAPushReturnsToMain() throws Exception {
		TestSignIn.signIn();
		// The "from" extra set to "push" marks the screen as opened from a push.
		Intent i = new Intent().putExtra("noticeId", "2").putExtra("from", "push");
		PolicyNoticeDetail d = Robolectric.buildActivity(PolicyNoticeDetail.class, i).setup().get();
		// onKeyDown is called directly, so the test checks the screen's own handling of back.
		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Main.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertTrue(d.isFinishing());
	}
}
