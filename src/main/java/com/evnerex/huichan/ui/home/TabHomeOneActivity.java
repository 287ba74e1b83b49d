/*
 * Shows two server lists in one pull-to-refresh view and switches between them with two tabs. The
 * type field picks the source: 0 uses mList with ArticleAdapter, filled by loadData from
 * doSearchAuctionsForCompanyType, and 1 uses mTypeList with ArticleTypeAdapter, filled by
 * loadDataByType from goodsTypeSearch. initViewData swaps the adapter and reloads page 1 for the
 * current type, and the refresh listener sends pull-down and load-more to the loader that matches
 * type. Each loader posts a request for 100 rows, parses body.resultlist with Gson in the
 * callback, and hands it to a Handler that updates the list on the UI thread. Only type 0 rows
 * open a detail screen when tapped.
 */
package com.evnerex.huichan.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.ArticleAdapter;
import com.evnerex.huichan.adapter.ArticleTypeAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 竞卖类
 */
public class TabHomeOneActivity extends BaseActivity {

	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.header)
	View header;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	@ViewInject(R.id.tab1)
	View tab1;
	@ViewInject(R.id.tab1_name)
	TextView tab1_name;
	@ViewInject(R.id.tab2)
	View tab2;
	@ViewInject(R.id.tab2_name)
	TextView tab2_name;

	@ViewInject(R.id.home_type_left)
	View home_type_left;
	@ViewInject(R.id.home_type_right)
	View home_type_right;

	private ArticleAdapter mAdapter;
	private ArrayList<ArticleInfo> mList;

	/**
	 * Filter values sent as Param1 to Param4 of the auction search and joined in that order into
	 * its ApiKey.
	 */
	String name = "";
	String companyName = "";
	String date = "";
	String status = "";

	/**
	 * Current tab: 0 for the auction list, 1 for the type list. The item, refresh and load-more
	 * listeners and initViewData all read it.
	 */
	private int type = 0;

	/**
	 * Created on the first switch to tab 2 and reused after that.
	 */
	private ArticleTypeAdapter mTypeAdapter;
	private ArrayList<ArticleTypeInfo> mTypeList;

	@Override
	protected void setMainLayout() {
		this.setContentView(R.layout.activity_home_list);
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
		// Tab 1 starts highlighted, matching the initial type 0.
		header.setVisibility(View.GONE);
		home_type_right.setVisibility(View.GONE);
		home_type_left.setVisibility(View.VISIBLE);
		tab1_name.setTextColor(getResources().getColor(R.color.white));
		title.setText("");
		mList = new ArrayList<ArticleInfo>();
		mTypeList = new ArrayList<ArticleTypeInfo>();

	}

	@Override
	protected void initEvents() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (mList.size() > 0) {
					int index = arg2;
					// Header views are subtracted: with one header, position 3 is index 2.
					int header = mListView.getHeaderViewsCount();
					if (header > 0) {
						index = arg2 - header;
					}

					// Taps do nothing on the type list. On the auction list, the tapped row's
					// lastPeriodId is passed as companyId and the row itself as data.
					if (index < mList.size() && type == 0) {
						Bundle b = new Bundle();
						b.putInt("type", type);
						b.putString("companyId",
								mAdapter.getItem(index).lastPeriodId);
						b.putSerializable(
								"data",
								type == 0 ? (Serializable) mAdapter
										.getItem(index)
										: (Serializable) mTypeAdapter
												.getItem(index));
						startActivity(TabHomeSubSellActivity.class, b);
					}

				}

			}
		});

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {// 下拉刷新
				if (type == 0) {
					loadData(1, true);
				} else if (type == 1) {
					loadDataByType(1, true);
				}
			}

			@Override
			public void onLoadingMore() {// 上拉加载更多
				// Each tab pages by its own list size at 100 rows per page: 200 loaded rows give
				// page 3.
				int pageIndex = (mList.size() / 100) + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				if (type == 0) {
					loadData(pageIndex, false);
				} else if (type == 1) {
					loadDataByType((mTypeList.size() / 100) + 1, false);
				}
			}

		});

		tab1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// type must be set before initViewData, which branches on it to choose the adapter
				// and the loader.
				type = 0;
				initViewData();

				// The selected tab turns orange with white text and the other turns gray with
				// black text.
				tab1.setBackgroundResource(R.drawable.orange);
				tab1_name.setTextColor(getResources().getColor(R.color.white));
				tab2.setBackgroundResource(R.drawable.gray);
				tab2_name.setTextColor(getResources().getColor(R.color.t_black));
			}
		});

		tab2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				type = 1;

				initViewData();

				tab2.setBackgroundResource(R.drawable.orange);
				tab2_name.setTextColor(getResources().getColor(R.color.white));
				tab1.setBackgroundResource(R.drawable.gray);
				tab1_name.setTextColor(getResources().getColor(R.color.t_black));
			}
		});

	}

	@Override
	protected void initAfterData() {
		// Loads page 1 for the initial tab.
		initViewData();
	}

	/**
	 * Rebinds the list view to the adapter for the current type and reloads page 1 as a refresh.
	 * On switching back, the rows kept from before show until the new page replaces them.
	 */
	private void initViewData() {

		if (type == 0) {
			if (mAdapter == null)
				mAdapter = new ArticleAdapter(TabHomeOneActivity.this, mList,
						R.layout.home_item_new);
			mListView.setAdapter(mAdapter);
			loadData(1, true);
		} else if (type == 1) {
			if (mTypeAdapter == null)
				mTypeAdapter = new ArticleTypeAdapter(TabHomeOneActivity.this,
						mTypeList, R.layout.home_item_new);
			mListView.setAdapter(mTypeAdapter);
			loadDataByType(1, true);
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	public void more(View view) {

	}

	private void loadData(final int page, final boolean isRefresh) {
		// Bound to the UI thread that calls loadData. It writes only to mList and mAdapter, so a
		// reply that arrives after a tab switch still updates the auction list even when it is not
		// on screen.
		Handler handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 1) {

					ArrayList<ArticleInfo> articleList = (ArrayList<ArticleInfo>) msg.obj;
					// A refresh replaces the rows and ends the pull-down; load-more appends.
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (ArticleInfo article : articleList) {
						mList.add(article);
					}
					mAdapter.notifyDataSetChanged();

					if (articleList.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}

					// A full page of exactly 100 passes false and shorter pages pass true; the
					// non-empty check above has already passed true.
					if (articleList.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else if (articleList.size() == 100) {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					// On error the rows stay, both refresh states end, and a toast reports it.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+ "doSearchAuctionsForCompanyType.json";
		reqParams.put("Param1", name);
		reqParams.put("Param2", companyName);
		reqParams.put("Param3", date);
		reqParams.put("Param4", status);
		// ApiKey is the MD5 of a fixed prefix followed by the four filter values, in the order
		// they are sent.
		reqParams.put(
				"ApiKey",
				MD5.md5("API_SALT_PLACEHOLDER" + name
						+ companyName + date + status));
		reqParams.put("page", page);
		// Page size 100 must match the page math in onLoadingMore and the full-page test in the
		// handler.
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int code, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				// A missing or empty body is reported as an error with no message text.
				if (responseBody != null && responseBody.length > 0) {
					try {
						// Expects body.resultlist; a missing key or malformed JSON throws and is
						// reported as an error.
						JSONObject jsonObject = new JSONObject(new String(
								responseBody)).getJSONObject("body");
						Gson gson = new Gson();
						List<ArticleInfo> list = gson.fromJson(
								jsonObject.getJSONArray("resultlist")
										.toString(),
								new TypeToken<List<ArticleInfo>>() {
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
	 * Follows the same flow as loadData for the type list, but writes only to mTypeList and
	 * mTypeAdapter and requests by the stored account instead of by filters.
	 */
	private void loadDataByType(final int page, final boolean isRefresh) {
		Handler handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 1) {

					ArrayList<ArticleTypeInfo> typeList = (ArrayList<ArticleTypeInfo>) msg.obj;
					if (isRefresh) {
						mTypeList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (ArticleTypeInfo typeInfo : typeList) {
						mTypeList.add(typeInfo);
					}
					mTypeAdapter.notifyDataSetChanged();

					if (typeList.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}

					if (typeList.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else if (typeList.size() == 100) {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					mTypeAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+ "goodsTypeSearch.json";

		// The user id comes from the account preference, not from a stored member object.
		String userid = SharedPreferenceUtil.getString(mContext,
				"account");
		// This local shadows the type field, so the tab value is not what goes out as Param2.
		String type = "";
		reqParams.put("Param1", userid);
		reqParams.put("Param2", type);
		// ApiKey hashes the fixed prefix, the user id and the Param2 value, in the order they are
		// sent.
		reqParams.put(
				"ApiKey",
				MD5.md5("API_SALT_PLACEHOLDER" + userid
						+ type));
		reqParams.put("page", page);
		reqParams.put("rows", 100);
		reqParams.put("sort", "");
		reqParams.put("order", "asc");

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request; whichever callback fires fills it and sends it once.
			Message msg = new Message();

			@Override
			public void onSuccess(int code, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject jsonObject = new JSONObject(new String(
								responseBody)).getJSONObject("body");
						Gson gson = new Gson();
						List<ArticleTypeInfo> list = gson
								.fromJson(
										jsonObject.getJSONArray("resultlist")
												.toString(),
										new TypeToken<List<ArticleTypeInfo>>() {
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

}
