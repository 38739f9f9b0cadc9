/*
 * Shows a paged list of policy notices fetched through ApiClient: pulling down reloads page 1, and
 * pulling up appends the next page. Two AsyncTasks share the activity's policyList, adapter and
 * mPage counter. GetNewDataTask resets mPage to 1 and replaces both the list and the adapter.
 * GetMoreDataTask requests page mPage + 1 and advances mPage only when that page has items. Three
 * view-state methods switch between list, empty text and error panel, and both the error panel's
 * reload button and a return from the publish screen call refresh(true).
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.AudioAdapter;
import com.elneto.mibaby.bureau.adapter.PolicyNoticeListAdapter;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.PolicyNotice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 政策公告列表页
 */
public class PolicyNoticeList extends BabyActivity {

	public static final int REQUEST_CODE_DETAIL = 10001;
	public static final int REQUEST_CODE_PUBLISH = 20;

	PullToRefreshListView policyNoticeList;
	PolicyNoticeListAdapter policyNoticeAdapter;
	List<PolicyNotice> policyList = new ArrayList<PolicyNotice>();
	View mPublish;
	private TextView no_policy_notice;
	/**
	 * Holds the last page loaded. For example, after a refresh it is 1, so a pull-up asks for page
	 * 2; if that page has items it becomes 2, and the next pull-up asks for page 3.
	 */
	private int mPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.policy_notice_list);

		policyNoticeList = (PullToRefreshListView) findViewById(R.id.pull2refresh_policy_notice);
		no_policy_notice = (TextView) findViewById(R.id.no_policy_notice);
		// BOTH enables the pull-down and pull-up callbacks below.
		policyNoticeList.setMode(PullToRefreshBase.Mode.BOTH);

		policyNoticeList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refresh(false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetMoreDataTask().execute();
					}
				});

		// The first load uses the full loading view rather than only the pull header.
		refresh(true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is reloaded whatever resultCode the publish screen returns.
		if (REQUEST_CODE_PUBLISH == requestCode) {// 发表政策公告后，刷新整个列表
			refresh(true);
		}
	}

	public void refresh(boolean showProgressDialog) {
		new GetNewDataTask(this, showProgressDialog).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AudioAdapter.onPause();
	}

	public void back(View v) {
		finish();
	}
	
	public void publish(View v){
		Intent intent=new Intent(this, PostPolicyActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PUBLISH);
	}

	private class GetNewDataTask extends
			AsyncTask<Integer, Object, Result> {

		boolean mShowProgressDialog;

		public GetNewDataTask(Context context, boolean hasLoadingView) {
			mShowProgressDialog = hasLoadingView;
		}

		@Override
		protected void onPreExecute() {
			// Only refresh(true) hides the list behind is_getting; a pull-down passes false, so
			// the list stays visible under the pull header.
			if (mShowProgressDialog) {
				policyNoticeList.setVisibility(View.GONE);
				findViewById(R.id.is_getting).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// An exception from doInBackground is delivered here through publishProgress, so the
			// error view is set on the UI thread. onPostExecute then receives null and calls
			// setErrorView again.
			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {
				Exception ex = (Exception) values[0];
				ex.printStackTrace();
				setErrorView();
			}
		}

		@Override
		protected Result doInBackground(Integer... params) {
			try {
				// Resets mPage before the request, so the next pull-up asks for page 2.
				mPage = 1;
				return ApiClient.getPolicyNotice(getApp(), mPage);

			} catch (Exception e) {
				publishProgress(e);
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Result res) {

			// Code 20005 with a non-null entity selects the empty view, and code 14000 with a
			// JSONArray entity is parsed into the list. Any other result, including null, shows
			// the error view.
			if (res != null && res.entity != null
					&& res.getCode().equals("20005")) {
				setNoContent();
			} else if (res != null && res.getCode().equals("14000")
					&& res.entity instanceof JSONArray) {
				try {

					setContent();
					JSONArray jsonArray = (JSONArray) res.entity;
					ArrayList<PolicyNotice> resultList = (ArrayList<PolicyNotice>) PolicyNotice
							.parse(jsonArray);
					if (resultList != null) {
						policyNoticeList.setVisibility(View.VISIBLE);
						policyList.clear();
						policyList.addAll(resultList);

						// A new adapter is built on every full refresh; GetMoreDataTask notifies
						// whichever adapter was set last.
						policyNoticeAdapter = new PolicyNoticeListAdapter(
								PolicyNoticeList.this, policyList);

						policyNoticeList.setAdapter(policyNoticeAdapter);
					}

				} catch (Exception ex) {
					setErrorView();
					ex.printStackTrace();
				}
			} else {
				setErrorView();
			}
			// The pull header is ended and is_getting hidden in every branch.
			policyNoticeList.onRefreshComplete();
			if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE) {
				findViewById(R.id.is_getting).setVisibility(View.GONE);
			}
		}
	}

	public class GetMoreDataTask extends
			AsyncTask<Integer, Object, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			Result result = null;
			try {
				result = ApiClient.getPolicyNotice(getApp(), mPage + 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result res) {
			// The response code is not checked. A failed request shows net_error; a non-array entity
			// gives the same "no more data" toast as an empty page.
			if (res != null && res.entity instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) res.entity;
				try {
					if (jsonArray != null) {
						// mPage advances only when the page has items, so after an empty page with
						// its toast the same page number is requested next time.
						if (jsonArray.length() > 0) {
							policyList.addAll(PolicyNotice.parse(jsonArray));
							mPage++;
							policyNoticeAdapter.notifyDataSetChanged();
						} else {

							Toast.makeText(PolicyNoticeList.this,
									R.string.no_more_data, Toast.LENGTH_SHORT)
									.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(PolicyNoticeList.this, res == null ? R.string.net_error : R.string.no_more_data,
						Toast.LENGTH_SHORT).show();
			}
			policyNoticeList.onRefreshComplete();
		}
	}

	/**
	 * Hides the list, the loading view and the empty text. The reload listener is set again on
	 * every call, replacing the previous one, and it hides the panel and reloads with the loading
	 * view.
	 */
	public void setErrorView() {
		policyNoticeList.setVisibility(View.GONE);
		findViewById(R.id.is_getting).setVisibility(View.GONE);
		findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
		no_policy_notice.setVisibility(View.GONE);
		findViewById(R.id.webview_error)
				.findViewById(R.id.btn_reload)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						findViewById(R.id.webview_error).setVisibility(
								View.GONE);

						refresh(true);
					}
				});
	}

	/**
	 * setNoContent, setContent and setErrorView each set all four views, so exactly one of the
	 * list, the empty text and the error panel is visible, with the loading view hidden.
	 */
	public void setNoContent() {
		policyNoticeList.setVisibility(View.GONE);
		findViewById(R.id.is_getting).setVisibility(View.GONE);
		findViewById(R.id.webview_error).setVisibility(View.GONE);
		no_policy_notice.setVisibility(View.VISIBLE);
	}

	public void setContent() {
		policyNoticeList.setVisibility(View.VISIBLE);
		findViewById(R.id.is_getting).setVisibility(View.GONE);
		findViewById(R.id.webview_error).setVisibility(View.GONE);
		no_policy_notice.setVisibility(View.GONE);
	}
}
