/*
 * Shows a paged, filterable list of goods loaded from the server, plus a search box that sends its
 * term to a separate results screen. Filter picks come from either the drop-down menu tabs or the
 * three condition popups. Both write the same fields (IsTuan, typeid, PingXiang) and restart
 * loading at page 1 through loadData, which posts those fields with an MD5 ApiKey and hands parsed
 * results to the main thread through a Handler. A generation counter keeps replies to superseded
 * refreshes away from mList. The category choices come from loadType, which appends server
 * subtypes to the parallel mTypeId/mTypeName lists that both category pickers read by position.
 */
package com.evnerex.huichan.ui.sell;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.ui.home.SystemInfoActivity;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xutils.view.annotation.ViewInject;

/**
 * Implements OnClickListener itself so that the nine condition_rb views can share the one switch
 * in onClick.
 */
public class TabHomeSellActivity extends BaseActivity implements OnClickListener {

	@ViewInject(R.id.dropDownMenu)
    DropDownMenu mDropDownMenu;
	
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	
	@ViewInject(R.id.title)
	TextView title;
	
	@ViewInject(R.id.back)
	View back;
	
	@ViewInject(R.id.back_button)
	ImageView back_button;
	
	@ViewInject(R.id.clear_search)
	View clear_search;
	
	@ViewInject(R.id.search_button)
	Button search_button;
	
	@ViewInject(R.id.search_term)
	EditText search_term;
	
	@ViewInject(R.id.viewLft)
	View viewLft;
	
	@ViewInject(R.id.viewRht)
	View viewRht;
	
	@ViewInject(R.id.search_input)
	View search_input;
	
	@ViewInject(R.id.searchbar)
	View searchbar;
	
	@ViewInject(R.id.titlebar)
	View titlebar;
	
	@ViewInject(R.id.show_pop_pos)
	private View show_pop_pos;
	
	/**
	 * Created once in initAfterData over mList, so the adapter shows whatever mList holds after
	 * each notifyDataSetChanged.
	 */
	private GoodsInfoOnePriceAdapter mAdapter;
	
    /**
     * Rows on screen: a refresh clears and refills it, load-more appends to it, and its size also
     * sets the next page number.
     */
    private ArrayList<GoodsInfo> mList;
    
    /**
     * Labels of the three drop-down tabs; a tab shows its header again when its first row (index
     * 0) is picked.
     */
    private String headers[] = {"全部", "全部类别", "全部品相"};
    private List<View> popupViews = new ArrayList<>();
    private GirdDropDownAdapter oneAdapter;
    private ListDropDownAdapter twoAdapter, threeAdapter;
    /**
     * Channel choices: index 1 maps to IsTuan "1", index 2 to "2" and index 0 to "" (no channel
     * filter).
     */
    private String ones[] = {"全部", "一口价", "团购"};
    /**
     * Parallel to mTypeName, so the same index means the same category. Index 0 is the "" / 全部
     * pair added in initBeforeData, and loadType appends the rest in pairs. Keep both lists the
     * same length, since the pickers show one list and look up the other by position.
     */
    private ArrayList<String> mTypeId = new ArrayList<String>();
    private ArrayList<String> mTypeName = new ArrayList<String>();
    /**
     * Condition choices, turned into the PingXiang codes by the tab3 and pop3 handlers.
     */
    private String threes[] = {"全部", "裸币", "原票", "评级币", "其他"};
    private String constellations[] = {"不限"};
    private int constellationPosition = 0;
    private ConstellationAdapter constellationAdapter;
    
    /**
     * Search term sent as Param1 and hashed into the ApiKey. It is seeded from the bundle's
     * "search" value and overwritten when a search is submitted.
     */
    private String name = "";
    /**
     * Not assigned anywhere else in this class, so it and exhibitionName and status are always
     * sent as empty strings.
     */
    private String companyName = "";
    private String exhibitionName = "";
    private String typeid = "";//类别
    private String status = ""; //状态
    private String IsTuan = ""; //渠道
    private String PingXiang = ""; //品相
    /**
     * Bumped by every refresh; loadData compares a request's copy with it to drop stale replies.
     */
    private int loadGeneration = 0;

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

    private CustomPopupWindowView pop1;
    private CustomPopupWindowView pop2;
    private CustomPopupWindowView pop3;
    
