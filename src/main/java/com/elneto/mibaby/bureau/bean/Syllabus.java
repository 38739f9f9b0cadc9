/*
 * Holds a class's schedule over a date range as a list of SyllabusDetail rows, all decoded from
 * JSON. parse reads the class id and the begin and end dates, then builds one detail per schedule
 * entry and gives each a back-reference to its Syllabus. getDetail later looks rows up by their
 * num.
 */
package com.elneto.mibaby.bureau.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Syllabus{
	
	private String mClassId;
	private Date mBeginDate;
	private Date mEndDate;
	private List<SyllabusDetail> details = new ArrayList<Syllabus.SyllabusDetail>();
	
	public List<SyllabusDetail> getDetails() {
		return details;
	}
	
	/**
	 * Linear scan that returns the first detail whose num equals the argument, or null if none
	 * does. Details without a num key keep 0, so getDetail(0) can return one of them.
	 */
	public SyllabusDetail getDetail(int num){
		for (int i = 0; i < details.size(); i++) {
			if(details.get(i).num==num){
				return details.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Dates use the yyyy-MM-dd pattern in the default time zone, so each one becomes local
	 * midnight of that day. A value that does not fit the pattern throws ParseException out of
	 * parse.
	 */
	public static Syllabus parse(JSONObject j)throws Exception {
		Syllabus n  = new Syllabus();

		if(j.has("class_id")){
			n.mClassId = j.getString("class_id");
		}
		
		if(j.has("begin_date")){
			 SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
			 n.mBeginDate = format.parse(j.getString("begin_date"));
		}
		
		if(j.has("end_date")){
			 SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
			 n.mEndDate = format.parse(j.getString("end_date"));
		}
		
		// Without a schedule key, the syllabus is returned with an empty details list.
		if (j.has("schedule")) {
			JSONArray schedule = j.getJSONArray("schedule");
			for (int i = 0; i < schedule.length(); i++) {
				JSONObject r = schedule.getJSONObject(i);
				SyllabusDetail c = new SyllabusDetail();
				if (r.has("num")) {
					c.num = r.getInt("num");
				}
				// Each of the twelve k and v keys is optional and is copied as a string only when
				// present.
				if (r.has("k1")) {
					c.k1 = r.getString("k1");
				}
				if (r.has("k2")) {
					c.k2 = r.getString("k2");
				}
				if (r.has("k3")) {
					c.k3 = r.getString("k3");
				}
				if (r.has("k4")) {
					c.k4 = r.getString("k4");
				}
				if (r.has("k5")) {
					c.k5 = r.getString("k5");
				}
				if (r.has("k6")) {
					c.k6 = r.getString("k6");
				}
				if (r.has("v1")) {
					c.v1 = r.getString("v1");
				}
				if (r.has("v2")) {
					c.v2 = r.getString("v2");
				}
				if (r.has("v3")) {
					c.v3 = r.getString("v3");
				}
				if (r.has("v4")) {
					c.v4 = r.getString("v4");
				}
				if (r.has("v5")) {
					c.v5 = r.getString("v5");
				}
				if (r.has("v6")) {
					c.v6 = r.getString("v6");
				}
				
				if(r.has("time")){
					SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
					c.date = format.parse(r.getString("time"));
				}
			
				c.syllabus = n;
				n.details.add(c);
			}
		}else{
			return n;
		}
		return n;
		
	}
	
	/**
	 * One schedule row. parse never sets name or desc, so they stay null unless assigned directly.
	 */
	public static class SyllabusDetail {
		
		public Syllabus syllabus;
		public int num;
		public String name;
		public String desc;
		public Date date;
		public String k1;
		public String k2;
		public String k3;
		public String k4;
		public String k5;
		public String k6;
		public String v1;
		public String v2;
		public String v3;
		public String v4;
		public String v5;
		public String v6;
	}
	
}
