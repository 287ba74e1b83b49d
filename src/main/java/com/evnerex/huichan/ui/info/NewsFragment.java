/*
 * Lists the news of one type in a pull-to-refresh list and opens InfoDetailActivity for a tapped
 * row. The type comes from the arguments (typeName, typeId). onStart sets the adapter and fetches
 * page 1. Pulling down reloads page 1, and load-more asks for the next page of 100 rows. loadData
 * posts the request, parses body.resultlist with Gson in the response callback, and sends the
 * result in a Message to a Handler. The Handler replaces or appends to mList, which the adapter
 * shares, and reports to the list whether a full page arrived.
 */
package com.evnerex.huichan.ui.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.NewsInfoAdapter;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.NewsInfo;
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

@SuppressLint("HandlerLeak")
public class NewsFragment extends Fragment {

	private Context context;
	private View view;
	private PullToRefreshListView mListView;
	private NewsInfoAdapter mAdapter;
	private String typeName = "";
	private String typeId = "";
	/**
	 * Backing list shared with mAdapter. Only the Handler in loadData changes it, and it calls
	 * notifyDataSetChanged after each change.
	 */
	private ArrayList<NewsInfo> mList = new ArrayList<NewsInfo>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		// A fragment the system recreates gets its saved arguments back without setArguments.
		if (getArguments() != null) {
			typeName = getArguments().getString("typeName");
			typeId = getArguments().getString("typeId");
		}
	}

	@Override
	public void setArguments(Bundle args) {
		// args must be non-null. A missing key leaves the field null rather than empty. They
		// are kept by the fragment too, so that a fragment the system recreates has them again.
		super.setArguments(args);
		typeName = args.getString("typeName");
		typeId = args.getString("typeId");
		Log.i("news", typeName + " " + typeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept in the view field and reused each time the fragment's view is
		// created again.
		View mainView = view;
		if (null == mainView) {
			mainView = inflater.inflate(R.layout.activity_home_info_list,
					container, false);
			mListView = (PullToRefreshListView) mainView
					.findViewById(R.id.listview);
			view = mainView;
		}
		// A reused view may still be attached to its former parent. Detaching it first keeps it
		// from being added while it already has a parent, which the framework rejects.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (null != parent) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The adapter is created once and reused. Even so, every onStart sets it on the list
		// again, fetches page 1 again and re-registers both listeners.
		if (mAdapter == null) {
			mAdapter = new NewsInfoAdapter(context, mList,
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
				// The next page number comes from the row count at 100 per page. For example, 100
				// rows gives page 2 and 250 rows gives page 3.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mList.size() > 0) {
					// Row positions include header views, so those are subtracted before indexing
					// mList. With one header, position 3 becomes item 2.
					int header = mListView.getHeaderViewsCount();// head数
					if (header > 0) {
						position = position - header;
					}
					if (position < mList.size()) {
						Bundle bundle = new Bundle();
						// The item is passed in the form InfoDetailActivity reads: a Serializable
						// under "data" inside a "bundle" extra.
						bundle.putSerializable("data", mAdapter.getItem(position));
						Intent intent = new Intent();
						intent.setClass(context, InfoDetailActivity.class);
						intent.putExtra("bundle", bundle);
						startActivity(intent);
					}
				}
			}
		});
	
	}
	
	private void loadData(int pageIndex, final boolean isRefresh) {
		// A new Handler is created for each request, and it receives the Message that the response
		// callback sends. isRefresh is final so that this Handler can read it.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// A what value of 1 carries a parsed list. Any other value stands for a failed
				// request or an unusable body.
				if (msg.what == 1) {
					ArrayList<NewsInfo> list = (ArrayList<NewsInfo>) msg.obj;

					if (isRefresh)// 刷新
					{
						// A refresh replaces the rows already held, while a load-more keeps them
						// and appends.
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
					
					// onLoadingMoreComplete gets true for a page with fewer than 100 rows and
					// false for a full page of exactly 100. rows is fixed at 100, so no larger
					// count is expected.
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else if (list.size() == 100) {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					// On failure the rows already held stay, and both the refresh and the
					// load-more states are ended.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());// 更新刷新时间值
					mListView.onLoadingMoreComplete(false);
				}
			}
		};
		
		RequestParams reqParams = new RequestParams();
		String url = this.getResources().getString(R.string.app_url) + "newsSearch.json";
		reqParams.put("Param1", typeId);
		// ApiKey is the MD5 of a fixed prefix joined with typeId, so it changes with the type.
		reqParams.put("ApiKey", MD5.md5("aplus_mobile_#@*" + typeId));
		// page counts from 1, and rows fixes the page size of 100 that onLoadingMore and the
		// Handler both rely on.
		reqParams.put("page", pageIndex);
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");

		AsyncHttpUtil.post(url, reqParams,
				new AsyncHttpResponseHandler() {
					private Message msg = new Message();

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");

						// A null or empty body is reported as what=-1, like a failure.
						if (responseBody != null && responseBody.length > 0) {
							try {
								// Expects a JSON object whose body.resultlist is an array of news
								// items. A missing key throws, and the catch sends it on as
								// what=-1.
								JSONObject body = new JSONObject(new String(
										responseBody)).getJSONObject("body");
								Gson gson = new Gson();
								List<NewsInfo> result = gson.fromJson(body.getJSONArray("resultlist").toString(),
												new TypeToken<List<NewsInfo>>() {
												}.getType());
								msg.what = 1;
								msg.obj = result;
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
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.i("responseBody", statusCode + " " + error);
						msg.what = -1;
						msg.obj = error.getMessage();
						handler.sendMessage(msg);
					}
				});

	}
}
