// Stand-in for the ViewBadger library: a small TextView badge laid over a corner of a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	/** Positions: 1 top left, 2 top right, 3 bottom left, 4 bottom right. */
	public static final int POSITION_TOP_RIGHT = 2;

	private int mPosition = POSITION_TOP_RIGHT;
	private int mMarginH, mMarginV;

	/** Wraps the target in a frame (in the target's place) that holds the target and this badge, hidden. */
	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		// A plain red rectangle here, while the real badge draws a rounded red shape by default.
		setBackgroundColor(Color.RED);
		setGravity(Gravity.CENTER);
		setVisibility(GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout frame = new FrameLayout(context);
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(frame, index, lp);
		}
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this);
		applyLayout();
	}

	public void setBadgePosition(int position) {
		mPosition = position;
		applyLayout();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		mMarginH = horizontal;
		mMarginV = vertical;
		applyLayout();
	}

	private void applyLayout() {
		int g = (mPosition % 2 == 1 ? Gravity.LEFT : Gravity.RIGHT) | (mPosition <= 2 ? Gravity.TOP : Gravity.BOTTOM);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, g);
		lp.setMargins(mMarginH, mMarginV, mMarginH, mMarginV);
		setLayoutParams(lp);
	}
}
