/*
 * Shows, hides and toggles the soft keyboard through the system InputMethodManager. hideKeyboard
 * is static and takes an Activity. The other methods are instance methods that take a Context and,
 * for showing and closing, a target view.
 */
package com.elneto.mibaby.bureau.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

	public static void hideKeyboard(Activity a) {
	   // The whole softInputMode is compared, so a mode that also carries an adjust flag does not
	   // match and the hide still runs.
	   if (a.getWindow().getAttributes().softInputMode == LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
	      return;
	   }
	   
	   // Without a focused view there is no window token to hide the keyboard from, so nothing
	   // happens.
	   if (a.getCurrentFocus() != null) {
	      InputMethodManager inputManager = (InputMethodManager) a
	            .getSystemService(Context.INPUT_METHOD_SERVICE);
	      inputManager.hideSoftInputFromWindow(a.getCurrentFocus()
	            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	   }
	}
	
	public void openTheIme(Context mActivity,View submitBt){
		InputMethodManager imm = (InputMethodManager) mActivity
		                .getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
	    imm.showSoftInput(submitBt, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Hides the keyboard for the focused view and for submitBt. mActivity must be an Activity that
	 * has a focused view.
	 */
	public void closeTheIme(Context mActivity,View submitBt){
		InputMethodManager imm = (InputMethodManager) mActivity
		                .getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((Activity)mActivity).getCurrentFocus().getWindowToken(),
		                        InputMethodManager.HIDE_NOT_ALWAYS);
		// A second hide targets submitBt's own window, with no flags.
		imm.hideSoftInputFromWindow(submitBt.getWindowToken(), 0);
	}
	
	public void toogleTheIme(Context mActivity){
		InputMethodManager imm = (InputMethodManager) mActivity
		                .getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void getImeStatue(Context mActivity){
		InputMethodManager imm = (InputMethodManager) mActivity
		                .getSystemService(Context.INPUT_METHOD_SERVICE);
		
		imm.isActive();
	}
}
