package com.elneto.mibaby.bureau.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 看图: a notice's images one at a time, starting at IMAGE_POSITION; "save" picks images to download.
 */
public class ShowImage2 extends BabyActivity {

	private ArrayList<ImageInfo> mImages;
	private TextView tvIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image2);
		mImages = getIntent().getParcelableArrayListExtra(MibabyApplication.Extra.IMAGES);
		int position = getIntent().getIntExtra(MibabyApplication.Extra.IMAGE_POSITION, 0);
		tvIndex = (TextView) findViewById(R.id.show_index);
		Gallery gallery = (Gallery) findViewById(R.id.show_gallery);
		gallery.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mImages.size();
			}

			@Override
			public Object getItem(int position) {
				return mImages.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView v = (ImageView) convertView;
				if (v == null) {
					v = new ImageView(ShowImage2.this);
					v.setScaleType(ImageView.ScaleType.FIT_CENTER);
					v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				ImageLoader.getInstance().displayImage(mImages.get(position).getUrl(), v,
						MibabyApplication.defaultOptions);
				return v;
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				tvIndex.setText((position + 1) + "/" + mImages.size());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		gallery.setSelection(position);
		tvIndex.setText((position + 1) + "/" + mImages.size());
	}

	public void save(View v) {
		Intent intent = new Intent(this, GrideViewSelect.class);
		intent.putParcelableArrayListExtra(MibabyApplication.Extra.IMAGES, mImages);
		startActivity(intent);
	}

	public void back(View v) {
		finish();
	}
}
