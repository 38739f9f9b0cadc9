/*
 * Lets a grid inside a scrolling parent show every row.
 */
package com.elneto.mibaby.bureau.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid inside a scrolling view: it measures as tall as all its rows, so it never scrolls itself.
 */
public class GridViewInScroll extends GridView {

	public GridViewInScroll(Context context) {
		super(context);
	}

	public GridViewInScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewInScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The two top bits of a measure spec hold its mode, so MAX_VALUE >> 2 is the largest size
		// that fits; AT_MOST with it makes GridView measure all of its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
