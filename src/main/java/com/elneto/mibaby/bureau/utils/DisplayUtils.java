/*
 * Converts dp to pixels, adding 0.5 to round: 3 dp at density 1.5 gives 4.5 + 0.5, so 5.
 */
package com.elneto.mibaby.bureau.utils;

import android.content.Context;

public class DisplayUtils {

	/**
	 * Density-independent pixels to pixels on this screen, rounded.
	 */
	public static int Dp2Px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
