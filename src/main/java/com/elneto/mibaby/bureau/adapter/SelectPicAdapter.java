/*
 * Lays out a picture-picking grid of file names from one directory and tracks the user's choices
 * as ImageInfo entries holding each full local path, built as directory plus "/" plus name.
 * Tapping a picture toggles it, up to GrowSelectMultiPic.MaxPicCount, and updates a counter label
 * shown as "(count/max)". Selection lives in selectedImgs, which outlives row recycling; each bind
 * resets a cell's look and then restores the selected look from that list.
 */
package com.elneto.mibaby.bureau.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.activity.GrowSelectMultiPic;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.elneto.mibaby.bureau.utils.selectpic.CommonAdapter;
import com.elneto.mibaby.bureau.utils.selectpic.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SelectPicAdapter extends CommonAdapter<String> {

    /**
     * Public and handed out by getSelectedImgs without copying, so callers see and can change the
     * live selection.
     */
    public ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();
    private String mDirPath;
    private TextView mPictureCount;

    public SelectPicAdapter(Context context, List<String> mDatas, int itemLayoutId, String dirPath,
            TextView PictureCount, ArrayList<ImageInfo> selectedImgs) {
        super(context, mDatas, itemLayoutId);
        this.mDirPath = dirPath;
        mPictureCount = PictureCount;
        // Copies the caller's entries into this adapter's own list, so later changes to the
        // argument do not affect it.
        this.selectedImgs.addAll(selectedImgs);
    }

    public ArrayList<ImageInfo> getSelectedImgs() {
        return selectedImgs;
    }

    /**
     * Appends to the current selection and does not clear it first.
     */
    public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
        this.selectedImgs.addAll(selectedImgs);
    }

    @Override
    public void convert(final ViewHolder helper, final String item) {
        // 设置默认的背景
        helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        // 设置图片
        helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
        helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

        final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);

        // Cells are recycled, so the dimming filter and selection icon are reset here before the
        // selected state is restored at the end.
        mImageView.setColorFilter(null);
        // 设置ImageView的点击事件
        mImageView.setOnClickListener(new View.OnClickListener() {
            // 选择，则将图片变暗，反之则反之
            @Override
            public void onClick(View v) {
                // 已经选择过该图片
                if (contains(mDirPath + "/" + item)) {
                    remove(mDirPath + "/" + item);
                    mSelect.setImageResource(R.drawable.picture_unselected);
                    mImageView.setColorFilter(null);
                }
                // 未选择该图片
                else {
                    if (selectedImgs.size() < GrowSelectMultiPic.MaxPicCount) { // 设置图片最多选择数量
                        ImageInfo imginfo = new ImageInfo();
                        imginfo.setLocalPath(mDirPath + "/" + item);
                        selectedImgs.add(imginfo);
                        mSelect.setImageResource(R.drawable.pictures_selected);
                        // Colour 0x77000000 is translucent black, which dims a selected picture.
                        mImageView.setColorFilter(Color.parseColor("#77000000"));
                    } else {
                        Toast.makeText(mContext, "最多选择" + GrowSelectMultiPic.MaxPicCount + "张照片", Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // A counter with 3 of max picked reads "(3/max)"; it is hidden when nothing is
                // selected.
                if (selectedImgs.isEmpty()) {
                    mPictureCount.setVisibility(View.GONE);
                } else {
                    mPictureCount.setVisibility(View.VISIBLE);
                    mPictureCount.setText("(" + selectedImgs.size() + "/" + GrowSelectMultiPic.MaxPicCount + ")");
                }
            }
        });

        /**
         * 已经选择过的图片，显示出选择过的效果
         */
        if (contains(mDirPath + "/" + item)) {
            mSelect.setImageResource(R.drawable.pictures_selected);
            mImageView.setColorFilter(Color.parseColor("#77000000"));
        }
    }

    /**
     * Substring match: an entry counts when its stored path contains the given path.
     */
    public boolean contains(String path) {
        for (int i = 0; i < selectedImgs.size(); i++) {
            if (selectedImgs.get(i).getLocalPath().contains(path)) {
                return true;
            }
        }
        return false;
    }

    public void remove(String path) {
        // Walks backwards so that removing an entry does not shift the entries still to be
        // checked; every matching entry is removed.
        for (int i = selectedImgs.size() - 1; i >= 0; i--) {
            if (selectedImgs.get(i).getLocalPath().contains(path)) {
                selectedImgs.remove(i);
            }
        }
    }
}
