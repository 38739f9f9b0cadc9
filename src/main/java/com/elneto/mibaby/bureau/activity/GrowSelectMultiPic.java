/*
 * Queries the media store on a worker thread for JPEG and PNG images, newest modified first. It
 * groups their file names by parent folder in insertion order, so the first key is the folder of
 * the newest picture. Once the thread signals the handler, that first folder is shown. Switching
 * folders builds a new SelectPicAdapter seeded with the choice carried out of the previous one.
 * The caller's selection and maximum arrive as "selectedImgs" and "maxpic", and finishSelect
 * returns the current choice.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.SelectPicAdapter;
import com.elneto.mibaby.bureau.bean.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Album: the device's pictures, one folder at a time, newest folder first. Returns RESULT_OK with
 * the whole choice in "selectedImgs".
 */
public class GrowSelectMultiPic extends BabyActivity {

    /**
     * Static, so a launch without "maxpic" keeps the previous launch's value. Here it is only
     * shown in the counter and handed to nothing else.
     */
    public static int MaxPicCount = 0;
    private GridView mGridView;
    private TextView mPictureCount;
    private TextView mDirName;
    private TextView mTotalCount;
    private SelectPicAdapter mAdapter;
    private ArrayList<ImageInfo> selectedImgs;
    /** Picture file names by folder path. */
    private LinkedHashMap<String, List<String>> mDirs = new LinkedHashMap<String, List<String>>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grow_select_multi_pic);
        MaxPicCount = getIntent().getIntExtra("maxpic", MaxPicCount);
        selectedImgs = getIntent().getParcelableArrayListExtra("selectedImgs");
        // A missing extra becomes an empty list, so showDir and the counter never see null.
        if (selectedImgs == null)
            selectedImgs = new ArrayList<ImageInfo>();
        mGridView = (GridView) findViewById(R.id.select_pic_grid);
        mPictureCount = (TextView) findViewById(R.id.select_pic_counter);
        mDirName = (TextView) findViewById(R.id.select_pic_dir);
        mTotalCount = (TextView) findViewById(R.id.select_pic_total);

        // Shown before the thread starts and dismissed only by the handler, which the thread
        // signals even when the query returns null.
        progressDialog = ProgressDialog.show(this, null, "正在加载...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media.DATA },
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] { "image/jpeg", "image/png" },
                        MediaStore.Images.Media.DATE_MODIFIED + " desc");
                if (c != null) {
                    while (c.moveToNext()) {
                        File f = new File(c.getString(0));
                        // The folder key is the file's parent path. For example, /a/b/1.jpg and
                        // /a/b/2.jpg share the key /a/b and keep their query order in its list.
                        List<String> names = mDirs.get(f.getParent());
                        if (names == null) {
                            names = new ArrayList<String>();
                            mDirs.put(f.getParent(), names);
                        }
                        names.add(f.getName());
                    }
                    c.close();
                }
                // The map is filled off the UI thread and read only after this message, so the
                // handler sees the complete result.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Created on the UI thread during construction, so handleMessage runs there and may touch
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            if (mDirs.isEmpty()) {
                mTotalCount.setText("0张");
                return;
            }
            showDir(mDirs.keySet().iterator().next());
        }
    };

    private void showDir(String dir) {
        // The choice made in the folder left is handed on to the next one.
        if (mAdapter != null)
            selectedImgs = mAdapter.getSelectedImgs();
        mAdapter = new SelectPicAdapter(this, mDirs.get(dir), R.layout.grid_item_select_pic, dir,
                mPictureCount, selectedImgs);
        mGridView.setAdapter(mAdapter);
        mDirName.setText(new File(dir).getName());
        mTotalCount.setText(mDirs.get(dir).size() + "张");
        // For example, 3 chosen with a maximum of 9 shows (3/9); with nothing chosen the counter
        // is hidden.
        if (selectedImgs.isEmpty()) {
            mPictureCount.setVisibility(View.GONE);
        } else {
            mPictureCount.setVisibility(View.VISIBLE);
            mPictureCount.setText("(" + selectedImgs.size() + "/" + MaxPicCount + ")");
        }
    }

    /** Lists the folders; the one tapped is shown. */
    public void chooseDir(View v) {
        // The array follows the map's order, so the index of the tapped row lines up with the
        // names built below.
        final String[] dirs = mDirs.keySet().toArray(new String[0]);
        String[] names = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++)
            names[i] = new File(dirs[i]).getName() + " (" + mDirs.get(dirs[i]).size() + ")";
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDir(dirs[which]);
            }
        }).show();
    }

    public void back(View v) {
        finish();
    }

    /** 完成 */
    public void finishSelect(View v) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("selectedImgs",
                mAdapter == null ? selectedImgs : mAdapter.getSelectedImgs());
        setResult(RESULT_OK, data);
        finish();
    }
}
