/*
 * Lists one company's past sessions, read 100 rows per page from doSearchPeriodByCompany.json with
 * a fixed status of 2. The company comes from an ArticleInfo passed in the intent; initBeforeData
 * reads it and creates mList, and loadData uses its companyId in every request. initAfterData
 * binds the adapter to mList, loads page 1, and wires pull-to-refresh and load-more to loadData.
 * Results reach mList through a Handler message, and tapping a row opens TabHomeSubSellActivity
 * for that session.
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
import com.evnerex.huichan.model.ArticleInfo;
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

public class HistoryGoodsActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	
	/**
	 * Shared by the adapter, the click handler and handleMessage; it is cleared and refilled in
	 * place so the adapter keeps the same list.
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
	 * Set from the intent in initBeforeData and read by loadData, so loadData depends on
	 * initBeforeData having run first.
	 */
	private ArticleInfo item;
	
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_pub_listview);
	}

	@Override
	protected void initBeforeData() {
		
		// The intent needs a Bundle extra named bundle holding a serializable ArticleInfo under
		// data; with no bundle this line throws, with no data the next line does.
		item = (ArticleInfo)getIntent().getBundleExtra("bundle").getSerializable("data");		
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
					
					// Header rows take list positions too; with one header view, a tap at pos 1
					// maps to mList index 0.
					int headerViewsCount = mListView.getHeaderViewsCount();
					if(headerViewsCount>0){
						position = pos - headerViewsCount;
					}
					
					// Taps past the last row, such as a footer at position mList.size(), open
					// nothing.
					if(position<mList.size()){
						
						HistoryGoodsInfo good = mAdapter.getItem(position);
						
						Bundle mBundle = new Bundle();
						// Passes type 3 and status 2 with the tapped row's periodName, periodId
						// and the HistoryGoodsInfo itself.
						mBundle.putInt("type", 3);
						mBundle.putString("title", good.periodName);
						mBundle.putString("periodId", good.periodId);//场次ID
						mBundle.putString("status", "2");
						mBundle.putSerializable("data", mAdapter.getItem(position));
						startActivity(TabHomeSubSellActivity.class, mBundle);
						
					}
				}
				
			}
		});
	}

	@Override
	protected void initAfterData() {

		// Keeps one adapter bound to mList if initAfterData runs again.
		if(mAdapter==null)
			mAdapter = new HistoryGoodsAdapter(HistoryGoodsActivity.this, mList, R.layout.home_item_history_goods);
		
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
				// With 100 rows loaded this requests page 2, with 200 rows page 3; 150 rows also
				// yields 2.
				loadData(pageIndex, false);
			}
		});
	}

	@Override
	public void back(View view) {
		finish();
	}
	
	/**
	 * page is 1-based; isRefresh true replaces mList with the result, false appends it. The
	 * Handler belongs to the calling thread's Looper, so list and view updates happen on that
	 * thread rather than in the HTTP callback.
	 */
	private void loadData(final int page, final boolean isRefresh){
		
		final Handler mHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// what == 1 fills the list. A failure (-1) keeps the rows, ends the refresh and load-more
			// and tells the user.
				if(msg.what==1){
					ArrayList<HistoryGoodsInfo> data = (ArrayList<HistoryGoodsInfo>)msg.obj;
					if(isRefresh){
						// Clearing waits for a successful response; the refresh header gets the
						// current time as its label.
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
		String url = getResources().getString(R.string.app_url) + "doSearchPeriodByCompany.json";
		
		// Param1 is the ArticleInfo's companyId and Param2 the fixed status 2; ApiKey is MD5.md5
		// over the prefix, CompanyId and Status joined in that order.
		String CompanyId = item.companyId;
		
		String Status = "2";
		
		reqParams.put("Param1", CompanyId);
		reqParams.put("Param2", Status);
		
		String ApiKey = MD5.md5("YOUR_API_SALT"+CompanyId+Status);
		reqParams.put("ApiKey", ApiKey);
		
		
		reqParams.put("page", page);
		// Must match the 100 used in onLoadingMore and in the size checks of handleMessage.
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");
		
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request, filled by whichever callback runs and sent once.
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				
				// An empty or missing body is sent as a failure (-1), as onFailure does.
				if(responseBody!=null && responseBody.length>0){
					
					try {
						// Expects a body object containing a resultlist array; malformed JSON or a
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
