/*
 * Shows a grid of images passed in the intent, lets the user select up to nine by tapping, and
 * saves the selected ones to external storage. onCreate reads the image list and the "maxpic"
 * extra and creates ImagesGridAdapter, which works on the activity's selectedImgs list through
 * contains and remove. The download button passes the selection to downloadImg, accepting at most
 * one press per second. downloadImg calls download for each image on a worker thread, then
 * messages handler, which dismisses the progress dialog, clears the selection and redraws the
 * grid.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GrideViewSelect extends BabyActivity implements View.OnClickListener {

    private ImagesGridAdapter imgGridAdapter;
    private ArrayList<ImageInfo> imageUrls;
    private GridView mAlbum;
    private ImageView  id_download;
    private TextView mChoosedImageCount;
    /**
     * Read from the "maxpic" extra; it is 0 when the extra is absent.
     */
    public static int MaxPicCount = 0;
    private TextView id_total_count;
    private List<String> mDatas = new ArrayList<String>();
    public ArrayList<ImageInfo> selectedImgs = new ArrayList<>();
    public ArrayList<ImageInfo> getSelectedImgs() {
        return selectedImgs;
    }

    public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
        this.selectedImgs = selectedImgs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grideview_select);

        // The intent must carry extras holding the IMAGES list, or this line or the count below
        // throws.
        imageUrls = getIntent().getExtras().getParcelableArrayList(
                MibabyApplication.Extra.IMAGES);
        MaxPicCount=getIntent().getIntExtra("maxpic",0);
        id_download=(ImageView)findViewById(R.id.id_download);
        id_download.setOnClickListener(this);
        id_total_count=(TextView)findViewById(R.id.id_total_count);
        id_total_count.setText(imageUrls.size()+"张图片");

            mAlbum = (GridView) findViewById(R.id.gvImages);
            mChoosedImageCount = (TextView) findViewById(R.id.picture_counter);
            imgGridAdapter = new ImagesGridAdapter(this, imageUrls,selectedImgs);
            mAlbum.setAdapter(imgGridAdapter);

    }
    /**
     * Time of the last accepted download press, used as a one-second debounce.
     */
    long lastClick;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_download:
        // Example: a press accepted at t=5000 ms blocks a press at 5600 (difference 600) but
        // allows one at 6100 (difference 1100).
        if (System.currentTimeMillis() - lastClick > 1000) {
            lastClick = System.currentTimeMillis();
           if(selectedImgs.size()>0){
               downloadImg(selectedImgs);
           }else {
               Toast.makeText(this,"请先选择图片",Toast.LENGTH_SHORT).show();
           }
               }
                break;
        }
    }
    private ProgressDialog progressDialog;
    /**
     * 多张图片下载
     * @param images
     */
    private void downloadImg(final ArrayList<ImageInfo> images){
        // The dialog cannot be cancelled, so it stays up until the handler or the failure path
        // dismisses it.
        progressDialog= new ProgressDialog(this);
        progressDialog.setMessage("下载中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "";
                    // Images are fetched one after another; the first exception skips the rest,
                    // and files already saved are kept.
                    for (int i = 0; i < images.size(); i++) {
                        String url = images.get(i).getUrl();
                        // Each file is named from the current time in milliseconds, under a
                        // MibabyImages folder on external storage.
                        path = Environment.getExternalStorageDirectory()
                                .getAbsolutePath()
                                + "/MibabyImages/" + System.currentTimeMillis() + ".jpg";
                        download(url, path);
                    }
                    // The what value is the one handleMessage checks before reporting completion.
                    Message msg = handler.obtainMessage();
                    msg.what = 2015060701;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    // The failure toast is posted through handler so that it is shown on the main
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GrideViewSelect.this, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Copies the response body to the file in 4 KB chunks, then broadcasts a media scan so the
     * gallery picks the file up. On an exception it deletes the file only if the output stream had
     * been opened, then rethrows so downloadImg reports the failure. The finally block closes both
     * streams.
     */
    public void download(String $url, String filename) throws Exception {
        URL url;
        HttpURLConnection httpConnection;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            url = new URL($url);
            httpConnection = (HttpURLConnection) url.openConnection();
            input = httpConnection.getInputStream();
            File file = new File(filename);
            // A path that already exists is left untouched and no scan is broadcast; the opened
            // input is still closed in finally.
            if (file.exists()) {
                return;
            }
            // Creates the MibabyImages folder when it does not exist yet.
            file.getParentFile().mkdirs();
            file.createNewFile();
            output = new FileOutputStream(file);
            int size;
            byte[] buffer = new byte[1024 * 4];
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            output.flush();
            // 通知系统扫描新的文件
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            mediaScanIntent.setData(uri);
            sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
            if (output != null) {
                new File(filename).delete();
            }
            throw e;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

    }
    /**
     * Created with the activity, so handleMessage runs on the main thread and may touch views.
     */
    public final Handler handler = new Handler() {
        public void handleMessage(Message msgs) {
            if (msgs.what == 2015060701) {
                progressDialog.dismiss();
                // The selection is cleared before notifying, so every tile redraws as unselected.
                selectedImgs.clear();
                imgGridAdapter.notifyDataSetChanged();
                Toast.makeText(GrideViewSelect.this,"下载完成,图片已保存到图库",Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 未选择图片时给出提示
     *
     * @param v
     */
    public void addPic(View v) {
        // Only shows a toast, and only when nothing is selected.
        if (selectedImgs.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    "请先选择图片", Toast.LENGTH_LONG)
                    .show();
        }
    }
    public void back(View v) {
        finish();
    }
    /**
     * getItem returns the position rather than the ImageInfo at that position.
     */
    class ImagesGridAdapter extends BaseAdapter {
        Context mContext;
        ArrayList<ImageInfo> mImages = new ArrayList<ImageInfo>();

        public ImagesGridAdapter(Context context, ArrayList<ImageInfo> images,ArrayList<ImageInfo> selectedImg) {
            this.mContext = context;
            this.mImages = images;
            // onCreate passes selectedImgs itself while it is still empty, so this adds nothing in
            // that call.
            selectedImgs.addAll(selectedImg);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder h;
            // The click listener is attached only when a view is first inflated, and it captures
            // that view's own image and icon.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_grow_grid_item_img2,
                        null);
                h = new Holder();
                final ImageView img = (ImageView) convertView.findViewById(R.id.id_image);
                final ImageView btn=(ImageView)convertView.findViewById(R.id.item_select);
                img.setTag(h);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's position is rebound on every getView call, so a recycled view
                        // acts on the image it now shows.
                        String url = mImages.get(((Holder) v.getTag()).position).getUrl();
                        if (contains(url)) {
                            remove(url);
                            btn.setImageResource(R.drawable.picture_unselected);
                            img.setColorFilter(null);
                        } else {
                            // The cap of nine is checked only when adding; deselecting is always
                            // allowed.
                            if (selectedImgs.size() < 9) {
                                ImageInfo imginfo = new ImageInfo();
                                imginfo.setUrl(url);
                                selectedImgs.add(imginfo);
                                btn.setImageResource(R.drawable.pictures_selected);
                                // The translucent tint and the selected icon together mark a
                                // chosen image.
                                img.setColorFilter(Color.parseColor("#77000000"));
                            } else {
                                Toast.makeText(mContext, "最多选择9张照片", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                h.image = img;
                h.selectIcon=btn;
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            h.position = position;
            String url = mImages.get(position).getThumbUrl();
            // The image is reloaded only when the thumbnail URL differs from the one already
            // bound, so rebinding the same image does not reload it.
            if (h.url == null || !h.url.equals(url)) {
                ImageLoader.getInstance().displayImage(url, h.image, MibabyApplication.defaultOptions);
                h.url = url;
            }
            // Icons and overlays follow whether the image this view now shows is selected.
            if(!contains(mImages.get(position).getUrl())){
                h.selectIcon.setImageResource(R.drawable.picture_unselected);
                h.image.setColorFilter(null);
            } else {
                h.selectIcon.setImageResource(R.drawable.pictures_selected);
                h.image.setColorFilter(Color.parseColor("#77000000"));
            }
            return convertView;
        }

        class Holder {
            int position;
            ImageView image;
            ImageView selectIcon;
            String url;
        }
    }
    public boolean contains(String url) {
        for (int i = 0; i < selectedImgs.size(); i++) {
            if (selectedImgs.get(i).getUrl().contains(url))
                return true;
        }
        return false;
    }
    /**
     * Walks backwards so each removal leaves unvisited indices unchanged; every entry whose URL
     * contains the argument is removed, not just the first.
     */
    public void remove(String url) {
        for (int i = selectedImgs.size() - 1; i >= 0; i--) {
            if (selectedImgs.get(i).getUrl().contains(url))
                selectedImgs.remove(i);
        }
    }
}
