// Stand-in for the chat SDK's MessageBody: base of a chat message's content.
package com.easemob.chat;

public abstract class MessageBody {
}
