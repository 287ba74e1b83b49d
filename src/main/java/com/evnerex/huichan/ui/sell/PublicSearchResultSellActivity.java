/*
 * Lists goods that match the search criteria passed in the launching Intent, and lets the user
 * narrow them with three drop-down filters. The criteria go from the "bundle" extra into string
 * fields. loadData sends those fields, with an MD5 ApiKey over them, to doSearchGoods.json in
 * pages of 100 rows. Each reply is posted as a Message to a Handler that updates mList and the
 * adapter. loadType fills the type filter's id and name lists from goodsTypeSearch.json. Each
 * filter choice rewrites one criterion and calls loadData(1, true), and loadGeneration lets only
 * the newest refresh, plus load-mores sent after it, change the list.
 */
package com.evnerex.huichan.ui.sell;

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

public class PublicSearchResultSellActivity extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.back)
    View back;

    @ViewInject(R.id.listview)
    PullToRefreshListView mListView;

    @ViewInject(R.id.title)
    TextView title;

    @ViewInject(R.id.viewLft)
    View viewLft;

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

    /**
     * Row position read from the bundle. Every successful refresh scrolls the list to it through
     * setListViewPos, so it is kept for the activity's life rather than used once.
     */
    private int index;

    /**
     * Rows shown by mAdapter. The adapter is built on this same list, so rows are changed in place
     * and notifyDataSetChanged follows. Its size also decides the next page for load-more.
     */
    private ArrayList<GoodsInfo> mList = new ArrayList<>();
    private GoodsInfoOnePriceAdapter mAdapter;

    /**
     * Current search criteria, sent as Param1 to Param7 and concatenated into the ApiKey. Each
     * must be non-null, or Java string concatenation would put "null" into the key; this is why
     * initBeforeData turns missing extras into empty strings.
     */
    private String name = "", companyName = "", exhibitionName = "", typeid = "", status, IsTuan = "", PingXiang = "";
    /**
     * Labels of the first filter popup. Its listener maps each label back to an IsTuan value by
     * text, so changing a label here needs the matching change there.
     */
    private String[] ones = {"全部", "一口价", "团购"};
    /**
     * Parallel lists for the type filter: entry i of mTypeId is the id for label i of mTypeName.
     * Both are seeded with an empty id and the all label, and loadType then appends pairs, so
     * position 0 is always the empty id.
     */
    private ArrayList<String> mTypeId = new ArrayList<>();
    private ArrayList<String> mTypeName = new ArrayList<>();
    /**
     * Labels of the third filter, mapped to PingXiang codes by text in its popup listener. The
     * first label, and any label that matches no case, yields an empty code.
     */
    private String[] threes = {"全部", "裸币", "原票", "评级币", "其他"};

    private CustomPopupWindowView pop1, pop2, pop3;
    private int which;

    /**
     * Checked row of each popup. A new CustomPopupWindowView is built on every click, so these
     * values restore the previous choice.
     */
    private int pop1Position = 0;
    private int pop2Position = 0;
    private int pop3Position = 0;
    /**
     * Counts refreshes. Each loadData call captures the value at call time, and its reply is
     * ignored if the value has changed since.
     */
    private int loadGeneration = 0;

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.activity_tab_sub_sell);
    }

    @Override
    protected void initBeforeData() {
        viewLft.setVisibility(View.VISIBLE);
        condition_view.setVisibility(View.VISIBLE);
        title.setText("搜索结果");

        // Requires a "bundle" extra on the launching Intent. For each key that is absent, Bundle
        // returns 0 for an int and null for a string.
        which = getIntent().getBundleExtra("bundle").getInt("which");
        index = getIntent().getBundleExtra("bundle").getInt("index");
        name = getIntent().getBundleExtra("bundle").getString("name");
        companyName = getIntent().getBundleExtra("bundle").getString("companyName");
        exhibitionName = getIntent().getBundleExtra("bundle").getString("exhibitionName");
        typeid = getIntent().getBundleExtra("bundle").getString("typeid");
        status = getIntent().getBundleExtra("bundle").getString("status");
        IsTuan = getIntent().getBundleExtra("bundle").getString("IsTuan");
        PingXiang = getIntent().getBundleExtra("bundle").getString("PingXiang");

        // Missing string extras become empty, so the request parameters and the ApiKey
        // concatenation carry empty values, not null.
        if (name == null)
            name = "";

        if (companyName == null)
            companyName = "";

        if (exhibitionName == null)
            exhibitionName = "";

        if (typeid == null)
            typeid = "";

        if (status == null)
            status = "";

        if (IsTuan == null)
            IsTuan = "";

        if (PingXiang == null)
            PingXiang = "";



        // Seeds pair 0 before loadType's asynchronous reply appends the server's subtypes. The
        // type popup therefore has the all entry even if that reply never arrives.
        mTypeId.add("");
        mTypeName.add("全部");
        loadType(); // 加载分类

    }

    @Override
    protected void initEvents() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mList.size() > 0) {
                    // position counts the list's header views, so it is shifted back before
                    // indexing mList: with one header, position 1 is row 0. The size check drops
                    // taps on positions past the last row.
                    int index = position;
                    int header = mListView.getHeaderViewsCount();
                    if (header > 0) {
                        index = position - header;
                    }
                    if (index < mList.size()) {
                        Bundle b = new Bundle();
                        // The tapped GoodsInfo goes to GoodsDetailsActivity as a Serializable
                        // under "data".
                        b.putSerializable("data", mAdapter.getItem(index));
                        startActivity(GoodsDetailsActivity.class, b);
                    }
                }
            }
        });

        // All three views of each filter bar share this activity as their click listener. onClick
        // groups them by id, so a tap anywhere in a bar opens that bar's popup.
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
        // The adapter is created once over mList and reused if this method runs again.
        if (mAdapter == null) {
            mAdapter = new GoodsInfoOnePriceAdapter(this, mList, R.layout.home_item_new_goods);
        }

        mListView.setAdapter(mAdapter);

        // The first load is a refresh: page 1, which bumps loadGeneration and replaces the rows.
        loadData(1, true);

        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(1, true);
            }

            @Override
            public void onLoadingMore() {
                // Next page from the rows held, at 100 rows per page: 200 rows gives 200 / 100 + 1
                // = 3. This divisor must match the rows value that loadData sends.
                int pageIndex = (mList.size() / 100 + 1);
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
        // Created without a Looper on the thread calling loadType, the main thread here, so the
        // type lists are only appended to on that thread. Messages whose what is not 1 are ignored
        // and leave the lists unchanged.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ArrayList<ArticleTypeInfo> articleList = (ArrayList<ArticleTypeInfo>) msg.obj;
                    for (ArticleTypeInfo articleTypeInfo : articleList) {
                        // Only the subtypes of each top-level type are added, flattened in reply
                        // order. Top-level entries get no pair of their own.
                        for (ArticleTypeInfo.Goods goods : articleTypeInfo.subTypes) {
                            mTypeId.add(goods.typeId);
                            mTypeName.add(goods.typeName);
                        }
                    }
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "goodsTypeSearch.json";

        // Reads the saved Member from object.dat. Its user id is both Param1 and part of the
        // ApiKey.
        Member member = (Member) Common.getObject("object.dat", mContext);
        String type = "";

        reqParams.put("Param1", member.getUserid());
        reqParams.put("type", type);
        // ApiKey is the MD5 of a fixed prefix, then the user id, then type, in that order.
        reqParams.put("ApiKey", MD5.md5("YOUR_API_KEY_SALT" + member.getUserid() + type));

        // A single page of up to 100 rows is requested, and no later page is ever asked for.
        reqParams.put("page", 1);
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            // One Message per request: whichever callback runs fills it and sends it once.
            Message msg = new Message();

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        // An empty body sends no message, so the handler does not run for it.
                        if (responseBody.length > 0) {
                            JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
                            Gson gson = new Gson();
                            // Expects a JSON object whose "body" holds a "resultlist" array. For a
                            // List type Gson builds an ArrayList, which the handler's cast relies
                            // on. Any parse error falls to the catch.
                            List<ArticleTypeInfo> list = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(), new TypeToken<List<ArticleTypeInfo>>() {
                            }.getType());
                            msg.what = 1;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        }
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
     * page is 1-based. isRefresh replaces the current rows instead of appending to them, and
     * makes the replies to the requests sent before it stale: they are dropped.
     */
    private void loadData(final int page, final boolean isRefresh) {
        // A refresh bumps the generation before capturing it, so its reply is the newest. A
        // load-more captures the current value and is dropped if a refresh starts before its
        // reply. For example, at generation 2 a load-more is sent with 2, a filter change sets 3,
        // and the load-more reply then finds 3 and returns.
        if (isRefresh)
            loadGeneration++;
        final int generation = loadGeneration;
        // Created on the main thread, so list, adapter and view updates run there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (generation != loadGeneration)
                    return;
                if (msg.what == 1) {
                    ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>) msg.obj;

                    if (isRefresh) {
                        // The old rows are cleared only when the refresh reply arrives, so the
                        // list keeps showing them while the request is in flight.
                        mList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (GoodsInfo goodsInfo : list)
                        mList.add(goodsInfo);
                    mAdapter.notifyDataSetChanged();
                    if (list.size() > 0) {
                        mListView.onLoadingMoreComplete(true);
                    }
                    // A short page, such as 37 rows, ends with onLoadingMoreComplete(true). A page
                    // of exactly 100, the rows value sent below, ends with false.
                    if (list.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (list.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }

                    // A refresh (the first load and a filter change included) scrolls to the
                    // index taken from the bundle; a load-more keeps the user's place.
                    if (isRefresh) {
                        setListViewPos(index, mListView);
                    }
                } else {
                    // Reached with what -1 after a parse error, an empty or null body, or an HTTP
                    // failure. It resets both the refresh and load-more indicators and shows an
                    // error toast, while the current rows stay.
                    mAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete(new Date().toLocaleString());
                    mListView.onLoadingMoreComplete(false);
                    showShortToast("加载错误");
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "doSearchGoods.json";

        reqParams.put("Param1", name);
        reqParams.put("Param2", companyName);
        reqParams.put("Param3", exhibitionName);
        reqParams.put("Param4", typeid);
        reqParams.put("Param5", status);
        reqParams.put("Param6", IsTuan); //IsTuan==1:一口价;2:团购
        reqParams.put("Param7", PingXiang);

        // The key concatenates the prefix and the seven criteria in the same order as Param1 to
        // Param7. Adding, removing or reordering a parameter must change both.
        reqParams.put("ApiKey", MD5.md5("YOUR_API_KEY_SALT" + name + companyName + exhibitionName + typeid + status + IsTuan + PingXiang));

        reqParams.put("page", page);
        // Page size. onLoadingMore and the full-page test in the handler both assume 100.
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");
        Log.i("TabHomeSubSellActivity", "" + reqParams);

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            Message msg = new Message();

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        // Unlike loadType, an empty or null body here still sends what -1, so the
                        // list's indicators are reset.
                        if (responseBody.length > 0) {
                            JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
                            Gson gson = new Gson();
                            // Gson yields an ArrayList for the List type, which matches the
                            // handler's cast.
                            List<GoodsInfo> list = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(), new TypeToken<List<GoodsInfo>>() {
                            }.getType());
                            msg.what = 1;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = -1;
                            handler.sendMessage(msg);
                        }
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
    public void back(View v) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.condition_rb1_view:
            case R.id.condition_rb1_text:
            case R.id.condition_rb1_bg:
                // Highlights only this bar's background and hides the other two; the same pattern
                // repeats for each bar.
                condition_rb1_bg.setVisibility(View.VISIBLE);
                condition_rb2_bg.setVisibility(View.GONE);
                condition_rb3_bg.setVisibility(View.GONE);
                // A new popup over the ones labels is built on each click, then given the saved
                // check position before it drops down below the bar.
                pop1 = new CustomPopupWindowView(mActivity, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Saves the choice so the next popup opens with it checked.
                        pop1Position = position;
                        // position indexes ones, the same array that was given to the popup.
                        pop1.getAdapter().setCheckItem(pop1Position);
                        String text = ones[position];
                        Log.i("condition_rb1_view", position + " " + id + " ");
                        condition_rb1_text.setText(text);

                        // 0：全部；
                        if ("一口价".equals(text))
                            IsTuan = "1";
                        else if ("团购".equals(text))
                            IsTuan = "2";
                        else
                            IsTuan = "";
                        // 加载数据
                        loadData(1, true);

                        // The new search is already sent. The popup closes 300 ms later through a
                        // Handler on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pop1.dismiss();
                            }

                        }, 300L);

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
                // mTypeName itself is passed as the popup's list, so the popup shows whatever
                // pairs loadType has appended by the time of this click. Before that reply
                // arrives, only the all entry is there.
                pop2 = new CustomPopupWindowView(mActivity, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        pop2Position = position;
                        pop2.getAdapter().setCheckItem(pop2Position);
                        Log.i("condition_rb2_view", position + " " + id);
                        // mTypeName and mTypeId are filled in pairs, so position picks the matching id.
                        String text = mTypeName.get(position);
                        condition_rb2_text.setText(text);
                        // Position 0 is the seeded pair with an empty id. The check below also
                        // empties typeid for any entry whose label equals the all text.
                        typeid = mTypeId.get(position);

                        if ("全部".equals(text))
                            typeid = "";
                        else
                            typeid = mTypeId.get(position);

                        // 加载数据
                        loadData(1, true);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pop2.dismiss();
                            }

                        }, 300L);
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
                // The third bar follows the same pattern: a fresh popup, the saved check position
                // restored, and a refresh on each choice.
                pop3 = new CustomPopupWindowView(mActivity, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        pop3Position = position;
                        pop3.getAdapter().setCheckItem(pop3Position);
                        Log.i("condition_rb3_view", position + " " + id);
                        // The chosen label is turned into a PingXiang code by text. The first
                        // label, or any label that matches no case, clears it.
                        String text = threes[position];
                        condition_rb3_text.setText(text);

                        if ("裸币".equals(text))
                            PingXiang = "nakedCurrency";
                        else if ("原票".equals(text))
                            PingXiang = "originalTicket";
                        else if ("评级币".equals(text))
                            PingXiang = "grade";
                        else if ("其他".equals(text))
                            PingXiang = "other";
                        else
                            PingXiang = "";

                        // 加载数据
                        loadData(1, true);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pop3.dismiss();
                            }

                        }, 300L);

                    }
                }, Arrays.asList(threes));

                pop3.getAdapter().setCheckItem(pop3Position);
                pop3.showAsDropDown(condition_rb3_bg);
                break;
            default:
                break;
        }
    }
}
