/*
 * Advances the flipper one page per button press and relabels the button when the last page
 * appears. A press on the last page opens MiLoginActivity and closes the guide.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.elneto.mibaby.bureau.R;

/**
 * 首次启动的引导页，最后一页进入登录
 */
public class GuideViewPage extends BabyActivity implements View.OnClickListener {

	private ViewFlipper flipper;
	private Button next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_view_page);
		flipper = (ViewFlipper) findViewById(R.id.guide_flipper);
		next = (Button) findViewById(R.id.guide_next);
		next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
			flipper.showNext();
			// Checked after showNext, so the label changes as soon as the last page appears, e.g.
			// on reaching page 3 of 3.
			if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
				next.setText("立即体验");
			}
		} else {
			startActivity(new Intent(this, MiLoginActivity.class));
			// Finishing removes the guide from the back stack, so back from login does not return
			// here.
			finish();
		}
	}
}
