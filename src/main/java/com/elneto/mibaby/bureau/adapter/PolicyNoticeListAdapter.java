/*
 * Binds a list of policy notices to list rows, each showing sender, formatted time, title,
 * emoji-rendered content, a thumbnail grid and an audio grid. Row views are reused through a
 * Holder stored as the row's tag, and each row owns one ImagesGridAdapter and one AudioAdapter.
 * These child adapters are built with the row's first notice and pointed at a new notice whenever
 * the row is recycled. Tapping the text container or the image grid starts PolicyNoticeDetail for
 * result, passing the notice id, with the hosting PolicyNoticeList activity as the starter.
 */
package com.elneto.mibaby.bureau.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.activity.PolicyNoticeDetail;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.elneto.mibaby.bureau.activity.ShowImage2;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.elneto.mibaby.bureau.bean.PolicyNotice;
import com.elneto.mibaby.bureau.chatui.utils.SmileUtils;
import com.elneto.mibaby.bureau.utils.DisplayUtils;
import com.elneto.mibaby.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PolicyNoticeListAdapter extends BaseAdapter {

    private Context mContext;
    private List<PolicyNotice> policyNoticeList;

    private ImageLoader imgageLoader = ImageLoader.getInstance();

    /**
     * Caches a row's views so recycled rows skip findViewById; detail is the notice currently
     * bound and is read by the container's click listener, and position stays -1 until the row is
     * first bound.
     */
    static class Holder {
        TextView title;
        TextView content;
        TextView tvSenderName;
        TextView time;
        GridView gvImages;
        GridView gvAudios;
        TextView unReadNum;
        TextView isReadNum;
        View readNumView;
        ImageView readFlag;
        PolicyNotice detail;
        RelativeLayout notice;
        int position = -1;
    }

    /**
     * The list is stored by reference, so the caller's later changes show up on the next refresh
     * of the list view.
     */
    public PolicyNoticeListAdapter(Context context, List<PolicyNotice> mPolicyNoticeLists) {
        mContext = context;
        policyNoticeList = mPolicyNoticeLists;
    }

    @Override
    public int getCount() {
        return policyNoticeList.size();
    }

    /**
     * Returns the boxed position rather than the notice; callers must index policyNoticeList
     * themselves.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PolicyNotice detail = policyNoticeList.get(position);
        boolean firstCreateAdapter = false;
        Holder holder;
        // A fresh row gets child adapters built for this notice; a recycled row keeps its adapters
        // and they are retargeted in the block at the end.
        if (convertView == null) {
            holder = new Holder();

            // 子item总布局
            convertView = LayoutInflater.from(mContext).inflate(R.layout.policy_notice_list_item, null);

            TextView tvSenderName = (TextView) convertView.findViewById(R.id.sender);
            TextView tvTime = (TextView) convertView.findViewById(R.id.publish_time);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView tvContent = (TextView) convertView.findViewById(R.id.note);

            GridView gvImages = (GridView) convertView.findViewById(R.id.gvImages);
            GridView gvAudios = (GridView) convertView.findViewById(R.id.gvRadios);
            RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.grow_container);

            ImagesGridAdapter imgAdapter = new ImagesGridAdapter(mContext, detail);
            gvImages.setAdapter(imgAdapter);

            // The listener reads the notice from the grid's current adapter, so it follows
            // rebinding instead of the notice captured when the row was created.
            gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImagesGridAdapter adapter = (ImagesGridAdapter) parent.getAdapter();
                    PolicyNotice detail = adapter.getDetail();
                    // mContext must be a PolicyNoticeList activity, or this cast throws
                    // ClassCastException.
                    PolicyNoticeList activity = (PolicyNoticeList) mContext;
                    // 跳转文字
                    Intent intent = new Intent();
                    intent.setClass(activity, PolicyNoticeDetail.class);
                    intent.putExtra("noticeId", detail.getNoticeId());
                    activity.startActivityForResult(intent, 10002);

                }
            });

            AudioAdapter audiosAdapter = new AudioAdapter(mContext, detail.getmAudios());
            gvAudios.setAdapter(audiosAdapter);

            // Marks that the child adapters already hold this notice, which skips the rebind block
            // below.
            firstCreateAdapter = true;
            holder.title = tvTitle;
            holder.content = tvContent;
            holder.gvImages = gvImages;
            holder.gvAudios = gvAudios;
            holder.time = tvTime;
            holder.tvSenderName = tvSenderName;
            holder.notice = container;

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ((MibabyApplication) mContext.getApplicationContext()).getCurrentUser().getUserId();
        holder.position = position;
        holder.tvSenderName.setText(detail.getSender());
        holder.time.setText(StringUtils.classNoticeTime(detail.getTime()));
        holder.title.setText(detail.getTitle());
        holder.detail = detail;
        // Content text is replaced only when the notice has content.
        if (detail.getContent() != null) {
            Spannable span = SmileUtils.getSmiledText(mContext, detail.getContent());
            holder.content.setText(span);
        }
        // The holder is the container's tag, so the click handler reads holder.detail as updated
        // on each bind.
        holder.notice.setTag(holder);
        holder.notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Holder _h = (Holder) v.getTag();
                PolicyNoticeList activity = (PolicyNoticeList) mContext;
                // 跳转文字
                Intent intent = new Intent();
                intent.setClass(activity, PolicyNoticeDetail.class);
                intent.putExtra("noticeId", _h.detail.getNoticeId());
                activity.startActivityForResult(intent, PolicyNoticeList.REQUEST_CODE_DETAIL);
            }
        });

        // Image column width in pixels: 240dp for one image, 80dp for two, and 64dp otherwise,
        // including zero or three or more images.
        int defaultWidth = DisplayUtils.Dp2Px(mContext, 64f);
        int imgCount = detail.getmImgs().size();
        if (imgCount == 1) {
            defaultWidth = DisplayUtils.Dp2Px(mContext, 240f);
        }
        if (imgCount == 2) {
            defaultWidth = DisplayUtils.Dp2Px(mContext, 80f);
        }
        holder.gvImages.setColumnWidth(defaultWidth);

        // On a recycled row, point both child grids at this notice and refresh them; the audio
        // grid is hidden when the notice has no audio.
        if (!firstCreateAdapter) {
            ImagesGridAdapter adapter = (ImagesGridAdapter) holder.gvImages.getAdapter();
            adapter.setDetail(detail);
            adapter.notifyDataSetChanged();

            AudioAdapter radioAdapter = (AudioAdapter) holder.gvAudios.getAdapter();
            if (detail.getmAudios().size() > 0) {
                holder.gvAudios.setVisibility(View.VISIBLE);
                radioAdapter.setDetail(detail.getmAudios());
                radioAdapter.notifyDataSetChanged();
            } else {
                holder.gvAudios.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private void resetUI() {

    }

    // 看图
    private void startImagePagerActivity(int position, ArrayList<ImageInfo> imgs) {
        Intent intent = new Intent(mContext, ShowImage2.class);
        intent.putParcelableArrayListExtra(MibabyApplication.Extra.IMAGES, imgs);
        intent.putExtra(MibabyApplication.Extra.IMAGE_POSITION, position);
        ((Activity) mContext).startActivity(intent);
    }

    /**
     * Feeds a notice's images to the row's image grid; getDetail lets the grid's click listener
     * find the notice bound right now.
     */
    class ImagesGridAdapter extends BaseAdapter {

        ArrayList<ImageInfo> mImages;
        PolicyNotice mDetail;

        Context mContext;

        public ImagesGridAdapter(Context context, PolicyNotice detail) {
            mContext = context;
            mImages = detail.getmImgs();
            mDetail = detail;
        }

        public void setDetail(PolicyNotice detail) {
            mDetail = detail;
            mImages = mDetail.getmImgs();
        }

        public PolicyNotice getDetail() {
            return mDetail;
        }

        @Override
        public int getCount() {

            // Shows at most one cell, so only the first image's thumbnail appears, whatever the
            // image count.
            return mImages.size() == 0 ? 0 : 1;
        }

        public void setImages(ArrayList<ImageInfo> imgs) {
            mImages = imgs;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h;
            if (convertView == null) {
                // 子item总布局
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_one_item_img, null);

                h = new Holder();
                ImageView v = (ImageView) convertView.findViewById(R.id.icon);
                h.v = v;

                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            // The last loaded URL is kept in the holder, so a recycled cell showing the same
            // thumbnail does not start a new load.
            String url = mImages.get(position).getThumbUrl();
            if (h.url == null || !h.url.equals(url)) {
                ImageLoader.getInstance().displayImage(url, h.v, MibabyApplication.defaultOptions);
                h.url = url;
            }

            return convertView;
        }

        /**
         * Separate from the outer row Holder; it caches only the image view and the URL last
         * loaded into it.
         */
        class Holder {
            ImageView v;
            String url;
        }
    }

}
