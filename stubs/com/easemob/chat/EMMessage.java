// Stand-in for the chat SDK's EMMessage: one chat message, as the chat server stand-in sends and stores it.
package com.easemob.chat;

import org.json.JSONObject;

public class EMMessage {
	/**
	 * The chat SDK's Type also has VIDEO, FILE and CMD; here only four exist, and parse reads any
	 * other type as TXT.
	 */
	public enum Type {
		TXT, IMAGE, VOICE, LOCATION
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	String msgId;
	String from;
	String to;
	Type type;
	ChatType chatType = ChatType.Chat;
	Direct direct;
	MessageBody body;
	long msgTime;

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage();
		message.type = type;
		message.direct = Direct.SEND;
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	static EMMessage parse(JSONObject json, String me) {
		EMMessage m = new EMMessage();
		m.msgId = json.optString("msgId");
		m.from = json.optString("from");
		m.to = json.optString("to");
		m.msgTime = json.optLong("time");
		m.direct = m.from.equals(me) ? Direct.SEND : Direct.RECEIVE;
		m.chatType = "groupchat".equals(json.optString("chatType")) ? ChatType.GroupChat : ChatType.Chat;
		String t = json.optString("type", "txt");
		if ("image".equals(t)) {
			m.type = Type.IMAGE;
			// Thumbnail gets the same url; received images in the chat SDK carry their own
			// thumbnail URL.
			m.body = new ImageMessageBody(json.optString("url"), json.optString("url"));
		} else if ("voice".equals(t)) {
			m.type = Type.VOICE;
			m.body = new VoiceMessageBody(json.optString("url"), json.optInt("length"));
		} else if ("location".equals(t)) {
			m.type = Type.LOCATION;
			m.body = new LocationMessageBody(json.optString("address"));
		} else {
			m.type = Type.TXT;
			m.body = new TextMessageBody(json.optString("text"));
		}
		return m;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public Direct direct() {
		return direct;
	}

	public MessageBody getBody() {
		return body;
	}

	public long getMsgTime() {
		return msgTime;
	}

	/** The conversation a message belongs to: the group, or the other person. */
	String conversationId() {
		if (chatType == ChatType.GroupChat) {
			return to;
		}
		return direct == Direct.SEND ? to : from;
	}
}
