// Stand-in for the chat SDK's EMChatManager: signs in to the server stand-in's chat, keeps conversations, polls for new messages.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EMChatManager {
	/** Error code of a sign-in the chat server could not be asked about. */
	private static final int ERROR_UNREACHABLE = -1001;
	private static final long POLL_INTERVAL = 500;
	private static final EMChatManager INSTANCE = new EMChatManager();

	private Context appContext;
	private String device;
	private volatile String currentUser;
	private volatile Thread poller;
	private volatile long since;
	private final EMChatOptions options = new EMChatOptions();
	private final Map<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private final Map<String, EMMessage> messages = new Hashtable<String, EMMessage>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	/** Starts the SDK for an app: a new app process starts with no session. */
	public synchronized void init(Context context) {
		stopPolling();
		appContext = context.getApplicationContext();
		currentUser = null;
		conversations.clear();
		messages.clear();
		EMGroupManager.getInstance().clear();
		connectionListeners.clear();
		SharedPreferences prefs = appContext.getSharedPreferences("easemob_sdk", Context.MODE_PRIVATE);
		device = prefs.getString("device", null);
		if (device == null) {
			device = UUID.randomUUID().toString();
			prefs.edit().putString("device", device).commit();
		}
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + appContext.getPackageName();
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = ChatHttp.post("/chat/login", "username", username, "password", password, "device", device);
				} catch (Exception e) {
					callback.onError(ERROR_UNREACHABLE, "chat server unreachable: " + e.getMessage());
					return;
				}
				String code = answer.optString("code");
				if (!"0".equals(code)) {
					int error;
					try {
						error = Integer.parseInt(code);
					} catch (NumberFormatException e) {
						error = ERROR_UNREACHABLE;
					}
					callback.onError(error, answer.optString("message"));
					return;
				}
				synchronized (EMChatManager.this) {
					stopPolling();
					conversations.clear();
					messages.clear();
					currentUser = username;
					since = 0;
					try {
						loadAllConversations();
					} catch (EaseMobException e) {
						currentUser = null;
						callback.onError(ERROR_UNREACHABLE, e.getMessage());
						return;
					}
					startPolling();
				}
				callback.onSuccess();
			}
		}).start();
	}

	public void logout(final EMCallBack callback) {
		final String user;
		synchronized (this) {
			user = currentUser;
			stopPolling();
			currentUser = null;
			conversations.clear();
			messages.clear();
			EMGroupManager.getInstance().clear();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (user != null) {
						ChatHttp.call("/chat/logout", "username", user, "device", device);
					}
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (EaseMobException e) {
					if (callback != null) {
						callback.onError(ERROR_UNREACHABLE, e.getMessage());
					}
				}
			}
		}).start();
	}

	/** Loads the signed-in account's earlier messages into its conversations, all read; polling goes on after them. */
	public void loadAllConversations() throws EaseMobException {
		// Fetches history from the server, while the real SDK reads conversations from its local
		// database; nothing in this class outlives the process.
		JSONArray list = ChatHttp.call("/chat/history", "username", currentUser, "device", device).optJSONArray("data");
		for (int i = 0; list != null && i < list.length(); i++) {
			store(EMMessage.parse(list.optJSONObject(i), currentUser), false);
			since = Math.max(since, list.optJSONObject(i).optLong("seq"));
		}
	}

	public EMMessage getMessage(String msgId) {
		return messages.get(msgId);
	}

	public EMConversation getConversation(String username) {
		synchronized (conversations) {
			EMConversation c = conversations.get(username);
			if (c == null) {
				c = new EMConversation(username, EMGroupManager.getInstance().getGroup(username) != null);
				conversations.put(username, c);
			}
			return c;
		}
	}

	public Map<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(conversations);
	}

	/** Posts the message; it joins its conversation once the server has taken it. */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		// Only text bodies are posted: any other body fails the cast and reaches onError, while
		// the real SDK also sends image, voice and location messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject sent = ChatHttp.call("/chat/send", "from", currentUser,
							"to", message.getTo(),
							"chatType", message.getChatType() == EMMessage.ChatType.GroupChat ? "groupchat" : "chat",
							"type", "txt", "text", ((TextMessageBody) message.getBody()).getMessage())
							.optJSONObject("data");
					message.msgId = sent.optString("msgId");
					message.msgTime = sent.optLong("time", message.msgTime);
					store(message, false);
					callback.onSuccess();
				} catch (Exception e) {
					callback.onError(ERROR_UNREACHABLE, e.getMessage());
				}
			}
		}).start();
	}

	private void store(EMMessage message, boolean unread) {
		if (messages.put(message.getMsgId(), message) == null) {
			getConversation(message.conversationId()).addMessage(message, unread);
		}
	}

	/**
	 * There is no open connection to the server; messages arrive by polling every 500 ms, unlike
	 * the real SDK's persistent connection.
	 */
	private void startPolling() {
		final String user = currentUser;
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				while (poller == Thread.currentThread()) {
					try {
						JSONObject answer = ChatHttp.post("/chat/poll", "username", user, "device", device, "since", String.valueOf(since));
						if (poller != Thread.currentThread()) {
							return;
						}
						if (answer.optBoolean("conflict")) {
							conflict();
							return;
						}
						JSONArray list = answer.optJSONArray("data");
						for (int i = 0; list != null && i < list.length(); i++) {
							EMMessage m = EMMessage.parse(list.optJSONObject(i), user);
							if (m.direct() == EMMessage.Direct.RECEIVE && messages.get(m.getMsgId()) == null) {
								store(m, true);
								appContext.sendBroadcast(new Intent(getNewMessageBroadcastAction()).putExtra("msgid", m.getMsgId()));
							}
						}
						since = answer.optLong("seq", since);
						Thread.sleep(POLL_INTERVAL);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						try {
							Thread.sleep(POLL_INTERVAL);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		}, "chat-poll");
		poller.setDaemon(true);
		poller.start();
	}

	private void stopPolling() {
		Thread t = poller;
		poller = null;
		if (t != null) {
			t.interrupt();
		}
	}

	private void conflict() {
		synchronized (this) {
			stopPolling();
			currentUser = null;
		}
		List<EMConnectionListener> listeners;
		synchronized (connectionListeners) {
			listeners = new ArrayList<EMConnectionListener>(connectionListeners);
		}
		for (EMConnectionListener l : listeners) {
			l.onDisconnected(EMConnectionListener.CONNECTION_CONFLICT);
		}
	}
}
