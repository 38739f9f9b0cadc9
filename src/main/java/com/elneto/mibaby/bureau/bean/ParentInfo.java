package com.elneto.mibaby.bureau.bean;

/**
 * A child's family member: relation code (1 father, 2 mother, ... 7 other), gender and avatar url.
 */
public class ParentInfo {

	private int mRelation;
	private int gender;
	private String url;

	public int getmRelation() {
		return mRelation;
	}

	public void setmRelation(int mRelation) {
		this.mRelation = mRelation;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
