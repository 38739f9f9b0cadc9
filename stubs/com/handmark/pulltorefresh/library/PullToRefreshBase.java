// Stand-in for the pull-to-refresh library: a layout around a view that calls its listener when pulled past either end.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only BOTH exists and setMode ignores its argument, while the real library offers more modes,
	 * such as PULL_FROM_START, PULL_FROM_END and DISABLED, that decide which ends pull.
	 */
	public enum Mode {
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final ProgressBar mHeader, mFooter;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private float mDownY;
	private int mPulling; // 1 down from the start, -1 up from the end, 0 none

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = createRefreshableView(context, attrs);
		mHeader = new ProgressBar(context);
		mFooter = new ProgressBar(context);
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first row at its top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the view shows its last row at its bottom. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** Both ends pull: the only mode the app sets. */
	public final void setMode(Mode mode) {
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			startPull(ev.getY() - mDownY);
		}
		return mPulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			startPull(ev.getY() - mDownY);
			return true;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - mDownY;
			int pulling = mPulling;
			mPulling = 0;
			// Refresh starts only on release after more than 80 dp of travel (half of dy must
			// exceed 40 dp) and shows a bare spinner, while the real library drags a labelled
			// header with the finger.
			if (pulling != 0 && !mRefreshing && mListener != null
					&& Math.abs(dy) / 2 > 40 * getResources().getDisplayMetrics().density) {
				mRefreshing = true;
				if (pulling > 0) {
					mHeader.setVisibility(VISIBLE);
					mListener.onPullDownToRefresh(this);
				} else {
					mFooter.setVisibility(VISIBLE);
					mListener.onPullUpToRefresh(this);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPulling = 0;
			return true;
		}
		return false;
	}

	private void startPull(float dy) {
		if (mPulling != 0 || mRefreshing)
			return;
		if (dy > 0 && isReadyForPullStart())
			mPulling = 1;
		else if (dy < 0 && isReadyForPullEnd())
			mPulling = -1;
	}
}
