/*
 * Drives the home tab: a pull-to-refresh list whose two inflated header views hold an ad carousel
 * and the tab and category switches, plus a search bar that hands its query to
 * PublicSearchResultActivity. The int field type selects one of three backing lists, adapters and
 * POST endpoints. Each switch handler sets type (and sometimes subType) and calls initViewData,
 * which swaps the adapter and reloads page 1. Every loader posts form parameters with an MD5
 * ApiKey and parses body.resultlist with Gson. It then sends the list to a Handler created on the
 * calling thread, which merges it and updates the list's refresh and load-more state. Start-up
 * also loads ad images, compares the server's version file with the installed versionCode and
 * registers with PgyUpdateManager, while onResume refreshes the unread-message badge.
 */
package com.evnerex.huichan.ui.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnerex.huichan.MyApplication;
import com.evnerex.huichan.NotificationUpdateActivity;
import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.ArticleAdapter;
import com.evnerex.huichan.adapter.ArticleTypeAdapter;
import com.evnerex.huichan.adapter.ProductOnSellingSubListAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.AdImgs;
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.ProductOnSellingInfo;
import com.evnerex.huichan.model.SystemInfo;
import com.evnerex.huichan.ui.web.WebHybridActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.FileManager;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.ScreenUtils;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.evnerex.huichan.view.viewpaper.ImageCycleView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class TabHomeFrameActivity extends BaseActivity {
    /**
     * Read back from "object.dat" through Common.getObject in both initBeforeData and onResume;
     * loadSysInfo dereferences it for the user id, so it must be non-null by the time onResume
     * runs.
     */
    private Member curUser;
    /**
     * Backs ArticleAdapter for type 0. A refresh clears it before appending, a load-more only
     * appends, and onLoadingMore derives the next page number from its size.
     */
    private ArrayList<ArticleInfo> mList;

    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.rel_null)
    View rel_null;
    @ViewInject(R.id.listview)
    PullToRefreshListView mListView;
    @ViewInject(R.id.header)
    View header;
    @ViewInject(R.id.header_hide)
    View header_hide;
    @ViewInject(R.id.iv_logo)
    ImageView iv_logo;
    @ViewInject(R.id.tv_myTop_unreadMsg)
    TextView tv_myTop_unreadMsg;
    @ViewInject(R.id.viewRht)
    View viewRht;
    /**
     * The *_hide fields are injected from the activity layout and share ids with views inside
     * headerView2, which initViews looks up separately into the unsuffixed fields. Each id
     * therefore has two independent instances, each with its own listener in initEvents.
     */
    @ViewInject(R.id.tab_rb_host1)
    RadioButton tab_rb_host1_hide;
    @ViewInject(R.id.tab_rb_host2)
    RadioButton tab_rb_host2_hide;
    @ViewInject(R.id.tab_rb_host1_class)
    TextView tab_rb_host1_class_hide;

    @ViewInject(R.id.tab_rb_host1_class_bg)
    TextView tab_rb_host1_class_bg_hide;
    @ViewInject(R.id.home_type_right)
    View home_type_right_hide;
    @ViewInject(R.id.home_type_left)
    View home_type_left_hide;

    @ViewInject(R.id.btn_group)
    RadioGroup btn_group_hide; //隐藏
    @ViewInject(R.id.progress_page)
    View progress_page_hide;
    @ViewInject(R.id.tab_host_view1)
    View tab_host_view1_hide;
    @ViewInject(R.id.search_input)
    View search_input;
    @ViewInject(R.id.search_term)
    EditText search_term;
    @ViewInject(R.id.back_button)
    ImageView back_button;
    @ViewInject(R.id.search_button)
    Button search_button;
    @ViewInject(R.id.clear_search)
    View clear_search;
    @ViewInject(R.id.searchbar)
    View searchbar;
    @ViewInject(R.id.back)
    View back;
    @ViewInject(R.id.no_net)
    TextView no_net;
    @ViewInject(R.id.load_btn)
    Button load_btn;

    /**
     * Filled by initViews from headerView2 rather than by injection, so they stay null until
     * initViews has run.
     */
    RadioButton tab_rb_host1;
    RadioButton tab_rb_host2;
    TextView tab_rb_host1_class;
    TextView tab_rb_host1_class_bg;
    View home_type_right;
    View home_type_left;

    RadioGroup btn_group;
    RadioButton btn_0;
    RadioButton btn_1;
    private TextView tv_progress;
    private ProgressBar pb_progress;
    private View progress_page;

    /**
     * These fields are sent as Param1 to Param4 by loadData and loadDataBySell and folded into
     * their ApiKey digests. Nothing in this class reassigns them; the search handlers declare
     * their own local name instead.
     */
    private String name = "";  //商品名称或货物标题
    private String companyName = "";
    private String date = "";
    private String status = "";
    private String begindate = "";
    private int type = 0; //0-交易列表 1-货物分类 2-发布中
    /**
     * Remembers the last of 0 or 1 chosen through the category controls, so the tab-host-1
     * handlers can restore it with type = subType after type 2 was selected.
     */
    private int subType = 0; // 0-交易列表 1-货物分类

    /**
     * Backs ArticleTypeAdapter for type 1, with the same clear-on-refresh, append-on-more rules as
     * mList.
     */
    private ArrayList<ArticleTypeInfo> mTypeList;
    /**
     * Backs ProductOnSellingSubListAdapter for type 2, with the same clear-on-refresh,
     * append-on-more rules as mList.
     */
    private ArrayList<ProductOnSellingInfo> mSellList;

    /**
     * Created lazily in initViewData and then kept, so switching back to a type reuses the same
     * adapter and backing list.
     */
    private ArticleTypeAdapter mTypeAdapter;
    private ProductOnSellingSubListAdapter mSellAdapter;
    private ArticleAdapter mAdapter;

    /**
     * headerView1 holds the ad carousel (cycleView and adv_pager); headerView2 holds the tabs,
     * category buttons and the retry progress page.
     */
    private View headerView1;
    private View headerView2;
    private MyApplication app;

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.activity_home_list_frame);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return to the foreground so the unread badge below is fetched for the
        // user stored at that moment.
        curUser = (Member) Common.getObject("object.dat", mContext);
        loadSysInfo();
    }

    @Override
    protected void initBeforeData() {
        // The plain title is swapped for the logo, right-hand view and search entry.
        title.setVisibility(View.GONE);
        iv_logo.setVisibility(View.VISIBLE);
        viewRht.setVisibility(View.VISIBLE);
        search_input.setVisibility(View.VISIBLE);

        // Must run before the lines below, which dereference header-held fields such as
        // home_type_right and tab1_name that initViews assigns.
        initViews();

        home_type_right.setVisibility(View.GONE);
        home_type_left.setVisibility(View.GONE);
        btn_group.setVisibility(View.GONE);
        tab1_name.setTextColor(getResources().getColor(R.color.white));

        mList = new ArrayList<ArticleInfo>();
        mTypeList = new ArrayList<ArticleTypeInfo>();
        mSellList = new ArrayList<ProductOnSellingInfo>();
        curUser = (Member) Common.getObject("object.dat", mContext);
        app = (MyApplication) getApplication();

        // The carousel height is fixed at three tenths of the screen: a 1920 px tall display gives
        // 1920 * 3 / 10 = 576 px, which initCarsuelView applies later.
        adViewHeight = getScreenHeight(mActivity) * 3 / 10; // 广告为屏幕高度的3/10

        // The injected copies start hidden, so only the header versions are shown at first.
        home_type_right_hide.setVisibility(View.GONE);
        home_type_left_hide.setVisibility(View.GONE);
        btn_group_hide.setVisibility(View.GONE);
        progress_page_hide.setVisibility(View.GONE);
    }

    private void initViews() {
        // headerView1 is added before headerView2, so the carousel sits above the tab strip in the
        // list's header area.
        headerView1 = View.inflate(mContext, R.layout.activity_header_home_type_tab, null);
        headerView2 = View.inflate(mContext, R.layout.activity_header_home_type, null);
        mListView.addHeaderView(headerView1);
        mListView.addHeaderView(headerView2);

        cycleView = (ImageCycleView) headerView1.findViewById(R.id.cycleView);
        btn_group = (RadioGroup) headerView2.findViewById(R.id.btn_group);
        btn_0 = (RadioButton) headerView2.findViewById(R.id.btn_0);
        btn_1 = (RadioButton) headerView2.findViewById(R.id.btn_1);
        home_type_left = headerView2.findViewById(R.id.home_type_left);

        tab1 = headerView2.findViewById(R.id.tab1);
        tab2 = headerView2.findViewById(R.id.tab2);

        tab1_name = (TextView) headerView2.findViewById(R.id.tab1_name);
        tab2_name = (TextView) headerView2.findViewById(R.id.tab2_name);

        home_type_right = headerView2.findViewById(R.id.home_type_right);
        progress_page = headerView2.findViewById(R.id.progress_page);
        tv_progress = (TextView) progress_page.findViewById(R.id.tv_progress);
        pb_progress = (ProgressBar) progress_page.findViewById(R.id.pb_progress);

        tab_rb_host1 = (RadioButton) headerView2.findViewById(R.id.tab_rb_host1);
        tab_rb_host1_class = (TextView) headerView2.findViewById(R.id.tab_rb_host1_class);
        tab_rb_host1_class_bg = (TextView) headerView2.findViewById(R.id.tab_rb_host1_class_bg);
        tab_rb_host2 = (RadioButton) headerView2.findViewById(R.id.tab_rb_host2);
    }

    @Override
    protected void initEvents() {

        // Maps the hidden category buttons onto both type and subType before reloading; any other
        // checked id leaves both unchanged but still reloads.
        btn_group_hide.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn_0) {
                    type = 0;
                    subType = 0;
                } else if (checkedId == R.id.btn_1) {
                    type = 1;
                    subType = 1;
                }
                initViewData();
            }
        });
        // Clicking the logo does nothing.
        iv_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaving search mode restores the header and hides the search bar; the typed text
                // is kept.
                header.setVisibility(View.VISIBLE);
                searchbar.setVisibility(View.GONE);
            }
        });
        search_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Entering search mode hides the header, focuses the field and toggles the soft
                // keyboard open.
                searchbar.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                search_term.setFocusable(true);
                search_term.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The search button closes the bar and passes the raw text, which may be empty, as
                // "name" with which = 0 to PublicSearchResultActivity.
                header.setVisibility(View.VISIBLE);
                searchbar.setVisibility(View.GONE);

                String name = search_term.getText().toString();

                Bundle b = new Bundle();
                b.putInt("which", 0);
                b.putString("name", name);
                startActivity(PublicSearchResultActivity.class, b);
            }
        });
        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                search_term.setText(null);
            }
        });
        search_term.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear control is shown only while the field holds at least one character.
                if (s.length() > 0) {
                    clear_search.setVisibility(View.VISIBLE);
                } else {
                    clear_search.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search_term.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // This branch only logs.
                if (actionId == KeyEvent.KEYCODE_UNKNOWN && event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.i("keyBoard", actionId + "");
                }
                // The keyboard's search action does the same as the search button but also hides
                // the keyboard first. It returns true so the editor treats the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) search_term.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search_term.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    header.setVisibility(View.VISIBLE);
                    searchbar.setVisibility(View.GONE);

                    String name = search_term.getText().toString();
                    Bundle b = new Bundle();
                    b.putInt("which", 0);
                    b.putString("name", name);
                    startActivity(PublicSearchResultActivity.class, b);

                    return true;
                }
                return false;
            }
        });
        search_term.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("keyBoardset", keyCode + "");
                // Enter key-down events are consumed here, so they are not passed on to the text
                // field.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {

                    return true;
                }
                return false;
            }
        });

        // Hidden-copy handler for the first tab. It checks it, unchecks the second and restores
        // the remembered category type before reloading.
        tab_rb_host1_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tab_rb_host1_hide.setChecked(true);
                tab_rb_host2_hide.setChecked(false);

                tab_rb_host1_class_bg.setVisibility(View.VISIBLE);

                // Returns to 0 or 1, whichever category was last picked, rather than always 0.
                type = subType;

                initViewData();
            }
        });
        // Toggles the hidden category group and flips the arrow drawable to match. setBounds is
        // needed because setCompoundDrawables draws with the drawable's own bounds.
        tab_rb_host1_class_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (btn_group_hide.getVisibility() == View.GONE) {
                    Drawable nav_up = getResources().getDrawable(R.drawable.tree_ec);
                    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    tab_rb_host1_class_hide.setCompoundDrawables(null, null, nav_up, null);
                    btn_group_hide.setVisibility(View.VISIBLE);
                } else {
                    Drawable nav_down = getResources().getDrawable(R.drawable.tree_ex);
                    nav_down.setBounds(0, 0, nav_down.getMinimumWidth(), nav_down.getMinimumHeight());
                    tab_rb_host1_class_hide.setCompoundDrawables(null, null, nav_down, null);
                    btn_group_hide.setVisibility(View.GONE);
                }

                tab_rb_host1_hide.setChecked(true);
                tab_rb_host2_hide.setChecked(false);

                tab_rb_host1_class_bg_hide.setVisibility(View.VISIBLE);

                type = subType;

                initViewData();
            }
        });
        // Hidden-copy handler for the second tab. It selects the on-sale list (type 2) and hides
        // the category controls, leaving subType unchanged for later.
        tab_rb_host2_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                tab_rb_host2_hide.setChecked(true);
                tab_rb_host1_hide.setChecked(false);

                home_type_left_hide.setVisibility(View.GONE);
                btn_group_hide.setVisibility(View.GONE);
                tab_rb_host1_class_bg_hide.setVisibility(View.GONE);
                type = 2;
                initViewData();
            }
        });
        // Header version of the first tab. It always shows the category group, then restores the
        // remembered category type.
        tab_rb_host1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tab_rb_host1.setChecked(true);
                tab_rb_host2.setChecked(false);
                btn_group.setVisibility(View.VISIBLE);
                tab_rb_host1_class_bg.setVisibility(View.VISIBLE);
                type = subType;
                initViewData();
            }
        });
        // Runs two independent checks. The first only collapses home_type_left when it is visible.
        // The second toggles btn_group. Because the second block sets the drawable last, the arrow
        // ends up matching btn_group's new visibility.
        tab_rb_host1_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (home_type_left.getVisibility() == View.GONE) {
                    Drawable nav_up = getResources().getDrawable(R.drawable.tree_ec);
                    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    tab_rb_host1_class.setCompoundDrawables(null, null, nav_up, null);
                } else {
                    Drawable nav_down = getResources().getDrawable(R.drawable.tree_ex);
                    nav_down.setBounds(0, 0, nav_down.getMinimumWidth(), nav_down.getMinimumHeight());
                    tab_rb_host1_class.setCompoundDrawables(null, null, nav_down, null);
                    home_type_left.setVisibility(View.GONE);
                }

                if (btn_group.getVisibility() == View.GONE) {
                    Drawable nav_up = getResources().getDrawable(R.drawable.tree_ec);
                    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    tab_rb_host1_class.setCompoundDrawables(null, null, nav_up, null);
                    btn_group.setVisibility(View.VISIBLE);
                } else {
                    Drawable nav_down = getResources().getDrawable(R.drawable.tree_ex);
                    nav_down.setBounds(0, 0, nav_down.getMinimumWidth(), nav_down.getMinimumHeight());
                    tab_rb_host1_class.setCompoundDrawables(null, null, nav_down, null);
                    btn_group.setVisibility(View.GONE);
                }

                tab_rb_host1.setChecked(true);
                tab_rb_host2.setChecked(false);
                tab_rb_host1_class_bg.setVisibility(View.VISIBLE);
                type = subType;
                initViewData();
            }
        });
        // Header version of the second tab, mirroring the hidden copy above.
        tab_rb_host2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                tab_rb_host2.setChecked(true);
                tab_rb_host1.setChecked(false);

                home_type_left.setVisibility(View.GONE);
                btn_group.setVisibility(View.GONE);
                tab_rb_host1_class_bg.setVisibility(View.GONE);
                type = 2;
                initViewData();
            }
        });
        // The first category tab selects the article list and recolours both tabs. Its colours are
        // the reverse of the tab2 handler below.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 0;
                subType = 0;
                initViewData();

                tab1.setBackgroundResource(R.drawable.orange);
                tab1_name.setTextColor(getResources().getColor(R.color.white));

                tab2.setBackgroundResource(R.drawable.gray);
                tab2_name.setTextColor(getResources().getColor(R.color.t_black));
            }
        });
        // The second category tab selects the type list, with colours set the other way round.
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 1;
                subType = 1;
                initViewData();

                tab2.setBackgroundResource(R.drawable.orange);
                tab2_name.setTextColor(getResources().getColor(R.color.white));

                tab1.setBackgroundResource(R.drawable.gray);
                tab1_name.setTextColor(getResources().getColor(R.color.t_black));
            }
        });
        // Compares against the header buttons' runtime ids rather than resource constants, then
        // reloads with the chosen type.
        btn_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == btn_0.getId()) {
                    type = 0;
                    subType = 0;

                } else if (checkedId == btn_1.getId()) {
                    type = 1;
                    subType = 1;
                }
                initViewData();
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pauses Picasso requests tagged with mContext only while the list is flinging. It
                // resumes them when idle or when the finger is still on the screen.
                isScrollIdle = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                Picasso picasso = Picasso.with(mContext);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    picasso.resumeTag(mContext);
                } else {
                    picasso.pauseTag(mContext);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the list is idle and the ad header has scrolled above the top, nothing more
                // is measured.
                if (isScrollIdle && adViewTopSpace < 0) {
                    return;
                }
                // Cached on first use. With firstVisibleItem 0 this takes child 1, and with
                // firstVisibleItem 1 it takes child 0.
                if (itemHeaderAdView == null) {
                    itemHeaderAdView = mListView.getChildAt(1 - firstVisibleItem);
                }
                if (itemHeaderAdView != null) {
                    // The header's top is converted to dp; it turns negative once the header
                    // starts leaving the top of the list.
                    adViewTopSpace = ScreenUtils.pxToDp(mContext, itemHeaderAdView.getTop());
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (mList.size() > 0) {
                    int index = arg2;
                    // List positions include header rows. With a header count of 2, position 2
                    // maps to index 0, and positions 0 and 1 give negative indexes that the range
                    // check drops.
                    int header = mListView.getHeaderViewsCount();
                    if (header > 0) {
                        index = arg2 - header;
                    }
                    // header rows give a negative index
                    if (index >= 0 && index < mList.size()) {
                        Bundle b = new Bundle();
                        b.putInt("type", type);
                        // For the article list, the tapped item and its company name and id go to
                        // TabHomeSubSellActivity as "data", "title" and "companyId".
                        if (type == 0) {
                            b.putSerializable("data", mAdapter.getItem(index));
                            b.putString("title", mAdapter.getItem(index).companyName);
                            b.putString("companyId", mAdapter.getItem(index).companyId);
                            startActivity(TabHomeSubSellActivity.class, b);
                        } else if (type == 1) {
                            b.putSerializable("data", mTypeAdapter.getItem(index));
                        } else if (type == 2) {
                            b.putSerializable("data", mSellAdapter.getItem(index));
                        }
                    }
                }
            }
        });
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the ads and page 1 of whichever list is active; true
                // makes the loader replace the list's contents.
                loadAdImgs();
                if (type == 0) {
                    loadData(1, true);
                } else if (type == 1) {
                    loadDataByType(1, true);
                } else if (type == 2) {
                    loadDataBySell(1, true);
                }
            }

            @Override
            public void onLoadingMore() {
                // The page size is 100, so the next page comes from the current size. With 200
                // rows loaded, 200 / 100 + 1 = 3, so page 3 is requested and its rows are
                // appended.
                int pageIndex = (type == 0 ? mList.size() : type == 1 ? mTypeList.size() : mSellList.size()) / 100 + 1;
                Log.i("pageIndex", "pageIndex = " + pageIndex);
                if (type == 0) {
                    loadData(pageIndex, false);
                } else if (type == 1) {
                    loadDataByType(pageIndex, false);
                } else if (type == 2) {
                    loadDataBySell(pageIndex, false);
                }
            }
        });
    }

    @Override
    protected void initAfterData() {
        // Start-up order: ads, then page 1 of the current list, then the version check, which
        // needs the installed version read first, then update registration.
        loadAdImgs();
        initViewData();


        getCurrAppInfo();  //获取当前app版本信息

        pgyUpdate();
    }


    private void pgyUpdate() {

        // PgyUpdateManager calls back with a result string when a newer build exists. It is turned
        // into an AppBean, and its release note is shown in a dialog.
        PgyUpdateManager.register(mActivity, new UpdateManagerListener() {

            @Override
            public void onUpdateAvailable(String result) {
                // 将新版本信息封装到AppBean中
                Log.i("result", result);
                final AppBean appBean = getAppBeanFromString(result);
                new AlertDialog.Builder(mActivity)
                        .setTitle("更新")
                        .setMessage(appBean.getReleaseNote())
                        .setNegativeButton(
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The only button, "确定", starts downloading from the
                                        // bean's download URL; dismissing the dialog any other way
                                        // does nothing.
                                        startDownloadTask(
                                                mActivity,
                                                appBean.getDownloadURL());
                                    }
                                }).show();

            }

            @Override
            public void onNoUpdateAvailable() {
                // 没有新版本
            }
        });
    }


    /**
     * Filled by getCurrAppInfo and loadServerVersion and read by showUpdateDialog and
     * checkApkVerInfo. If the package lookup fails, currentVersionCode stays 0 and
     * currentVersionPackage stays null.
     */
    private int currentVersionCode;
    private String currentVersionPackage;
    private int force;
    private String installUrl;


    @SuppressWarnings("deprecation")
    private void getCurrAppInfo() {
        // Reads versionCode and package name of the running app, which later decide whether a
        // server or downloaded version is newer.
        PackageManager manager = mActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            String appVersion = info.versionName; // 版本名
            currentVersionCode = info.versionCode; // 版本号
            currentVersionPackage = info.packageName;
            System.out.println(currentVersionCode + " " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Called only after the local version has been read, so the server comparison always has
        // currentVersionCode set.
        loadServerVersion();
    }

    private void showUpdateDialog() {
        // The update button opens NotificationUpdateActivity with installUrl as "downloadUrl" and
        // marks the application as downloading.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("检测到新版本");
        builder.setMessage("是否下载更新?");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(mContext, NotificationUpdateActivity.class);
                it.putExtra("downloadUrl", installUrl);
                startActivity(it);
                app.setDownload(true);
            }
        });
        // A force value of 1 leaves out the cancel button, so the dialog offers only the update
        // choice.
        if (force != 1) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.show();
    }

    /**
     * Swaps the list view to the adapter for the current type and reloads page 1 with refresh
     * semantics. Each type keeps its own list, so the previous type's rows stay in memory.
     */
    private void initViewData() {
        if (type == 0) {
            if (mAdapter == null) {
                mAdapter = new ArticleAdapter(this, mList, R.layout.home_item_new);
            }
            mListView.setAdapter(mAdapter);
            loadData(1, true);
        } else if (type == 1) {
            if (mTypeAdapter == null) {
                mTypeAdapter = new ArticleTypeAdapter(this, mTypeList, R.layout.home_item_new);
            }
            mListView.setAdapter(mTypeAdapter);
            loadDataByType(1, true);
        } else if (type == 2) {
            if (mSellAdapter == null) {
                mSellAdapter = new ProductOnSellingSubListAdapter(this, mSellList, R.layout.home_item_new_sell_sub_list);
            }
            mListView.setAdapter(mSellAdapter);
            loadDataBySell(1, true);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    public void opt(View view) {
        // Opens SystemInfoActivity only when Common.checkLogin returns false for the current user.
        if (!Common.checkLogin(curUser, mContext)) {
            startActivity(new Intent(mContext, SystemInfoActivity.class));

        }
    }

    public void reTray(View view) {
        // The retry handler repeats a full refresh: ads plus page 1 of the active list.
        loadAdImgs();
        if (type == 0) {
            loadData(1, true);
        } else if (type == 1) {
            loadDataByType(1, true);
        } else if (type == 2) {
            loadDataBySell(1, true);
        }
    }

    public void progressPage(View view) {
        // Shows the spinner and makes the page unclickable so repeated taps do not start more
        // loads. onLoadError makes it clickable again if this attempt also fails.
        pb_progress.setVisibility(View.VISIBLE);
        tv_progress.setVisibility(View.GONE);
        progress_page.setClickable(false);
        loadAdImgs();
        if (type == 0) {
            loadData(1, true);
        } else if (type == 1) {
            loadDataByType(1, true);
        } else if (type == 2) {
            loadDataBySell(1, true);
        }
    }

    protected void onLoadError() {
        // Turns the progress page into a clickable retry prompt. The loaders call it only when a
        // failure leaves their list empty.
        progress_page.setVisibility(View.VISIBLE);
        pb_progress.setVisibility(View.GONE);
        tv_progress.setVisibility(View.VISIBLE);
        tv_progress.setText("加载失败，请点击页面重试");
        progress_page.setClickable(true);
    }

    @SuppressWarnings("deprecation")
    protected void onLoadSuccess() {
        // Any successful page hides the retry page and stops it taking clicks.
        progress_page.setVisibility(View.GONE);
        progress_page.setClickable(false);
    }

    private void loadSysInfo() {
        RequestParams reqParams = new RequestParams();
        // Fetches up to 100 system messages for the current user, newest first, only to decide
        // whether the unread badge is shown.
        String url = getResources().getString(R.string.app_url) + "sysMsgSearch.json";

        reqParams.put("Param1", curUser.getUserid());
        // The key is the MD5 of a fixed prefix followed by the user id.
        reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + curUser.getUserid()));

        reqParams.put("page", 1);// 第一页
        reqParams.put("rows", 100);// 一次100条
        reqParams.put("sort", "createDate");// 通过哪个字段排序
        reqParams.put("order", "desc");// 按哪种方式排序 (降序)

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            private Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        if (responseBody.length > 0) {
                            JSONObject object = new JSONObject(new String(responseBody)).getJSONObject("body");
                            Gson gson = new Gson();
                            List<SystemInfo> list = gson.fromJson(object.getJSONArray("resultlist").toString(),
                                    new TypeToken<List<SystemInfo>>() {
                                    }.getType());
                            int unreadCount = 0;
                            // An entry counts as unread only when hasRead is the string "0". A
                            // null hasRead throws, the exception is caught below, and the badge is
                            // left as it was.
                            for (SystemInfo info : list) {
                                if (info.hasRead.equals("0")) {
                                    unreadCount++;
                                }
                            }
                            if (unreadCount > 0) {
                                tv_myTop_unreadMsg.setVisibility(View.VISIBLE);
                            } else {
                                tv_myTop_unreadMsg.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the badge keeps its previous state.
                Log.i("responseBody", statusCode + " " + error);
            }
        });
    }

    private void loadData(int page, final boolean isRefresh) {
        // Created on the calling thread, the UI thread for every caller here, so handleMessage may
        // touch the list view. Message what is 1 for parsed rows and -1 for any failure.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    onLoadSuccess();
                    ArrayList<ArticleInfo> articleList = (ArrayList<ArticleInfo>) msg.obj;
                    // On refresh the old rows are dropped and the pull-to-refresh header is closed
                    // with the current time. A load-more keeps the old rows and appends.
                    if (isRefresh) {
                        mList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (ArticleInfo article : articleList) {
                        mList.add(article);
                    }
                    mAdapter.notifyDataSetChanged();
                    if (articleList.size() > 0) {
                        mListView.onLoadingMoreComplete(true);
                    }
                    // A batch of exactly 100 rows, the requested page size, reports false; a
                    // shorter batch reports true. An empty batch therefore ends with a call that
                    // passes true.
                    if (articleList.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (articleList.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }
                } else {
                    // On failure the refresh and load-more indicators are both closed. The error
                    // page appears only when no rows are held, so earlier pages stay visible after
                    // a failed load-more.
                    mAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete(new Date().toLocaleString());
                    mListView.onLoadingMoreComplete(false);

                    if (mList.size() == 0) {
                        onLoadError();
                    }
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        // Fetches trade listings, 100 per page, newest first.
        String url = getResources().getString(R.string.app_url) + "doSearchAuctionsForCompanyType.json";

        reqParams.put("Param1", name);
        reqParams.put("Param2", companyName);
        reqParams.put("Param3", date);
        reqParams.put("Param4", status);
        // The digest covers the same four values as Param1 to Param4, in that order, after a fixed
        // prefix; changing a parameter means changing the digest input to match.
        reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + name + companyName + date + status));

        reqParams.put("page", page);// 页码
        reqParams.put("rows", 100);// 一次100条
        reqParams.put("sort", "createDate");// 通过哪个字段排序
        reqParams.put("order", "desc");// 按哪种方式排序 (降序)

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            // One Message per request. Exactly one branch of this handler fills it and sends it.
            private Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        if (responseBody.length > 0) {
                            JSONObject object = new JSONObject(new String(responseBody)).getJSONObject("body");
                            Gson gson = new Gson();
                            // Gson builds an ArrayList for a List type token, which the handler's
                            // cast to ArrayList relies on.
                            List<ArticleInfo> list = gson.fromJson(object.getJSONArray("resultlist").toString(),
                                    new TypeToken<List<ArticleInfo>>() {
                                    }.getType());

                            msg.what = 1;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        } else {
                            // An empty body is treated the same as a failure.
                            msg.what = -1;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // JSON errors, such as a missing body or resultlist, also become a -1
                        // message, carrying the exception text.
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

    private void loadDataByType(int page, final boolean isRefresh) {
        // The same success and failure handling as loadData, applied to mTypeList and its adapter.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    onLoadSuccess();
                    ArrayList<ArticleTypeInfo> typeList = (ArrayList<ArticleTypeInfo>) msg.obj;
                    if (isRefresh) {
                        mTypeList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (ArticleTypeInfo typeInfo : typeList) {
                        mTypeList.add(typeInfo);
                    }
                    mTypeAdapter.notifyDataSetChanged();
                    if (typeList.size() > 0) {
                        mListView.onLoadingMoreComplete(true);
                    }
                    if (typeList.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (typeList.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }
                } else {
                    mTypeAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete(new Date().toLocaleString());
                    mListView.onLoadingMoreComplete(false);

                    if (mTypeList.size() == 0) {
                        onLoadError();
                    }
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        // Fetches the goods categories, 100 per page, ascending, with no sort field.
        String url = getResources().getString(R.string.app_url) + "goodsTypeSearch.json";

        SharedPreferenceUtil.getString(mContext, "account");
        // The key here is the MD5 of the fixed prefix alone, because no filter parameters are
        // sent.
        reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER"));
        reqParams.put("page", page);// 页码
        reqParams.put("rows", 100);// 一次100条
        reqParams.put("sort", "");// 通过哪个字段排序
        reqParams.put("order", "asc");// 按哪种方式排序 (升序)

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            private Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        if (responseBody.length > 0) {
                            JSONObject object = new JSONObject(new String(responseBody)).getJSONObject("body");
                            Gson gson = new Gson();
                            List<ArticleTypeInfo> list = gson.fromJson(object.getJSONArray("resultlist").toString(),
                                    new TypeToken<List<ArticleTypeInfo>>() {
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

    private void loadDataBySell(int page, final boolean isRefresh) {
        // The same success and failure handling as loadData, applied to mSellList and its adapter.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    onLoadSuccess();
                    ArrayList<ProductOnSellingInfo> sellList = (ArrayList<ProductOnSellingInfo>) msg.obj;
                    Log.i("sell", sellList.size() + "");
                    if (isRefresh) {
                        mSellList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (ProductOnSellingInfo sellingInfo : sellList) {
                        mSellList.add(sellingInfo);
                    }
                    mSellAdapter.notifyDataSetChanged();
                    if (sellList.size() > 0) {
                        mListView.onLoadingMoreComplete(true);
                    }
                    if (sellList.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (sellList.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }
                } else {
                    mSellAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete(new Date().toLocaleString());
                    mListView.onLoadingMoreComplete(false);

                    if (mSellList.size() == 0) {
                        onLoadError();
                    }
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        // Fetches the on-sale listings. It uses begindate as Param3 where loadData uses date, and
        // the digest follows the same substitution.
        String url = getResources().getString(R.string.app_url) + "doSearchAuctionsByPeriod.json";

        reqParams.put("Param1", name);
        reqParams.put("Param2", companyName);
        reqParams.put("Param3", begindate);
        reqParams.put("Param4", status);
        reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + name + companyName + begindate + status));

        reqParams.put("page", page);// 页码
        reqParams.put("rows", 100);// 一次100条
        reqParams.put("sort", "createDate");// 通过哪个字段排序
        reqParams.put("order", "desc");// 按哪种方式排序 (降序)

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            private Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        if (responseBody.length > 0) {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            Gson gson = new Gson();
                            // optJSONObject returns null for a missing body; the resulting
                            // NullPointerException is caught below and reported as a -1 message,
                            // like any other parse error.
                            List<ProductOnSellingInfo> list = gson.fromJson(obj.optJSONObject("body")
                                            .optJSONArray("resultlist").toString(),
                                    new TypeToken<List<ProductOnSellingInfo>>() {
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

    private void loadAdImgs() {
        RequestParams reqParams = new RequestParams();
        // Fetches the carousel images and rebuilds the carousel from them.
        String url = getResources().getString(R.string.app_url) + "doGetAdList.json";

        reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER"));

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                try {
                    if (statusCode == 200 && responseBody != null && responseBody.length > 0) {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        JSONObject head = obj.getJSONObject("head");

                        int status = head.getInt("status");
                        head.getString("msg");
                        // Only a head status of 0 replaces adlist. Any other status keeps the
                        // previous list, and the carousel is rebuilt from it.
                        if (status == 0) {
                            JSONObject jsonObject = obj.getJSONObject("body");

                            Gson gson = new Gson();
                            adlist = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(),
                                    new TypeToken<List<AdImgs>>() {
                                    }.getType());
                        }

                        // urls and desc are rebuilt in adlist order, so carousel position n refers
                        // to adlist entry n. Each image gets an empty description so both lists
                        // have the same length.
                        urls.clear();
                        desc.clear();
                        for (AdImgs adImg : adlist) {
                            urls.add(appHost + adImg.adPic);
                            desc.add("");
                        }

                        // Called on every successful response, which also resets the carousel's
                        // height and listener.
                        initCarsuelView(desc, urls);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }
        });
    }

    private void loadServerVersion() {
        RequestParams reqParams = new RequestParams();
        // Reads a JSON object with verCode, force and installUrl from the app host.
        String url = appHost + "appversion/auction_version.json";

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("loadServerVersion", responseBody != null ? new String(responseBody) : "null");
                if (statusCode == 200 && responseBody != null) {
                    try {
                        if (responseBody.length > 0) {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            int verCode = obj.getInt("verCode");
                            force = obj.getInt("force");
                            installUrl = obj.getString("installUrl");
                            // A server verCode of 13 against an installed 12 prompts for update.
                            // Equal or lower codes instead check for a leftover downloaded APK.
                            if (verCode > currentVersionCode) {
                                showUpdateDialog();
                            } else {
                                cheanUpdateFile();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }
        });
    }

    private void cheanUpdateFile() {
        // Looks for a previously downloaded APK in the upgrade directory.
        String saveFileName = FileManager.getUpgradePath(mContext) + "auction.apk";
        // 更新文件
        File updateFile = new File(saveFileName);

        if (updateFile.exists()) {
            boolean isInstall = checkApkVerInfo(updateFile.getAbsolutePath());
            if (isInstall) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(Uri.parse("file://" + updateFile.toString()),
                        "application/vnd.android.package-archive");
                mContext.startActivity(i);
            } else {
                // Any other leftover file, older, foreign or unreadable, is deleted.
                updateFile.delete();
            }
        }
    }

    private boolean checkApkVerInfo(String apkPath) {
        PackageManager pm = mContext.getPackageManager();
        // Signatures are requested so hasSameSignatures can compare the archive against the
        // installed app.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
        // unreadable or incomplete archive
        if (packageInfo == null) {
            return false;
        }
        String packageName = packageInfo.packageName;
        int appVerCode = packageInfo.versionCode;
        // All three conditions must hold. With the installed app at version 12, an archive of the
        // same package at version 13, signed by the same signers, returns true; the same archive
        // at version 12 returns false.
        return currentVersionPackage.equals(packageName) && appVerCode > currentVersionCode
                && hasSameSignatures(pm, packageInfo);
    }

    private boolean hasSameSignatures(PackageManager pm, PackageInfo archiveInfo) {
        try {
            // The installed app's own signatures are the reference.
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] current = installed.signatures;
            Signature[] archive = archiveInfo.signatures;
            // A missing or empty signature array on either side never matches.
            if (current == null || archive == null || current.length == 0 || archive.length == 0) {
                return false;
            }
            // Compared as sets, so the order of the signatures does not matter; both sides must
            // hold exactly the same signers.
            return new HashSet<Signature>(Arrays.asList(current)).equals(new HashSet<Signature>(Arrays.asList(archive)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /***********************卷轴图************************/
    private ImageCycleView cycleView;
    /**
     * The list child taken as the ad header in onScroll; it is cached once and never cleared.
     */
    private View itemHeaderAdView;
    /**
     * Overwritten in initBeforeData with three tenths of the screen height, in pixels.
     */
    private float adViewHeight = 180;
    /**
     * Top of the ad header in dp, updated while scrolling; negative once it has scrolled past the
     * top.
     */
    private float adViewTopSpace;
    private boolean isScrollIdle = true;
    /**
     * The ads from the last successful response; carousel and pager clicks index into it by
     * position.
     */
    private List<AdImgs> adlist = new ArrayList<AdImgs>();
    private ArrayList<String> urls = new ArrayList<String>();
    private ArrayList<String> desc = new ArrayList<String>();


    /**
     * 初始化轮播图
     *
     * @param imageDescList
     * @param urlList
     */
    public void initCarsuelView(ArrayList<String> imageDescList, ArrayList<String> urlList) {
        // 重新设置卷轴广告图的高度
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) adViewHeight);
        // Sized to the pre-computed height, so the carousel does not depend on image sizes.
        cycleView.setLayoutParams(cParams);

        ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

            @Override
            public void onImageClick(int position, View imageView) {
                Bundle b = new Bundle();
                // The position matches adlist because urls was built from adlist in the same
                // order.
                b.putSerializable("data", (Serializable) adlist.get(position));

                Intent intent = new Intent();
                intent.setClass(mContext, WebHybridActivity.class);
                intent.putExtra("bundle", b);
                startActivity(intent);
            }

            @Override
            public void displayImage(String imageURL, ImageView imageView) {
                // fit() scales each image to the view's measured size; the loading drawable is
                // used both while loading and on error.
                Picasso.with(mContext).load(imageURL).error(R.drawable.a_image_big_loding)
                        .placeholder(R.drawable.a_image_big_loding).fit().into(imageView);

            }
        };
        // Hands the aligned description and URL lists to the cycle view, then starts it cycling.
        cycleView.setImageResources(imageDescList, urlList, mAdCycleViewListener);
        cycleView.startImageCycle();
    }

    public static int getScreenHeight(Context context) {
        // A null context gives 0, which would make the carousel height 0.
        if (context == null) {
            return 0;
        }
        DisplayMetrics outMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        return outMetrics.heightPixels;
    }

    /**
     * State for the ViewPager-based carousel: the dot indicators, the page index shared with the
     * timer thread, and whether auto-advance may run.
     */
    private ImageView[] imageViews = null;
    private ImageView imageView = null;
    private ViewPager advPager = null;
    private AtomicInteger what = new AtomicInteger(0);
    private boolean isContinue = true;

    @SuppressWarnings("unused")
    private void initViewPager(List<AdImgs> list) {
        // Builds one full-bleed ImageView per ad and the same number of dot indicators, then
        // starts a timer thread that advances the pager.
        advPager = (ViewPager) headerView1.findViewById(R.id.adv_pager);
        int index = 0;
        List<View> advPics = new ArrayList<View>();
        for (index = 0; index < list.size(); index++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Image URLs here are prefixed with the app_host string resource rather than appHost.
            Picasso.with(mContext).load(getResources().getString(R.string.app_host) + list.get(index).adPic)
                    .error(R.drawable.a_image_loding).placeholder(R.drawable.a_image_loding).into(imageView);
            advPics.add(imageView);
        }

        Log.i("initViewPager", "list " + list.size() + " advPics " + advPics.size());
        ViewGroup group = (ViewGroup) headerView1.findViewById(R.id.viewGroup);
        group.removeAllViews();
        imageViews = new ImageView[advPics.size()];
        for (index = 0; index < advPics.size(); index++) {
            imageView = new ImageView(this);
            // Each dot is 12 x 12 px with 5 px side margins; the first dot starts white to mark
            // page 0.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(5, 0, 5, 0);
            imageView.setLayoutParams(params);
            imageViews[index] = imageView;
            if (index == 0) {
                imageViews[index].setBackgroundResource(R.drawable.white_dot);
            } else {
                imageViews[index].setBackgroundResource(R.drawable.dark_dot);
            }
            group.addView(imageViews[index]);
        }
        advPager.setAdapter(new AdvAdapter(advPics));
        advPager.setOnPageChangeListener(new GuidePageChangeListener());
        // Touching the pager stops auto-advance, and lifting the finger resumes it. Returning
        // false lets the pager still handle the swipe.
        advPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        isContinue = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        isContinue = true;
                        break;
                    default:
                        isContinue = true;
                        break;
                }
                return false;
            }
        });

        // Runs off the UI thread, so it only posts the current index to viewHandler, and
        // whatOption advances the index. It posts only while isContinue is true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (isContinue) {
                        viewHandler.sendEmptyMessage(what.get());
                        whatOption();
                    }
                }
            }
        }).start();
    }

    /**
     * Created with the activity on the UI thread, so the pager change requested by the timer
     * thread happens there.
     */
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            advPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };

    private void whatOption() {
        // AtomicInteger because the timer thread changes the index that is also read when posting.
        what.incrementAndGet();
        if (what.get() > imageViews.length - 1) {
            what.getAndAdd(-4);
        }
        try {
            // Waits six seconds between advances.
            Thread.sleep(6 * 1000);
        } catch (InterruptedException e) {
        }
    }

    private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Marks the selected dot white and every other dot dark, so exactly one dot is
            // highlighted.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[arg0].setBackgroundResource(R.drawable.white_dot);
                if (arg0 != i) {
                    imageViews[i].setBackgroundResource(R.drawable.dark_dot);
                }
            }
        }

    }

    /**
     * Serves the prebuilt ad image views. Each page is the view object itself, which is why
     * isViewFromObject compares identity.
     */
    private final class AdvAdapter extends PagerAdapter {
        private List<View> views = null;

        public AdvAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(views.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // The click listener is attached each time the page is created. It captures position
            // so the click opens that ad's entry from adlist in WebHybridActivity.
            View view = views.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e("xl", "xl:arrive here.");

                    Bundle b = new Bundle();
                    b.putSerializable("data", (Serializable) adlist.get(position));

                    Intent intent = new Intent();
                    intent.setClass(mContext, WebHybridActivity.class);
                    intent.putExtra("bundle", b);
                    startActivity(intent);
                }
            });

            ViewPager viewPager = (ViewPager) container;
            viewPager.addView(view);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            // instantiateItem returns the page view itself, so identity is the whole test.
            return (arg0 == arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }


    /**
     * Assigned from headerView2 in initViews. The tab1 and tab2 handlers recolour them as a pair.
     */
    View tab1;
    View tab2;
    TextView tab1_name;
    TextView tab2_name;

}
