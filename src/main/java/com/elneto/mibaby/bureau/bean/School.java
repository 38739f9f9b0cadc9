/*
 * Holds a school's identity, contact details and image gallery decoded from JSON, and implements
 * Serializable. parse(JSONArray) calls parse(JSONObject) for each element and skips any element
 * that cannot be fetched as an object. The object parser catches its own JSON errors and returns
 * whatever fields it read before the failure.
 */
package com.elneto.mibaby.bureau.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class School implements Serializable{
	private String mId;
	private String mName;
	String mIntro;
	private String mHXSchoolGroupId;
	String mWeb;
	String mAddress;
	String mPhone;
	/**
	 * imgs and imgsIntros are filled together from the images array: each entry's url goes to imgs
	 * and its intro goes to imgsIntros.
	 */
	List<String> imgs = new ArrayList<String>();
	List<String> imgsIntros = new ArrayList<String>();
	

	public String getmId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getIntro() {
		return mIntro;
	}

	public String getId() {
		return mId;
	}
	
	public void setHXSchoolGroupId(String groupId) {
		mHXSchoolGroupId = groupId;
	}
	public String getName() {
		return mName;
	}
	
	public String getHXSchoolGroupId() {
		return mHXSchoolGroupId;
	}

	public List<String> getImages() {
		return imgs;
	}
	
	public List<String> getImagesIntros(){
		return imgsIntros;
	}

	public static List<School> parse(JSONArray schools) {
		List<School> _schools = new ArrayList<School>();
		for (int i = 0; i < schools.length(); i++) {
			try {
				School s = parse(schools.getJSONObject(i));
				if(s!=null)	_schools.add(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return _schools;
	}

	public static School parse(JSONObject c) {
		School school = new School();
		try {
			// When both school_name and name are present, name wins because it is read second.
			if(c.has("school_name")){
				school.mName = c.getString("school_name");
			}
			if(c.has("name")){
				school.mName = c.getString("name");
			}
			
			if(c.has("school_id")){
				school.mId = c.getString("school_id");
			}
			if(c.has("group_id")){
				school.mHXSchoolGroupId = c.getString("group_id");
			}
			if(c.has("contact_phone")){
				school.mPhone = c.getString("contact_phone");
			}
			if(c.has("web")){
				school.mWeb = c.getString("web");
			}
			if(c.has("address")){
				school.mAddress = c.getString("address");
			}
			if(c.has("intro")){
				school.mIntro = c.getString("intro");
			}
			// Each image object must have url and intro. A missing one throws, the catch below
			// ends parsing there, and the school keeps what was already read, including a url
			// added just before its intro failed.
			if(c.has("images")){
				JSONArray images = c.getJSONArray("images");
				for (int i = 0; i < images.length(); i++) {
					JSONObject image = images.getJSONObject(i);
					school.imgs.add(image.getString("url"));
					school.imgsIntros.add(image.getString("intro"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return school;
	}

	public String getAddress() {
		return mAddress;
	}
	public String getPhone(){
		return mPhone;
	}

	public CharSequence getWeb() {
		return mWeb;
	}
	
}
