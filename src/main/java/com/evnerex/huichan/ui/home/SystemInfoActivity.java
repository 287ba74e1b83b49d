/*
 * Shows the signed-in member's system messages in a pull-to-refresh list and marks a message read
 * when it is tapped. loadData posts a paged search of 100 rows per page, parses body.resultlist
 * with Gson in the HTTP callback, and hands the list to a Handler that refreshes or appends to
 * mList, which the adapter displays. Tapping an unread entry calls setSysMsgRead, whose Handler
 * flips hasRead on matching entries once the server reports status 0. Both requests take the user
 * id from curUser, so it must be loaded before either runs.
 */
package com.evnerex.huichan.ui.home;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.SystemInfoAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.SystemInfo;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 系统消息类
 */
public class SystemInfoActivity extends BaseActivity {

	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input)
	View search_input;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.viewRht)
	View viewRht;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;

	/**
	 * Built over mList itself, so changes to mList appear once notifyDataSetChanged is called.
	 */
	private SystemInfoAdapter mAdapter;
	/**
	 * Backing rows for the list: cleared on refresh, appended to on load-more, and searched by
	 * messageId when a message is marked read.
	 */
	private ArrayList<SystemInfo> mList;

	private int curPosition;
	private Member curUser;

	/**
	 * Entry from the most recent tap.
	 */
	private SystemInfo sysInfo;

	@Override
	protected void setMainLayout() {
		this.setContentView(R.layout.activity_sys_info);
	}

	@Override
	protected void initBeforeData() {
		title.setText("系统消息");
		mList = new ArrayList<SystemInfo>();

		viewLft.setVisibility(View.VISIBLE);
		viewRht.setVisibility(View.INVISIBLE);

		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);

		title.setVisibility(View.VISIBLE);

		// Member restored from object.dat; its user id becomes Param1 and part of the ApiKey in
		// both requests.
		curUser = (Member) Common
				.getObject("object.dat", mContext);
	}

	@Override
	protected void initEvents() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (mList.size() > 0) {
					// Click positions count header views, so they are subtracted: with one header,
					// position 3 maps to mList index 2.
					int index = arg2;
					int header = mListView.getHeaderViewsCount();
					if (header > 0) {
						index = arg2 - header;
					}
					// Taps on rows past the data, such as a footer, are ignored.
					if (index < mList.size()) {
						sysInfo = mAdapter.getItem(index);
						curPosition = index;
						// "0" marks an unread message; entries already read make no network call.
						if ("0".equals(sysInfo.hasRead)) {
							setSysMsgRead(curUser.getUserid(), sysInfo.messageId);
						}
					}
				}

			}
		});

	}

	@Override
	protected void initAfterData() {
		if (mAdapter == null)
			mAdapter = new SystemInfoAdapter(SystemInfoActivity.this, mList,
					R.layout.system_item);
		mListView.setAdapter(mAdapter);

		// The first page is loaded as a refresh, so it replaces any existing rows.
		loadData(1, true);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {// 下拉刷新
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {// 上拉加载更多
				// The next page follows from the rows already loaded at 100 per page: 200 rows
				// give page 3.
				int pageIndex = (mList.size() / 100) + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}

		});

	}

	@Override
	public void back(View view) {
		finish();
	}

	private void loadData(final int page, final boolean isRefresh) {
		// Created on the calling UI thread, so handleMessage runs there and may touch mList and
		// the views; isRefresh is captured for each request.
		Handler handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 1) {

					ArrayList<SystemInfo> list = (ArrayList<SystemInfo>) msg.obj;
					if (isRefresh) {
						mList.clear();
						// Only a refresh clears the list and ends the pull-down indicator;
						// load-more keeps the existing rows.
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (SystemInfo info : list) {
						mList.add(info);
					}
					mAdapter.notifyDataSetChanged();

					if (list.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}

					// A page shorter than 100 passes true and a full page of exactly 100 passes
					// false; the check just above has already passed true for any non-empty page.
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else if (list.size() == 100) {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					// On error mList keeps its rows, both refresh and load-more states end, and a
					// toast is shown.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+ "sysMsgSearch.json";
		reqParams.put("Param1", curUser.getUserid());
		// ApiKey is the MD5 of a fixed prefix followed by the user id, the same value sent as
		// Param1.
		reqParams.put("ApiKey",
				MD5.md5("API_SALT_PLACEHOLDER"
						+ curUser.getUserid()));
		reqParams.put("page", page);
		// Must match the 100 used for the page math in onLoadingMore and for the full-page test in
		// the handler.
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request; whichever callback fires fills it and sends it once.
			Message msg = new Message();

			@Override
			public void onSuccess(int code, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				// A missing or empty body goes to the error branch with no message text.
				if (responseBody != null && responseBody.length > 0) {
					try {
						// Expects JSON with body.resultlist; a missing key or malformed text
						// throws and is reported as an error.
						JSONObject jsonObject = new JSONObject(new String(
								responseBody)).getJSONObject("body");
						Gson gson = new Gson();
						List<SystemInfo> list = gson.fromJson(
								jsonObject.getJSONArray("resultlist")
										.toString(),
								new TypeToken<List<SystemInfo>>() {
								}.getType());
						msg.what = 1;
						msg.obj = list;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e.getMessage();
						handler.sendMessage(msg);
					}
				} else {
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] header, byte[] responseBody,
					Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});

	}
	
	/**
	 * Tells the server a message was read and, once head.status comes back 0, marks every mList
	 * entry with that messageId as read.
	 */
	private void setSysMsgRead(final String userId,final String messageId) {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Only status 0 changes the list; any other status, or -1 from an error, is
				// ignored without a toast.
				if (msg.what == 0) {

					for (SystemInfo info : mList) {
						if (messageId.equals(info.messageId)) {
							info.hasRead = "1";//表示已读
						}
					}
					
					mAdapter.notifyDataSetChanged();
					
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+ "setSysMsgRead.json";
		reqParams.put("Param1", userId);
		reqParams.put("Param2", messageId);
		// ApiKey hashes the fixed prefix, the user id and the message id in the order they are
		// sent.
		reqParams.put(
				"ApiKey",
				MD5.md5("API_SALT_PLACEHOLDER" + userId
						+ messageId));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int code, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				// With an empty body no message is sent, so the handler never runs.
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject jsonObject = new JSONObject(new String(
								responseBody)).optJSONObject("head");

						// optInt gives 0 when status is absent, and a missing head throws inside
						// the try, which reports -1.
						int status = jsonObject.optInt("status");
						msg.what = status;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e.getMessage();
						handler.sendMessage(msg);
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] header, byte[] responseBody,
					Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});

	}
}
