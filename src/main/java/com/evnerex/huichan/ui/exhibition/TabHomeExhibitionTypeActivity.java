/*
 * Shows the goods of one exhibition as a pull-to-refresh list, loading 100 rows per page from
 * doSearchExhibitionGoods.json. The exhibition is the "exhid" string in the launching intent's
 * "bundle" extra. Three filters (sale mode, category and condition) can be set from either the
 * DropDownMenu tabs or the three condition pop-ups; both write the same IsTuan, typeid and
 * PingXiang fields and then reload page 1. Category choices come from a separate
 * goodsTypeSearch.json call that fills the parallel mTypeId and mTypeName lists. Network callbacks
 * pass results to per-call Handlers, and a generation counter discards replies that a newer
 * refresh has overtaken.
 */
package com.evnerex.huichan.ui.exhibition;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.GoodsInfoOnePriceAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.listview.PullToRefreshListView.OnRefreshListener;
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.model.ArticleTypeInfo.Goods;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.ui.home.SystemInfoActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.view.CustomPopupWindowView;
import com.evnerex.huichan.view.PopupWindowCondition;
import com.evnerex.huichan.view.dropdown.ConstellationAdapter;
import com.evnerex.huichan.view.dropdown.DropDownMenu;
import com.evnerex.huichan.view.dropdown.GirdDropDownAdapter;
import com.evnerex.huichan.view.dropdown.ListDropDownAdapter;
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

/**
 * The activity is also the click listener for the nine condition_rb views; onClick groups them by
 * view id into three cases, one per filter.
 */
public class TabHomeExhibitionTypeActivity extends BaseActivity implements OnClickListener {

