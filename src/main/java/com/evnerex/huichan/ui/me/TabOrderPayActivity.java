/*
 * Lists the member's orders for type "2" in a pull-to-refresh list, loading pages of 100 rows from
 * myOrderSearch.json, newest first. The BaseActivity hooks set the layout, hide the title bar
 * parts, open the order detail screen on item click and trigger the first load. Each call to
 * loadData builds its own Handler and posts the request. The HTTP callback parses the body into
 * OrderInfo objects and messages that Handler, which appends to or replaces mList and tells the
 * adapter and list what changed.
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

public class TabOrderPayActivity extends BaseActivity{
	@ViewInject(R.id.titlebar)
	View titlebar;
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input) 
	View search_input;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	
	private OrderInfoAdapter mAdapter;
	private ArrayList<OrderInfo> mList ;
	
	/**
	 * Sent as Param2 and mixed into the ApiKey hash, and matches the mode value 2 given to the
	 * adapter.
	 */
	private String type = "2";
	
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_exhibition);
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
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The list's header views are counted in position, so they are subtracted to reach
				// an mList index; with two headers, position 2 opens mList item 0.
				if (mList.size() > 0){
					int i = position;
					int headerCount = mListView.getHeaderViewsCount();
					if(headerCount > 0){
						i = position - headerCount;
					}
					if (i < mList.size()){
						Bundle mBundle=new Bundle();
						mBundle.putSerializable("data",mAdapter.getItem(i));
						startActivity(TabMeOrderDetailActivity.class,mBundle);
					}
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		// Built only once around mList; later loads change mList in place and then call
		// notifyDataSetChanged.
		if(mAdapter==null)
			mAdapter = new OrderInfoAdapter(this,this, mList, R.layout.me_order_item_sell,2);
		mListView.setAdapter(mAdapter);
		loadData(1, true);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {
				// The next page follows from the rows held: 300 rows gives page 4, since 300/100
				// is 3.
				int pageIndex = mList.size()/100+1;
				Log.i("pageIndex","pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
			
		});
	}
	
	/**
	 * Only logs after the superclass call; nothing is reloaded on return, so the list keeps its
	 * last data until pulled.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("AllOrder","pay onResume");
	}

	@Override
	public void back(View view) {
		finish();
	}
	
	public void loadData(int curPageIndex,final boolean isRefresh){
		
		// Bound to the thread that calls loadData, so the list and adapter updates below run there
		// and not on the HTTP callback's thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1){
					@SuppressWarnings("unchecked")
					ArrayList<OrderInfo> list = (ArrayList<OrderInfo>) msg.obj;
					// A refresh clears the old rows before appending and ends the pull-to-refresh
					// state with the current local time.
					if (isRefresh){
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (OrderInfo item : list) {
						mList.add(item);
					}
					mAdapter.notifyDataSetChanged();
					if (list.size()>0){
						mListView.onLoadingMoreComplete(true);
					}
					// A short page (under 100, including empty) passes true for the end; a full
					// 100-row page passes false so more can load.
					if (list.size()<100){ //end
						mListView.onLoadingMoreComplete(true);
					}else if (list.size()==100){//more
						mListView.onLoadingMoreComplete(false);
					}
					
				} else {
					// On failure, rows already shown stay and both pull states are reset before
					// the error toast.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url);
		String action = "myOrderSearch.json";
		url += action;
		Member member = (Member)Common.getObject("object.dat",mContext);
		//ApiKey为 前缀+userid+type 的MD5
		String userid = member.getUserid();
		reqParams.put("Param1", userid);
		reqParams.put("Param2", type);
		reqParams.put("ApiKey", MD5.md5("API_KEY_SALT_PLACEHOLDER" + userid + type));
		reqParams.put("page", curPageIndex);
		// 100 rows per page must match the page arithmetic and the end test in this class.
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler(){
			private Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (responseBody!=null){
					Log.i("responseBody",new String(responseBody));
					try 
					{
						if (responseBody.length>0){
							String strBody = new String(responseBody);
							JSONObject mJson = new JSONObject(strBody);
							// Only body.resultlist is read; a missing body or array throws and is
							// reported as failure -1.
							JSONObject jsonObject = mJson.getJSONObject("body");
							Gson gson = new Gson();
							List<OrderInfo> orders = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(), new TypeToken<List<OrderInfo>>(){}.getType());
							msg.what = 1;
							msg.obj = orders;
							handler.sendMessage(msg);
						} else {
							msg.what = -1;
							handler.sendMessage(msg);
						}
					}catch(Exception e){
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
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Transport and HTTP-status failures send -1 with the error message, like a parse
				// error.
				Log.i("responseBody",statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

}
