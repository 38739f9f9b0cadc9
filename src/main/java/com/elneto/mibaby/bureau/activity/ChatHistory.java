/*
 * Builds the conversation list from the chat SDK's local conversations. The list is rebuilt,
 * re-sorted and redrawn on resume, on each new-message broadcast, and once the server's chat user
 * list arrives. GetChatUsersTask stores that user list on the application so getName can show
 * names; until it arrives, rows show raw ids. ConversationAdapter renders the shared conversations
 * list directly, so refresh must change that same list in place and then notify the adapter.
 * Tapping a row opens ChatActivity for either a group or a single user.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.Users;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.elneto.mibaby.bureau.utils.selectpic.CommonAdapter;
import com.elneto.mibaby.bureau.utils.selectpic.ViewHolder;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息: the chat conversations, newest first, with the other side's name, the last message and
 * the unread count.
 */
public class ChatHistory extends BabyActivity {

	private ListView listView;
	private TextView emptyView;
	/**
	 * This instance is handed to ConversationAdapter, so it is cleared and refilled in place and
	 * never replaced.
	 */
	private List<EMConversation> conversations = new ArrayList<EMConversation>();
	private ConversationAdapter adapter;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Any new-message broadcast triggers a
	 * full rebuild.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_history);
		listView = (ListView) findViewById(R.id.chat_history_list);
		emptyView = (TextView) findViewById(R.id.chat_history_empty);
		adapter = new ConversationAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EMConversation c = conversations.get(position);
				Intent intent = new Intent(ChatHistory.this, ChatActivity.class);
				// Groups are passed as chatType 2 with a groupId, while single chats pass only a
				// userId.
				if (c.isGroup()) {
					intent.putExtra("chatType", 2);
					intent.putExtra("groupId", c.getUserName());
				} else {
					intent.putExtra("userId", c.getUserName());
				}
				startActivity(intent);
			}
		});
		findViewById(R.id.chat_history_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatHistory.this, ContactsListActivity.class));
			}
		});
		// Registered after the adapter is set up, because the receiver calls refresh, which
		// notifies the adapter.
		registerReceiver(msgReceiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
		new GetChatUsersTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	private void refresh() {
		conversations.clear();
		for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
			// Conversations with no last message are dropped, which also keeps the comparator and
			// getContent from ever seeing a null message.
			if (c.getLastMessage() != null) {
				conversations.add(c);
			}
		}
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation lhs, EMConversation rhs) {
				// Comparing rhs to lhs sorts in descending order: last messages at times 200 and
				// 100 come out as 200 then 100, newest first.
				return Long.valueOf(rhs.getLastMessage().getMsgTime()).compareTo(lhs.getLastMessage().getMsgTime());
			}
		});
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The group's name, or the chat user's name, or the id itself while neither is known.
	 */
	private String getName(EMConversation c) {
		if (c.isGroup()) {
			EMGroup group = EMGroupManager.getInstance().getGroup(c.getUserName());
			return group != null ? group.getGroupName() : c.getUserName();
		}
		Users user = getApp().getUsersById(c.getUserName());
		return user != null && user.getUserName() != null ? user.getUserName() : c.getUserName();
	}

	/**
	 * Maps the last message to a one-line preview. Text is shown as is, images and voice get fixed
	 * labels, locations get a label plus the address, and any other type gives an empty string.
	 */
	private static String getContent(EMMessage message) {
		switch (message.getType()) {
		case TXT:
			return ((TextMessageBody) message.getBody()).getMessage();
		case IMAGE:
			return "[图片]";
		case VOICE:
			return "[语音]";
		case LOCATION:
			return "[位置] " + ((LocationMessageBody) message.getBody()).getAddress();
		default:
			return "";
		}
	}

	private class ConversationAdapter extends CommonAdapter<EMConversation> {

		ConversationAdapter() {
			super(ChatHistory.this, conversations, R.layout.row_chat_history);
		}

		@Override
		public void convert(ViewHolder helper, EMConversation c) {
			((TextView) helper.getView(R.id.chat_history_name)).setText(getName(c));
			((TextView) helper.getView(R.id.chat_history_message)).setText(getContent(c.getLastMessage()));
			TextView unread = (TextView) helper.getView(R.id.chat_history_unread);
			int count = c.getUnreadMsgCount();
			unread.setText(String.valueOf(count));
			// The badge is hidden at zero, so conversations with nothing unread show no count.
			unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 取得聊天用户, for the names of the conversations
	 */
	private class GetChatUsersTask extends AsyncTask<Void, Object, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			try {
				return ApiClient.getChatList(getApp(), getApp().getBureauId());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// Only code 17000 with a JSON array payload is used. A failure, including the null
			// returned after an exception, leaves the rows showing ids.
			if (result != null && "17000".equals(result.getCode()) && result.entity instanceof JSONArray) {
				Users.UsersList users = Users.parse((JSONArray) result.entity);
				getApp().setmUsersList(users);
				getApp().setUsers(new ArrayList<Users>(users));
				// Redraws every row, so getName runs again now that the user list is stored.
				refresh();
			}
		}
	}
}