    /**
     * Remembered across clicks because each popup is built anew, and these restore its checked
     * row.
     */
    private int pop1Position = 0;
    private int pop2Position = 0;
    private int pop3Position = 0;
    
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_sell);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.GONE);
		viewRht.setVisibility(View.GONE);
		title.setText("一口价");
		
		mList = new ArrayList<GoodsInfo>();
		
		// The tab adapters are built over mTypeName before its first entry is added below, and
		// loadType adds more later, so these lists grow in place rather than being replaced.
		initView();
		
		// Index 0 pairs an empty id with the "all" label, so picking it clears the category
		// filter.
		mTypeId.add("");
		mTypeName.add("全部");
		
		title.setVisibility(View.GONE);
		search_input.setVisibility(View.VISIBLE);
		
		// The bundle is optional; without it name stays "" and the first load is unfiltered by
		// name.
		Bundle bundle = getIntent().getBundleExtra("bundle");
		if(null != bundle){
			name = bundle.getString("search");
		}
	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// PullToRefreshListView counts its header views in position. For example, with one
				// header a tap at position 1 gives index 0; taps beyond the data are ignored.
				if(mList.size() > 0){
					int index = position;
					int header = mListView.getHeaderViewsCount();
					if(header > 0){
						index = position - header;
					}
					if(index < mList.size()){
						Bundle b = new Bundle();
						b.putSerializable("data", mAdapter.getItem(index));
						startActivity(GoodsDetailsActivity.class, b);
					}
				}
			}
			
		});
		
		// Only swaps the bars back; the typed text and the list stay as they are.
		back_button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				titlebar.setVisibility(View.VISIBLE);
				searchbar.setVisibility(View.GONE);
			}
			
		});
		
		// Opening the search bar moves focus to the field and toggles the soft keyboard so typing
		// can start at once.
		search_input.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				searchbar.setVisibility(View.VISIBLE);
				titlebar.setVisibility(View.GONE);
				search_term.setFocusable(true);
				search_term.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		// The search does not reload this list; it opens PublicSearchResultSellActivity with
		// which=1 and the typed term, and name keeps that term for later loads here.
		search_button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				titlebar.setVisibility(View.VISIBLE);
				searchbar.setVisibility(View.GONE);
				name = search_term.getText().toString();
				Bundle b = new Bundle();
				b.putInt("which", 1);
				b.putString("name", name);
				startActivity(PublicSearchResultSellActivity.class, b);
			}
		});
		
		clear_search.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View arg0 ) {
				
				// Setting null empties the field, which fires the watcher below and hides this
				// clear button.
				search_term.setText( null );
			}
		} );
		
		search_term.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// The clear button is visible only while the field holds text.
				if( s.length() > 0 ) clear_search.setVisibility( View.VISIBLE );
				else clear_search.setVisibility( View.GONE );
			}
			
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				
			}
			
			@Override
			public void afterTextChanged( Editable s ) {
				
			}
		} );
		
		search_term.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				
				// Returning false for other actions leaves them to the default editor handling.
				boolean handled = false;
				
				if( actionId == EditorInfo.IME_NULL ) {
					if( event.getAction() == KeyEvent.ACTION_UP ) {
						Log.i( "keyBoard", actionId + "" );
					}
				}
				
				// The keyboard's search action repeats the search button's steps, after first
				// hiding the keyboard.
				if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
					((InputMethodManager) search_term.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				      .hideSoftInputFromWindow(search_term.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    //软键盘隐藏方法；
					
					titlebar.setVisibility(View.VISIBLE);
					searchbar.setVisibility(View.GONE);
					name = search_term.getText().toString();
					Bundle b = new Bundle();
					b.putInt("which", 1);
					b.putString("name", name);
					startActivity(PublicSearchResultSellActivity.class, b);
					
					handled = true;
				}
				return handled;
			}
		} );
		
		// All three views of each condition route to the same case in onClick, so a tap anywhere
		// on a condition opens its popup.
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
	

	/**
	 * 设置透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Dims or restores the whole window: 1.0 is fully opaque, and the first condition popup
		// sets 0.5.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	@Override
	protected void initAfterData() {
		
		// The null check keeps a single adapter if this method runs again.
		if(mAdapter == null) {
			
			mAdapter = new GoodsInfoOnePriceAdapter( this, mList, R.layout.home_item_new_goods );
		}
		
		mListView.setAdapter(mAdapter);
		
		// loadType and loadData run at the same time; categories may arrive after the first page,
		// which is harmless because typeid starts as "".
		loadType();
		
		loadData(1, true);
		
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {
				
				// Integer division over the fixed page size of 100. For example, 200 loaded rows
				// give 200 / 100 + 1 = 3, so page 3 is requested next.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				
				loadData(pageIndex, false);
			}
		});
		
	}

	private void initView() {
	      //init sale channel menu
	      ListView tab1View = new ListView(this);
	      // Builds the three drop-down panels; their order in popupViews must match headers, since
	      // the menu pairs them by index.
	      oneAdapter = new GirdDropDownAdapter(this, Arrays.asList(ones));
	      tab1View.setDividerHeight(0);
	      tab1View.setAdapter(oneAdapter);

	      //init category menu
	      ListView tab2View = new ListView(this);
	      tab2View.setDividerHeight(0);
	      twoAdapter = new ListDropDownAdapter(this, mTypeName);
	      tab2View.setAdapter(twoAdapter);

	      //init condition menu
	      ListView tab3View = new ListView(this);
	      tab3View.setDividerHeight(0);
	      threeAdapter = new ListDropDownAdapter(this, Arrays.asList(threes));
	      tab3View.setAdapter(threeAdapter);

	      //init constellation
	      View constellationView = getLayoutInflater().inflate(R.layout.custom_layout, null);
	      GridView constellation = (GridView) constellationView.findViewById(R.id.constellation);
	      constellationAdapter = new ConstellationAdapter(this, Arrays.asList(constellations));
	      constellation.setAdapter(constellationAdapter);
	      TextView ok = (TextView) constellationView.findViewById(R.id.ok);
	      ok.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  
	        	  mDropDownMenu.setTabText(constellationPosition == 0 ? headers[3] : constellations[constellationPosition]);
	              mDropDownMenu.closeMenu();
	          }
	      });

	      //init popupViews
	      popupViews.add(tab1View);
	      popupViews.add(tab2View);
	      popupViews.add(tab3View);

	      //add item click event
	      tab1View.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	  
	              oneAdapter.setCheckItem(position);
	              
	              String tab1Text = "";
	              if(position == 0){
	            	  tab1Text = headers[0];
	              } else {
	            	  tab1Text = ones[position];
	              }
	              
	              mDropDownMenu.setTabText(tab1Text);
	              
	              mDropDownMenu.closeMenu();
	              
	              // The label text chooses the code, so renaming an entry in ones needs the same
	              // change in these comparisons and in the pop1 handler.
	              if("一口价".equals(tab1Text)){
	            	  IsTuan = "1";
	              }  else if("团购".equals(tab1Text)) {
	            	  IsTuan = "2";
	              } else {
	            	  IsTuan = "";
	              }
	              
	              loadData(1, true);
	          }
	      });

	      tab2View.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	              twoAdapter.setCheckItem(position);
	              
	              String tab2Text = "";
	              // Position 0 yields the header text, which is mapped to an empty typeid below;
	              // other positions yield the category id, while the tab shows its name from
	              // mTypeName.
	              if(position == 0){
	            	  tab2Text = headers[1];
	              } else {
	            	  tab2Text = mTypeId.get(position);
	              }
	              
	              mDropDownMenu.setTabText(position == 0 ? headers[1] : mTypeName.get(position));
	              mDropDownMenu.closeMenu();
	              
	              typeid = tab2Text;
	              if("全部类别".equals(tab2Text)){
	            	  typeid = "";
	              }
	              loadData(1, true);
	          }
	      });

	      tab3View.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	              threeAdapter.setCheckItem(position);
	              
	              String tab3Text = "";
	              if(position == 0){
	            	  tab3Text = headers[2];
	              } else {
	            	  tab3Text = threes[position];
	              }
	              
	              mDropDownMenu.setTabText(tab3Text);
	              
	              mDropDownMenu.closeMenu();
	              
	              // Maps each condition label to the code the server expects in Param7; index 0
	              // and unknown text send "".
	              if("裸币".equals(tab3Text)){
	            	  PingXiang = "nakedCurrency";
	              }  else if("原票".equals(tab3Text)) {
	            	  PingXiang = "originalTicket";
	              }  else if("评级币".equals(tab3Text)) {
	            	  PingXiang = "grade";
	              } else if("其他".equals(tab3Text)) {
	            	  PingXiang = "other";
	              } else {
	            	  PingXiang = "";
	              }
	              
	              loadData(1, true);
	          }
	      });

	      constellation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	              constellationAdapter.setCheckItem(position);
	              constellationPosition = position;
	          }
	      });

	      //init context view
	      TextView contentView = new TextView(this);
	      // An empty, hidden text view passed as the menu's content view.
	      contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	      contentView.setText("");
	      contentView.setGravity(Gravity.CENTER);
	      contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	      contentView.setVisibility(View.GONE);

	      //init dropdownview
	      Log.i("mDropDownMenu ", mDropDownMenu + " " +  headers + " " + popupViews);
	      mDropDownMenu.setDropDownMenu(Arrays.asList(headers), popupViews, contentView);
	  }
	
	
	@Override
    public void onBackPressed() {
        //退出activity前关闭菜单
        if (mDropDownMenu.isShowing()) {
            mDropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

	/**
	 * Requests one page of 100 goods with the current filters. isRefresh marks a page-1 reload
	 * that replaces mList; otherwise the page is appended.
	 */
	private void loadData(final int page, final boolean isRefresh){
		
		// 首页请求之后，之前请求的回复不再显示
		if(isRefresh){
			loadGeneration++;
		}
		final int generation = loadGeneration;
		// A no-argument Handler binds to the calling thread's Looper, so handleMessage runs on the
		// main thread where the adapter and list views may be touched.
		final Handler handler = new Handler(){

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Example: a refresh takes generation 1, then a filter change takes 2; when the
				// reply to 1 arrives, 1 != 2 and it is discarded.
				if(generation != loadGeneration) {
					return;
				}
				if(msg.what == 1) {
					
					// The cast relies on Gson building an ArrayList for a List type token.
					ArrayList<GoodsInfo> list = (ArrayList<GoodsInfo>)msg.obj;

                    // Clearing only here means a refresh replaces old rows, while a load-more page
                    // is appended after them.
                    if(isRefresh){
                        mList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());

                    }

					for (GoodsInfo goodsInfo : list) {
						mList.add(goodsInfo);
					}
					
					mAdapter.notifyDataSetChanged();
					
					// A non-empty or short page passes true and exactly 100 rows pass false, the
					// last call winning. For example, 37 rows give true, 0 rows give true, and 100
					// rows give true then false.
					if(list.size() > 0){
						mListView.onLoadingMoreComplete(true);
					}
					
					if(list.size() < 100){
						mListView.onLoadingMoreComplete(true);
					} else if(list.size() == 100){
						mListView.onLoadingMoreComplete(false);
					}
					
				} else {
					// The error path ends both the refresh and load-more indicators and shows a
					// toast, leaving mList unchanged.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					
					showShortToast("加载错误");
				}
			}
			
		};
		
		RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "doSearchGoods.json";
        reqParams.put("Param1", this.name);
        reqParams.put("Param2", companyName);
        reqParams.put("Param3", exhibitionName);
        
        reqParams.put("Param4", typeid);
        reqParams.put("Param5", status);
        reqParams.put("Param6", IsTuan);
        reqParams.put("Param7", PingXiang);
        
        // The key is an MD5 of a fixed prefix followed by Param1 to Param7 in the same order, so
        // any change to these parameters or their order must be mirrored here.
        reqParams.put("ApiKey", MD5.md5("aplus_mobile_#@*" + this.name + companyName + exhibitionName + typeid + status + IsTuan + PingXiang));
        reqParams.put("page", page);
        // The page size 100 is also hard-coded in onLoadingMore and in the completion checks;
        // change all of them together.
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");
        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {

            // One message per request: each request sends it once, from onSuccess or onFailure.
            Message msg = new Message();

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody == null ? "null" : new String(responseBody));
                // A null or empty body is treated as an error.
                if(responseBody != null && responseBody.length > 0){
                    try {

                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // Expects {"body":{"resultlist":[...]}}; a missing key or malformed JSON
                        // throws and takes the error path.
                        JSONObject body = jsonObject.getJSONObject("body");
                        Gson gson = new Gson();
                        List<GoodsInfo> newList = gson.fromJson(body.getJSONArray("resultlist").toString(), new TypeToken<List<GoodsInfo>>() {
                        }.getType());
                        msg.what = 1;
                        msg.obj = newList;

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
	
	/**
	 * Fetches goods categories for the stored member and appends their subtypes to the category
	 * lists, then refreshes the tab adapter.
	 */
	private void loadType() {

        final Handler handler = new Handler(){

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // Only success is handled, so on any failure the pickers keep just the "all"
                // entry.
                if(msg.what == 1){
                    ArrayList<ArticleTypeInfo> list = (ArrayList<ArticleTypeInfo>)msg.obj;


                    for (ArticleTypeInfo articleTypeInfo : list) {
                        // Only subtypes become choices; top-level types are not added themselves.
                        if(articleTypeInfo.subTypes.size() >0) {
                            for (ArticleTypeInfo.Goods goods : articleTypeInfo.subTypes) {
                                mTypeId.add(goods.typeId);
                                mTypeName.add(goods.typeName);
                            }
                        }
                    }
                    twoAdapter.notifyDataSetChanged();
                }
            }

        };

        RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "goodsTypeSearch.json";
        // The member's user id is sent as Param1 and hashed into the ApiKey together with the
        // empty type, in that order.
        Member member = (Member)Common.getObject("object.dat", mContext);
        String type = "";
        reqParams.put("Param1", member.getUserid());
        reqParams.put("type", type);
        reqParams.put("ApiKey", MD5.md5("aplus_mobile_#@*" + member.getUserid() + type));
        reqParams.put("page", 1);
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");
        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {

            Message msg = new Message();

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody == null ? "null" : new String(responseBody));
                // An empty reply sends no message at all, so the categories are left as they are.
                if(responseBody != null && responseBody.length > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        JSONObject body = jsonObject.getJSONObject("body");
                        Gson gson = new Gson();
                        List<ArticleTypeInfo> newList = gson.fromJson(body.getJSONArray("resultlist").toString(), new TypeToken<List<ArticleTypeInfo>>() {
                        }.getType());
                        msg.what = 1;
                        msg.obj = newList;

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
	 * Downloads the page at href and turns the trimmed text of every link inside elements whose
	 * class attribute is exactly "newsbodylist1" into an ArticleInfo. The call blocks on the
	 * network, and Android rejects network calls made on the main thread.
	 */
	public ArrayList<ArticleInfo> parseWorkList(String href, int page) {

		ArrayList<ArticleInfo> articleList = new ArrayList<ArticleInfo>();
		try {
			Log.i("url", "url = " + href);

			// The fetch sends a desktop browser user agent and gives up after 10 seconds.
			Document doc = Jsoup.connect(href).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31").timeout(10000).get();
			// Matching the whole class attribute value means an element with extra classes is not
			// matched.
			Elements articleElements = doc.getElementsByAttributeValue("class", "newsbodylist1");
			doc.getElementsByAttributeValue("class", "newsbodydate");
			for(int i = 0; i < articleElements.size(); i++){
				Element element = articleElements.get(i);
				Elements elements = element.getElementsByTag("a");
				for (Element e: elements) {

					ArticleInfo articleInfo = new ArticleInfo();

					String content = e.text().trim();
					e.html();
					e.attr("href");
					
					// Only companyName is filled; other fields keep their defaults.
					articleInfo.companyName = content;

					articleList.add(articleInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return articleList;
	}

	/**
	 * Overrides BaseActivity.back with an empty body, so back(view) does nothing on this screen.
	 */
	@Override
	public void back(View view) {

	}
	
	/**
	 * Takes a View so it fits the click-handler signature, and opens SystemInfoActivity.
	 */
	public void opt(View view){

		startActivity(SystemInfoActivity.class);
	}

	@Override
    public void onClick(View v) {
        // Each case highlights its own condition's background, hides the other two, and shows a
        // freshly built popup under show_pop_pos.
        switch (v.getId()) {

        case R.id.condition_rb1_view:
        case R.id.condition_rb1_text:
        case R.id.condition_rb1_bg:
        	// Only the first condition dims the window.
        	backgroundAlpha(0.5f);
        	condition_rb1_bg.setVisibility( View.VISIBLE );
        	condition_rb2_bg.setVisibility( View.GONE );
        	condition_rb3_bg.setVisibility( View.GONE );
        	
        	pop1 = new CustomPopupWindowView( mActivity, new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
					
					pop1Position = position;
					pop1.getAdapter().setCheckItem(pop1Position);
					// The popup lists all of ones with no header row, so position indexes it
					// directly and index 0 sends an empty IsTuan.
					String tab1Text = ones[position];
					Log.i("condition_rb1_view", position + " " + id + " ");
					
					condition_rb1_text.setText( tab1Text );

					if("一口价".equals(tab1Text)){
						IsTuan = "1";
		              }  else if("团购".equals(tab1Text)) {
		            	  IsTuan = "2";
		              } else {
		            	  IsTuan = "";
		              }

					loadData(1, true);
					
					// The popup closes 300 ms after the tap, once the new check and reload are
					// under way.
					new Handler().postDelayed( new Runnable() {
						
						@Override
						public void run() {
							pop1.dismiss();
						}
						
					}, 300 );
				}
			}, Arrays.asList(ones) );
        	// Re-checks the last choice, since this popup instance is new.
        	pop1.getAdapter().setCheckItem(pop1Position);
        	pop1.showAsDropDown( show_pop_pos );
        	
            break;
        case R.id.condition_rb2_view:
        case R.id.condition_rb2_text:
        case R.id.condition_rb2_bg:
        	condition_rb1_bg.setVisibility( View.GONE );
        	condition_rb2_bg.setVisibility( View.VISIBLE );
        	condition_rb3_bg.setVisibility( View.GONE );
        	
        	pop2 = new CustomPopupWindowView( mActivity, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
					
					pop2Position = position;
					pop2.getAdapter().setCheckItem(pop2Position);
    				Log.i("condition_rb2_view", position + " " + id);

					// The popup shows mTypeName itself, so position indexes both parallel lists;
					// the "全部" entry at index 0 clears typeid.
					String tab2Text = mTypeName.get(position);
					condition_rb2_text.setText( tab2Text );
					
					typeid = mTypeId.get(position);
					if("全部".equals(tab2Text)) {
						
						typeid = "";
					} else {
						
						typeid = mTypeId.get(position);
					}
					
					loadData(1, true);
					
					new Handler().postDelayed( new Runnable() {
						
						@Override
						public void run() {
							pop2.dismiss();
						}
						
					}, 300 );
				}
			}, mTypeName );
        	// Re-checks the last category choice on the new popup.
        	pop2.getAdapter().setCheckItem(pop2Position);
        	pop2.showAsDropDown( show_pop_pos );
        	
            break;
        case R.id.condition_rb3_view:
        case R.id.condition_rb3_text:
        case R.id.condition_rb3_bg:
        	condition_rb1_bg.setVisibility( View.GONE );
        	condition_rb2_bg.setVisibility( View.GONE );
        	condition_rb3_bg.setVisibility( View.VISIBLE );
        	
        	pop3 = new CustomPopupWindowView( mActivity, new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
					
					pop3Position = position;
					pop3.getAdapter().setCheckItem(pop3Position);
    				Log.i("condition_rb3_view", position + " " + id);

					// The popup lists threes directly, so position indexes it with no offset.
					String tab3Text = threes[position];
					condition_rb3_text.setText( tab3Text );
					
					if("裸币".equals(tab3Text)){
		            	  PingXiang = "nakedCurrency";
		              }  else if("原票".equals(tab3Text)) {
		            	  PingXiang = "originalTicket";
		              }  else if("评级币".equals(tab3Text)) {
		            	  PingXiang = "grade";
		              } else if("其他".equals(tab3Text)) {
		            	  PingXiang = "other";
		              } else {
		            	  PingXiang = "";
		              }
					
					loadData(1, true);
					
					new Handler().postDelayed( new Runnable() {
						
						@Override
						public void run() {
							pop3.dismiss();
						}
						
					}, 300 );
					
				}
			}, Arrays.asList(threes) );
        	// Re-checks the last condition choice on the new popup.
        	pop3.getAdapter().setCheckItem(pop3Position);
        	pop3.showAsDropDown( show_pop_pos );
        	
            break;

        }
    }
	
}
