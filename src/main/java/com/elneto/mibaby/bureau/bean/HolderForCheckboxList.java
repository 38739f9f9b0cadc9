/*
 * Bundles a row's name TextView and CheckBox in public fields for direct access.
 */
package com.elneto.mibaby.bureau.bean;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * adapter数据管理类
 * 
 */
public class HolderForCheckboxList{
	public TextView gardenName;
	public CheckBox gardenBox;
}
