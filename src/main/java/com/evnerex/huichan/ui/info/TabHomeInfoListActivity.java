/*
 * A single tab page: a pull-to-refresh list of news items, each of which opens InfoDetailActivity
 * when tapped. It fills the BaseActivity hooks: initBeforeData creates the list, initEvents wires
 * taps, and initAfterData builds the adapter, loads page 1 and wires refresh and load-more.
 * loadData posts newsSearch.json and parses each element of the response's data array with Gson.
 * It then sends the list in a Message to a Handler that replaces or appends to mList, which the
 * adapter shares.
 */
package com.evnerex.huichan.ui.info;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.NewsInfoAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.model.NewsInfo;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.MD5;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class TabHomeInfoListActivity extends BaseActivity {

	/**
	 * Shared with mAdapter. It must exist before initAfterData builds the adapter around it.
	 */
	private ArrayList<NewsInfo> mList;

	private NewsInfoAdapter mAdapter;

	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;

	@Override
	protected void setMainLayout() {
		this.setContentView(R.layout.activity_home_info_list);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initBeforeData() {
		mList = new ArrayList<NewsInfo>();
	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mList.size() > 0) {
					// Header rows shift positions, so they are subtracted before indexing mList.
					int header = mListView.getHeaderViewsCount();// head数
					if (header > 0) {
						position = position - header;
					}
					if (position < mList.size()) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", mList.get(position));
						// Passes the item under "data", the key InfoDetailActivity reads.
						startActivity(InfoDetailActivity.class, bundle);
					}
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		if (mAdapter == null) {
			mAdapter = new NewsInfoAdapter(this, mList,
					R.layout.home_item_new_info);
		}

		mListView.setAdapter(mAdapter);
		loadData(1, true);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {
				// The next page number comes from the rows held at 100 per page. For example, 200
				// rows asks for page 3.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});
	}

	/**
	 * 返回
	 */
	@Override
	public void back(View v) {
		this.finish();
	}

	public void more(View v) {

	}

	private void loadData(int pageIndex, final boolean isRefresh) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ArrayList<NewsInfo> list = (ArrayList<NewsInfo>) msg.obj;

					// A refresh replaces the rows, and a load-more appends to them.
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());// 更新刷新时间值
					}

					for (NewsInfo data : list) {
						mList.add(data);
					}

					mAdapter.notifyDataSetChanged();
					if (list.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}

					// Fewer than 100 rows passes true, and exactly 100 passes false, matching the
					// fixed rows value.
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else if (list.size() == 100) {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());// 更新刷新时间值
					mListView.onLoadingMoreComplete(false);
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = baseUrl + "newsSearch.json";

		// typeId is a fixed empty string, so neither the request nor its ApiKey varies between
		// instances.
		String typeId = "";

		reqParams.put("Param1", typeId);
		reqParams.put("ApiKey", MD5.md5("aplus_mobile_#@*" + typeId));
		reqParams.put("page", pageIndex);
		reqParams.put("rows", 100);
		// Sorted by postTime, newest first, whereas NewsFragment sorts on createDate.
		reqParams.put("sort", "postTime");
		reqParams.put("order", "desc");

		AsyncHttpUtil.post(url, reqParams,
				new AsyncHttpResponseHandler() {
					private Message msg = new Message();

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");

						try {
							if (responseBody != null && responseBody.length > 0) {
								// Expects a top-level data array and parses each element with Gson
								// on its own. A missing key or a bad element reaches the catch and
								// is sent as what=-1.
								JSONArray data = new JSONObject(new String(responseBody)).getJSONArray("data");
								ArrayList<NewsInfo> newsList = new ArrayList<NewsInfo>();

								for (int i = 0; i < data.length(); i++) {
									JSONObject newsObj = data.getJSONObject(i);
									newsList.add(new Gson().fromJson(newsObj.toString(), NewsInfo.class));
								}
								msg.what = 1;
								msg.obj = newsList;
								handler.sendMessage(msg);
							} else {
								msg.what = -1;
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e.getMessage();
							handler.sendMessage(msg);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failure is also sent as what=-1, which ends both the refresh and the
						// load-more states.
						Log.i("responseBody", statusCode + " " + error);
						msg.what = -1;
						msg.obj = error.getMessage();
						handler.sendMessage(msg);
					}
				});
	}

}
