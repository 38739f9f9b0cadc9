/*
 * Loads reading statistics for one notice, named by the "noticeId" extra, and shows them. A
 * GetStatTask fetches the data in the background, and onPostExecute picks one of three panels. The
 * content panel shows the audience, read and unread counts, and a per-school list. The error panel
 * carries a reload button, and the deleted panel marks a removed notice. The reload button starts
 * a new task with the same id.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.StatisticsInfo;
import com.elneto.mibaby.bureau.bean.StatisticsList;

import java.util.List;

import org.json.JSONObject;

public class StatisticsActivity extends BabyActivity {
	private TextView readTextView, unreadTextView, reload;
	private TextView aimTextView;
	private ListView listView;
	private StatisticsInfo info;
	private String noticeId;
	private LinearLayout llContent;
	private RelativeLayout rlError, rlDeleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		noticeId = getIntent().getStringExtra("noticeId");

		initView();
		GetStatTask getStatTask = new GetStatTask();
		getStatTask.execute(noticeId);
	}

	private void initView() {
		aimTextView = (TextView) findViewById(R.id.aim_txt);
		readTextView = (TextView) findViewById(R.id.read_txt);
		unreadTextView = (TextView) findViewById(R.id.unread_txt);
		listView = (ListView) findViewById(R.id.statistics_list);
		llContent = (LinearLayout) findViewById(R.id.llContent);
		rlError = (RelativeLayout) findViewById(R.id.rlError);
		rlDeleted = (RelativeLayout) findViewById(R.id.rlDeleted);
		reload = (TextView) findViewById(R.id.btn_reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is created on each click because an AsyncTask instance can be
				// executed only once.
				GetStatTask getStatTask = new GetStatTask();
				getStatTask.execute(noticeId);
			}
		});
	}

	/**
	 * Runs on the main thread after info has been parsed. Audience types 0, 1 and 2 map to fixed
	 * labels; any other value leaves the label as laid out.
	 */
	public void setView() {
		llContent.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		int type = info.getType();
		if (type == 0) {
			aimTextView.setText("幼儿园");
		} else if (type == 1) {
			aimTextView.setText("幼儿园及老师");
		} else if (type == 2) {
			aimTextView.setText("所有人");
		}
		readTextView.setText(info.getRead() + "");
		// Unread is derived rather than sent: with total 30 and read 12 the screen shows 18.
		unreadTextView.setText((info.getTotal() - info.getRead()) + "");
		StatisticsAdapter adapter = new StatisticsAdapter(
				StatisticsActivity.this, info.getList());
		listView.setAdapter(adapter);
	}

	public void back(View v) {
		finish();
	}

	private class GetStatTask extends AsyncTask<String, Object, Result> {

		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				result = ApiClient.getNoticeStat(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			// "14000" is success and "20005" means the notice was deleted. A null result from a
			// failed request, any other code, or a parse failure shows the error panel.
			if (result != null && result.getCode().equals("14000")) {
				try {
					JSONObject json = (JSONObject) result.entity;
					info = StatisticsInfo.parse(getApp(), json);
					setView();
				} catch (Exception e) {
					e.printStackTrace();
					showError();
				}
			} else if (result != null && result.getCode().equals("20005")) {
				showDeleted();
			} else {
				showError();
			}
		}
	}

	public void showError() {
		llContent.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
		rlDeleted.setVisibility(View.GONE);
	}

	public void showDeleted() {
		llContent.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		rlDeleted.setVisibility(View.VISIBLE);
	}

	/**
	 * Lists one row per school. Rows are recycled through a Holder stored in the view tag, so
	 * findViewById runs only when a row is first inflated.
	 */
	class StatisticsAdapter extends BaseAdapter {
		class Holder {
			TextView schoolName, numCount;
		}

		List<StatisticsList> list;
		Context mContext;

		public StatisticsAdapter(Context context, List<StatisticsList> object) {
			this.mContext = context;
			this.list = object;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			View view = converView;
			Holder holder = null;
			if (view == null) {
				view = LayoutInflater.from(this.mContext).inflate(
						R.layout.list_statistics_item, null);
				holder = new Holder();
				holder.schoolName = (TextView) view
						.findViewById(R.id.school_name);
				holder.numCount = (TextView) view.findViewById(R.id.read_count);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			holder.schoolName.setText(list.get(position).getSchoolName());
			// Shows read over total for that school, for example "12/30".
			holder.numCount.setText(list.get(position).getRead() + "/"
					+ list.get(position).getTotal());
			return view;
		}
	}
}
