/*
 * Parses chat contacts from server JSON and gives each one a header letter for the grouped contact
 * list. parse(JSONArray) builds a UsersList that can be searched by uid.
 */
package com.elneto.mibaby.bureau.bean;

import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat contact. uid is the contact's phone number, which is also its chat id.
 */
public class Users {

	private String uid;
	private String userName;
	private String portrait;
	private int utype;
	private int gender;

	public static UsersList parse(JSONArray users) {
		UsersList list = new UsersList();
		for (int i = 0; i < users.length(); i++) {
			try {
				// A bad entry is logged and skipped, so the list can be shorter than the array.
				list.add(parse(users.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static Users parse(JSONObject j) throws JSONException {
		Users u = new Users();
		// A missing key leaves its field at null or 0.
		if (j.has("phone"))
			u.uid = j.getString("phone");
		if (j.has("name"))
			u.userName = j.getString("name");
		if (j.has("portrait"))
			u.portrait = j.getString("portrait");
		if (j.has("utype"))
			u.utype = j.getInt("utype");
		if (j.has("gender"))
			u.gender = j.getInt("gender");
		return u;
	}

	/**
	 * The upper-case first letter of the name's pinyin, the name's own first character when it is
	 * not Chinese, "#" when that is not a letter, and "" without a name.
	 */
	public String getHeader() {
		if (userName == null || userName.length() == 0)
			return "";
		String first = userName.substring(0, 1);
		// A Chinese first character is replaced by the first letter of its pinyin from
		// HanziToPinyin. When no pinyin token comes back, the character stays as it is and the
		// header ends up as "#".
		if (FriendInfo.isChinese(first.charAt(0))) {
			ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(first);
			if (tokens != null && tokens.size() > 0 && tokens.get(0).type == HanziToPinyin.Token.PINYIN
					&& tokens.get(0).target != null && tokens.get(0).target.length() > 0)
				first = tokens.get(0).target.substring(0, 1);
		}
		first = first.toUpperCase(Locale.ENGLISH);
		char c = first.charAt(0);
		// Examples: "bob" gives "B" and "7x" gives "#".
		return c >= 'A' && c <= 'Z' ? first : "#";
	}

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getPortrait() {
		return portrait;
	}

	public int getUtype() {
		return utype;
	}

	public int getGender() {
		return gender;
	}

	public static class UsersList extends ArrayList<Users> {

		/**
		 * Returns the first contact whose uid equals the id; a null id matches none.
		 */
		public Users getUserById(String id) {
			for (Users u : this) {
				if (u.getUid() != null && u.getUid().equals(id))
					return u;
			}
			return null;
		}
	}
}
