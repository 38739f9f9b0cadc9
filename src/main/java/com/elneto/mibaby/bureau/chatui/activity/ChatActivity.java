/*
 * Shows and sends messages for one chat-SDK conversation, single or group, whose id comes from the
 * "userId" or "groupId" extra. A receiver for the SDK's new-message broadcast refreshes the list
 * when a message belongs to this conversation. onResume and a successful send also refresh it.
 * refresh marks the conversation read and reloads every message into the list that MessageAdapter
 * draws. Text is the only kind sent from here, and received voice messages can be played.
 */
package com.elneto.mibaby.bureau.chatui.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.activity.BabyActivity;
import com.elneto.mibaby.bureau.activity.ContactsListActivity;
import com.elneto.mibaby.bureau.activity.Main;
import com.elneto.mibaby.bureau.bean.Users;
import com.elneto.mibaby.bureau.chatui.adapter.VoicePlayClickListener;
import com.elneto.mibaby.bureau.utils.selectpic.CommonAdapter;
import com.elneto.mibaby.bureau.utils.selectpic.ViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 聊天页面: one person (userId) or a group (chatType 2, groupId).
 */
public class ChatActivity extends BabyActivity {
    private static final int CHATTYPE_SINGLE = 1;
    private static final int CHATTYPE_GROUP = 2;

    private int chatType;
    private String toChatUsername;
    private EMConversation conversation;
    private List<EMMessage> messages = new ArrayList<EMMessage>();
    private ListView listView;
    private EditText input;
    private MessageAdapter adapter;

    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a group message the group id is the message's "to", so the target is compared;
            // for a single message the sender is compared.
            EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
            if (message != null && toChatUsername.equals(message.getChatType() == EMMessage.ChatType.GroupChat
                    ? message.getTo() : message.getFrom())) {
                refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Without the extra the chat is single, and any value other than 1 is treated as a group.
        chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
        TextView title = (TextView) findViewById(R.id.chat_title);
        if (chatType == CHATTYPE_SINGLE) {
            toChatUsername = getIntent().getStringExtra("userId");
            title.setText(getName(toChatUsername));
        } else {
            toChatUsername = getIntent().getStringExtra("groupId");
            EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
            // Falls back to the raw group id when the group is not known locally.
            title.setText(group != null ? group.getGroupName() : toChatUsername);
            View members = findViewById(R.id.chat_members);
            members.setVisibility(View.VISIBLE);
            members.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ChatActivity.this, ContactsListActivity.class).putExtra("groupId", toChatUsername));
                }
            });
        }
        // The same id is the conversation key for both kinds of chat.
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        listView = (ListView) findViewById(R.id.chat_list);
        input = (EditText) findViewById(R.id.chat_input);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Blank input is not sent, and the text is sent as typed, with its spaces kept.
                if (text.trim().length() > 0) {
                    sendText(text);
                    input.setText("");
                }
            }
        });
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(msgReceiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgReceiver);
        // Stops a voice message that is still playing, so it does not go on after the screen
        // closes.
        if (VoicePlayClickListener.isPlaying) {
            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }
        super.onDestroy();
    }

    /**
     * Shows the conversation and marks it read: its unread count, its counted notifications and
     * its notification are cleared.
     */
    private void refresh() {
        conversation.resetUnreadMsgCount();
        Iterator<EMMessage> it = getApp().getMsgs().iterator();
        while (it.hasNext()) {
            EMMessage m = it.next();
            // Drops this conversation's messages from the application's pending message list. The
            // chat type must match, and the id is compared with "to" for groups and with "from"
            // for single chats.
            if ((chatType == CHATTYPE_GROUP) == (m.getChatType() == EMMessage.ChatType.GroupChat)
                    && toChatUsername.equals(chatType == CHATTYPE_GROUP ? m.getTo() : m.getFrom())) {
                it.remove();
            }
        }
        // When a notification id is recorded for this conversation, that notification is
        // cancelled.
        Integer notificationId = getApp().getNotificationIdMap().get(toChatUsername);
        if (notificationId != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        messages.clear();
        // The whole list is reloaded each time instead of appended to, then scrolled to the newest
        // message.
        messages.addAll(conversation.getAllMessages());
        adapter.notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);
    }

    private void sendText(String text) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == CHATTYPE_GROUP) {
            // Only group messages are marked here; otherwise the chat type that createSendMessage
            // set stays.
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.addBody(new TextMessageBody(text));
        // The receipt is the conversation id: a user for single chats, a group for group chats.
        message.setReceipt(toChatUsername);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // SDK callbacks go through runOnUiThread because refresh and the toast touch
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatActivity.this, "发送失败: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private String getName(String userId) {
        Users user = getApp().getUsersById(userId);
        // Falls back to the raw id when the contact is unknown or has no name.
        return user != null && user.getUserName() != null ? user.getUserName() : userId;
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // 从通知或启动页进入时, 返回主界面
        if ("push".equals(getIntent().getStringExtra("from")) || getIntent().getStringExtra("isFromSplash") != null) {
            startActivity(new Intent(this, Main.class));
        }
        finish();
    }

    private class MessageAdapter extends CommonAdapter<EMMessage> {

        MessageAdapter() {
            super(ChatActivity.this, messages, R.layout.row_chat_message);
        }

        @Override
        public void convert(ViewHolder helper, EMMessage message) {
            // Sent messages align right, with no name and a green background. Received messages
            // align left and show the sender's name.
            boolean sent = message.direct() == EMMessage.Direct.SEND;
            ((LinearLayout) helper.getConvertView()).setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);
            TextView name = (TextView) helper.getView(R.id.chat_row_name);
            TextView content = (TextView) helper.getView(R.id.chat_row_content);
            name.setText(sent ? "" : getName(message.getFrom()));
            name.setVisibility(sent ? View.GONE : View.VISIBLE);
            content.setBackgroundColor(sent ? 0xFFC8E6C9 : 0xFFFFFFFF);
            // Cleared first because row views are reused; otherwise a voice listener from an
            // earlier row would stay on a text row.
            content.setOnClickListener(null);
            switch (message.getType()) {
            case TXT:
                content.setText(((TextMessageBody) message.getBody()).getMessage());
                break;
            case IMAGE:
                // Image messages show their remote url as text, and location messages show their
                // address.
                content.setText(((ImageMessageBody) message.getBody()).getRemoteUrl());
                break;
            case LOCATION:
                content.setText(((LocationMessageBody) message.getBody()).getAddress());
                break;
            case VOICE:
                // Voice rows show the length followed by a quote mark, so length 5 gives [语音] 5",
                // and a tap plays the message through VoicePlayClickListener.
                content.setText("[语音] " + ((VoiceMessageBody) message.getBody()).getLength() + "\"");
                content.setOnClickListener(new VoicePlayClickListener(message, content, ChatActivity.this));
                break;
            }
        }
    }
}
