/*
 * Holds read statistics decoded from JSON: a type, a total, a read count and one StatisticsList
 * row per school. The rows are built by passing the list array to StatisticsList.parse(JSONArray).
 */
package com.elneto.mibaby.bureau.bean;

import com.elneto.mibaby.bureau.MibabyApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsInfo {
	

	private int type;
	private int total;
	private int read;//已读数量
	/**
	 * Not read by parse; it changes only through setSchools.
	 */
	private int schools;
	/**
	 * Stays null, not an empty list, when the JSON has no list key.
	 */
	private List<StatisticsList> list;
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getTotal() {
		return total;
	}
	
	public void setTotal(int total) {
		this.total = total;
	}

	public int getRead() {
		return read;
	}
	
	public void setRead(int read) {
		this.read = read;
	}
	
	public int getSchools() {
		return schools;
	}
	
	public void setSchools(int schools) {
		this.schools = schools;
	}

	public List<StatisticsList> getList() {
		return list;
	}
	
	public void setList(List<StatisticsList> list) {
		this.list = list;
	}

	
	/**
	 * Each key is optional and leaves its field at 0 or null when absent. A value of the wrong
	 * type, or any error in the rows, propagates as an exception.
	 */
	public static StatisticsInfo parse(MibabyApplication app,JSONObject c)throws Exception {
		StatisticsInfo statisticsInfo = new StatisticsInfo();
		if(c.has("type")){
			statisticsInfo.type = c.getInt("type");
		}
		if(c.has("total")){
			statisticsInfo.total = c.getInt("total");
		}
		if(c.has("read")){
			statisticsInfo.read = c.getInt("read");
		}
		
		if(c.has("list")){
			JSONArray statisticsArray = c.getJSONArray("list");
			statisticsInfo.setList(StatisticsList.parse(statisticsArray));
		}
		return statisticsInfo;
		
	}
	

}
