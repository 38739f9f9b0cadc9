/*
 * Maps bureau JSON objects onto BureauInfo beans, either a single object or a whole array. The
 * array form calls the single-object parse for each element and gathers the results in order. Each
 * key is optional, so an absent key leaves its field null, or 0 for the type.
 */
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
	/**
	 * Each element has its own try, so an element that is not a JSON object is skipped and the
	 * rest are still parsed.
	 */
	public static List<BureauInfo> parse(JSONArray bureaus) {
		List<BureauInfo> bureaList = new ArrayList<BureauInfo>();
		for (int i = 0; i < bureaus.length(); i++) {
			try {
				BureauInfo bureauInfo = parse(bureaus.getJSONObject(i));
				if (bureauInfo != null)
					bureaList.add(bureauInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bureaList;
	}
	
	/**
	 * Keys are read in the order shown, and any JSONException stops the reads that follow, yet the
	 * partial object is still returned. For example, a non-numeric type keeps bureau_id and name
	 * but leaves address, intro, county_id and group_id null.
	 */
	public static BureauInfo parse(JSONObject bureau) {
		BureauInfo bureauInfo = new BureauInfo();
		try {
			if (bureau.has("bureau_id"))
				bureauInfo.setBureauId(bureau.getString("bureau_id"));
			if (bureau.has("name"))
				bureauInfo.setName(bureau.getString("name"));
			if (bureau.has("type"))
				bureauInfo.setuType(bureau.getInt("type"));
			if (bureau.has("address"))
				bureauInfo.setAddress(bureau.getString("address"));
			if (bureau.has("intro"))
				bureauInfo.setIntro(bureau.getString("intro"));
			if (bureau.has("county_id"))
				bureauInfo.setCountyId(bureau.getString("county_id"));
			if(bureau.has("group_id"))
				bureauInfo.setGroupId(bureau.getString("group_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bureauInfo;
	}
}
