/*
 * Drives the message list screen against the test server for a signed-in user. setUp waits until
 * the first page of ten rows is bound, and the tests then read rows through the adapter and follow
 * taps into other screens. firstPageThenNextPage checks a row's fields and the audit marks, then
 * scrolls to the last row and drags upward to load a second page. sendersProfileOpensAChat follows
 * the sender photo into the profile screen and on into a chat, sends a message, and ends by
 * checking that the signed-in user's own profile hides the message button.
 */
package com.elneto.mibaby.bureau.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.MessageActivity;
import com.elneto.mibaby.bureau.activity.UserInfoTalkActivity;
import com.elneto.mibaby.bureau.chat.ChatServiceTest;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MessagesTest {

	/**
	 * Kept from setUp because the chat sign-in in sendersProfileOpensAChat needs the same
	 * application object.
	 */
	MibabyApplication app;
	MessageActivity a;
	PullToRefreshListView plv;
	ListView lv;

	@Before
	public void setUp() throws Exception {
		// Signs in before the screen is created, so the screen is built for a signed-in user.
		app = TestSignIn.signIn();
		a = Robolectric.setupActivity(MessageActivity.class);
		plv = a.findViewById(R.id.pull_refresh_list_message);
		lv = plv.getRefreshableView();
		// The first page arrives asynchronously, so the test waits for exactly 10 rows; the fixed
		// row indices in the tests rely on this.
		TestSignIn.waitFor(() -> lv.getCount() == 10);
	}

	View row(int i) {
		// Binds a fresh view for position i without a recycled view, so rows that are off screen
		// can be read without scrolling.
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void firstPageThenNextPage() throws Exception {
		View r0 = row(0), r4 = row(4);
		assertEquals("刘妈妈", ((TextView) r0.findViewById(R.id.sender)).getText().toString());
		assertEquals("妈妈", ((TextView) r0.findViewById(R.id.parent)).getText().toString());
		assertEquals("已将刘爸爸关联为刘小雨的爸爸", ((TextView) r0.findViewById(R.id.tvTitle)).getText().toString());
		assertNotEquals("", ((TextView) r0.findViewById(R.id.send_time)).getText().toString());
		// Only an open request to join, sent to this user, carries the audit marks.
		assertEquals(View.INVISIBLE, r0.findViewById(R.id.ivPass).getVisibility());
		assertEquals("刘小雨申请加入小一班", ((TextView) r4.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(View.VISIBLE, r4.findViewById(R.id.ivPass).getVisibility());
		assertEquals(View.VISIBLE, r4.findViewById(R.id.ivFail).getVisibility());

		// The drag below is meant to pull past the end of the list, so the last row (index 9) must
		// be on screen first.
		lv.setSelection(9);
		TestSignIn.waitFor(() -> lv.getLastVisiblePosition() == 9);
		long t = SystemClock.uptimeMillis();
		// Down at y=300, move to y=200, then up at y=0, at times t, t+10 and t+20: a 300-pixel
		// upward drag on the wrapper view.
		plv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 0, 0));
		// The second page appends ten rows, so the count goes from 10 to 20 and row 11 comes from
		// that page.
		TestSignIn.waitFor(() -> lv.getCount() == 20);
		assertEquals("孙乐乐被拒绝加入中二班", ((TextView) row(11).findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void sendersProfileOpensAChat() throws Exception {
		// Tapping row 0's sender photo starts the profile screen, with a "userInfo" bundle that
		// carries the sender's phone.
		row(0).findViewById(R.id.people_photo).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		Bundle b = i.getBundleExtra("userInfo");
		assertEquals("13700000001", b.getString("phone"));
		// The captured intent is replayed to build the real profile screen.
		UserInfoTalkActivity talk = Robolectric.buildActivity(UserInfoTalkActivity.class, i).setup().get();
		assertEquals("刘妈妈", ((TextView) talk.findViewById(R.id.info_talk_name)).getText().toString());
		talk.findViewById(R.id.user_message_button).performClick();
		Intent chat = shadowOf(talk).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13700000001", chat.getStringExtra("userId"));
		// The chat account is signed in before the chat screen is built; the test expects
		// chatSignIn to return null.
		assertNull(ChatServiceTest.chatSignIn(app, "hx1001"));
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		((EditText) c.findViewById(R.id.chat_input)).setText("请查收通知");
		c.findViewById(R.id.chat_send).performClick();
		// Sending is asynchronous, so the test waits until the text appears in the chat history
		// for this peer.
		TestSignIn.waitFor(() -> ChatServiceTest.inHistory("13700000001", "请查收通知"));

		// The same bundle is reused with the signed-in user's own phone, so this profile is the
		// user's own and must not offer a message button.
		b.putString("phone", TestSignIn.PHONE);
		talk = Robolectric.buildActivity(UserInfoTalkActivity.class, new Intent().putExtra("userInfo", b)).setup().get();
		assertEquals(View.INVISIBLE, talk.findViewById(R.id.user_message_button).getVisibility());
	}
}
