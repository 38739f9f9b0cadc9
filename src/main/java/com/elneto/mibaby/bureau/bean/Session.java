/*
 * Holds the server session id. clear forgets it, so isLogined stays false until a new id is set.
 */
package com.elneto.mibaby.bureau.bean;

/**
 * The server session: signed in while the session id is not empty.
 */
public class Session {

	private String mSid;

	public String getSid() {
		return mSid;
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	public boolean isLogined() {
		return mSid != null && mSid.length() > 0;
	}

	public void clear() {
		mSid = null;
	}
}
