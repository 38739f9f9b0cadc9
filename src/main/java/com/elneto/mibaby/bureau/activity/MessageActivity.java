/*
 * Shows a paged list of messages with pull to refresh in both directions. Pull-down, and every
 * onResume, runs GetNewDataTask: it resets to page 1 and replaces the list. Pull-up runs
 * GetMoreDataTask: it asks for mPage + 1, appends the results and advances mPage only when that
 * page has items. The activity and MessageAdapter hold the same List, so changing it in place and
 * calling notifyDataSetChanged is how the UI refreshes. Back returns to Main first when the screen
 * was opened with from equal to "push".
 */
package com.elneto.mibaby.bureau.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.Message;
import com.elneto.mibaby.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;

public class MessageActivity extends BabyActivity {

    /**
     * This is the last page loaded. For example, after a refresh it is 1, and a pull-up that
     * returns items fetches page 2 and leaves it at 2.
     */
    private int mPage = 1;
    PullToRefreshListView mPlvMessage;
    MessageAdapter mAdapter;
    List<Message> mMessages;
    GetNewDataTask mGetNewDataTask;
    private TextView tvEmpty;
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_message);


        try {
            // Read once here and checked only by back, to decide whether Main must be started
            // before finishing.
            from = getIntent().getStringExtra("from");
        } catch (Exception e) {
            e.printStackTrace();
            from = null;
        }

        mPlvMessage = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_message);
        tvEmpty = (TextView) this.findViewById(R.id.tv_empty);

        // BOTH turns on pull-down and pull-up, and OnRefreshListener2 sends each direction to its
        // own handler below.
        mPlvMessage.setMode(PullToRefreshBase.Mode.BOTH);

        // The adapter receives this same list object, so the tasks below clear or fill mMessages
        // in place and never replace it.
        mMessages = getApp().getMessages();
        mAdapter = new MessageAdapter(this, mMessages);
        mPlvMessage.setAdapter(mAdapter);

        mPlvMessage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(false);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                new GetMoreDataTask().execute();
            }
        });

    }


    @Override
    protected void onResume() {
        // Reloading on each resume means returning from another screen always shows page 1 again,
        // and any pages added by pull-up are dropped.
        getData(true);
        super.onResume();
    }


    private void getData(boolean isFirst) {
        // Only a first load swaps the list for the is_getting progress view. A pull-down keeps the
        // list showing while the pull header indicates progress.
        if (isFirst) {
            mPlvMessage.setVisibility(View.GONE);
            findViewById(R.id.is_getting).setVisibility(View.VISIBLE);
        }
        mGetNewDataTask = new GetNewDataTask();
        mGetNewDataTask.execute();
        // The task's onPostExecute runs later on this same UI thread, so clearing after execute()
        // still empties the list before the new page is added.
        mMessages.clear();
        mAdapter.notifyDataSetChanged();

    }


    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {


        @Override
        protected Result doInBackground(Integer... params) {
            Result res = null;
            try {
                // Resetting mPage here means a later pull-up asks for page 2. The assignment runs
                // on the background thread.
                mPage = 1;
                res = ApiClient.getMessages(getApp(), mPage);
            } catch (Exception e) {
                // Exceptions are passed to onProgressUpdate so the error layout is changed on the
                // UI thread. res stays null, so onPostExecute skips parsing.
                publishProgress(e);
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            if (values != null && values.length > 0
                    && values[0] instanceof Exception) {
                Exception ex = (Exception) values[0];
                ex.printStackTrace();
                setErrorView();
            }
        }

        @Override
        protected void onPostExecute(Result result) {


            // A null result, or one with no entity, skips both code checks, but the list is still
            // made visible and the refresh is still completed below.
            if (result != null && result.entity != null) {

                // Code "20005" attaches tvEmpty as the list's empty view. With mMessages already
                // cleared in getData, the empty text is what appears.
                if (result.getCode().equals("20005")) {

                    mPlvMessage.setEmptyView(tvEmpty);
                    tvEmpty.setVisibility(View.VISIBLE);

                    mAdapter.notifyDataSetChanged();
                }

                try {
                    // Only code "20004" fills the list. The cast to JSONArray sits inside the try,
                    // so an entity of another type leads to setErrorView instead of a crash.
                    if (result.getCode().equals("20004")) {

                        JSONArray messages = (JSONArray) result.entity;
                        tvEmpty.setVisibility(View.GONE);
                        try {
                            mMessages.clear();
                            // The list is cleared again before adding, so a refresh never leaves
                            // the old page next to the new one.
                            mMessages.addAll(Message.parse(messages));
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            setErrorView();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    setErrorView();
                }

            }

            mPlvMessage.setVisibility(View.VISIBLE);
            // The progress view is hidden only when a first load (getData(true)) made it visible.
            if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE)
                findViewById(R.id.is_getting).setVisibility(View.GONE);
            // Called on every path so the pull header or footer never stays stuck in its
            // refreshing state.
            mPlvMessage.onRefreshComplete();
        }


        /**
         * Replaces the list and the progress view with the error layout. Its reload button hides
         * the layout and runs a first load again, starting over at page 1.
         */
        private void setErrorView() {
            mPlvMessage.setVisibility(View.GONE);
            findViewById(R.id.is_getting).setVisibility(View.GONE);
            findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
            findViewById(R.id.webview_error).findViewById(R.id.btn_reload)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            findViewById(R.id.webview_error).setVisibility(
                                    View.GONE);
                            getData(true);

                        }
                    });
        }

    }


    private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {


        @Override
        protected Result doInBackground(Integer... params) {
            Result res = null;
            try {
                // mPage is only read here. It is advanced in onPostExecute, and only if the page
                // has items, so a failed or empty fetch asks for the same page next time.
                res = ApiClient.getMessages(getApp(), mPage + 1);
            } catch (Exception ex) {
                publishProgress(ex);
            }
            return res;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            if (values != null && values.length > 0
                    && values[0] instanceof Exception) {
                // A network failure only shows a toast. The current list stays as it is, and the
                // footer closes in onPostExecute.
                Toast.makeText(MessageActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Result result) {


            // The instanceof test also rules out a null entity. Any other entity type is ignored
            // apart from the "" check below.
            if (result != null && result.entity instanceof JSONArray) {
                JSONArray messages = (JSONArray) result.entity;
                if (messages != null) {
                    try {
                        // A non-empty array is appended and moves mPage on by one. An empty array
                        // shows "no more data" and leaves mPage unchanged.
                        if (messages.length() > 0) {
                            mMessages.addAll(Message.parse(messages));
                            mPage++;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(MessageActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // An entity equal to the empty string is also treated as the end of the list.
            if(result != null && "".equals(result.entity)){
               Toast.makeText(MessageActivity.this, R.string.no_more_data,Toast.LENGTH_SHORT).show();

            }
            mPlvMessage.onRefreshComplete();
        }
    }


    /**
     * Binds one Message to each row. It holds the same List object as the activity, so it sees
     * changes once notifyDataSetChanged is called.
     */
    class MessageAdapter extends BaseAdapter {

        Context mContext;
        List<Message> mMessages;
        ImgListenter mImgListener = new ImgListenter();

        public MessageAdapter(Context context, List<Message> list) {
            this.mContext = context;
            this.mMessages = list;
        }

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable once the list is cleared and
            // reloaded.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;
            // Child views are looked up only when a row is first inflated and are cached in a
            // Holder. The Holder is also set as the tag on the avatar and on the pass and fail
            // views, so a click listener can find the row's data.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_message, null);
                ImageView ivSender = (ImageView) convertView
                        .findViewById(R.id.people_photo);
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                TextView tvName = (TextView) convertView.findViewById(R.id.sender);
                TextView patent = (TextView) convertView.findViewById(R.id.parent);


                View ivPass = convertView.findViewById(R.id.ivPass);

                View ivFail = convertView.findViewById(R.id.ivFail);

                TextView tvTime = (TextView) convertView.findViewById(R.id.send_time);

                holder.senderName = tvName;
                holder.image = ivSender;
                holder.title = tvTitle;
                holder.time = tvTime;
                holder.auditPass = ivPass;
                holder.auditFail = ivFail;
                holder.parent = patent;

                ivSender.setTag(holder);
                ivSender.setOnClickListener(mImgListener);
                ivPass.setTag(holder);
                ivFail.setTag(holder);

                convertView.setTag(holder);
            } else {

                holder = (Holder) convertView.getTag();
            }
            Message msg = mMessages.get(position);
            // A recycled row keeps its Holder, so the current Message is stored on each bind.
            // ImgListenter reads it when tapped, so a click always refers to the message now shown
            // in that row.
            holder.message = msg;

            ImageLoader.getInstance().displayImage(msg.getSenderPortrait().getUrl(), holder.image, MibabyApplication.defaultUserOptions);
            holder.senderName.setText(msg.getSenderName());

            holder.parent.setText(msg.getParent());
            // The message description is rendered as HTML, not shown as plain text.
            holder.title.setText(Html.fromHtml(msg.getDesc()));
            holder.time.setText(StringUtils.friendly_time3(msg.getTime()));


            // 消息的完成状况
            if (msg.getActionFinished() == false && getCurrentUser().canAudit(msg)) {

                holder.auditFail.setVisibility(View.VISIBLE);
                holder.auditPass.setVisibility(View.VISIBLE);
            } else {
                holder.auditFail.setVisibility(View.INVISIBLE);
                holder.auditPass.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class Holder {
            ImageView image;
            TextView senderName;
            TextView title;
            TextView parent;
            TextView time;
            View auditFail;
            View auditPass;
            Message message;

        }

        class ImgListenter implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Uses the Holder tagged on the avatar and sends the sender's name, portrait URL
                // and phone in a "userInfo" Bundle to UserInfoTalkActivity.
                Holder ho = (Holder) v.getTag();
                Message mes = ho.message;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("name", mes.getSenderName());
                bundle.putString("portrait", mes.getSenderPortrait().getUrl());
                bundle.putString("phone", mes.getmSenderPhone());
                intent.putExtra("userInfo", bundle);
                intent.setClass(mContext, UserInfoTalkActivity.class);
                mContext.startActivity(intent);


            }
        }

    }


    //返回上一层
    public void back(View v) {
        // When opened with from equal to "push", Main is started before finishing, so leaving this
        // screen lands on the main tabs.
        if(from!=null&&from.equals("push")){
            startActivity(new Intent(MessageActivity.this, Main.class));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key goes through back(null) and is consumed. Returning true keeps the default
        // handler from also finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            back(null);
            result = true;

        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

}
