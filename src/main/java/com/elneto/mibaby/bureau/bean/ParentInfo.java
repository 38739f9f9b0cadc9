/*
 * Holds one family member in read-only fields; nothing here sets them, and getmRelation returns
 * the relation code.
 */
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

	public int getGender() {
		return gender;
	}

	public String getUrl() {
		return url;
	}
}
