/*
 * Tests the chat screens against the test server: the conversation list, the contact list with its
 * filter and group view, and sending and receiving on a chat screen. @Before signs in to the app
 * and then to chat, and asserts that chat sign-in succeeded. Messages from the other account are
 * injected by ChatServiceTest.send, which posts straight to the server. waitFor runs the looper
 * until the screens show the results.
 */
package com.elneto.mibaby.bureau.chat;

import static com.elneto.mibaby.bureau.TestSignIn.PHONE;
import static com.elneto.mibaby.bureau.TestSignIn.waitFor;
import static com.elneto.mibaby.bureau.chat.ChatServiceTest.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.ChatHistory;
import com.elneto.mibaby.bureau.activity.ContactsListActivity;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ChatScreensTest {

	MibabyApplication app;

	@Before
	public void signIn() throws Exception {
		app = TestSignIn.signIn();
		// chatSignIn returns null only on success, and otherwise a failure description that the
		// assertion message shows.
		assertNull(ChatServiceTest.chatSignIn(app, "hx1001"));
	}

	/**
	 * Returns null for a view that is hidden or gone, so a test can assert that a field is not
	 * shown, such as an unread count.
	 */
	static String text(View row, int id) {
		TextView t = row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void aConversationWithANewMessageIsListedWithNameAndUnreadCount() throws Exception {
		ChatHistory history = Robolectric.setupActivity(ChatHistory.class);
		ListView lv = history.findViewById(R.id.chat_history_list);
		// The list starts empty, so the single row later can only come from the message sent
		// below.
		assertEquals(0, lv.getCount());
		ChatServiceTest.send(OTHER, PHONE, "你好");
		waitFor(() -> lv.getCount() == 1);
		// Rows are built from the adapter directly, so no layout pass is needed to read them.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("王主任", text(row, R.id.chat_history_name));
		assertEquals("你好", text(row, R.id.chat_history_message));
		assertEquals("1", text(row, R.id.chat_history_unread));
		shadowOf(lv).performItemClick(0);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		// The conversation's row opens the chat with the other account's id as the userId extra.
		assertEquals(OTHER, open.getStringExtra("userId"));
	}

	@Test
	public void contactsAreSortedByInitialFilteredAndNarrowedToAGroup() throws Exception {
		ContactsListActivity a = Robolectric.setupActivity(ContactsListActivity.class);
		ListView lv = a.findViewById(R.id.list);
		waitFor(() -> lv.getCount() == 5);
		// Expected rows in order with the section header each shows; null marks a row whose header
		// view is not visible, as for the fifth row here.
		String[] names = { "陈园长", "李干事", "王主任", "张科长", "赵园长" }, heads = { "C", "L", "W", "Z", null };
		for (int i = 0; i < 5; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(names[i], text(row, R.id.name));
			assertEquals(heads[i], text(row, R.id.header));
		}
		shadowOf(lv).performItemClick(3);
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.filter_edit)).setText("园长");
		// Setting the filter text narrows the list at once, so no waitFor is needed.
		assertEquals(2, lv.getCount());
		// Positions now count within the two filtered rows.
		shadowOf(lv).performItemClick(1);
		assertEquals("13900000102", shadowOf(a).getNextStartedActivity().getStringExtra("userId"));

		// A new activity with a groupId extra limits the list to that group's members, and the
		// filter typed above does not carry over.
		ContactsListActivity g = Robolectric.buildActivity(ContactsListActivity.class,
				new Intent(app, ContactsListActivity.class).putExtra("groupId", "g2")).setup().get();
		ListView glv = g.findViewById(R.id.list);
		waitFor(() -> glv.getCount() == 4);
		assertEquals("张科长", text(glv.getAdapter().getView(3, null, glv), R.id.name));
	}

	@Test
	public void aTextSentFromTheChatScreenReachesTheOtherAccountAndItsAnswerShows() throws Exception {
		Robolectric.setupActivity(ChatHistory.class); // the MESSAGE tab keeps the chat users' names
		// Waits until the app holds the other account's user record, which the chat title below
		// reads.
		waitFor(() -> app.getUsersById(OTHER) != null);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("userId", OTHER)).setup().get();
		assertEquals("王主任", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
		((EditText) chat.findViewById(R.id.chat_input)).setText("收到通知了吗");
		chat.findViewById(R.id.chat_send).performClick();
		// Delivery is checked on the server, so the send has gone out before the answer is
		// injected.
		waitFor(() -> ChatServiceTest.inHistory(OTHER, "收到通知了吗"));
		ChatServiceTest.send(OTHER, PHONE, "收到了");
		ListView lv = chat.findViewById(R.id.chat_list);
		// Two rows: the text sent, then the answer.
		waitFor(() -> lv.getCount() == 2);
		View answer = lv.getAdapter().getView(1, null, lv);
		assertEquals("收到了", text(answer, R.id.chat_row_content));
		assertEquals("王主任", text(answer, R.id.chat_row_name));
		ListView h = Robolectric.setupActivity(ChatHistory.class).findViewById(R.id.chat_history_list);
		assertNull(text(h.getAdapter().getView(0, null, h), R.id.chat_history_unread)); // read on the open chat screen
	}
}
