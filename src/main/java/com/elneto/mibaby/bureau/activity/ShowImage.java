/*
 * Shows a list of ImageInfo from the IMAGES extra in a swipeable Gallery, one full-screen picture
 * per page. It starts at the IMAGE_POSITION extra, or 0 when that is absent. Each page is loaded
 * by the shared ImageLoader from the string uri() returns, and an index text follows the selected
 * page. Subclasses change the screen and the picture source by overriding layout(), which onCreate
 * calls, and uri(), which is called each time a page is bound.
 */
package com.elneto.mibaby.bureau.activity;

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
 * Viewer for local pictures: IMAGES, opened at IMAGE_POSITION; swipe for the others.
 */
public class ShowImage extends BabyActivity {

    /**
     * Protected so that subclasses can hand the same list on, as ShowImage2.save does.
     */
    protected ArrayList<ImageInfo> mImgs;
    private TextView mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        mImgs = getIntent().getParcelableArrayListExtra(MibabyApplication.Extra.IMAGES);
        int position = getIntent().getIntExtra(MibabyApplication.Extra.IMAGE_POSITION, 0);
        mIndex = (TextView) findViewById(R.id.show_image_index);
        Gallery gallery = (Gallery) findViewById(R.id.show_image_gallery);
        gallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mImgs.size();
            }

            @Override
            public Object getItem(int position) {
                return mImgs.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled ImageView is reused as it is; only a newly made view gets full-size
                // layout params and FIT_CENTER scaling.
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(ShowImage.this);
                    iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                ImageLoader.getInstance().displayImage(uri(mImgs.get(position)), iv,
                        MibabyApplication.defaultOptions);
                return iv;
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The index is one-based: position 2 of 5 pictures shows "3/5".
                mIndex.setText((position + 1) + "/" + mImgs.size());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setSelection(position);
        // Set directly as well as by the listener, so the index is right from the first frame.
        mIndex.setText((position + 1) + "/" + mImgs.size());
    }

    /** The screen: a Gallery show_image_gallery under an index show_image_index. */
    protected int layout() {
        return R.layout.show_image;
    }

    /** Where a picture is shown from: here its local file. */
    protected String uri(ImageInfo img) {
        return img.getPrefixLocalPath();
    }
}
