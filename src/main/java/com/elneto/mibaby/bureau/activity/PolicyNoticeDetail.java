/*
 * Loads a notice by the "noticeId" extra and shows it in the reply list's header. It then fetches
 * replies in pages, and tapping the footer fetches the next page. A loading or error panel stands
 * in for the list until GetDetailTask succeeds. Tapping a row targets that reply, a long press
 * offers to delete it, and send posts a reply and then reloads page 1. When the "from" extra is
 * "push", leaving the screen starts Main.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.AudioAdapter;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.PolicyNotice;
import com.elneto.mibaby.bureau.bean.PolicyNotice.PolicyNoticeComment;
import com.elneto.mibaby.bureau.chatui.utils.SmileUtils;
import com.elneto.mibaby.bureau.utils.DisplayUtils;
import com.elneto.mibaby.bureau.utils.KeyboardUtils;
import com.elneto.mibaby.bureau.utils.StringUtils;
import com.elneto.mibaby.bureau.utils.selectpic.CommonAdapter;
import com.elneto.mibaby.bureau.utils.selectpic.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 政策公告详情: the notice, its replies page by page, replying and deleting replies.
 */
public class PolicyNoticeDetail extends BabyActivity {

	private String noticeId;
	private String from;
	private PolicyNotice notice;
	private ArrayList<PolicyNoticeComment> comments = new ArrayList<PolicyNoticeComment>();
	/**
	 * Highest page that has returned replies. The footer asks for the page after it, and an empty
	 * page leaves it unchanged, so the next tap retries the same page.
	 */
	private int mPage = 1;
	/** The reply being answered; null answers the notice itself. */
	private PolicyNoticeComment replyTo;

