/*
 * Shows one sale item's details and its comment thread in a pull-to-refresh list. The list's
 * header holds the image carousel, prices, stock and description. initBeforeData reads the member
 * and item id, builds the header views and fetches the item through details, whose handler stores
 * goodsInfo and calls fillData. initAfterData attaches the adapter over mList and loads the first
 * comment page. Each network method posts signed params with AsyncHttpUtil and passes the result
 * to a Handler that updates the views. The click handlers and requests share the fields member,
 * goodsInfo, pid and chatMsgEntity.
 */
package com.evnerex.huichan.ui.sell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.GoodsDetailsMgsAdapter;
import com.evnerex.huichan.apshare.ShareTools;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.MyFavInfo;
import com.evnerex.huichan.model.ProductChatMsgEntity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.PopupList;
import com.evnerex.huichan.util.ScreenUtils;
import com.evnerex.huichan.util.ToastUtils;
import com.evnerex.huichan.view.MyDialog;
import com.evnerex.huichan.view.MyScrollView;
import com.evnerex.huichan.view.SlideShowView;
import com.evnerex.huichan.view.listener.SlideShowViewListener;
import com.evnerex.huichan.view.viewpaper.ImageCycleView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

@SuppressLint("NewApi")
public class GoodsDetailsActivity extends BaseActivity implements MyScrollView.OnScrollListener {
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.home_list_to_top)
	ImageView home_list_to_top;
	@ViewInject(R.id.title)
	TextView title;

	@ViewInject(R.id.comment_hide)
	View comment_hide;
	@ViewInject(R.id.sendbutton)
	Button sendbutton;
	@ViewInject(R.id.comment_text)
	EditText comment_text;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.bottomBar)
	View bottomBar;
	/**
	 * Pull-to-refresh list; its first rows are the header inflated in initViews, so adapter
	 * positions must be shifted by getHeaderViewsCount before indexing mList.
	 */
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;
	private GoodsDetailsMgsAdapter mAdapter;

	/**
	 * Comments backing mAdapter; loadData fills it, delData removes from it, and its size drives
	 * the next page number in onLoadingMore.
	 */
	private ArrayList<ProductChatMsgEntity> mList;
	/**
	 * True only while the finger drags the list (SCROLL_STATE_TOUCH_SCROLL), so the list's
	 * onScroll shows or hides the bars only for user drags.
	 */
	private boolean scrollFlag = false;// 标记是否滑动
	/**
	 * First visible row seen at the last direction check; the list's onScroll compares against it
	 * to tell downward from upward scrolling.
	 */
	private int lastVisibleItemPosition = 0;// 标记上次滑动位置

	private MyScrollView myScrollView;

	private SlideShowView slideshowView;
	private ImageCycleView cycleView;
	private TextView tv_title;
	private GoodsInfo goodsInfo;
	/**
	 * Comment picked by the last long press on the member's own comment; the copy action and
	 * delData both read it later.
	 */
	private ProductChatMsgEntity chatMsgEntity;
	private Member member;
	private LinearLayout sell_bar_top;
	private LinearLayout sell_bar;
	private LinearLayout parent_layout;
	private ImageView goods_show_state;

	private View item_goods_store;
	private View price_view;
	private View show_tips;

	private ImageView iv_fav;
	private ImageView iv_share;
	private TextView tv_price_name;
	private TextView tv_price;
	private TextView item_tuan_desc;
	private TextView buy_btn;
	private TextView item_goods_company;
	private View item_goods_company_view;
	private TextView item_goods_price_name;// 价格、非卖品
	private TextView item_goods_price;
	private TextView item_goods_weight;
	private TextView item_goods_pingx_name;
	private TextView item_goods_size_name;
	private TextView item_goods_store_name;
	private TextView item_goods_pingx_val;
	private TextView item_goods_size_val;
	private TextView item_goods_store_val;
	private TextView item_desc;
	private View item_ask;

	/**
	 * Full image URLs of the item; fillData rebuilds it and both image-click handlers pass it to
	 * Common.imageBrower.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Caption per image, kept the same length as urls because fillData adds one entry to each list
	 * per attachment.
	 */
	private ArrayList<String> desc = new ArrayList<String>();
	/**
	 * Item id used by every request; starts from the "id" bundle extra and is replaced by
	 * goodsInfo.auctionId when a GoodsInfo was passed in.
	 */
	private String pid = "";

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_sell_detail);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume so member reflects whatever was last saved to object.dat, which
		// the login checks and request params use.
		member = (Member) Common.getObject("object.dat", mContext);
	}

	@Override
	protected void initBeforeData() {
		member = (Member) Common.getObject(
				"object.dat", mContext);
		// Assumes the starting intent carries a bundle under "bundle"; its "data" entry may be
		// absent, leaving goodsInfo null.
		Serializable data = getIntent().getBundleExtra("bundle").getSerializable(
				"data");
		goodsInfo = (GoodsInfo) data;
		pid = getIntent().getBundleExtra("bundle").getString("id");

		if (data instanceof GoodsInfo) {
		} else if (data instanceof MyFavInfo) {
		}

		// initViews runs before details because details' handler calls fillData, which writes into
		// the header views found there.
		viewLft.setVisibility(View.VISIBLE);
		back.setVisibility(View.VISIBLE);
		initViews();

		if (goodsInfo != null) {
			pid = goodsInfo.auctionId;
		}
		// Created before the first request; the adapter, the list handlers and every request
		// handler read this same list.
		mList = new ArrayList<ProductChatMsgEntity>();
		details(pid);
	}

	private void initViews() {
		// The header is added here, before the adapter is set in initAfterData, which ListView
		// requires on older platform versions.
		View headerView = View.inflate(mContext, R.layout.activity_sell_goods_header, null);
		mListView.addHeaderView(headerView);
		tv_title = (TextView) headerView.findViewById(R.id.tv_title);
		slideshowView = (SlideShowView) headerView.findViewById(R.id.slideshowView);
		cycleView = (ImageCycleView) headerView.findViewById(R.id.cycleView);
		item_goods_company_view = headerView.findViewById(R.id.item_goods_company_view);
		item_ask = headerView.findViewById(R.id.item_ask);
		price_view = headerView.findViewById(R.id.price_view);
		goods_show_state = (ImageView) headerView.findViewById(R.id.goods_show_state);
		parent_layout = (LinearLayout) headerView.findViewById(R.id.parent_layout);
		myScrollView = (MyScrollView) headerView.findViewById(R.id.scrollView);
		sell_bar_top = (LinearLayout) headerView.findViewById(R.id.sell_bar_top);
		sell_bar = (LinearLayout) headerView.findViewById(R.id.sell_bar);
		item_goods_store = headerView.findViewById(R.id.item_goods_store);
		price_view = headerView.findViewById(R.id.price_view);
		show_tips = headerView.findViewById(R.id.show_tips);
		iv_fav = (ImageView) headerView.findViewById(R.id.iv_fav);
		iv_share = (ImageView) headerView.findViewById(R.id.iv_share);
		tv_price_name = (TextView) headerView.findViewById(R.id.tv_price_name);
		tv_price = (TextView) headerView.findViewById(R.id.tv_price);
		item_tuan_desc = (TextView) headerView.findViewById(R.id.item_tuan_desc);
		buy_btn = (TextView) headerView.findViewById(R.id.buy_btn);
		item_goods_company = (TextView) headerView.findViewById(R.id.item_goods_company);
		item_goods_price_name = (TextView) headerView.findViewById(R.id.item_goods_price_name);
		item_goods_price = (TextView) headerView.findViewById(R.id.item_goods_price);
		item_goods_weight = (TextView) headerView.findViewById(R.id.item_goods_weight);
		item_goods_pingx_name = (TextView) headerView.findViewById(R.id.item_goods_pingx_name);
		item_goods_store_name = (TextView) headerView.findViewById(R.id.item_goods_store_name);
		item_goods_size_name = (TextView) headerView.findViewById(R.id.item_goods_size_name);
		item_goods_pingx_val = (TextView) headerView.findViewById(R.id.item_goods_pingx_val);
		item_goods_store_val = (TextView) headerView.findViewById(R.id.item_goods_store_val);
		item_goods_size_val = (TextView) headerView.findViewById(R.id.item_goods_size_val);
		item_desc = (TextView) headerView.findViewById(R.id.item_desc);
		// Hidden until fillData finds the item sold out.
		goods_show_state.setVisibility(View.GONE);
	}

	/**
	 * Runs in details' handler once goodsInfo holds the server copy, and writes it into the header
	 * views and the title bar.
	 */
	private void fillData() {
		title.setText("藏品详情");
		if (goodsInfo.attach_list != null) {
			// Cleared first so that a second fillData call replaces the images instead of
			// appending duplicates.
			urls.clear();
			desc.clear();
			for (GoodsInfo.Attach attach : goodsInfo.attach_list) {
				urls.add(appHost + attach.content_url);
				desc.add(goodsInfo.nameShow);
			}
		}
		initCarsuelView(desc, urls);
		tv_title.setText(goodsInfo.nameShow.trim());
		// With no user id the icon always shows "not saved"; otherwise isFav "1" shows the
		// highlighted icon and "0" the plain one.
		if (Common.isNullOrEmpty(member.getUserid())) {
			iv_fav.setImageResource(R.drawable.home_item_save);
		} else {
			if ("1".equals(goodsInfo.isFav)) {
				iv_fav.setImageResource(R.drawable.home_item_save_hl);
			} else if ("0".equals(goodsInfo.isFav)) {
				iv_fav.setImageResource(R.drawable.home_item_save);
			}
		}

		String productPhase = goodsInfo.productPhase;
		if (Common.isNullOrEmpty(productPhase)) {
			item_goods_pingx_name.setVisibility(View.INVISIBLE);
		} else {
			item_goods_pingx_name.setVisibility(View.VISIBLE);
			item_goods_pingx_val.setText(Common.productPhase(productPhase));
		}

		// A stock of 0 shows the sold-out overlay at 30% opacity, relabels the buy button and
		// greys it out; any other stock is shown as its number.
		if (goodsInfo.storeNum == 0) {// 已售罄
			item_goods_store_val.setText("售罄");
			goods_show_state.setVisibility(View.VISIBLE);
			goods_show_state.setBackgroundResource(R.drawable.sell_over);
			goods_show_state.setAlpha(0.3f);
			buy_btn.setText("已售罄");
			buy_btn.setClickable(false);
			buy_btn.setBackgroundColor(getResources().getColor(R.color.bgcolor07));
		} else {
			item_goods_store_val.setText(goodsInfo.storeNum + "");
			goods_show_state.setVisibility(View.GONE);
		}

		if (Common.isNullOrEmpty(goodsInfo.size)) {
			item_goods_size_name.setVisibility(View.INVISIBLE);
		} else {
			item_goods_size_name.setVisibility(View.VISIBLE);
			item_goods_size_val.setText(goodsInfo.size);
		}

		// An empty group price means a fixed-price sale with the group section hidden; otherwise
		// the normal price becomes the original price, blank when it is "0".
		if (Common.isNullOrEmpty(goodsInfo.tuanPrice)) {
			item_goods_price_name.setText("一口价：¥");
			item_goods_price.setText(goodsInfo.price);
			item_goods_weight.setText(goodsInfo.weight);
			tv_price_name.setText("无团购活动");
			tv_price.setVisibility(View.GONE);
			item_tuan_desc.setVisibility(View.GONE);
		} else {
			item_goods_price_name.setText("原价：¥");
			item_goods_price.setText("0".equals(goodsInfo.price) ? "" : goodsInfo.price);
			item_goods_weight.setText(goodsInfo.weight);
			tv_price_name.setText("团购价：¥");
			tv_price.setText(goodsInfo.tuanPrice);
			// The count of people still needed: for example tuanNum "5" shows "5人成团", and 0 or
			// less shows that the group is complete.
			if (Integer.parseInt(goodsInfo.tuanNum) > 0) {
				item_tuan_desc.setText(goodsInfo.tuanNum + "人成团");
			} else {
				item_tuan_desc.setText("已成团");
			}
		}

		// Runs after the price block so it overrides the price labels: exhibit items hide price
		// and stock and show the exhibition name instead.
		if (goodsInfo.exhibitionGoodsStatus.equals("1")) {// 展览展示品
			price_view.setVisibility(View.GONE);
			item_goods_store.setVisibility(View.GONE);
			item_goods_company_view.setVisibility(View.VISIBLE);
			item_goods_company.setText(goodsInfo.exhibitionInfoName);
			item_goods_price_name.setText("非卖品");
			item_goods_price.setText("");
		}

		item_desc.setText(goodsInfo.desp);
	}

	/***
	 * 初始化轮播控件
	 */
	public void initCarsuelView(ArrayList<String> imageDescList, ArrayList<String> urlList) {
		// 设置轮播控件宽度充满父布局，高度为屏幕高度的3/10
		LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				getScreenHeight(mActivity) * 3 / 10);
		// Height is 3/10 of the screen, multiplied before dividing so integer math keeps
		// precision: a 1920-pixel screen gives 1920*3/10 = 576.
		cycleView.setLayoutParams(cParams);
		ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
			@Override
			public void onImageClick(int position, View imageView) {
				// Opens the image viewer at the tapped position using the urls field, whose order
				// matches the carousel's URL list.
				Common.imageBrower(mContext, position, urls);
			}

			@Override
			public void displayImage(String imageURL, ImageView imageView) {
				Picasso.with(mContext).load(imageURL)
						.error(R.drawable.a_image_big_loding)
						.placeholder(R.drawable.a_image_big_loding)
						.into(imageView);
			}
		};
		// 设置图片轮播的数据
		cycleView.setImageResources(imageDescList, urlList, mAdCycleViewListener);
		// Starts the carousel after its data is set; the images come from displayImage, which
		// loads each URL through Picasso with the same drawable as placeholder and error image.
		cycleView.pushImageCycle();
	}

	/**
	 * 获取屏幕的高度
	 */
	public static int getScreenHeight(Context context) {
		// A null context yields 0, which would make the carousel height 0.
		if (context == null) {
			return 0;
		}
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	@Override
	public void onScroll(int scrollY) {
		// Keeps sell_bar_top at sell_bar's position until the scroll passes it, then pins it to
		// the scroll offset: with sell_bar at 400, scrollY 150 places it at 400 and scrollY 600 at
		// 600.
		int buyBarTop = Math.max(scrollY, sell_bar.getTop());
		// layout() is called directly, so the next layout pass would move the bar back; the
		// global-layout listener in initEvents calls onScroll again to restore it.
		sell_bar_top.layout(0, buyBarTop, sell_bar_top.getWidth(),
				buyBarTop + sell_bar_top.getHeight());
	}

	@Override
	protected void initEvents() {
		myScrollView.setOnScrollListener(this);
		ViewTreeObserver vto = parent_layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Reapplies the sticky-bar position after every layout pass of parent_layout,
				// using the current scroll offset.
				GoodsDetailsActivity.this.onScroll(myScrollView.getScrollY());
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.size() > 0) {
					int index = position;
					// Adapter positions include header rows: with one header, position 3 maps to
					// comment index 2.
					int header = mListView.getHeaderViewsCount();
					if (header > 0)
						index = position - header;
					if (index < mList.size()) {
						// Tapping a comment row opens the bottom comment bar.
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.size() > 0) {
					int index = position;
					int header = mListView.getHeaderViewsCount();
					if (header > 0)
						index = position - header;
					// The lower bound skips the header row, whose position maps to index -1.
					if (index >= 0 && index < mList.size()) {
						chatMsgEntity = mAdapter.getItem(index);

						// 如果是用户自己的评论使用长按删除
						if (member.getUserid()
								.equals(chatMsgEntity.user.userId)) {
							List<String> popupMenuItemList = new ArrayList<String>();
							popupMenuItemList.add(getString(R.string.copy));
							popupMenuItemList.add(getString(R.string.delete));
							PopupList popupList = new PopupList();
							popupList.init(mContext, mListView,
									popupMenuItemList, new PopupList.OnPopupListClickListener() {
										@Override
										public void onPopupListClick(View contextView, int contextPosition,
												int position) {
											// The popup position follows the order items were
											// added: 0 copies the comment text, 1 asks before
											// deleting.
											if (position == 0) {
												ClipboardManager cm;
												cm = (ClipboardManager) getSystemService(
														CLIPBOARD_SERVICE);
												cm.setText(chatMsgEntity.content);
												showShortToast("已复制到剪切板");
											} else if (1 == position) {
												new AlertDialog(mContext).builder()
														.setTitle("提示")
														.setMsg("你确定要删除本条评论吗？")
														.setCancelable(false)
														.setPositiveButton("确认", new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																// delData reads the chatMsgEntity field, which holds
																// the comment long-pressed when this popup was
																// built.
																delData();
															}
														}).setNegativeButton("取消", new View.OnClickListener() {
															@Override
															public void onClick(View v) {
															}
														})
														.show();
											}
										}
									});
							ImageView indicator = new ImageView(mContext);
							indicator.setImageResource(R.drawable.popuplist_default_arrow);
							popupList.setIndicatorView(indicator);
							popupList.setIndicatorSize(dp2px(16), dp2px(8));
						}
					}
				}
				// Returns false so the long press is not marked as consumed.
				return false;
			}
		});

		slideshowView.setOnPageClickListener(new SlideShowViewListener() {
			@Override
			public void onClick(int position) {
				Common.imageBrower(mContext, position, urls);
			}
		});

		home_list_to_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setListViewPos(0);
			}
		});
		comment_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bottomBar.setVisibility(View.GONE);
				home_list_to_top.setVisibility(View.GONE);
			}
		});

		sendbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提交评论
				if (!Common.checkLogin(member, mContext))
					sendData(member.getUserid(), pid,
							comment_text.getText().toString(), "", "");
			}
		});

		iv_fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The icon is disabled until favorite's handler re-enables it, blocking a second
				// toggle while a request is pending.
				if (!Common.checkLogin(member, mContext) && goodsInfo != null) {
					iv_fav.setEnabled(false);
					// The requested state is the opposite of isFav: "0" asks to save with type
					// "1", "1" asks to unsave with type "0".
					if ("0".equals(goodsInfo.isFav)) {// 进行收藏
						favorite(pid, member.getUserid(), "1");
					} else if ("1".equals(goodsInfo.isFav)) {// 取消收藏
						favorite(pid, member.getUserid(), "0");
					}
				}
			}
		});

		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Image and link both use appHost plus the item's head picture path.
				if (goodsInfo != null)
					ShareTools.showShare(mContext, null, true, goodsInfo.auctionName, goodsInfo.desp,
							appHost + goodsInfo.headPic, appHost + goodsInfo.headPic);
			}
		});

		buy_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the whole goodsInfo and the order type "goods" to the payment screen.
				if (!Common.checkLogin(member, mContext) && goodsInfo != null) {
					Bundle b = new Bundle();
					b.putSerializable("goodsInfo", goodsInfo);
					b.putString("orderType", "goods");
					startActivity(GoodsOrderPayActivity.class, b);
				}
			}
		});

		show_tips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (goodsInfo == null)
					return;
				MyDialog myDialog = new MyDialog(mActivity);
				myDialog.setTitle(goodsInfo.auctionName);
				myDialog.setContent(goodsInfo.desp);
				myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
					@Override
					public void dialogdo(String string) {
					}
				});
				myDialog.show();
			}
		});
	}

	private int dp2px(float dp) {
		// Scale is densityDpi over the 160 dpi baseline; adding 0.5 before truncating rounds: 16
		// dp at 480 dpi gives 16*3+0.5 = 48.5, so 48 px.
		final float scale = getResources().getDisplayMetrics().densityDpi / 160f;
		return (int) (dp * scale + 0.5f);
	}

	private void delData() {
		// Handler() binds to the thread that calls delData, so handleMessage runs there and may
		// touch views, while the HTTP callbacks only fill and send a Message.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ToastUtils.showShortToast(mContext, "删除成功");
					try {
						// Removes the first comment whose cid matches the deleted one; the break
						// ends iteration right after the removal.
						for (ProductChatMsgEntity comment : mList) {
							if (comment.cid.equals(chatMsgEntity.cid)) {
								mList.remove(comment);
								break;
							}
						}
					} catch (Exception ex) {
						// If the local removal throws, the first page is reloaded from the server
						// instead.
						loadData(1, true);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					ToastUtils.showShortToast(mContext, "删除失败");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		final String url = appHost
				+ "delComment.json";

		reqParams.put("Param1", member.getUserid());
		reqParams.put("Param2", chatMsgEntity.cid);
		// Each request signs its params as MD5 of a fixed prefix followed by the param values in
		// the same order they are sent.
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + member.getUserid() + chatMsgEntity.cid));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request; each callback sets its what code (1 success, -1 failure)
			// and sends it once.
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				try {
					// An empty or null body sends no message, so the handler shows nothing.
					if (responseBody != null && responseBody.length > 0) {
						JSONObject obj = new JSONObject(new String(responseBody));
						JSONObject head = obj.getJSONObject("head");
						// A head status of 0 means the server deleted the comment; any other
						// status reports failure.
						if (head.optInt("status") == 0) {
							msg.what = 1;
						} else {
							msg.what = -1;
						}
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e.getMessage();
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
	protected void initAfterData() {
		if (mAdapter == null) {
			// The adapter is built once over mList, so later changes to mList show after
			// notifyDataSetChanged.
			mAdapter = new GoodsDetailsMgsAdapter(this, mList,
					R.layout.comment);
		}
		mListView.setDividerHeight(1);
		mListView.setAdapter(mAdapter);

		// Always starts from page 1 with refresh, replacing any comments already in mList.
		loadData(1, true);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(1, true);
			}

			@Override
			public void onLoadingMore() {
				// Pages hold 100 rows, so the next page follows from the count already loaded: 200
				// comments give 200/100+1 = 3.
				int pageIndex = mList.size() / 100 + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:// 当屏幕停止滚动时为静止状态
					scrollFlag = false;
					// The last row visible when scrolling stops shows the to-top button and
					// comment bar; being at the first row hides them, and that check runs second,
					// so a list short enough to show both ends ends up hidden.
					if (mListView.getLastVisiblePosition() == (mListView
							.getCount() - 1)) {
						home_list_to_top.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.VISIBLE);
					}

					if (mListView.getFirstVisiblePosition() == 0) {
						home_list_to_top.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:// 滚动状态
					scrollFlag = true;
					break;
				case SCROLL_STATE_FLING:// 手指飞速滚动
					scrollFlag = false;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (scrollFlag) {// 滚动时才会判断
					if (ScreenUtils.getScreenViewBottomHeight(mListView) >= ScreenUtils
							.getScreenHeight(mContext)) {
						// A larger first row than last time means scrolling down and shows the
						// bars; smaller hides them; equal returns without updating the stored
						// position.
						if (firstVisibleItem > lastVisibleItemPosition) {
							home_list_to_top.setVisibility(View.VISIBLE);
							bottomBar.setVisibility(View.VISIBLE);
						} else if (firstVisibleItem < lastVisibleItemPosition) {
							home_list_to_top.setVisibility(View.GONE);
							bottomBar.setVisibility(View.GONE);
						} else {
							return;
						}
						lastVisibleItemPosition = firstVisibleItem;
					}
				}
			}
		});
	}

	/**
	 * 滚动到指定位置
	 * 
	 * @param pos
	 *            下标
	 */
	private void setListViewPos(int pos) {
		// Smooth scrolling is used from API level 8; older versions jump straight to the row.
		if (Build.VERSION.SDK_INT >= 8) {
			mListView.smoothScrollToPosition(pos);
		} else {
			mListView.setSelection(pos);
		}
	}

	@Override
	public void back(View v) {
		this.finish();
	}

	public void itemAsk(View view) {
		if (!Common.checkLogin(member, mContext)) {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches one page of 100 comments for pid, newest first; isRefresh clears mList and ends the
	 * refresh animation before the new rows are added, otherwise rows are appended.
	 */
	public void loadData(final int page, final boolean isRefresh) {
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ArrayList<ProductChatMsgEntity> list = (ArrayList<ProductChatMsgEntity>) msg.obj;
					if (isRefresh) {
						mList.clear();
						mListView.onRefreshComplete(new Date().toLocaleString());
					}
					for (ProductChatMsgEntity info : list) {
						mList.add(info);
					}
					mAdapter.notifyDataSetChanged();
					// The last call decides the loading-more state: fewer than 100 rows end with
					// true, exactly 100 with false; an empty page also ends with true.
					if (list.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}
					if (list.size() < 100) {
						mListView.onLoadingMoreComplete(true);
					} else if (list.size() == 100) {
						mListView.onLoadingMoreComplete(false);
					}
				} else {
					// On failure the refresh and loading-more indicators are both closed so the
					// list does not stay in a loading state.
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete(new Date().toLocaleString());
					mListView.onLoadingMoreComplete(false);
					showShortToast("加载错误");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+ "doSearchComment.json";
		reqParams.put("Param1", pid);
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + pid));
		reqParams.put("page", page);
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject obj = new JSONObject(new String(responseBody));
						Gson gson = new Gson();
						// Parses body.resultlist into comment objects; a missing body or list
						// throws inside the try and is reported as -1.
						List<ProductChatMsgEntity> list = gson.fromJson(
								obj.optJSONObject("body").optJSONArray("resultlist")
										.toString(),
								new TypeToken<List<ProductChatMsgEntity>>() {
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

	/**
	 * Posts a new comment and, on success, clears the input and reloads page 1 so the new comment
	 * appears at the top.
	 */
	private void sendData(final String userid, final String auctionid, final String content, final String level,
			final String orderid) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					showShortToast("评论成功");
					comment_text.setText("");
					loadData(1, true);
				} else {
					showShortToast("加载错误");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		final String url = getResources().getString(R.string.app_url)
				+ "doComment.json";

		reqParams.put("Param1", userid);
		reqParams.put("Param2", auctionid);
		reqParams.put("Param3", content);
		reqParams.put("Param4", level);
		reqParams.put("Param5", orderid);
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + userid + auctionid + content + level + orderid));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject obj = new JSONObject(new String(responseBody));
						JSONObject head = obj.optJSONObject("head");
						// A nonzero status leaves what at its default 0, which the handler treats
						// as failure.
						if (head.optInt("status") == 0) {
							msg.what = 1;
						}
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
	 * Asks the server to set the favourite state to opratetype ("1" save, "0" unsave) for pid and
	 * the user, then updates goodsInfo.isFav and the icon only on success.
	 */
	private void favorite(final String pid, final String userid, final String opratetype) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Re-enabled on every reply that reaches the handler, success or not, undoing the
				// disable in the icon's click handler.
				iv_fav.setEnabled(true);
				
				if (msg.what == 1) {
					// Local state changes only after the server confirms, so a failed request
					// leaves the icon and isFav as they were.
					goodsInfo.isFav = opratetype;
					if ("1".equals(goodsInfo.isFav)) {
						iv_fav.setImageResource(R.drawable.home_item_save_hl);
						showShortToast("收藏成功");
					} else if ("0".equals(goodsInfo.isFav)) {
						iv_fav.setImageResource(R.drawable.home_item_save);
						showShortToast("取消收藏");
					}
				} else {
					showShortToast("系统繁忙");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		final String url = getResources().getString(R.string.app_url)
				+ "doFavUnFav.json";
		reqParams.put("Param1", pid);
		reqParams.put("Param2", userid);
		reqParams.put("Param3", opratetype);
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + pid + userid + opratetype));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject obj = new JSONObject(new String(responseBody));
						if (obj.optJSONObject("head").optInt("status") == 0) {
							msg.what = 1;
						}
						msg.obj = opratetype;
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
	 * Loads the item for pid and the member; on success the handler replaces goodsInfo with the
	 * server copy and calls fillData.
	 */
	private void details(final String pid) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					goodsInfo = (GoodsInfo) msg.obj;
					fillData();
				} else {
					showShortToast("加载错误");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		final String url = (getResources().getString(R.string.app_url)
				+ "doGetGoodsDetail.json");

		reqParams.put("Param1", pid);
		// Sends the member's user id, so the server can report isFav for this user.
		reqParams.put("Param2", member.getUserid());
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT" + pid + member.getUserid()));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null && responseBody.length > 0) {
					try {
						JSONObject obj = new JSONObject(new String(responseBody));
						JSONObject head = obj.optJSONObject("head");
						// Only status 0 parses body.auctionGoods; any other status sends a message
						// with what still 0, shown as a load error.
						if (head.optInt("status") == 0) {
							Gson gson = new Gson();
							GoodsInfo info = gson.fromJson(
									obj.optJSONObject("body").getJSONObject("auctionGoods").toString(),
									new TypeToken<GoodsInfo>() {
							}.getType());
							msg.what = 1;
							msg.obj = info;
						}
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
}
