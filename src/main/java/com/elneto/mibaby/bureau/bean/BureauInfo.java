package com.elneto.mibaby.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BureauInfo {

	private String bureauId;
	private String groupId;
	private String name;
	private int uType;
	private String address;
	private String intro;
	private String countyId;
	
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public String getBureauId() {
		return bureauId;
	}
	public void setBureauId(String bureauId) {
		this.bureauId = bureauId;
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getuType() {
		return uType;
	}
	public void setuType(int uType) {
		this.uType = uType;
	}
	
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	
	public String getCountyId() {
		return countyId;
	}
	public void setCountyId(String countyId) {
		this.countyId = countyId;
	}
	public static List<BureauInfo> parse(JSONArray bureaus) {
		List<BureauInfo> bureaList = new ArrayList<BureauInfo>();
		for (int i = 0; i < bureaus.length(); i++) {
			try {
				JSONObject school = bureaus.getJSONObject(i);
				BureauInfo bureauInfo = parse(school);
				if (bureauInfo != null)
					bureaList.add(bureauInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bureaList;
	}
	
	public static BureauInfo parse(JSONObject school) {
		BureauInfo bureauInfo = new BureauInfo();
		try {
			if (school.has("bureau_id"))
				bureauInfo.setBureauId(school.getString("bureau_id"));
			if (school.has("name"))
				bureauInfo.setName(school.getString("name"));
			if (school.has("type"))
				bureauInfo.setuType(school.getInt("type"));
			if (school.has("address"))
				bureauInfo.setAddress(school.getString("address"));
			if (school.has("intro"))
				bureauInfo.setIntro(school.getString("intro"));
			if (school.has("county_id"))
				bureauInfo.setCountyId(school.getString("county_id"));
			if(school.has("group_id"))
				bureauInfo.setGroupId(school.getString("group_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bureauInfo;
	}
}
