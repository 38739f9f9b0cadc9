/*
 * Holds the signed-in user and session as one shared instance that getInstance creates on its
 * first call. The constructor is public, so code that calls it directly gets a separate manager
 * with its own user and session.
 */
package com.elneto.mibaby.bureau;

import com.elneto.mibaby.bureau.bean.SchoolClass;
import com.elneto.mibaby.bureau.bean.Session;
import com.elneto.mibaby.bureau.bean.UserInfo;

public class MibabyManager {
	
	private UserInfo mUser;
	private Session mSession;
	
	private static MibabyManager mInstance;
	
	public MibabyManager() {
		mUser = new UserInfo();
		mSession = new Session();
	}
	
	public static MibabyManager getInstance() {
		if(mInstance == null) {
			mInstance = new MibabyManager();
		}
		return mInstance;
	}
	
	public void setUser(UserInfo user) {
		mUser = user;
	}
	
	public void setSid(String sid) {
		mSession.setSid(sid);
	}
	
	public Session getSession() {
		return mSession;
	}
	
	public UserInfo getUser() {
		return mUser;
	}
	
	/**
	 * Calls clear on the held session and user rather than replacing them, so getSession and
	 * getUser return the same objects after logout.
	 */
	public void logout() {
		if(mSession != null) {
			mSession.clear();
		}
		if(mUser != null) {
			mUser.clear();
		}
	}
	
	/**
	 * Stores only the class id as the user's default class, and needs a non-null class.
	 */
	public void setCurrentClass(SchoolClass currentClass) {
		getUser().setDefaultClass(currentClass.getId());
	}
}
