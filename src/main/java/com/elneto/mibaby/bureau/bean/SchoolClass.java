/*
 * Holds a class's name, id and group id decoded from JSON. The school id is not read from that
 * JSON and has to be attached afterwards with setSchoolId.
 */
package com.elneto.mibaby.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolClass {
	
	private String mName;
	private String mId;
	private String mHXClassGroupId;
	private String mSchoolId;
	
	
	/**
	 * An element that is not a JSON object is skipped after its exception is printed, and the loop
	 * carries on with the next index.
	 */
	public static List<SchoolClass> parse(JSONArray jsonArray) {
		List<SchoolClass> classes = new ArrayList<SchoolClass>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				SchoolClass s = parse(jsonArray.getJSONObject(i));
				if(s!=null)	classes.add(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return classes;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getSchoolId() {
		return mSchoolId;
	}

	public String getHXClassGroupId() {
		return mHXClassGroupId;
	}
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Reads class_name, class_id and class_group_id in that order, and all three are required. A
	 * missing key stops reading at that point, the exception is printed, and the object is
	 * returned with the later fields null.
	 */
	public static SchoolClass parse(JSONObject c) {
		SchoolClass cls = new SchoolClass();
		try {
			cls.mName = c.getString("class_name");
			cls.mId = c.getString("class_id");
			cls.mHXClassGroupId = c.getString("class_group_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cls;
	}

	public void setSchoolId(String schoolId) {
		mSchoolId = schoolId;
	}
}
