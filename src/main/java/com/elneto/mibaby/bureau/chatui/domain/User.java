/*
 * A plain holder for one contact's user name, nick, index header and unread count; UserDao stores
 * the first three, and the unread count has a setter but no getter here.
 */
package com.elneto.mibaby.bureau.chatui.domain;

/**
 * A chat contact: the chat user name, its nick, the index letter it is listed under and the
 * count of its unread items.
 */
public class User {
    private String username;
    private String nick;
    private String header;
    private int unreadMsgCount;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }
}