    @ViewInject(R.id.back)
    View back;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.titlebar)
    View titlebar;

    @ViewInject(R.id.search_input)
    View search_input;
    @ViewInject(R.id.back_button)
    ImageView back_button;

    @ViewInject(R.id.searchbar)
    View searchbar;
    @ViewInject(R.id.search_term)
    EditText search_term;
    @ViewInject(R.id.clear_search)
    View clear_search;
    @ViewInject(R.id.search_button)
    Button search_button;

    // 顶部筛选菜单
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
    private PopupWindowCondition menuWindow;

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.activity_tab_sell);
    }

    @ViewInject(R.id.viewLft)
    View viewLft;

    @ViewInject(R.id.listview)
    PullToRefreshListView mListView;

    @ViewInject(R.id.dropDownMenu)
    DropDownMenu mDropDownMenu;

    /**
     * Tab titles of the DropDownMenu, in tab order. Each tab's item listener shows its header when
     * position 0 is picked, and the category listener also compares against headers[1] to clear
     * typeid.
     */
    private String headers[] = {"全部", "全部类别", "全部品相"};
    private List<View> popupViews = new ArrayList<View>();
    private GirdDropDownAdapter oneAdapter;
    private ConstellationAdapter constellationAdapter;
    /**
     * Sale-mode labels. Both tab1View and pop1 map them to IsTuan by label text ("一口价" to "1",
     * "团购" to "2", "非卖品" to "3", anything else to ""), so renaming an entry must be matched in
     * both sets of string comparisons.
     */
    private String ones[] = {"全部", "一口价", "团购", "非卖品"};
    private ListDropDownAdapter twoAdapter;
    /**
     * Parallel lists: mTypeId.get(i) is the id for the label mTypeName.get(i). Index 0 is the "" /
     * "全部" pair added in initBeforeData, and loadType appends later pairs together, which keeps
     * the indices aligned for tab2View and pop2.
     */
    private ArrayList<String> mTypeId = new ArrayList<String>();
    private ArrayList<String> mTypeName = new ArrayList<String>();
    /**
     * Condition labels; 裸币, 原票, 评级币 and 其他 map to the PingXiang codes nakedCurrency,
     * originalTicket, grade and other, and 全部 maps to "".
     */
    private String threes[] = {"全部", "裸币", "原票", "评级币", "其他"};
    private ListDropDownAdapter threeAdapter;
    private String constellations[] = {"不限"};
    private int constellationPosition = 0;

    /**
     * Backing list of mAdapter. Refreshes clear it and load-more appends to it, and its size also
     * decides which page onLoadingMore asks for next.
     */
    private ArrayList<GoodsInfo> mList;
    private GoodsInfoOnePriceAdapter mAdapter;

    // 参数
    private String exhid = "";
    private String typeid = "";
    private String IsTuan = "";
    private String PingXiang = "";
    private String name = "";
    /**
     * Bumped by each refresh-style load; loadData compares it with the value each request
     * captured.
     */
    private int loadGeneration = 0;

    @Override
    protected void initBeforeData() {
        mList = new ArrayList<GoodsInfo>();

        initView();

        // Seeds the "all categories" pair at index 0 before loadType appends real ones, so
        // position 0 in tab2View and pop2 always means no category filter.
        mTypeId.add("");
        mTypeName.add("全部");

        viewLft.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        search_input.setVisibility(View.VISIBLE);

        // getBundleExtra returns null when the extra is absent, so every caller starting this
        // screen must supply a Bundle under "bundle" carrying "exhid".
        exhid = getIntent().getBundleExtra("bundle").getString("exhid");
    }

    protected void initEvents() {
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position counts the PullToRefreshListView's header views, so it is shifted by
                // getHeaderViewsCount; with one header, a tap at position 1 opens mList item 0.
                // The index < mList.size() check skips rows below the last item.
                if (mList.size() > 0) {
                    int index = position;
                    int header = mListView.getHeaderViewsCount();
                    if (header > 0) {
                        index = position - header;
                    }
                    if (index < mList.size()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", mAdapter.getItem(index));
                        startActivity(GoodsDetailsActivity.class, bundle);
                    }
                }
            }
        });

        // 返回搜索框
        back_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves search mode by restoring the title bar and hiding the search bar; the
                // typed text is kept.
                titlebar.setVisibility(View.VISIBLE);
                searchbar.setVisibility(View.GONE);
            }
        });
        // 点击搜索框
        search_input.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchbar.setVisibility(View.VISIBLE);
                titlebar.setVisibility(View.GONE);
                // toggleSoftInput flips the keyboard's visibility rather than forcing it open, so
                // it relies on the keyboard being hidden when the search bar is opened.
                search_term.setFocusable(true);
                search_term.requestFocus();
                //  得到InputMethodManager的实例
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                //  切换输入法窗口的显示状态
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        search_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                titlebar.setVisibility(View.VISIBLE);
                searchbar.setVisibility(View.GONE);
                // The term is also kept in name, so besides opening the result screen it becomes
                // Param5 of this screen's later loads, including the next pull-to-refresh. "which"
                // 3 is passed unchanged to PublicSearchResultExhibitionActivity.
                name = search_term.getText().toString();

                // 进入参展搜索结果列表
                Bundle bundle = new Bundle();
                bundle.putInt("which", 3);
                bundle.putString("name", name);
                startActivity(PublicSearchResultExhibitionActivity.class, bundle);
            }
        });
        clear_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged with length 0, which hides this clear
                // button again.
                search_term.setText(null);
            }
        });
        // 搜索文本改变事件
        search_term.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is visible only while the field holds at least one character.
                if (s.length() > 0) {
                    clear_search.setVisibility(View.VISIBLE);
                } else {
                    clear_search.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search_term.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An IME_NULL key-up is only logged and then falls through to return false,
                // leaving the key to default handling.
                if (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.i("keyBoard", actionId + "");
                }

                // The keyboard's search action repeats search_button's steps after hiding the soft
                // keyboard, and returns true to consume the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) search_term.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search_term.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    titlebar.setVisibility(View.VISIBLE);
                    searchbar.setVisibility(View.GONE);
                    name = search_term.getText().toString();

                    // 进入参展搜索结果列表
                    Bundle bundle = new Bundle();
                    bundle.putInt("which", 3);
                    bundle.putString("name", name);
                    startActivity(PublicSearchResultExhibitionActivity.class, bundle);

                    return true;
                }
                return false;
            }
        });

        // 顶部筛选条件点击监听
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
        // The adapter is built once over mList, so later changes to mList followed by
        // notifyDataSetChanged show up in the list.
        if (mAdapter == null) {
            mAdapter = new GoodsInfoOnePriceAdapter(this, mList, R.layout.home_item_new_goods);
        }
        mListView.setAdapter(mAdapter);

        // loadType and the first loadData are independent requests whose replies can arrive in
        // either order; the goods list does not wait for the categories.
        this.loadType();

        // 加载首次数据
        loadData(1, true);

        mListView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 加载首次数据
                loadData(1, true);
            }

            @Override
            public void onLoadingMore() {
                // Next page number is derived from the number of items held, at 100 rows per page:
                // 100 items give page 2 and 250 give page 3 by integer division. A load-more does
                // not bump loadGeneration, so a refresh started meanwhile makes its reply be
                // discarded.
                int pageIndex = mList.size() / 100 + 1;
                Log.i("pageIndex", "pageIndex = " + pageIndex);
                // 加载下一页数据
                loadData(pageIndex, false);
            }
        });
    }

    private void initView() {
        // init dropdownview
        ListView tab1View = new ListView(this);
        oneAdapter = new GirdDropDownAdapter(this, Arrays.asList(ones));
        tab1View.setDividerHeight(0);
        tab1View.setAdapter(oneAdapter);
        ListView tab2View = new ListView(this);
        tab2View.setDividerHeight(0);
        // twoAdapter is built over mTypeName, and loadType calls notifyDataSetChanged on it after
        // appending category names.
        twoAdapter = new ListDropDownAdapter(this, mTypeName);
        tab2View.setAdapter(twoAdapter);
        ListView tab3View = new ListView(this);
        tab3View.setDividerHeight(0);
        threeAdapter = new ListDropDownAdapter(this, Arrays.asList(threes));
        tab3View.setAdapter(threeAdapter);
        // The custom_layout grid and its OK button are wired here, but the grid is not added to
        // popupViews; its selection only sets constellationPosition.
        View constellationView = getLayoutInflater().inflate(R.layout.custom_layout, null);
        GridView constellation = (GridView) constellationView.findViewById(R.id.constellation);
        constellationAdapter = new ConstellationAdapter(this, Arrays.asList(constellations));
        constellation.setAdapter(constellationAdapter);
        TextView ok = (TextView) constellationView.findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDropDownMenu.setTabText(constellationPosition == 0 ? headers[3] :
                        constellations[constellationPosition]);
                mDropDownMenu.closeMenu();
            }
        });

        popupViews.add(tab1View);
        popupViews.add(tab2View);
        popupViews.add(tab3View);

        // add item click event
        tab1View.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the chosen row, shows its label on the tab, closes the menu and then maps
                // the label to IsTuan. For example, position 2 gives "团购" and IsTuan "2", while
                // position 0 shows headers[0] and clears IsTuan.
                oneAdapter.setCheckItem(position);
                String tab1Text = position == 0 ? headers[0] : ones[position];
                mDropDownMenu.setTabText(tab1Text);
                mDropDownMenu.closeMenu();

                if ("一口价".equals(tab1Text)) {
                    IsTuan = "1";
                } else if ("团购".equals(tab1Text)) {
                    IsTuan = "2";
                } else if ("非卖品".equals(tab1Text)) {
                    IsTuan = "3";
                } else {
                    IsTuan = "";
                }

                // 加载首次数据
                loadData(1, true);
            }
        });
        tab2View.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                twoAdapter.setCheckItem(position);
                // Tab text comes from mTypeName, but the filter comes from mTypeId at the same
                // index. Position 0 yields headers[1] "全部类别", which the check below turns into "";
                // position 3 sets typeid to mTypeId.get(3).
                String tab2Text = position == 0 ? headers[1] : mTypeId.get(position);

                mDropDownMenu.setTabText(position == 0 ? headers[1] : mTypeName.get(position));
                mDropDownMenu.closeMenu();

                typeid = tab2Text;
                if ("全部类别".equals(tab2Text)) {
                    typeid = "";
                }

                // 加载首次数据
                loadData(1, true);
            }
        });
        tab3View.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                threeAdapter.setCheckItem(position);
                // Position 0 yields headers[2], which matches none of the labels below, so
                // PingXiang becomes "".
                String tab3Text = position == 0 ? headers[2] : threes[position];
                mDropDownMenu.setTabText(tab3Text);
                mDropDownMenu.closeMenu();

                if ("裸币".equals(tab3Text)) {
                    PingXiang = "nakedCurrency";
                } else if ("原票".equals(tab3Text)) {
                    PingXiang = "originalTicket";
                } else if ("评级币".equals(tab3Text)) {
                    PingXiang = "grade";
                } else if ("其他".equals(tab3Text)) {
                    PingXiang = "other";
                } else {
                    PingXiang = "";
                }

                // 加载首次数据
                loadData(1, true);
            }
        });
        constellation.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                constellationAdapter.setCheckItem(position);
                constellationPosition = position;
            }
        });

        // setDropDownMenu needs a content view; this one is an empty, hidden TextView, so the menu
        // shows no content area of its own.
        TextView contentView = new TextView(this);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentView.setText("");
        contentView.setGravity(Gravity.CENTER);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        contentView.setVisibility(View.GONE); // 隐藏dropdownmenu中间页

        // 加载顶部筛选项和筛选项视图数据
        Log.i("mDropDownMenu ", mDropDownMenu + " " + headers + " " + popupViews);
        // Pairs headers with popupViews by index; both hold three entries.
        mDropDownMenu.setDropDownMenu(Arrays.asList(headers), popupViews, contentView);
    }

    @Override
    public void onBackPressed() {
        // While the drop-down is open, Back only closes it, and a second press leaves the screen.
        if (mDropDownMenu.isShowing()) {
            mDropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads one page of goods for the current filters. page 1 with isRefresh true replaces the
     * list, and a later page with false appends to it.
     */
    private void loadData(final int page, final boolean isRefresh) {
        // 首页请求之后，之前请求的回复不再显示
        if (isRefresh) {
            // Each refresh takes a new generation, and the Handler drops replies from older ones.
            // If a refresh at generation 3 is still pending when a filter tap starts generation 4,
            // the generation-3 reply is ignored, so stale rows never overwrite the newer results.
            loadGeneration++;
        }
        final int generation = loadGeneration;
        // Handler() binds to the calling thread's looper; loadData is called from UI callbacks, so
        // handleMessage runs on the main thread, where mList and the views may be changed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (generation != loadGeneration) {
                    return;
                }
                if (msg.what == 1) {
                    @SuppressWarnings("unchecked")
                    final ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>) msg.obj;
                    if (isRefresh) {
                        // The list is cleared only when the reply arrives, so the old rows stay
                        // visible during a refresh.
                        mList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (GoodsInfo info : list) {
                        mList.add(info);
                    }
                    mAdapter.notifyDataSetChanged();
                    // The last onLoadingMoreComplete call decides. A short or empty page ends with
                    // true, and only a full page of exactly 100, the requested rows, ends with
                    // false.
                    if (list.size() > 0)
                        mListView.onLoadingMoreComplete(true);
                    if (list.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (list.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }
                } else {
                    // On failure, both the refresh and load-more indicators are ended whichever
                    // kind of load this was, and mList is left unchanged.
                    mAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete(new Date().toLocaleString());
                    mListView.onLoadingMoreComplete(false);
                    showShortToast("加载错误");
                }
            }
        };

        RequestParams params = new RequestParams();
        String url = this.getResources().getString(R.string.app_url) + "doSearchExhibitionGoods.json";
        params.put("Param1", exhid);
        params.put("Param2", typeid);
        params.put("Param3", IsTuan);
        params.put("Param4", PingXiang);
        params.put("Param5", name);
        // ApiKey is the MD5 of a fixed prefix followed by Param1 to Param5 concatenated in that
        // same order. Any change to those values or their order must be made in both places, or
        // the key will no longer match the parameters sent.
        params.put("ApiKey", MD5.md5("YOUR_API_SALT" + exhid + typeid + IsTuan + PingXiang + name));
        params.put("page", page);
        // Must stay equal to the 100 used in onLoadingMore and in the handler's full-page test, or
        // page numbers and the end-of-list flag drift.
        params.put("rows", 100);
        params.put("sort", "createDate");// 排序字段
        params.put("order", "desc");// 降序

        // Success with a body sends what 1 and the parsed GoodsInfo list. An empty body, a parse
        // error or an HTTP failure sends what -1.
        AsyncHttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null && responseBody.length > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // Expects {"body": {"resultlist": [...]}}. A missing key throws a
                        // JSONException, which is caught below and reported as a failed load.
                        jsonObject = jsonObject.getJSONObject("body");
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
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.i("responseBody", statusCode + " " + error);
                msg.what = -1;
                msg.obj = error.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Fetches categories and flattens each ArticleTypeInfo's subTypes into mTypeId and mTypeName
     * after the seeded entry. It appends without clearing, so each extra call adds the categories
     * again.
     */
    private void loadType() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    @SuppressWarnings("unchecked")
                    final ArrayList<ArticleTypeInfo> list = (ArrayList<ArticleTypeInfo>) msg.obj;
                    for (ArticleTypeInfo typeInfo : list) {
                        for (Goods goods : typeInfo.subTypes) {
                            mTypeId.add(goods.typeId);
                            mTypeName.add(goods.typeName);
                        }
                    }
                    // Only twoAdapter is notified. pop2 is built over mTypeName each time it
                    // opens, so it shows whatever names have been added by then.
                    twoAdapter.notifyDataSetChanged();
                } else {
                    showShortToast("加载错误");
                }
            }
        };

        RequestParams params = new RequestParams();
        String url = this.getResources().getString(R.string.app_url) + "goodsTypeSearch.json";
        // The stored Member from "object.dat" supplies Param1, and its user id is also part of the
        // ApiKey; type is always "" here.
        Member member = (Member) Common.getObject("object.dat", mContext);
        String type = "";
        params.put("Param1", member.getUserid());
        params.put("type", type);
        params.put("ApiKey", MD5.md5("YOUR_API_SALT" + member.getUserid() + type));
        params.put("page", 1);
        params.put("rows", 100);
        params.put("sort", "createDate");// 排序字段
        params.put("order", "desc");// 降序

        AsyncHttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                // A null or empty body sends no message, so no error toast appears and the
                // category lists keep only the "全部" entry.
                if (responseBody != null && responseBody.length > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(
                                responseBody));
                        jsonObject = jsonObject.getJSONObject("body");
                        Gson gson = new Gson();
                        @SuppressWarnings("serial")
                        List<ArticleTypeInfo> list = gson.fromJson(
                                jsonObject.getJSONArray("resultlist")
                                        .toString(),
                                new TypeToken<List<ArticleTypeInfo>>() {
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
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.i("responseBody", statusCode + " " + error);
                msg.what = -1;
                msg.obj = error.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void back(View v) {
        // 取消网络访问
        AsyncHttpUtil.cancelRequests(mContext, true);
        finish();
    }

    // 点击系统信息
    public void opt(View v) {
        startActivity(SystemInfoActivity.class);
    }

    /**
     * Keep each condition pop-up's last pick, so a freshly built pop-up can check that row again.
     */
    private int pop1Position = 0;
    private CustomPopupWindowView pop1;
    private int pop2Position = 0;
    private CustomPopupWindowView pop2;
    private int pop3Position = 0;
    private CustomPopupWindowView pop3;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.condition_rb1_view:
            case R.id.condition_rb1_text:
            case R.id.condition_rb1_bg:

                // Only the tapped condition's bg view is shown, marking it as the active one.
                condition_rb1_bg.setVisibility(View.VISIBLE);
                condition_rb2_bg.setVisibility(View.GONE);
                condition_rb3_bg.setVisibility(View.GONE);

                // A new pop-up is built over ones on every tap. Its item listener maps labels to
                // IsTuan as tab1View does, but updates condition_rb1_text rather than the
                // DropDownMenu tab, so the two controls can show different labels for the same
                // filter.
                pop1 = new CustomPopupWindowView(mActivity, new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {
                        pop1Position = position;
                        pop1.getAdapter().setCheckItem(pop1Position);

                        String text = ones[position];

                        Log.i("condition_rb1_view", position + " " + id + " ");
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

                        // 加载首次数据
                        loadData(1, true);

                        // Dismissal waits 300 ms, so the check mark set above is seen before the
                        // pop-up closes; the reload has already started.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pop1.dismiss();
                            }
                        }, 300);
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

                pop2 = new CustomPopupWindowView(mActivity, new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {
                        pop2Position = position;
                        pop2.getAdapter().setCheckItem(pop2Position);
                        Log.i("condition_rb2_view", position + " " + id);

                        // mTypeName index 0 is "全部", giving typeid ""; any other row uses the id
                        // at the same index in mTypeId.
                        String text = mTypeName.get(position);
                        condition_rb2_text.setText(text);
                        typeid = mTypeId.get(position);
                        if ("全部".equals(text)) {
                            typeid = "";
                        } else {
                            typeid = mTypeId.get(position);
                        }

                        // 加载首次数据
                        loadData(1, true);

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

                pop3 = new CustomPopupWindowView(mActivity, new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {
                        pop3Position = position;
                        pop3.getAdapter().setCheckItem(pop3Position);
                        Log.i("condition_rb3_view", position + " " + id);

                        // Maps labels to PingXiang with the same comparisons as tab3View, so a
                        // change to threes must be matched here too.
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

                        // 加载首次数据
                        loadData(1, true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pop3.dismiss();
                            }
                        }, 300);
                    }
                }, Arrays.asList(threes));
                pop3.getAdapter().setCheckItem(pop3Position);
                pop3.showAsDropDown(condition_rb3_bg);
                break;
        }
    }
}
