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
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.view.CustomPopupWindowView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 参展搜索结果: the exhibition goods (doSearchExhibitionGoods.json, all exhibitions) whose name
 * matches the "name" of the "bundle" extra, with the three filter tabs of its siblings
 * PublicSearchResultActivity and PublicSearchResultSellActivity. A row opens GoodsDetailsActivity.
 */
public class PublicSearchResultExhibitionActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	@ViewInject(R.id.condition_view)
	private View condition_view;
	@ViewInject(R.id.condition_rb1_view)
	private View condition_rb1_view;
	@ViewInject(R.id.condition_rb1_text)
	private TextView condition_rb1_text;
	@ViewInject(R.id.condition_rb1_bg)
	private TextView condition_rb1_bg;
	@ViewInject(R.id.condition_rb2_view)
	private View condition_rb2_view;
	@ViewInject(R.id.condition_rb2_text)
	private TextView condition_rb2_text;
	@ViewInject(R.id.condition_rb2_bg)
	private TextView condition_rb2_bg;
	@ViewInject(R.id.condition_rb3_view)
	private View condition_rb3_view;
	@ViewInject(R.id.condition_rb3_text)
	private TextView condition_rb3_text;
	@ViewInject(R.id.condition_rb3_bg)
	private TextView condition_rb3_bg;

	private ArrayList<GoodsInfo> mList = new ArrayList<GoodsInfo>();
	private GoodsInfoOnePriceAdapter mAdapter;

	private int which;
	private String exhid = "", typeid = "", IsTuan = "", PingXiang = "", name = "";

	private String[] ones = {"全部", "一口价", "团购", "非卖品"};
	private ArrayList<String> mTypeId = new ArrayList<String>();
	private ArrayList<String> mTypeName = new ArrayList<String>();
	private String[] threes = {"全部", "裸币", "原票", "评级币", "其他"};

	private CustomPopupWindowView pop1, pop2, pop3;
	private int pop1Position = 0;
	private int pop2Position = 0;
	private int pop3Position = 0;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_sub_sell);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		condition_view.setVisibility(View.VISIBLE);
		title.setText("搜索结果");
		which = getIntent().getBundleExtra("bundle").getInt("which");
		name = getIntent().getBundleExtra("bundle").getString("name");
		if (name == null)
			name = "";
		mTypeId.add("");
		mTypeName.add("全部");
		loadType();
	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.size() > 0) {
					int index = position;
					int header = mListView.getHeaderViewsCount();
					if (header > 0) {
						index = position - header;
					}
					if (index < mList.size()) {
						Bundle b = new Bundle();
						b.putSerializable("data", (Serializable) mAdapter.getItem(index));
						startActivity(GoodsDetailsActivity.class, b);
					}
				}
			}
		});
		condition_rb1_view.setOnClickListener(this);
		condition_rb1_text.setOnClickListener(this);
		condition_rb1_bg.setOnClickListener(this);
		condition_rb2_view.setOnClickListener(this);
		condition_rb2_text.setOnClickListener(this);
		condition_rb2_bg.setOnClickListener(this);
		condition_rb3_view.setOnClickListener(this);
		condition_rb3_text.setOnClickListener(this);
		condition_rb3_bg.setOnClickListener(this);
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
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});
	}

	private void loadType() {
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ArrayList<ArticleTypeInfo> list = (ArrayList<ArticleTypeInfo>) msg.obj;
					for (ArticleTypeInfo t : list) {
						for (ArticleTypeInfo.Goods g : t.subTypes) {
							mTypeId.add(g.typeId);
							mTypeName.add(g.typeName);
						}
					}
				}
			}
		};

		RequestParams params = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "goodsTypeSearch.json";
		Member m = (Member) Common.getObject("object.dat", mContext);
		String type = "";
		params.put("Param1", m.getUserid());
		params.put("type", type);
		params.put("ApiKey", MD5.md5("YOUR_API_SALT" + m.getUserid() + type));
		params.put("page", 1);
		params.put("rows", 100);
		params.put("sort", "createDate");
		params.put("order", "desc");
		AsyncHttpUtil.post(url, params, new ListHandler(handler, new TypeToken<List<ArticleTypeInfo>>() {
		}));
	}

	private void loadData(int page, final boolean isRefresh) {
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>) msg.obj;
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (GoodsInfo info : list) {
						mList.add(info);
					}
					mAdapter.notifyDataSetChanged();
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};

		RequestParams params = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doSearchExhibitionGoods.json";
		params.put("Param1", exhid);
		params.put("Param2", typeid);
		params.put("Param3", IsTuan);
		params.put("Param4", PingXiang);
		params.put("Param5", name);
		params.put("ApiKey", MD5.md5("YOUR_API_SALT" + exhid + typeid + IsTuan + PingXiang + name));
		params.put("page", page);
		params.put("rows", 100);
		params.put("sort", "createDate");
		params.put("order", "desc");
		AsyncHttpUtil.post(url, params, new ListHandler(handler, new TypeToken<List<GoodsInfo>>() {
		}));
	}

	/** Parses body.resultlist and sends it as what 1, or what -1 on any failure. */
	private static class ListHandler extends AsyncHttpResponseHandler {
		private final Handler handler;
		private final TypeToken<?> type;
		private Message msg = new Message();

		ListHandler(Handler handler, TypeToken<?> type) {
			this.handler = handler;
			this.type = type;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				JSONObject body = new JSONObject(new String(responseBody)).getJSONObject("body");
				msg.obj = new Gson().fromJson(body.getJSONArray("resultlist").toString(), type.getType());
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
	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.condition_rb1_view:
			case R.id.condition_rb1_text:
			case R.id.condition_rb1_bg:
				condition_rb1_bg.setVisibility(View.VISIBLE);
				condition_rb2_bg.setVisibility(View.GONE);
				condition_rb3_bg.setVisibility(View.GONE);
				pop1 = new CustomPopupWindowView(mActivity, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						pop1Position = position;
						pop1.getAdapter().setCheckItem(pop1Position);
						String text = ones[position];
						condition_rb1_text.setText(text);
						if ("一口价".equals(text)) {
							IsTuan = "1";
						} else if ("团购".equals(text)) {
							IsTuan = "2";
						} else if ("非卖品".equals(text)) {
							IsTuan = "3";
						} else {
							IsTuan = "";
						}
						loadData(1, true);
						dismissLater(pop1);
					}
				}, Arrays.asList(ones));
				pop1.getAdapter().setCheckItem(pop1Position);
				pop1.showAsDropDown(condition_rb1_bg);
				break;
			case R.id.condition_rb2_view:
			case R.id.condition_rb2_text:
			case R.id.condition_rb2_bg:
				condition_rb1_bg.setVisibility(View.GONE);
				condition_rb2_bg.setVisibility(View.VISIBLE);
				condition_rb3_bg.setVisibility(View.GONE);
				pop2 = new CustomPopupWindowView(mActivity, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						pop2Position = position;
						pop2.getAdapter().setCheckItem(pop2Position);
						condition_rb2_text.setText(mTypeName.get(position));
						typeid = mTypeId.get(position);
						loadData(1, true);
						dismissLater(pop2);
					}
				}, mTypeName);
				pop2.getAdapter().setCheckItem(pop2Position);
				pop2.showAsDropDown(condition_rb2_bg);
				break;
			case R.id.condition_rb3_view:
			case R.id.condition_rb3_text:
			case R.id.condition_rb3_bg:
				condition_rb1_bg.setVisibility(View.GONE);
				condition_rb2_bg.setVisibility(View.GONE);
				condition_rb3_bg.setVisibility(View.VISIBLE);
				pop3 = new CustomPopupWindowView(mActivity, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						pop3Position = position;
						pop3.getAdapter().setCheckItem(pop3Position);
						String text = threes[position];
						condition_rb3_text.setText(text);
						if ("裸币".equals(text)) {
							PingXiang = "nakedCurrency";
						} else if ("原票".equals(text)) {
							PingXiang = "originalTicket";
						} else if ("评级币".equals(text)) {
							PingXiang = "grade";
						} else if ("其他".equals(text)) {
							PingXiang = "other";
						} else {
							PingXiang = "";
						}
						loadData(1, true);
						dismissLater(pop3);
					}
				}, Arrays.asList(threes));
				pop3.getAdapter().setCheckItem(pop3Position);
				pop3.showAsDropDown(condition_rb3_bg);
				break;
			default:
				break;
		}
	}

	/** Closes the popup 300 ms after a choice, as the sibling screens do. */
	private void dismissLater(final CustomPopupWindowView pop) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				pop.dismiss();
			}
		}, 300);
	}
}
