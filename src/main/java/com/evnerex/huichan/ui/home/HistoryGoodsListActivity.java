/*
 * Lists auctions for one company, read 100 rows per page from doSearchAuctions.json by company
 * name. The company comes from a HistoryGoodsInfo passed in the intent; initBeforeData reads it,
 * sets the title and creates mList. initAfterData binds the adapter to mList, loads page 1, and
 * routes pull-to-refresh and load-more to loadData. Each response is parsed on the HTTP callback
 * and handed to a Handler, whose handleMessage replaces or extends mList. Tapping a row resolves
 * it to its HistoryGoodsInfo and puts that into a Bundle.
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
import com.evnerex.huichan.adapter.HistoryGoodsAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.HistoryGoodsInfo;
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

public class HistoryGoodsListActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	
	/**
	 * Shared by the adapter and handleMessage; only cleared and added to in place, so the adapter
	 * always shows this list.
	 */
	private ArrayList<HistoryGoodsInfo> mList;
	private HistoryGoodsAdapter mAdapter;
	
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input)
	View search_input;
	@ViewInject(R.id.title)
	TextView title;
	
	/**
	 * Set in initBeforeData and read by loadData for the company name, so initBeforeData has to
	 * run first.
	 */
	private HistoryGoodsInfo item;
	
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_pub_listview);
	}

	@Override
	protected void initBeforeData() {
		
		// The intent needs a Bundle extra named bundle with a serializable HistoryGoodsInfo under
		// data; without the bundle this line throws, without data the next line does.
		item = (HistoryGoodsInfo)getIntent().getBundleExtra("bundle").getSerializable("data");		
		title.setText(item.companyName);
		
		mList = new ArrayList<HistoryGoodsInfo>();
		
		viewLft.setVisibility(View.VISIBLE);
		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initEvents() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				
				if(mList.size()>0){
					
					int position = pos;
					
					// Header rows count as positions; with one header, pos 1 becomes mList index
					// 0.
					int headerViewsCount = mListView.getHeaderViewsCount();
					if(headerViewsCount>0){
						position = pos - headerViewsCount;
					}
					
					if(position<mList.size()){
						
						Bundle mBundle = new Bundle();
						
						mBundle.putSerializable("data", mAdapter.getItem(position));
					}
				}
			}
		});
	}

	@Override
	protected void initAfterData() {

		// Keeps one adapter, bound to mList, if initAfterData runs again.
		if(mAdapter==null)
			mAdapter = new HistoryGoodsAdapter(HistoryGoodsListActivity.this, mList, R.layout.home_item_history_goods);
		
		mListView.setAdapter(mAdapter);
		
		loadData(1, true);
		
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadData(1, true);
			}
			@Override
			public void onLoadingMore() {
				
				// pages hold 100 rows each
				int pageIndex = (mList.size()/100) + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				// With 100 rows loaded this asks for page 2, with 200 rows page 3; 150 rows also
				// gives 2.
				loadData(pageIndex, false);
			}
		});
	}

	@Override
	public void back(View view) {
		finish();
	}
	
	/**
	 * page is 1-based; isRefresh true replaces mList, false appends. The Handler is tied to the
	 * calling thread's Looper, so handleMessage updates mList and views there.
	 */
	private void loadData(final int page, final boolean isRefresh){
		
		final Handler mHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// what 1 carries the parsed list; -1 keeps the current rows, closes both
				// indicators and shows a toast. A refresh clears mList only after data arrives.
				if(msg.what==1){
					ArrayList<HistoryGoodsInfo> data = (ArrayList<HistoryGoodsInfo>)msg.obj;
					if(isRefresh){
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (HistoryGoodsInfo goods : data) {
						mList.add(goods);
					}
					mAdapter.notifyDataSetChanged();
					// For 100 rows the calls made are true then false; for 40 rows, true twice;
					// for 0 rows, true once.
					if(data.size()>0){
						mListView.onLoadingMoreComplete(true);
					}					
					if(data.size()<100){
						mListView.onLoadingMoreComplete(true);//表示刷新全部完成
					}else{
						if(data.size()==100){
							mListView.onLoadingMoreComplete(false);//表示有更多数据
						}
					}
				}else{
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};
		
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doSearchAuctions.json";
		
		// Param1 is the company name and Param2 is empty; ApiKey is MD5.md5 over the prefix, name
		// and status joined in that order, so with an empty status it varies only with the name.
		String CompanyName = item.companyName;
		
		String Status = "";
		
		reqParams.put("Param1", CompanyName);
		reqParams.put("Param2", Status);
		
		String ApiKey = MD5.md5("YOUR_API_SALT"+CompanyName+Status);
		reqParams.put("ApiKey", ApiKey);
		
		
		reqParams.put("page", page);
		reqParams.put("rows", 100);
		// An empty sort with ascending order, while page and rows follow the 100-row paging used
		// in onLoadingMore.
		reqParams.put("sort", "");
		reqParams.put("order", "asc");
		
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request, filled by whichever callback runs.
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				
				// An empty or missing body is sent as a failure (-1), as onFailure does.
				if(responseBody!=null && responseBody.length>0){
					
					try {
						// The body object must hold a resultlist array; malformed JSON or a
						// missing key is caught and sent as -1 with the exception message.
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						jsonObject = jsonObject.getJSONObject("body");
						Gson gson = new Gson();
						List<HistoryGoodsInfo> list = gson.fromJson(
								jsonObject.getJSONArray("resultlist").toString(),
								new TypeToken<List<HistoryGoodsInfo>>() {
								}.getType());
						msg.what = 1;
						msg.obj = list;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e.getMessage();
						mHandler.sendMessage(msg);
					}
				}else{
					msg.what = -1;
					mHandler.sendMessage(msg);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

				Log.i("responseBody",statusCode + " " + error);
				
				msg.what = -1;
				msg.obj = error.getMessage();
				mHandler.sendMessage(msg);
			}
		});
	}
}
