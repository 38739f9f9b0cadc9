/*
 * Draws 27 index entries in equal bands down its height and maps the touch position to a band.
 * Each change of band during a press highlights that letter and scrolls the linked list through
 * moveTo; lifting or cancelling clears the highlight. setListView must be called first, or touches
 * only highlight.
 */
package com.elneto.mibaby.bureau.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical letter index beside a list. Touching a letter moves the list to the section with
 * that header; the list's adapter must be a SectionIndexer whose sections are the headers.
 */
public class Sidebar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	/**
	 * Index of the highlighted letter, -1 when not pressed.
	 */
	private int touched = -1;

	public Sidebar(Context context) {
		this(context, null);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touched ? Color.rgb(0x14, 0x79, 0xad) : Color.DKGRAY);
			// Each letter gets a band of height h; the baseline is the band's bottom raised by
			// half the space left beside the text size, so with h 40 and text 24, letter 0 sits at
			// 32.
			canvas.drawText(LETTERS[i], getWidth() / 2f, h * (i + 1) - (h - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Position to band: on a 540 px view, y 45 gives 45 / 540 * 27 = 2.25, so "C"; the
			// clamp keeps drags past either end on the first or last letter.
			int i = (int) (event.getY() / getHeight() * LETTERS.length);
			i = Math.max(0, Math.min(LETTERS.length - 1, i));
			if (i != touched) {
				touched = i;
				moveTo(LETTERS[i]);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touched = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveTo(String letter) {
		if (listView == null)
			return;
		ListAdapter adapter = listView.getAdapter();
		// With header views the list wraps its adapter, so the inner one is taken out, and the
		// header count is added back to the position below.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (!(adapter instanceof SectionIndexer))
			return;
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		for (int s = 0; s < sections.length; s++) {
			// A letter with no matching section leaves the list where it is.
			if (letter.equals(String.valueOf(sections[s]))) {
				listView.setSelection(indexer.getPositionForSection(s) + listView.getHeaderViewsCount());
				return;
			}
		}
	}
}
