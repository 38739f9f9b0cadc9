/*
 * Holds one per-school row of read statistics: school id, name, total and read count. Two static
 * parsers map the same keys (school_id, name, total and read), one for a single object and one for
 * a whole array. Neither catches errors, so a bad value propagates to the caller.
 */
package com.elneto.mibaby.bureau.bean;

import com.elneto.mibaby.bureau.MibabyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsList {
	private String schoolId;
	private String schoolName;
	private int total;
	private int read;

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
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

	/**
	 * Every key is optional, and an absent key leaves its field null or 0.
	 */
	public static StatisticsList parse(MibabyApplication app, JSONObject c)
			throws Exception {
		StatisticsList list = new StatisticsList();
		if (c.has("school_id")) {
			list.schoolId = c.getString("school_id");
		}
		if (c.has("name")) {
			list.schoolName = c.getString("name");
		}
		if (c.has("total")) {
			list.total = c.getInt("total");
		}
		if (c.has("read")) {
			list.read = c.getInt("read");
		}
		return list;

	}

	/**
	 * Repeats the single-object mapping inline for each element instead of calling parse(app, c),
	 * so any change to the keys has to be made in both places. The first element that throws
	 * aborts the whole list.
	 */
	public static ArrayList<StatisticsList> parse(JSONArray j) throws Exception {
		ArrayList<StatisticsList> statisticsList = new ArrayList<StatisticsList>();
		for (int i = 0; i < j.length(); i++) {
			JSONObject r = j.getJSONObject(i);
			StatisticsList list = new StatisticsList();
			if (r.has("school_id")) {
				list.schoolId = r.getString("school_id");
			}
			if (r.has("name")) {
				list.schoolName = r.getString("name");
			}
			if (r.has("total")) {
				list.total = r.getInt("total");
			}
			if (r.has("read")) {
				list.read = r.getInt("read");
			}
			statisticsList.add(list);
		}

		return statisticsList;
		}

}