	private ListView lvReplies;
	private View head;
	/**
	 * A plain TextView footer that serves as both the load-more button and the no-replies label.
	 */
	private TextView footer;
	private EditText etReply;
	private ReplyAdapter replyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.policy_notice_detail);
		noticeId = getIntent().getStringExtra("noticeId");
		from = getIntent().getStringExtra("from");

		lvReplies = (ListView) findViewById(R.id.notice_replies);
		etReply = (EditText) findViewById(R.id.notice_reply_input);
		head = LayoutInflater.from(this).inflate(R.layout.policy_notice_detail_head, null);
		footer = new TextView(this);
		footer.setPadding(0, 24, 0, 24);
		footer.setGravity(android.view.Gravity.CENTER);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetReplyTask(mPage + 1).execute();
			}
		});
		// Header and footer are added before setAdapter and are not selectable, so item clicks
		// only fire on reply rows.
		lvReplies.addHeaderView(head, null, false);
		lvReplies.addFooterView(footer, null, false);
		replyAdapter = new ReplyAdapter();
		lvReplies.setAdapter(replyAdapter);
		lvReplies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include the header, so the header count is subtracted: with one
				// header, position 1 is comments[0].
				replyTo = comments.get(position - lvReplies.getHeaderViewsCount());
				etReply.setHint(getString(R.string.notice_reply_to, replyTo.getSenderName()));
				etReply.requestFocus();
			}
		});
		lvReplies.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured as final so the dialog's button deletes the row that was long-pressed.
				final PolicyNoticeComment c = comments.get(position - lvReplies.getHeaderViewsCount());
				new AlertDialog.Builder(PolicyNoticeDetail.this)
						.setMessage(R.string.notice_delete_reply)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new DeleteReplyTask(c).execute();
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
		findViewById(R.id.notice_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		load();
	}

	/**
	 * Hides the error, shows loading, and refetches. Used both at start-up and by the reload
	 * button.
	 */
	private void load() {
		findViewById(R.id.notice_error).setVisibility(View.GONE);
		findViewById(R.id.notice_loading).setVisibility(View.VISIBLE);
		new GetDetailTask().execute();
	}

	private void showError() {
		lvReplies.setVisibility(View.GONE);
		findViewById(R.id.notice_loading).setVisibility(View.GONE);
		findViewById(R.id.notice_error).setVisibility(View.VISIBLE);
	}

	private void showNotice() {
		lvReplies.setVisibility(View.VISIBLE);
		findViewById(R.id.notice_loading).setVisibility(View.GONE);
		((TextView) head.findViewById(R.id.notice_title)).setText(notice.getTitle());
		((TextView) head.findViewById(R.id.notice_sender)).setText(notice.getSender());
		((TextView) head.findViewById(R.id.notice_time)).setText(StringUtils.classNoticeTime(notice.getTime()));
		// Null content leaves the header's text view as it was inflated.
		if (notice.getContent() != null) {
			((TextView) head.findViewById(R.id.notice_content)).setText(SmileUtils.getSmiledText(this, notice.getContent()));
		}
		GridView gvImages = (GridView) head.findViewById(R.id.notice_images);
		// ImagesAdapter reads notice directly, so it is only created here, after notice is set.
		gvImages.setAdapter(new ImagesAdapter());
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PolicyNoticeDetail.this, ShowImage2.class);
				intent.putParcelableArrayListExtra(MibabyApplication.Extra.IMAGES, notice.getmImgs());
				intent.putExtra(MibabyApplication.Extra.IMAGE_POSITION, position);
				startActivity(intent);
			}
		});
		((GridView) head.findViewById(R.id.notice_audios)).setAdapter(new AudioAdapter(this, notice.getmAudios()));
	}

	public void statistics(View v) {
		Intent intent = new Intent(this, StatisticsActivity.class);
		intent.putExtra("noticeId", noticeId);
		startActivity(intent);
	}

	public void send(View v) {
		String content = etReply.getText().toString().trim();
		// Sending is ignored until the notice has loaded, because the new comment must carry it.
		if (notice == null) {
			return;
		}
		if (content.length() == 0) {
			Toast.makeText(this, R.string.notice_input_reply, Toast.LENGTH_SHORT).show();
			return;
		}
		PolicyNoticeComment c = new PolicyNoticeComment();
		c.setPolicNotice(notice);
		c.setReplyContent(content);
		// With no reply chosen, the target id is "0"; otherwise the target is the chosen reply's
		// sender.
		c.setReplyerId(replyTo == null ? "0" : replyTo.getSenderId());
		KeyboardUtils.hideKeyboard(this);
		new ReplyTask(c).execute();
	}

	public void back(View v) {
		// Only a launch from a push starts Main on the way out; other callers simply get their
		// screen back.
		if (from != null && from.equals("push")) {
			startActivity(new Intent(this, Main.class));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the on-screen back button, including the
		// push case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AudioAdapter.onPause();
	}

	private class GetDetailTask extends AsyncTask<Void, Object, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			try {
				return ApiClient.getPolicyNoticeDetail(getApp(), noticeId, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result res) {
			// Only code 14000 with a JSON object counts as success. Anything else, including an
			// exception while parsing, falls through to the error panel.
			if (res != null && "14000".equals(res.getCode()) && res.entity instanceof JSONObject) {
				try {
					notice = PolicyNotice.parse((JSONObject) res.entity);
					showNotice();
					// Replies are fetched only after the notice parses, since every reply gets
					// linked back to it.
					new GetReplyTask(1).execute();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			showError();
		}
	}

	private class GetReplyTask extends AsyncTask<Void, Object, Result> {

		int page;

		GetReplyTask(int page) {
			this.page = page;
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				return ApiClient.getPolicyReply(getApp(), noticeId, "", page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result res) {
			// Starts empty, so a payload that is not an array, or one that fails to parse, is
			// treated as a page with no replies.
			ArrayList<PolicyNoticeComment> list = new ArrayList<PolicyNoticeComment>();
			if (res == null) {
				Toast.makeText(PolicyNoticeDetail.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (res.entity instanceof JSONArray) {
				try {
					list = PolicyNoticeComment.parse((JSONArray) res.entity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Page 1 replaces the whole list; it is used at load and after posting. Later pages
			// append, and an empty later page only shows the no-more toast.
			if (page == 1) {
				comments.clear();
			} else if (list.isEmpty()) {
				Toast.makeText(PolicyNoticeDetail.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
			}
			for (PolicyNoticeComment c : list) {
				// deletePolicyReply reads the notice id through the comment.
				c.setPolicNotice(notice);
				comments.add(c);
			}
			// For example, with pages 1 and 2 loaded and page 3 empty, mPage stays 2, so the
			// footer asks for page 3 again.
			if (!list.isEmpty()) {
				mPage = page;
			}
			footer.setText(comments.isEmpty() ? R.string.notice_no_reply : R.string.notice_more_replies);
			replyAdapter.notifyDataSetChanged();
		}
	}

	private class ReplyTask extends AsyncTask<Void, Object, Result> {

		PolicyNoticeComment comment;

		ReplyTask(PolicyNoticeComment comment) {
			this.comment = comment;
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				return ApiClient.replyPolicy(getApp(), comment);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result res) {
			// On code 21001 the input, hint and target are reset, so the next send answers the
			// notice. Page 1 then reloads to show the new reply, which drops any later pages
			// already loaded.
			if (res != null && "21001".equals(res.getCode())) {
				etReply.setText("");
				etReply.setHint(R.string.notice_reply_hint);
				replyTo = null;
				new GetReplyTask(1).execute();
			} else {
				Toast.makeText(PolicyNoticeDetail.this, res == null ? getString(R.string.net_error) : res.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class DeleteReplyTask extends AsyncTask<Void, Object, Result> {

		PolicyNoticeComment comment;

		DeleteReplyTask(PolicyNoticeComment comment) {
			this.comment = comment;
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				return ApiClient.deletePolicyReply(getApp(), comment);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result res) {
			if (res != null && MibabyApplication.DELETE_OK.equals(res.getCode())) {
				// Removed locally rather than reloaded, so the pages already shown are kept.
				comments.remove(comment);
				footer.setText(comments.isEmpty() ? R.string.notice_no_reply : R.string.notice_more_replies);
				replyAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(PolicyNoticeDetail.this, res == null ? getString(R.string.net_error) : res.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	class ImagesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads straight from notice, which showNotice sets before it creates this adapter.
			return notice.getmImgs().size();
		}

		@Override
		public Object getItem(int position) {
			return notice.getmImgs().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v = (ImageView) convertView;
			// New views get a fixed 96dp height and centre-crop scaling; recycled views keep
			// theirs and only have their image replaced.
			if (v == null) {
				v = new ImageView(PolicyNoticeDetail.this);
				v.setScaleType(ImageView.ScaleType.CENTER_CROP);
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						DisplayUtils.Dp2Px(PolicyNoticeDetail.this, 96f)));
			}
			ImageLoader.getInstance().displayImage(notice.getmImgs().get(position).getThumbUrl(), v,
					MibabyApplication.defaultOptions);
			return v;
		}
	}

	class ReplyAdapter extends CommonAdapter<PolicyNoticeComment> {

		ReplyAdapter() {
			// Shares the comments list, so the tasks change it in place and then notify.
			super(PolicyNoticeDetail.this, comments, R.layout.policy_notice_reply_item);
		}

		/**
		 * Rows that ignore a target show only the sender; other rows show sender and target
		 * through notice_reply_from_to. Null content shows as an empty string.
		 */
		@Override
		public void convert(ViewHolder helper, PolicyNoticeComment c) {
			((TextView) helper.getView(R.id.reply_names)).setText(c.ignoreTarget() ? c.getSenderName()
					: getString(R.string.notice_reply_from_to, c.getSenderName(), c.getReplyerName()));
			((TextView) helper.getView(R.id.reply_time)).setText(StringUtils.classNoticeTime(c.getTime()));
			((TextView) helper.getView(R.id.reply_content)).setText(
					c.getReplyContent() == null ? "" : SmileUtils.getSmiledText(PolicyNoticeDetail.this, c.getReplyContent()));
		}
	}
}
