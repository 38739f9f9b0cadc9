/*
 * Holds the signed-in user; parse fills it from the server's user JSON, and clear empties it in
 * place. Roles come from the string user type: "11" is a teacher, "1" and "2" are parents, and any
 * single digit from 0 to 7 is family. The nested school, classes and bureau are parsed by their
 * own classes. The current class is looked up by the stored default class id.
 */
package com.elneto.mibaby.bureau.bean;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. id is the user's phone number, which is also the chat id; userId is the
 * server's record id. A user is valid once it has an id.
 */
public class UserInfo {

	private static final String USER_TYPE_FATHER = "1";
	private static final String USER_TYPE_MOTHER = "2";
	private static final String USER_TYPE_TEACHER = "11";

	private String mId;
	private String mUserId;
	private String mName;
	private String mUserType;
	private int mGender;
	private String mHXPwd;
	private ImageInfo mPortrait;
	private School mSchool;
	private List<SchoolClass> mClasses = new ArrayList<SchoolClass>();
	private String mDefaultClass;
	private BureauInfo mBureau;

	/**
	 * Reads the sign-in answer: its "sid" becomes the application's session id, the rest the user.
	 */
	public static UserInfo parse(MibabyApplication app, JSONObject j) throws JSONException {
		// The sid is stored on the application before the rest is read, so it is kept even if
		// parsing the user then throws.
		if (j.has("sid"))
			app.setSid(j.getString("sid"));
		return parse(j);
	}

	public static UserInfo parse(JSONObject j) throws JSONException {
		UserInfo u = new UserInfo();
		// Each key is read only when it is present. A missing key leaves its field at the default:
		// null, 0 or an empty class list.
		if (j.has("phone"))
			u.mId = j.getString("phone");
		if (j.has("user_id"))
			u.mUserId = j.getString("user_id");
		if (j.has("name"))
			u.mName = j.getString("name");
		if (j.has("utype"))
			u.mUserType = j.getString("utype");
		if (j.has("gender"))
			u.mGender = j.getInt("gender");
		if (j.has("hx_pwd"))
			u.mHXPwd = j.getString("hx_pwd");
		if (j.has("portrait")) {
			// A portrait without "portrait_thumb" keeps no thumb url, so getThumbUrl returns the
			// full url.
			u.mPortrait = new ImageInfo();
			u.mPortrait.setUrl(j.getString("portrait"));
			if (j.has("portrait_thumb"))
				u.mPortrait.setThumbUrl(j.getString("portrait_thumb"));
		}
		if (j.has("school"))
			u.mSchool = School.parse(j.getJSONObject("school"));
		if (j.has("classes"))
			u.mClasses = SchoolClass.parse(j.getJSONArray("classes"));
		if (j.has("default_class"))
			u.mDefaultClass = j.getString("default_class");
		if (j.has("bureau"))
			u.mBureau = BureauInfo.parse(j.getJSONObject("bureau"));
		return u;
	}

	public boolean valid() {
		return !StringUtils.isEmpty(mId);
	}

	public void clear() {
		mId = null;
		mUserId = null;
		mName = null;
		mUserType = null;
		mGender = 0;
		mHXPwd = null;
		mPortrait = null;
		mSchool = null;
		// A new empty list rather than null, the same as the initial value, so getClasses can
		// still be iterated after clear.
		mClasses = new ArrayList<SchoolClass>();
		mDefaultClass = null;
		mBureau = null;
	}

	public boolean isTeacher() {
		return USER_TYPE_TEACHER.equals(mUserType);
	}

	public boolean isParent() {
		return USER_TYPE_FATHER.equals(mUserType) || USER_TYPE_MOTHER.equals(mUserType);
	}

	/**
	 * Types 0 to 7 are a child's family members.
	 */
	public boolean isFamily() {
		// Requires exactly one character from '0' to '7'. "1" and "2" count, while "11" (teacher)
		// and "8" do not.
		return mUserType != null && mUserType.length() == 1 && mUserType.charAt(0) >= '0' && mUserType.charAt(0) <= '7';
	}

	/**
	 * Messages are addressed by the server's record id (userId).
	 */
	public boolean canAudit(Message msg) {
		return msg.canAudit(mUserId);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUserType() {
		return mUserType;
	}

	public void setUserType(String userType) {
		mUserType = userType;
	}

	public int getGender() {
		return mGender;
	}

	public String getHXPwd() {
		return mHXPwd;
	}

	public ImageInfo getPortrait() {
		return mPortrait;
	}

	public void setPortrait(ImageInfo portrait) {
		mPortrait = portrait;
	}

	public School getSchool() {
		return mSchool;
	}

	public void setSchool(School school) {
		mSchool = school;
	}

	public List<SchoolClass> getClasses() {
		return mClasses;
	}

	public void setDefaultClass(String classId) {
		mDefaultClass = classId;
	}

	/**
	 * The class whose id is the default class id, or null when the user has no such class.
	 */
	public SchoolClass getCurrentClass() {
		for (SchoolClass c : mClasses) {
			// A null default class id matches no class, and the method then returns null.
			if (c.getId() != null && c.getId().equals(mDefaultClass))
				return c;
		}
		return null;
	}

	public BureauInfo getBureau() {
		return mBureau;
	}

	public static class UserList extends ArrayList<UserInfo> {

		/**
		 * A linear search that returns the first user with that id; a null id matches none.
		 */
		public UserInfo getUserById(String id) {
			for (UserInfo u : this) {
				if (u.getId() != null && u.getId().equals(id))
					return u;
			}
			return null;
		}
	}
}
