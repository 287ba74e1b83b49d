/*
 * Shows exhibition goods whose name matches a search term, in 100-row pages. The term comes from
 * the "name" entry of the "bundle" extra. Each page is requested from
 * doSearchExhibitionGoods.json, parsed on the HTTP callback and handed to a Handler that updates
 * the list. Pull-to-refresh reloads page 1 and replaces the list; load-more appends the next page.
 * A tapped row opens GoodsDetailsActivity with that GoodsInfo as "data".
 */
package com.evnerex.huichan.ui.exhibition;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.GoodsInfoOnePriceAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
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
 * 搜索结果 for the exhibition goods: the goods of every exhibition (doSearchExhibitionGoods.json)
 * whose name matches the "name" of the "bundle" extra, like its siblings PublicSearchResultActivity
 * and PublicSearchResultSellActivity. A row opens GoodsDetailsActivity.
 */
public class PublicSearchResultExhibitionActivity extends BaseActivity {

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	private ArrayList<GoodsInfo> mList = new ArrayList<GoodsInfo>();
	private GoodsInfoOnePriceAdapter mAdapter;

	/**
	 * Never null after initBeforeData, because it is sent as Param5 and hashed into ApiKey.
	 */
	private String name = "";

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_sub_sell);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		title.setText("搜索结果");
		// The caller must pass the "bundle" extra; without it getBundleExtra returns null and this
		// line throws.
		name = getIntent().getBundleExtra("bundle").getString("name");
		if (name == null)
			name = "";
	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.size() > 0) {
					// ListView positions count the pull-to-refresh header, so with one header
					// view, position 1 is mList index 0.
					int index = position;
					int header = mListView.getHeaderViewsCount();
					if (header > 0) {
						index = position - header;
					}
					// Stops taps on the footer: with 1 header and 3 goods, the footer is at
					// position 4, which gives index 3, not below 3, so nothing opens.
					if (index < mList.size()) {
						Bundle b = new Bundle();
						b.putSerializable("data", mAdapter.getItem(index));
						startActivity(GoodsDetailsActivity.class, b);
					}
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		if (mAdapter == null)
			mAdapter = new GoodsInfoOnePriceAdapter(this, mList, R.layout.home_item_new_goods);
		mListView.setAdapter(mAdapter);
		loadData(1, true);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {
				// Assumes every loaded page was full: with 200 rows loaded, 200 / 100 + 1 asks for
				// page 3. The 100 must match "rows" and the check in handleMessage.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});
	}

	private void loadData(int page, final boolean isRefresh) {
		// Created on the UI thread, so handleMessage runs there and may touch mList and the views.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>) msg.obj;
					// A refresh empties the list only once the new page has arrived, so the old
					// rows stay visible while it loads.
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (GoodsInfo info : list) {
						mList.add(info);
					}
					mAdapter.notifyDataSetChanged();
					// A page shorter than 100 rows is taken as the last one, and the footer hides;
					// a full page keeps it offering more.
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					// On failure both pull-to-refresh and load-more are ended, and the footer
					// stays shown so the user can try again.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};

		RequestParams params = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doSearchExhibitionGoods.json";
		params.put("Param1", "");
		params.put("Param2", "");
		params.put("Param3", "");
		params.put("Param4", "");
		params.put("Param5", name);
		// ApiKey is the MD5 of a fixed prefix followed by the search name, so it changes with
		// every search term.
		params.put("ApiKey", MD5.md5("YOUR_API_SALT" + name));
		params.put("page", page);
		params.put("rows", 100);
		params.put("sort", "createDate");
		params.put("order", "desc");
		AsyncHttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Expects a response of the form {"body": {"resultlist": [...]}}; any other
					// shape throws and ends in the error branch.
					JSONObject body = new JSONObject(new String(responseBody)).getJSONObject("body");
					msg.obj = new Gson().fromJson(body.getJSONArray("resultlist").toString(),
							new TypeToken<List<GoodsInfo>>() {
							}.getType());
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void back(View v) {
		finish();
	}
}
