/*
 * Wraps chat text in the Spannable type the message views use, keeping the same characters and
 * adding no spans.
 */
package com.elneto.mibaby.bureau.chatui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class SmileUtils {

	/**
	 * The text as a Spannable; the app ships no emoticon images, so no span replaces any text.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		return new SpannableString(text);
	}
}
