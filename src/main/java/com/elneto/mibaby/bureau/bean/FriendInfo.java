/*
 * Builds FriendInfo members from a JSON array of users and answers questions about them. The role
 * checks compare the numeric utype, and getHeader derives a header from the first character of the
 * name, using HanziToPinyin when that character is Chinese.
 */
package com.elneto.mibaby.bureau.bean;

import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendInfo {

	private String className;	//班级名称
	private String userId;
	private String name;
	private String phone;
	private String portraitUrl;
	private int utype;

	private int gender;
	
	/**
	 * Values compared against utype; isFamily also accepts the unnamed codes 3 through 7.
	 */
	public static final int USER_TYPE_UNKNOWN = 0;
	public static final int USER_TYPE_FATHER = 1;
	public static final int USER_TYPE_MOTHER = 2;
	public static final int USER_TYPE_TEACHER = 11;		//老师
	public static final int USER_TYPE_MANAGER = 12;		//管理员

	/**
	 * Each element is parsed inside its own try, and the add comes last, so an element with a
	 * malformed field, such as a non-numeric gender, is dropped entirely while later elements
	 * still load.
	 */
	public static List<FriendInfo> parse(JSONArray jsonArray) {
		List<FriendInfo> data = new ArrayList<FriendInfo>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				FriendInfo friendInfo = new FriendInfo();
				if (jsonObj.has("user_id"))
					friendInfo.setUserId(jsonObj.getString("user_id"));
				if (jsonObj.has("name"))
					friendInfo.setName(jsonObj.getString("name"));
				if (jsonObj.has("phone"))
					friendInfo.setPhone(jsonObj.getString("phone"));
				if (jsonObj.has("portrait")) {
					String portrait = jsonObj.getString("portrait");
					// A portrait of "0" is stored as null, so callers see the same no-portrait
					// value whether the key was missing or held 0.
					if (portrait.equals("0"))
						friendInfo.setPortraitUrl(null);
					else {
						friendInfo.setPortraitUrl(portrait);
					}
				}
				if (jsonObj.has("utype")){
					int utype = jsonObj.getInt("utype");
					friendInfo.setUtype(utype);
				}
					
				if (jsonObj.has("class_name"))
					friendInfo.setClassName(jsonObj.getString("class_name"));
				if (jsonObj.has("gender")){
					int gender = jsonObj.getInt("gender");
					friendInfo.setGender(gender);
				}
				data.add(friendInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	
	/**
	 * Also returns true for general punctuation, CJK symbols and half-width or full-width forms,
	 * so a name that starts with such a character goes down the pinyin branch of getHeader.
	 */
	public static boolean isChinese(char a) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(a);
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}


	public boolean isTeacher(){
		return USER_TYPE_TEACHER == utype;
	}
	public boolean isFather(){
		return USER_TYPE_FATHER == utype;
	}
	public boolean isMother(){
		return USER_TYPE_MOTHER == utype;
	}
	public boolean isParent(){
		return isFather() || isMother(); 
	}
	/**
	 * utype 0 counts as family, and 0 is also the value left when the JSON had no utype key.
	 */
	public boolean isFamily(){
		return utype == USER_TYPE_UNKNOWN || isFather() || isMother() || utype == 3 || utype == 4 || utype == 5 || utype == 6 || utype == 7; 
	}
	
	
	/**
	 * Returns the header for the first character of name. A non-Chinese character is upper-cased,
	 * so "abc" gives "A". For a Chinese one, the first HanziToPinyin token decides: a non-PINYIN
	 * token returns its whole source text, and a PINYIN token returns the first character of its
	 * target. A null or empty name, an empty token list or an empty target all give an empty
	 * string.
	 */
	public String getHeader() {
		if (name != null && name.length() > 0) {
			CharSequence cs = name.subSequence(0, 1);
			char str = cs.charAt(0);
			if (isChinese(str)) {
				ArrayList<HanziToPinyin.Token> tempList = HanziToPinyin.getInstance().get(name);
				if (tempList != null && tempList.size() > 0) {
					HanziToPinyin.Token token = tempList.get(0);
					if (token.type != HanziToPinyin.Token.PINYIN) {
						return token.source;
					} else {
						if (token.target != null && token.target.length() >= 1) {
							return token.target.substring(0, 1);
						} 
					}
				}
			} else {
				return cs.toString().toUpperCase(Locale.CHINESE);
			}
		}
		return "";
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

	public int getUtype() {
		return utype;
	}

	public void setUtype(int utype) {
		this.utype = utype;
	}
	
	
	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}
}
