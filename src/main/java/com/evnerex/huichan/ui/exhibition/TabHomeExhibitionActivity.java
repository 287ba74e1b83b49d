/*
 * Shows exhibitions in a pull-to-refresh list, fetched 100 rows per page from the
 * doExhibitionSearch.json endpoint. initBeforeData creates the empty mList, initAfterData wraps it
 * in the adapter and requests page 1, and the list's refresh and load-more callbacks call loadData
 * again. Each loadData posts the request and hands the parsed result to a Handler as a Message.
 * That Handler's handleMessage replaces or extends mList and redraws. Tapping a row opens
 * TabHomeExhibitionTypeActivity with that row's exhId.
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
import com.evnerex.huichan.adapter.ExhibitionAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.ExhibitionInfo;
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

public class TabHomeExhibitionActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	
	/**
	 * Shared by the adapter and handleMessage; rows are only cleared or added in place, so the
	 * adapter keeps showing this same list object.
	 */
	private ArrayList<ExhibitionInfo> mList;
	private ExhibitionAdapter mAdapter;
	
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.viewRht)
	View viewRht;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input)
	View search_input;
	@ViewInject(R.id.title)
	TextView title;
	
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_exhibition);
	}

	@Override
	protected void initBeforeData() {

		title.setText("展会活动");
		
		mList = new ArrayList<ExhibitionInfo>();

		back.setVisibility(View.GONE);
		// viewRht is made INVISIBLE rather than GONE, so it still takes its place in the layout,
		// while back, opt and search_input are removed from it.
		viewRht.setVisibility(View.INVISIBLE);
		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initEvents() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				if(mList.size()>0){
					
					int position = pos;
					
					// List positions count header rows too; with one header view, a tap at pos 1
					// maps to mList index 0.
					int headerViewsCount = mListView.getHeaderViewsCount();
					if(headerViewsCount>0){
						position = pos - headerViewsCount;
					}
					
					// Skips taps past the last item, such as a footer row whose position equals
					// mList.size().
					if(position<mList.size()){
						
						Bundle bundle = new Bundle();
						bundle.putString("exhid", mAdapter.getItem(position).exhId);
						startActivity(TabHomeExhibitionTypeActivity.class, bundle);
					}
				}
				
			}
		});
	}

	@Override
	protected void initAfterData() {

		// The null check keeps one adapter if this runs again, so it stays bound to the same
		// mList.
		if(mAdapter==null)
			mAdapter = new ExhibitionAdapter(TabHomeExhibitionActivity.this, mList, R.layout.exhibition_item);
		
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
				// gives 150/100 + 1 = 2.
				loadData(pageIndex, false);
			}
		});
	}

	@Override
	public void back(View view) {
		finish();
	}
	
	/**
	 * page is 1-based; isRefresh true replaces mList with the result, false appends to it. The
	 * Handler is created on the calling thread's Looper, so handleMessage changes mList and the
	 * views on that thread, not inside the HTTP callback.
	 */
	private void loadData(final int page, final boolean isRefresh){
		
		final Handler handler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// what == 1 fills the list. A failure (-1) leaves the list as it was, ends the pull
				// indicators and tells the user.
				if(msg.what==1){
					ArrayList<ExhibitionInfo> data = (ArrayList<ExhibitionInfo>)msg.obj;
					// mList is cleared only here, once new rows have arrived; the refresh header
					// is closed with the current time as its label.
					if(isRefresh){
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (ExhibitionInfo exhibition : data) {
						mList.add(exhibition);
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
				} else {
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};
		
		RequestParams reqParams = new RequestParams();
		// The URL is the app_url string resource followed by the endpoint name.
		String url = getResources().getString(R.string.app_url) + "doExhibitionSearch.json";
		
		String Param1 = "";
		reqParams.put("Param1", Param1);
		// ApiKey is MD5.md5 applied to a fixed prefix followed by Param1, here empty, so it must
		// be rebuilt whenever Param1 changes.
		String ApiKey = MD5.md5("YOUR_API_SALT"+Param1);
		reqParams.put("ApiKey", ApiKey);
		
		
		reqParams.put("page", page);
		// Must stay at 100 to match the page size used in onLoadingMore and the 100-row checks in
		// handleMessage.
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");
		
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request, created with the handler object and filled by whichever
			// callback runs.
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				
				// An empty or missing body is reported as a failure.
				if(responseBody!=null && responseBody.length>0){
					
					try {
						// The response must be an object whose body object holds a resultlist
						// array; malformed JSON or a missing key throws and is sent as -1 with the
						// exception message.
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						jsonObject = jsonObject.getJSONObject("body");
						Gson gson = new Gson();
						List<ExhibitionInfo> list = gson.fromJson(
								jsonObject.getJSONArray("resultlist").toString(),
								new TypeToken<List<ExhibitionInfo>>() {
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

				Log.i("responseBody",statusCode + " " + error);
				
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}
}
