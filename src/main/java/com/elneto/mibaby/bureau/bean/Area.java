/*
 * Three public string fields with no behaviour of their own.
 */
package com.elneto.mibaby.bureau.bean;

/**
 * One entry of an area list, filled by AreaInfo.parse.
 */
public class Area {

	public String id;
	public String areaName;
	public String areaDeep;
}
