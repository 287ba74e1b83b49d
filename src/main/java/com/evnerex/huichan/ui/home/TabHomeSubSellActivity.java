/*
 * Shows a pull-to-refresh list of goods from an auction search whose filter values come from the
 * "bundle" extra of the launching intent. initBeforeData reads those filters, and initAfterData
 * attaches GoodsInfoAdapter to mList and requests page 1. Pull-to-refresh and load-more call
 * loadData again. loadData posts the filters with an MD5 ApiKey, parses body.resultlist with Gson
 * and hands the list to a Handler that updates mList and the list view on the UI thread. Tapping a
 * row opens ProductDetailsActivity, and an id and price it returns update the matching row in
 * place.
 */
package com.evnerex.huichan.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.GoodsInfoAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.GoodsInfo;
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

public class TabHomeSubSellActivity extends BaseActivity {
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	@ViewInject(R.id.title)
	TextView title;
	private GoodsInfoAdapter mAdapter;
	/**
	 * The list handed to GoodsInfoAdapter; every change to it (handler, onActivityResult) is
	 * followed by notifyDataSetChanged rather than a new adapter.
	 */
	private ArrayList<GoodsInfo> mList = new ArrayList<GoodsInfo>();
	private String name = "";
	private String companyId = "";
	private String typeid = "";
	private String date = "";
	private String status;
	private String periodId = "";
	private String isTuan = "";
	private String pingXiang = "";
	/**
	 * Row position taken from the bundle; setListViewPos scrolls to it after each refresh.
	 */
	private int index;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_sub_sell);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		// The launching intent must carry a Bundle extra named "bundle": getBundleExtra returns
		// null otherwise and each of these reads would throw.
		title.setText(getIntent().getBundleExtra("bundle").getString("title"));
		index = getIntent().getBundleExtra("bundle").getInt("index");
		name = getIntent().getBundleExtra("bundle").getString("name");
		companyId = getIntent().getBundleExtra("bundle").getString("companyId");
		typeid = getIntent().getBundleExtra("bundle").getString("typeid");
		date = getIntent().getBundleExtra("bundle").getString("date");
		status = getIntent().getBundleExtra("bundle").getString("status");
		periodId = getIntent().getBundleExtra("bundle").getString("periodId");
		isTuan = getIntent().getBundleExtra("bundle").getString("isTuan");
		pingXiang = getIntent().getBundleExtra("bundle").getString("pingXiang");

		// Missing keys come back as null; they become "" so loadData sends empty parameters and
		// the ApiKey concatenation does not pick up the text "null".
		if (name == null)
			name = "";
		if (companyId == null)
			companyId = "";
		if (typeid == null)
			typeid = "";
		if (date == null)
			date = "";
		if (status == null)
			status = "";
		if (periodId == null)
			periodId = "";
		if (isTuan == null)
			isTuan = "";
		if (pingXiang == null)
			pingXiang = "";

	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.size() > 0) {
					int index = position;
					// List positions count header views, so with one header a tap at position 3
					// maps to mList index 2.
					int header = mListView.getHeaderViewsCount();
					if (header > 0) {
						index = position - header;
					}
					if (index < mList.size()) {
						Bundle b = new Bundle();
						b.putSerializable("data", mAdapter.getItem(index));
						// Request code 1; the detail screen's result arrives in onActivityResult,
						// which does not check the code.
						startActivityFor(ProductDetailsActivity.class, b, 1);

					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result with extras is used: every row whose auctionId equals the returned id and
		// whose price differs takes the new price, and the adapter is notified once, only if some
		// row changed.
		if (data != null && data.getExtras() != null) {
			String id = data.getExtras().getString("id");
			String price = data.getExtras().getString("price");
			Log.i("onActivityResult", price + " " + id);
			boolean isNotify = false;
			for (GoodsInfo goodsInfo : mList) {
				if (id.equals(goodsInfo.auctionId) && !price.equals(goodsInfo.price)) {
					goodsInfo.price = price;
					isNotify = true;
				}
			}
			if (isNotify) {
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	protected void initAfterData() {
		if (mAdapter == null)
			mAdapter = new GoodsInfoAdapter(this, mList, R.layout.home_item_new_goods_sell);
		mListView.setAdapter(mAdapter);
		loadData(1, true);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {
				// Next page from rows already held at 100 per page: 0 rows asks for page 1, 200
				// rows asks for page 3.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void loadData(int page, final boolean isRefresh) {
		final Handler handler = new Handler() {

			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// what == 1 carries the parsed list; any other value is a failure and its obj is
				// not read.
				if (msg.what == 1) {
					// The cast relies on Gson building an ArrayList when asked for a List type.
					ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>) msg.obj;
					// A refresh replaces the rows and stamps the refresh time; a load-more appends
					// to what is already there.
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (GoodsInfo goodsInfo : list) {
						mList.add(goodsInfo);
					}
					mAdapter.notifyDataSetChanged();
					// For exactly 100 rows the calls run with true and then false; for fewer rows,
					// an empty page included, only true is passed.
					if (list.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else {
						if (list.size() == 100) {
							mListView.onLoadingMoreComplete(false);
						}
					}
					// A refresh (the first load included) goes to the index from the launching
					// bundle; a load-more keeps the user's place.
					if (isRefresh) {
						setListViewPos(index, mListView);
					}
				} else {
					// On failure both the refresh and load-more indicators are ended and an error
					// toast is shown; mList keeps its old rows.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doSearchAuctions.json";
		reqParams.put("Param1", name);
		reqParams.put("Param2", companyId);
		reqParams.put("Param3", typeid);
		reqParams.put("Param4", date);
		reqParams.put("Param5", status);
		reqParams.put("Param6", periodId);
		reqParams.put("Param7", isTuan);
		reqParams.put("Param8", pingXiang);

		// ApiKey is the MD5 of a fixed prefix followed by the eight filter values in the same
		// order as Param1 to Param8, so changing or reordering a parameter needs the same change
		// in this string.
		reqParams.put("ApiKey",
				MD5.md5("API_SALT_PLACEHOLDER" + name + companyId + typeid + date + status + periodId + isTuan + pingXiang));
		reqParams.put("page", page);
		// The 100 rows per page must match the 100 used in onLoadingMore and in the handler's
		// page-size checks.
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");
		Log.i(TabHomeSubSellActivity.this.getClass().getSimpleName(), reqParams + "");
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// Each request sends one Message, from onSuccess or onFailure. An empty body is sent
			// as a failure (what = -1).
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						// Expects {"body":{"resultlist":[...]}}; a missing key throws
						// JSONException, which the catch turns into a what = -1 message.
						JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
						Gson gson = new Gson();
						List<GoodsInfo> list = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(),
								new TypeToken<List<GoodsInfo>>() {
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.i("responseBody", "" + statusCode + " " + error);
				msg.what = -1;
				// The Throwable's message is stored in obj, but the handler's failure branch only
				// resets the list view and shows the toast.
				msg.obj = error.getMessage();
				handler.sendMessage(msg);

			}
		});

	}

	@Override
	public void back(View view) {
		// Closes the screen without setting a result.
		finish();
	}
}
