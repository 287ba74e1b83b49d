/*
 * Shows a pull-to-refresh list of items from the by-period auction search, with the header, both
 * type buttons and the title hidden. initAfterData attaches ProductOnSellingSubListAdapter to
 * mList and loads page 1; refresh reloads page 1 and load-more asks for the page after the rows
 * already held. loadData posts four filter fields with an MD5 ApiKey and parses body.resultlist
 * with Gson. The parsed list goes to a UI-thread Handler, and the same JSON text is then passed to
 * FileManager.saveStr2File.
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
import com.evnerex.huichan.adapter.ProductOnSellingSubListAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.ProductOnSellingInfo;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.FileManager;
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

public class TabHomeTwoActivity extends BaseActivity {
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.header)
	View header;
	@ViewInject(R.id.tab1)
	View tab1;
	@ViewInject(R.id.tab2)
	View tab2;
	@ViewInject(R.id.home_type_left)
	View home_type_left;
	@ViewInject(R.id.home_type_right)
	View home_type_right;
	private ArrayList<ProductOnSellingInfo> mList;
	private ProductOnSellingSubListAdapter mAdapter;
	/**
	 * These four filters are only assigned here, so every request sends them as empty strings.
	 */
	private String name = "";
	private String companyname = "";
	private String begindate = "";
	private String status = "";

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_home_list);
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
		header.setVisibility(View.GONE);
		home_type_left.setVisibility(View.GONE);
		home_type_right.setVisibility(View.GONE);
		title.setText("");
		// mList must exist before initAfterData, which passes it to the adapter's constructor.
		mList = new ArrayList<>();

	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("mListView", mList.size() + " ");
				if (mList.size() > 0) {
					int index = position;
					// Header views count in the position, so their number is subtracted before the
					// index is checked against mList.
					int header = mListView.getHeaderViewsCount();
					if (header > 0) {
						index = position - header;
					}
					Log.i("mListView", mList.size() + " " + index + " " + header);
					if (index < mList.size()) {
						Bundle b = new Bundle();
						b.putInt("type", 2);
						b.putString("periodId", "");
						b.putSerializable("data", mAdapter.getItem(index));
					}
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		if (mAdapter == null) {
			mAdapter = new ProductOnSellingSubListAdapter(this, mList, R.layout.home_item_new_sell_sub_list);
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
				// Next page from rows held at 100 per page: 100 rows asks for page 2.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});
	}

	@Override
	public void back(View view) {
		finish();
	}

	public void more(View view) {

	}
	private void loadData(int page, final boolean isRefresh) {
		// Handler() binds to the looper of the calling thread, here the UI thread, so
		// handleMessage may update mList and the views.
		final Handler handler = new Handler() {

			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ArrayList<ProductOnSellingInfo> sellList = (ArrayList<ProductOnSellingInfo>) msg.obj;
					Log.i("sell", "" + sellList.size());
					// A refresh clears the rows and stamps the refresh time; a load-more appends.
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (ProductOnSellingInfo sellingInfo : sellList) {
						mList.add(sellingInfo);
					}
					mAdapter.notifyDataSetChanged();
					// For exactly 100 rows onLoadingMoreComplete runs with true and then false;
					// for fewer rows, an empty page included, only true is passed.
					if (sellList.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}
					if (sellList.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else {
						if (sellList.size() == 100) {
							mListView.onLoadingMoreComplete(false);
						}
					}
				} else {
					// On failure both indicators are ended and an error toast is shown; existing
					// rows stay.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doSearchAuctionsByPeriod.json";
		reqParams.put("Param1", name);
		reqParams.put("Param2", companyname);
		reqParams.put("Param3", begindate);
		reqParams.put("Param4", status);
		// ApiKey is the MD5 of a fixed prefix followed by the four values in Param1 to Param4
		// order; a parameter change needs the same change here.
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + name + companyname + begindate + status));
		reqParams.put("page", page);
		// 100 rows sorted by startDate newest first; the 100 must match the paging checks in
		// onLoadingMore and the handler.
		reqParams.put("rows", 100);
		reqParams.put("sort", "startDate");
		reqParams.put("order", "desc");
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// Each loadData call builds a new response handler and with it one Message, sent from
			// onSuccess or onFailure.
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject obj = new JSONObject(new String(responseBody));
						Gson gson = new Gson();
						// optJSONObject and optJSONArray return null for a missing key, so
						// toString() then throws NullPointerException and the catch sends what =
						// -1.
						List<ProductOnSellingInfo> list = gson.fromJson(
								obj.optJSONObject("body").optJSONArray("resultlist").toString(),
								new TypeToken<List<ProductOnSellingInfo>>() {
								}.getType());
						msg.what = 1;
						msg.obj = list;
						handler.sendMessage(msg);
						// Runs after the list has already been sent to the handler, reading the
						// same resultlist array again.
						FileManager.saveStr2File(obj.optJSONObject("body").optJSONArray("resultlist").toString());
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
				// The error message goes into obj, which the handler's failure branch does not
				// read.
				msg.obj = error.getMessage();
				handler.sendMessage(msg);

			}
		});

	}

}
