/*
 * Runs ShowImage's viewer with its own layout and loads each picture from its server url instead
 * of a local file path. save passes the whole list on in the IMAGES extra.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Intent;
import android.view.View;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.ImageInfo;

/**
 * 看图: a notice's images one at a time, starting at IMAGE_POSITION; "save" picks images to download.
 */
public class ShowImage2 extends ShowImage {

	@Override
	protected int layout() {
		return R.layout.show_image2;
	}

	@Override
	protected String uri(ImageInfo img) {
		return img.getUrl();
	}

	public void save(View v) {
		Intent intent = new Intent(this, GrideViewSelect.class);
		intent.putParcelableArrayListExtra(MibabyApplication.Extra.IMAGES, mImgs);
		startActivity(intent);
	}

	public void back(View v) {
		finish();
	}
}
