/*
 * Shows the auction search results for filters passed in the launching intent's "bundle" extra,
 * and lets the user narrow them with three drop-down filters: sale mode, category and condition.
 * Each load posts all eight filter values plus an MD5 ApiKey to doSearchAuctions.json, 100 rows
 * per page. The Gson-parsed reply comes back through a main-thread Handler that fills mList and
 * the adapter. A refresh, a filter pick and the first load each restart at page 1 and bump
 * loadGeneration so older replies are dropped; pull-up load-more appends the next page. Category
 * names are fetched once from goodsTypeSearch.json into two parallel lists used by the second
 * filter.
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
import com.evnerex.huichan.adapter.GoodsInfoSearchAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.view.CustomPopupWindowView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class PublicSearchResultActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.back)
    View back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.viewLft)
    View viewLft;
    @ViewInject(R.id.condition_view)
    private View condition_view;
    @ViewInject(R.id.condition_rb1_view)
    private View condition_rb1_view;// 一口价
    @ViewInject(R.id.condition_rb1_text)
    private TextView condition_rb1_text;
    @ViewInject(R.id.condition_rb1_bg)
    private TextView condition_rb1_bg;
    @ViewInject(R.id.condition_rb2_view)
    private View condition_rb2_view;// 类型
    @ViewInject(R.id.condition_rb2_text)
    private TextView condition_rb2_text;
    @ViewInject(R.id.condition_rb2_bg)
    private TextView condition_rb2_bg;
    @ViewInject(R.id.condition_rb3_view)
    private View condition_rb3_view;// 品相
    @ViewInject(R.id.condition_rb3_text)
    private TextView condition_rb3_text;
    @ViewInject(R.id.condition_rb3_bg)
    private TextView condition_rb3_bg;
    //列表
    @ViewInject(R.id.listview)
    PullToRefreshListView mListView;
    /**
     * Created lazily in initAfterData over mList itself, so changing mList and calling
     * notifyDataSetChanged is how the list view updates.
     */
    private GoodsInfoSearchAdapter mAdapter;
    /**
     * Accumulated pages of results: cleared on each successful refresh reply and appended to on
     * load-more, so its size also drives the next page number.
     */
    private ArrayList<GoodsInfo> mList = new ArrayList<GoodsInfo>();
    private int which;
    /**
     * Target scroll position from the launching bundle, applied after every successful refresh
     * reply.
     */
    private int index;
    /**
     * Counter stamped into each loadData handler; only replies whose stamp still equals the
     * current value are applied.
     */
    private int loadGeneration = 0;
    /**
     * The eight filter strings are sent in a fixed order as Param1..Param8 and also concatenated
     * into the ApiKey, so both places must keep the same order.
     */
    private String name = "";
    private String companyId = "";
    private String typeid = "";
    private String date = "";
    private String status;
    private String periodId = "";
    private String isTuan = "";
    private String pingXiang = "";
    /**
     * Labels for the sale-mode popup; the click handler maps them by text to isTuan values "", "1"
     * and "2".
     */
    private String[] ones = {"全部", "一口价", "团购"};
    /**
     * Parallel to mTypeName: the same position in both lists gives a category's id and label, with
     * position 0 reserved for the "all" entry.
     */
    private ArrayList<String> mTypeId = new ArrayList<String>();
    private ArrayList<String> mTypeName = new ArrayList<String>();
    /**
     * Labels for the condition popup, mapped by text to pingXiang codes in the third click
     * handler.
     */
    private String[] threes = {"全部", "裸币", "原票", "评级币", "其他"};

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.activity_tab_sub_sell);
    }

    @Override
    protected void initBeforeData() {
        viewLft.setVisibility(View.VISIBLE);
        condition_view.setVisibility(View.VISIBLE);
        title.setText("搜索结果");
        // Requires the launching intent to carry a Bundle extra named "bundle"; without it
        // getBundleExtra returns null and this line throws.
        which = getIntent().getBundleExtra("bundle").getInt("which");
        index = getIntent().getBundleExtra("bundle").getInt("index");
        name = getIntent().getBundleExtra("bundle").getString("name");
        companyId = getIntent().getBundleExtra("bundle").getString("companyId");
        typeid = getIntent().getBundleExtra("bundle").getString("typeid");
        date = getIntent().getBundleExtra("bundle").getString("date");
        status = getIntent().getBundleExtra("bundle").getString("status");
        periodId = getIntent().getBundleExtra("bundle").getString("periodId");
        isTuan = getIntent().getBundleExtra("bundle").getString("isTuan");
        pingXiang = getIntent().getBundleExtra("bundle").getString("pingXiang");
        // Missing keys come back as null, and string concatenation in the ApiKey would turn a null
        // into the text "null"; forcing "" keeps the request values and the hash input consistent.
        if (name == null) {
            name = "";
        }
        if (companyId == null) {
            companyId = "";
        }
        if (typeid == null) {
            typeid = "";
        }
        if (date == null) {
            date = "";
        }
        if (status == null) {
            status = "";
        }
        if (periodId == null) {
            periodId = "";
        }
        if (isTuan == null) {
            isTuan = "";
        }
        if (pingXiang == null) {
            pingXiang = "";
        }
        // Seeds the "all" entry before loadType runs, so the category popup always has at least
        // one row even if the type request fails or has not answered yet.
        mTypeId.add("");
        mTypeName.add("全部");
        loadType();
    }

    @Override
    protected void initEvents() {
        // 设置列表点击事件，跳过列表头后打开对应商品详情
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position counts the pull-to-refresh list's header views; with one
                // header, tapping position 3 opens mList item 2. Taps on the header or footer fall
                // outside 0..size-1 and are ignored.
                if (mList.size() > 0) {
                    int index = position;
                    int header = mListView.getHeaderViewsCount();
                    if (header > 0) {
                        index = position - header;
                    }
                    if (index < mList.size()) {
                        Bundle b = new Bundle();
                        b.putSerializable("data", mAdapter.getItem(index));
                        startActivityFor(ProductDetailsActivity.class, b, 1);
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

    // 该回调函数用于获得价格变动
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Expects the detail screen started with request code 1 to return "id" and "price" extras;
        // the request and result codes are not checked here.
        String id = data.getExtras().getString("id");
        String price = data.getExtras().getString("price");
        Log.i("onActivityResult", price + " " + id);
        boolean isNotify = false;
        // Every row whose auctionId matches gets the returned price, so duplicate rows for one
        // auction all update.
        for (GoodsInfo goodsInfo : mList) {
            if (id.equals(goodsInfo.auctionId)) {
                if (!price.equals(goodsInfo.price)) {
                    goodsInfo.price = price;
                    isNotify = true;
                }
            }
        }
        // The adapter is redrawn once, and only when at least one price actually changed.
        if (isNotify) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initAfterData() {
        // Reuses an existing adapter so a repeated initAfterData keeps the same list object bound.
        if (mAdapter == null) {
            mAdapter = new GoodsInfoSearchAdapter(this, mList, R.layout.home_item_new_goods_sell);
        }
        mListView.setAdapter(mAdapter);
        // First load counts as a refresh: it bumps the generation, clears the list and scrolls to
        // index once the reply arrives.
        loadData(1, true);
        // 设置刷新监听，用于刷新的
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadData(1, true);
            }

            @Override
            public void onLoadingMore() {
                // Derives the next page from rows already held at 100 per page: 200 rows give page
                // 3, 150 rows give 150/100+1 = 2.
                int pageIndex = (mList.size() / 100) + 1;
                Log.i("pageIndex", "pageIndex = " + pageIndex);
                loadData(pageIndex, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadType() {
        // Created on the UI thread, so handleMessage runs there and can append to the two type
        // lists without locking. Only a what==1 message changes anything; errors leave the lists
        // at the "all" entry.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ArrayList<ArticleTypeInfo> articleList = (ArrayList<ArticleTypeInfo>) msg.obj;
                    for (ArticleTypeInfo articleTypeInfo : articleList) {
                        // Flattens the reply: only the subTypes of each top-level type become
                        // selectable categories, in reply order.
                        for (ArticleTypeInfo.Goods subType : articleTypeInfo.subTypes) {
                            mTypeId.add(subType.typeId);
                            mTypeName.add(subType.typeName);
                        }
                    }
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "goodsTypeSearch.json";
        // Reads the saved Member from "object.dat"; a null result would make the getUserid call
        // below throw.
        Member member = (Member) Common.getObject("object.dat", mContext);
        String type = "";
        reqParams.put("Param1", member.getUserid());
        reqParams.put("type", type);
        // Signs the request with an MD5 of a fixed prefix, the user id and type, concatenated in
        // that order; the server-side check depends on the same order.
        reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + member.getUserid() + type));
        reqParams.put("page", 1);
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");
        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                // An empty or missing body sends no message at all here, so the category list
                // simply stays at the "all" entry.
                if ((responseBody != null) && (responseBody.length > 0)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
                        Gson gson = new Gson();
                        List<ArticleTypeInfo> list = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(), new TypeToken<List<ArticleTypeInfo>>() {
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
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("responseBody", statusCode + " " + error);
                msg.what = -1;
                msg.obj = error.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends one search request for the given page. A refresh clears mList before adding the reply,
     * while a load-more appends to it. Callers in this class pass page 1 with isRefresh true, or a
     * computed page with isRefresh false.
     */
    private void loadData(final int page, final boolean isRefresh) {
        // A refresh (a filter change too) makes the replies of the requests sent before it stale.
        if (isRefresh) {
            loadGeneration++;
        }
        // Captures the generation at send time. Example: a load-more is sent at generation 1, then
        // a filter pick bumps to 2; the late page reply still carries 1 and is discarded. Two
        // load-mores in the same generation both apply.
        final int generation = loadGeneration;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (generation != loadGeneration) {
                    return;
                }
                if (msg.what == 1) {
                    // 刷新时先清空列表再显示新数据，否则追加到列表末尾
                    ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>) msg.obj;
                    // Clearing happens only on a successful reply, so a failed refresh keeps the
                    // old rows on screen.
                    if (isRefresh) {
                        mList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (GoodsInfo goodsInfo : list) {
                        mList.add(goodsInfo);
                    }
                    mAdapter.notifyDataSetChanged();
                    // For a full page of exactly 100 rows the last call passes false; for a
                    // shorter page, including an empty one, it passes true.
                    if (list.size() > 0) {
                        mListView.onLoadingMoreComplete(true);
                    }
                    if (list.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (list.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }
                    // A refresh (the first load and a filter change included) scrolls to the
                    // position taken from the "index" bundle value; a load-more keeps the user's place.
                    if (isRefresh) {
                        setListViewPos(index, mListView);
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
        String url = getResources().getString(R.string.app_url) + "doSearchAuctions.json";
        reqParams.put("Param1", name);
        reqParams.put("Param2", companyId);
        reqParams.put("Param3", typeid);
        reqParams.put("Param4", date);
        reqParams.put("Param5", status);
        reqParams.put("Param6", periodId);
        reqParams.put("Param7", isTuan);
        reqParams.put("Param8", pingXiang);
        // The hash input is the fixed prefix followed by all eight filter values in Param order;
        // changing a parameter without updating this string breaks the pairing.
        reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + name + companyId + typeid + date + status + periodId + isTuan + pingXiang));
        // page is 1-based and rows is fixed at 100, matching the 100 used in onLoadingMore and in
        // the full-page check.
        reqParams.put("page", page);
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");
        Log.i("TabHomeSubSellActivity", "" + reqParams);
        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            // One Message per request; each callback path sends it at most once, so it is never
            // reused.
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if ((responseBody != null) && (responseBody.length > 0)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
                        Gson gson = new Gson();
                        List<GoodsInfo> list = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(), new TypeToken<List<GoodsInfo>>() {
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
                Log.i("responseBody", statusCode + " " + error);
                msg.what = -1;
                msg.obj = error.getMessage();
                handler.sendMessage(msg);
            }
        });

    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Each popup is rebuilt on every tap of its filter tab; the field lets the item listener and
     * the delayed dismiss refer to the current instance.
     */
    private CustomPopupWindowView pop1;
    private CustomPopupWindowView pop2;
    private CustomPopupWindowView pop3;
    /**
     * Remembered selections, reapplied as the check mark when a popup is rebuilt, so reopening a
     * filter shows the last choice.
     */
    private int pop1Position = 0;
    private int pop2Position = 0;
    private int pop3Position = 0;

    @Override
    public void onClick(View v) {
        // The tab's container, label and background all open the same popup, and only the tapped
        // tab's background is made visible.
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
                        Log.i("condition_rb1_view", position + " " + id + " ");
                        condition_rb1_text.setText(text);
                        // 按交易方式筛选
                        if ("一口价".equals(text)) {
                            isTuan = "1";
                        } else if ("团购".equals(text)) {
                            isTuan = "2";
                        } else {
                            isTuan = "";
                        }
                        // A filter pick is a refresh: page 1, new generation, so replies to
                        // earlier filters cannot land in the new list.
                        loadData(1, true);
                        // 300ms后关闭弹窗
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pop1.dismiss();
                            }
                        }, 300);
                    }
                }, Arrays.asList(ones));
                // Sets the check mark before showing, since the popup is a fresh instance built
                // from ones.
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
                        Log.i("condition_rb2_view", position + " " + id);
                        // Position indexes both parallel lists; if the type reply had not arrived
                        // when the popup was built, only position 0 exists.
                        String text = mTypeName.get(position);
                        condition_rb2_text.setText(text);
                        // 设置分类事件
                        typeid = mTypeId.get(position);
                        // The "all" label forces an empty typeid, matching the "" seeded at
                        // position 0.
                        if ("全部".equals(text)) {
                            typeid = "";
                        } else {
                            typeid = mTypeId.get(position);
                        }
                        loadData(1, true);
                        // 300ms后关闭弹窗
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pop2.dismiss();
                            }
                        }, 300);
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
                        Log.i("condition_rb3_view", position + " " + id);
                        String text = threes[position];
                        condition_rb3_text.setText(text);
                        // 按品相筛选
                        if ("裸币".equals(text)) {
                            pingXiang = "nakedCurrency";
                        } else if ("原票".equals(text)) {
                            pingXiang = "originalTicket";
                        } else if ("评级币".equals(text)) {
                            pingXiang = "grade";
                        } else if ("其他".equals(text)) {
                            pingXiang = "other";
                        } else {
                            pingXiang = "";
                        }
                        // Restarts from page 1 with the new condition, keeping the other seven
                        // filters as they are.
                        loadData(1, true);
                        // 300ms后关闭弹窗
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pop3.dismiss();
                            }
                        }, 300);
                    }
                }, Arrays.asList(threes));
                // Reapplies the last condition choice to the rebuilt popup before anchoring it
                // under the third tab's background view.
                pop3.getAdapter().setCheckItem(pop3Position);
                pop3.showAsDropDown(condition_rb3_bg);
                break;
            default:
                break;
        }
    }

}
