/*
 * Shows the current user's orders in a pull-to-refresh list, 100 rows per page. initAfterData
 * binds an OrderInfoAdapter to mList and loads page 1. Pull-down reloads page 1, and load-more
 * requests the next page. loadData posts a request with an MD5 ApiKey and parses body.resultlist
 * with Gson in the HTTP callback. It then passes the result to a Handler, which merges it into
 * mList and tells the list view how loading ended. The intent's "data" extra is sent as Param2 and
 * is also part of the key.
 */
package com.evnerex.huichan.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.OrderInfoAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.OrderInfo;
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

public class TabMeAddressActivity extends BaseActivity {
	//[title]
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.opt)
	View opt;	
	@ViewInject(R.id.search_input)
	View search_input;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;		
	@ViewInject(R.id.titlebar)
	View titlebar;
	private OrderInfoAdapter mAdapter;
	private ArrayList<OrderInfo> mList;
	private String data = "";
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_address);
	}

	@Override
	protected void initBeforeData() {
		title.setText("");		
		mList = new ArrayList<OrderInfo>();						
		titlebar.setVisibility(View.GONE);
		back.setVisibility(View.GONE);
		opt.setVisibility(View.GONE);		
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);		
	}
	
	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while nothing is loaded.
				if (mList.size() <= 0) {
					return;
				}				 
				// Header views take list positions, so subtracting them gives the index in mList.
				// With one header, a click at position 3 maps to item 2.
				position = position
						- mListView.getHeaderViewsCount();
				if (position < mList.size()) {
                    Bundle b = new Bundle();  
				}
			}
		});
	}
	
	@Override
	protected void initAfterData() {
		data =getIntent().getStringExtra("data"); 
		if (mAdapter == null) {
			mAdapter = new OrderInfoAdapter(this,
					this, mList, R.layout.me_order_item_sell,1);
		}
		mListView.setAdapter(mAdapter);
		loadData(1,true); 	
		mListView.setOnRefreshListener(onRefreshListener);
	}
	
	@Override
	public void back(View view) {
		finish();
	}

	private PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		public void onRefresh() {
			loadData(1,true);
		}

		public void onLoadingMore() {
			// The page number comes from the item count. With 200 items loaded, nextPage is 200 /
			// 100 + 1 = 3.
			int nextPage = mList.size() / 100 + 1;
			Log.i("pageIndex", "pageIndex = " + nextPage);
			loadData(nextPage, false);
		}
	};

	
	private void loadData(final int page, final boolean isRefresh) {
		// The Handler is tied to the looper of the thread that calls loadData, so mList and
		// adapter changes happen there rather than in the HTTP callback.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					ArrayList<OrderInfo>list = (ArrayList<OrderInfo>) msg.obj;
					// A refresh replaces the list. Old items are cleared before the new page is
					// appended, and the refresh header is stamped with the current time.
					if(isRefresh){
						mList.clear();
						// 刷新完毕，设置最后跟新的时间，系统当前时间
					    mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (OrderInfo item : list)
						mList.add(item);
					mAdapter.notifyDataSetChanged();
					
					if(list.size()>0) {
						mListView.onLoadingMoreComplete(true);
					} 
					// The 100 matches the rows parameter. A page of 37 rows passes true to
					// onLoadingMoreComplete, while a full page of exactly 100 passes false.
					if(list.size()<100) {
						mListView.onLoadingMoreComplete(true); 
					}
					else if(list.size()==100) {
						mListView.onLoadingMoreComplete(false);
					}

					break;
				// Any non-success message, whether from an empty body, a parse exception or an
				// HTTP failure, ends both the refresh and load-more states and shows a load-error
				// toast.
				default:
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
					break;
				}
			};
		};
		RequestParams reqParams = new RequestParams();
		// The endpoint is the app_url string resource followed by myOrderSearch.json.
		String url = getResources().getString(R.string.app_url) +"myOrderSearch.json";
		 Member member=(Member)Common.getObject("object.dat",mContext);
		 String userid=member.getUserid();
		 String from = data;
		reqParams.put("Param1", userid);// userid
		reqParams.put("Param2", from);// param2
		// ApiKey is the MD5 of the salt string followed by userid and then the data extra, in that
		// order. The same two values are sent as Param1 and Param2.
		String key="YOUR_API_SALT"+userid+from;
		String ApiKey = MD5.md5(key);// ApiKey		
		reqParams.put("ApiKey", ApiKey);
		// Requests 100 rows per page, sorted by createDate with the newest first.
		reqParams.put("page",page);
		reqParams.put("rows",100);
		reqParams.put("sort","createDate");
		reqParams.put("order","desc");
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message is made per request and sent from whichever callback runs.
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				// A missing or empty body takes the -1 path, as does any exception while reading
				// body.resultlist.
				if (responseBody != null && responseBody.length > 0) {
					try {
						 JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
						 Gson gson = new Gson();
				         List<OrderInfo> lst = null;
						 lst = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(),
				                   new TypeToken<List<OrderInfo>>() {
				                    }.getType());
						 
						// The parsed list rides in msg.obj, and case 1 casts it back to
						// ArrayList<OrderInfo>.
						msg.what = 1;																		
						msg.obj = lst;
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
				Log.i("responseBody", statusCode + " " + error);
				// HTTP failures reuse the -1 path, with the error's message as the payload.
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}

		});

	}

}
