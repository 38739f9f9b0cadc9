/*
 * A full-screen, focusable popup whose buttons all dismiss it first. The camera button writes to a
 * new JPEG under MibabyApplication.IMAGE_DIR and keeps that File, so the host can read it through
 * getCameraFile once its result arrives. The album button opens GrowSelectMultiPic with the
 * current selection and the maximum count. Both are started with the host activity's
 * startActivityForResult, so they come back to it under requests 18 and 19.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.elneto.mibaby.bureau.chatui.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Bottom popup choosing where pictures come from: the camera (request 18) or the album
 * (GrowSelectMultiPic, request 19). Results go to the activity.
 */
public class ImageSourcePopupWindow extends PopupWindow implements View.OnClickListener {
    private static final int REQUEST_CODE_CAMERA = 18;
    private static final int REQUEST_CODE_ALBUM = 19;

    private Activity mActivity;
    /**
     * Passed to the album as "maxpic".
     */
    private int mMaxCount;
    /**
     * Null until the camera button is pressed, and replaced on every press.
     */
    private File cameraFile;
    private ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();

    public ImageSourcePopupWindow(Activity activity, Fragment fragment, int maxCount, String title) {
        mActivity = activity;
        mMaxCount = maxCount;
        View contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_image_source, null);
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        ((TextView) contentView.findViewById(R.id.image_source_title)).setText(title);
        contentView.findViewById(R.id.image_source_camera).setOnClickListener(this);
        contentView.findViewById(R.id.image_source_album).setOnClickListener(this);
        contentView.findViewById(R.id.image_source_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.image_source_back).setOnClickListener(this);
    }

    /** The pictures already chosen, which the album starts with. */
    public void setSelectedImgs(ArrayList<ImageInfo> imgs) {
        selectedImgs = imgs;
    }

    public File getCameraFile() {
        return cameraFile;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the switch, so the popup closes on cancel, on back, and when no SD card
        // is present.
        dismiss();
        switch (v.getId()) {
        case R.id.image_source_camera:
            if (!CommonUtils.isExitsSdcard()) {
                Toast.makeText(mActivity, "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
                return;
            }
            // The current time in milliseconds names the file, so successive captures don't
            // overwrite each other.
            cameraFile = new File(MibabyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
            // The folder may not exist yet; mkdirs creates it so the camera app can write its
            // output there.
            cameraFile.getParentFile().mkdirs();
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full picture to cameraFile.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            start(camera, REQUEST_CODE_CAMERA);
            break;
        case R.id.image_source_album:
            Intent album = new Intent(mActivity, GrowSelectMultiPic.class);
            // The album starts with the list given to setSelectedImgs, or an empty list if that
            // was never called.
            album.putParcelableArrayListExtra("selectedImgs", selectedImgs);
            album.putExtra("maxpic", mMaxCount);
            start(album, REQUEST_CODE_ALBUM);
            break;
        }
    }

    private void start(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }
}
