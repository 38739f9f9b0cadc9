/*
 * Turns an area-list JSON response into an AreaInfo that holds one Area per entry of its data
 * array, plus the is_last value. parse fills the list in array order and then reads is_last. Both
 * keys are optional, and callers get the result even when parsing stops early.
 */
package com.elneto.mibaby.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaInfo {
	//{"data":[{"id":"211669","parent_id":"211668","area_name":"\u54c8\u5c14\u6ee8","area_deep":"1","lnglat":""},{"id":"211670","parent_id":"211668","area_name":"\u9f50\u9f99\u54c8\u5c14","area_deep":"1","lnglat":""},{"id":"211671","parent_id":"211668","area_name":"\u9e21\u897f","area_deep":"1","lnglat":""},{"id":"211672","parent_id":"211668","area_name":"\u9e64\u5c97","area_deep":"1","lnglat":""},{"id":"211673","parent_id":"211668","area_name":"\u53cc\u9e2d\u5c71","area_deep":"1","lnglat":""},{"id":"211674","parent_id":"211668","area_name":"\u5927\u5e86","area_deep":"1","lnglat":""},{"id":"211675","parent_id":"211668","area_name":"\u4f0a\u6625","area_deep":"1","lnglat":""},{"id":"211676","parent_id":"211668","area_name":"\u4f73\u6728\u65af","area_deep":"1","lnglat":""},{"id":"211677","parent_id":"211668","area_name":"\u4e03\u53f0\u6cb3","area_deep":"1","lnglat":""},{"id":"211678","parent_id":"211668","area_name":"\u7261\u4e39\u6c5f","area_deep":"1","lnglat":""},{"id":"211679","parent_id":"211668","area_name":"\u9ed1\u6cb3","area_deep":"1","lnglat":""},{"id":"211680","parent_id":"211668","area_name":"\u7ee5\u5316","area_deep":"1","lnglat":""},{"id":"211681","parent_id":"211668","area_name":"\u5927\u5174\u5b89\u5cad","area_deep":"1","lnglat":""}],"operation":"\u533a\u57df\u5217\u8868","is_last":1}
	private String islast;
	/**
	 * Starts as an empty list, so parse can append to it and a response without data yields an
	 * empty list rather than null.
	 */
	private List<Area> area = new ArrayList<Area>();

	public List<Area> getArea() {
		return area;
	}

	public void setArea(List<Area> area) {
		this.area = area;
	}

	public String getIslast() {
		return islast;
	}

	public void setIslast(String islast) {
		this.islast = islast;
	}

	/**
	 * A JSONException from any entry, such as one lacking area_name, ends the whole try block:
	 * entries parsed before it stay in the list, later ones are dropped, and is_last is never
	 * read. A null json throws and is not caught.
	 */
	public static AreaInfo parse(JSONObject json) {
		AreaInfo areainfo = new AreaInfo();
		Area area = null;
		try {
			if (json.has("data")) {
				JSONArray jsonarry = json.getJSONArray("data");
				for (int i = 0; i < jsonarry.length(); i++) {
					JSONObject jsonObj = jsonarry.getJSONObject(i);
					area = new Area();
					// Only id, area_name and area_deep are copied; parent_id and lnglat in each
					// entry are ignored.
					area.id = jsonObj.getString("id");
					area.areaName = jsonObj.getString("area_name");
					area.areaDeep = jsonObj.getString("area_deep");
					areainfo.getArea().add(area);
				}

			}
			if (json.has("is_last")) {
				areainfo.setIslast(json.getString("is_last"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return areainfo;
	}
}
