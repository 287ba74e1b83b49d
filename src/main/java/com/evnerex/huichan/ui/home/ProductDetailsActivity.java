/*
 * Shows one auction item and lets the user follow and bid on it through a server API and chat
 * rooms. initBeforeData reads the stored Member and the item id from the intent, builds the header
 * views and calls details(), whose reply replaces goodsInfo and runs fillData to fill the header
 * and, while the item is bidding ("0"), enter the item's chat room. Chat messages (handleText) and
 * pushed system events (mRefreshBroadcastReceiver → handleSysNotification) update goodsInfo, price
 * and roomId, which every handler shares. Bids are typed on the keypad into input_price, checked
 * against the price step in btn_o, then sent by doOfferPrice and echoed with sendChatMsg.
 */
package com.evnerex.huichan.ui.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.ProductDetailChatMsgAdapter;
import com.evnerex.huichan.apshare.ShareTools;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.ProductChatMsgEntity;
import com.evnerex.huichan.ui.me.TabOrderActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.ScreenUtils;
import com.evnerex.huichan.util.SharedPreferenceUtil;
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
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * One activity serves as the MyScrollView listener that pins the bid bar (onScroll) and as the
 * click listener for the numeric keypad (onClick(View)); the other buttons use their own anonymous
 * listeners.
 */
@SuppressLint("NewApi")
public class ProductDetailsActivity extends BaseActivity implements MyScrollView.OnScrollListener, View.OnClickListener {

	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	/**
	 * Pull-to-refresh list of the item's comments; the product details are a header view added to
	 * it in initViews, so list positions include header rows.
	 */
	@ViewInject(R.id.listview)
	PullToRefreshListView mListView;

	private TextView tv_title;
	private TextView tv_seller;
	private TextView tv_sell_money;
	private TextView tv_no;
	private TextView tv_price_name;
	private TextView tv_price;
	private TextView tv_userphone;
	private TextView item_goods_one_val;
	private TextView item_goods_two_val;
	private TextView item_goods_three_val;
	private TextView item_desc;
	private ImageView iv_fav;
	private TextView tv_state;

	private View show_tips;
	private LinearLayout sell_bar;
	private LinearLayout sell_bar_top;
	private ImageCycleView cycleView;
	private SlideShowView slideshowView;
	
	private View item_ask;//拍品询问
	private ImageView iv_share;//分享
	private ImageView goods_show_state;//拍卖结束

	/**
	 * Parallel lists rebuilt by fillData, one entry per attachment: urls holds appHost +
	 * content_url, and desc repeats the item name once per image; the click handlers read urls
	 * directly.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<String> desc = new ArrayList<String>();
	@ViewInject(R.id.sendbutton)
	Button sendbutton;
	@ViewInject(R.id.comment_text)
	EditText comment_text;
	@ViewInject(R.id.comment_hide)
	View comment_hide;
	
	@ViewInject(R.id.home_list_to_top)
	ImageView home_list_to_top;
	@ViewInject(R.id.input_price)
	EditText input_price;
	@ViewInject(R.id.bottomPriceBar)
	View bottomPriceBar;
	@ViewInject(R.id.bottomBar)
	View bottomBar;
	@ViewInject(R.id.linearLayout_mask)
	RelativeLayout linearLayoutMask;
	
	private MyScrollView myScrollView;
	private boolean scrollFlag = false;// 标记是否滑动
	private int lastVisibleItemPosition = 0;// 标记上次滑动位置
	private ProductDetailChatMsgAdapter mAdapter;
	private Member member;

	private GoodsInfo goodsInfo;
	private ArrayList<ProductChatMsgEntity> mList;
	/**
	 * Item id used in every request; it starts as the bundle's "id" and is replaced by
	 * goodsInfo.auctionId when the intent carries a GoodsInfo.
	 */
	private String pid = "";
	/**
	 * Bidding chat room, copied from goodsInfo.roomId in fillData; while it is empty, loginRoom
	 * and logoutRoom do nothing.
	 */
	private String roomId= "";
	/**
	 * System chat room id read from shared preferences under "yxRoomId" in initBeforeData;
	 * initSysChatRoom skips entering when it is empty.
	 */
	private String sysRoomId = "";
	/**
	 * Pending enter request for whichever room was entered last; onLoginDone nulls it in every
	 * callback branch.
	 */
	private AbortableFuture<EnterChatRoomResultData> enterRequest;

	// 聊天室信息
	private ChatRoomInfo roomInfo;
	/**
	 * Set only when entering the system room succeeds; stays null otherwise.
	 */
	private ChatRoomInfo roomSysInfo;
	
	/**
	 * Full-screen popup created by showPopup; MyCount.onFinish dismisses it, so showPopup must run
	 * before a MyCount finishes.
	 */
	private PopupWindow popupWindow;
	private LinearLayout parent_layout;
	@ViewInject(R.id.parentLayout) View parentLayout;

	/**
	 * Countdown number inside linearLayoutMask, written by handleText when a chat message carries
	 * a count from 1 to 10.
	 */
	@ViewInject(R.id.time_down_tv) TextView timeDown;
	/**
	 * Text view inside the popup layout, assigned only in showPopup; MyCount and the handler field
	 * write to it, so they need showPopup to have run first.
	 */
	private TextView time_down_tv;
	private MyCount myCount;
	/**
	 * Seconds counter that the handler field increases by one for each what==1 message.
	 */
	private int recLen = 0;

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
		// Reloads the member on every resume so a login or logout done in another screen changes
		// the checkLogin results here.
		member = (Member) Common.getObject("object.dat", mContext);
	}
	
	@Override
	protected void initBeforeData() {
		slideBackEnabled = true;
		// member must be non-null from here on: details(), fillData and the click handlers call
		// its getters without a null check.
		member = (Member) Common.getObject("object.dat", mContext);

		// The intent must carry a Bundle extra named "bundle"; without it getBundleExtra returns
		// null and this line throws.
		goodsInfo = (GoodsInfo) getIntent().getBundleExtra("bundle").getSerializable("data");
		pid = getIntent().getBundleExtra("bundle").getString("id");

		title.setText("拍品详情");
		viewLft.setVisibility(View.VISIBLE);
		back.setVisibility(View.VISIBLE);

		// Receives pushed auction-state JSON in the "json" extra; see mRefreshBroadcastReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshProductState");

		// Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps away from this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mRefreshBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		}

		// Must run before details() replies, because fillData writes into the header views that
		// initViews looks up.
		initViews();
		// A passed GoodsInfo wins over the bundle id, so both the detail request and the comment
		// request use goodsInfo.auctionId.
		if (goodsInfo != null) {
			pid = goodsInfo.auctionId;
		}
		// The list must exist before initAfterData builds the adapter on it and before any
		// loadData reply adds rows.
		mList = new ArrayList<ProductChatMsgEntity>();
		sysRoomId = SharedPreferenceUtil.getString(mContext, "yxRoomId");
		// Starts the detail request; the screen is filled only when the reply reaches fillData.
		// The system room is entered in parallel.
		details(pid);
		checkSysChatRoom();
	}
	

	/**
	 * Shows the mask layout as a MATCH_PARENT popup centred over parent_layout and keeps its
	 * time_down_tv for MyCount and the handler field.
	 */
	private void showPopup() {  
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.activity_sell_detail_mask, null);
		popupWindow = new PopupWindow(mActivity);
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

		time_down_tv = (TextView) contentView.findViewById(R.id.time_down_tv);
		popupWindow.showAtLocation(parent_layout, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Adds a large red "10" over the whole screen, but only when parentLayout sits directly in a
	 * FrameLayout; with any other parent nothing is added.
	 */
	private void addMask() {
		ViewParent parent = parentLayout.getParent();
		Log.i("addMask", "" + parent);
		if(parent instanceof FrameLayout) {
			FrameLayout frameLayout = (FrameLayout) parent;
			TextView textView = new TextView(mContext);
			textView.setText("10");
			textView.setTextColor(mContext.getResources().getColor(R.color.t_red));
			textView.setTextSize(100);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			textView.setLayoutParams(params);
			frameLayout.addView(textView);
		}
	}
	
	
	/**
	 * Inflates the detail header and adds it to the list before initAfterData sets the adapter; on
	 * older Android versions addHeaderView must come before setAdapter.
	 */
	private void initViews() {
		View headerView = View.inflate(mContext,R.layout.activity_sell_header, null);
		mListView.addHeaderView(headerView);
		tv_title = (TextView) headerView.findViewById(R.id.tv_title);
		cycleView = (ImageCycleView) headerView.findViewById(R.id.cycleView);
		slideshowView = (SlideShowView) headerView.findViewById(R.id.slideshowView);
		item_ask = headerView.findViewById(R.id.item_ask);
		goods_show_state = (ImageView)headerView.findViewById(R.id.goods_show_state);
		parent_layout= (LinearLayout) headerView.findViewById(R.id.parent_layout);

		myScrollView = (MyScrollView) headerView.findViewById(R.id.scrollView);
		sell_bar_top = (LinearLayout) headerView.findViewById(R.id.sell_bar_top);
		sell_bar = (LinearLayout) headerView.findViewById(R.id.sell_bar);
		
		show_tips = headerView.findViewById(R.id.show_tips);
		iv_fav = (ImageView) headerView.findViewById(R.id.iv_fav);
		iv_share = (ImageView) headerView.findViewById(R.id.iv_share);
		
		tv_seller = (TextView) headerView.findViewById(R.id.tv_seller);
		tv_sell_money = (TextView) headerView.findViewById(R.id.tv_sell_money);
		tv_no = (TextView) headerView.findViewById(R.id.tv_no);
		tv_price_name = (TextView) headerView.findViewById(R.id.tv_price_name);
		tv_price = (TextView) headerView.findViewById(R.id.tv_price);
		tv_userphone = (TextView) headerView.findViewById(R.id.tv_userphone);
		
		item_goods_one_val = (TextView) headerView.findViewById(R.id.item_goods_one_val);
		item_goods_two_val = (TextView) headerView.findViewById(R.id.item_goods_two_val);
		item_goods_three_val = (TextView) headerView.findViewById(R.id.item_goods_three_val);
		item_desc = (TextView) headerView.findViewById(R.id.item_desc);

		tv_state = (TextView) headerView.findViewById(R.id.tv_state);
		// Hidden until fillData knows the auction state and sets the matching label.
		tv_state.setVisibility(View.GONE);
	}

	private void fillData() {
		// price, priceMin and stepPrice must be integer strings; a null or decimal value throws
		// NumberFormatException and stops fillData before any view is filled.
		price = Integer.parseInt(goodsInfo.price);
		priceMin = Integer.parseInt(goodsInfo.priceMin);
		stepPrice = Integer.parseInt(goodsInfo.stepPrice);
		// Without an attach_list the previous urls and desc are kept and shown again.
		if (goodsInfo.attach_list != null) {
			urls.clear();
			desc.clear();
			for (GoodsInfo.Attach attach : goodsInfo.attach_list) {
				urls.add(appHost + attach.content_url);
				desc.add(goodsInfo.nameShow);
			}
		}
		initCarsuelView(desc, urls);

		tv_title.setText(goodsInfo.nameShow);
		// 设置收藏图标
		if(Common.isNullOrEmpty(member.getUserid())) {//未登录
			iv_fav.setImageResource(R.drawable.home_item_save);
		} else {
			if ("1".equals(goodsInfo.isFav)) {// 收藏
				iv_fav.setImageResource(R.drawable.home_item_save_hl);
			} else if ("0".equals(goodsInfo.isFav)) {// 未收藏
				iv_fav.setImageResource(R.drawable.home_item_save);
			}
		}
		
		tv_seller.setText(goodsInfo.commpanyName);

		// Commission = price × ratio / 100. For example price "1200" and ratio "5" give 6000 / 100
		// and show "【佣金5%:¥60.00】"; if either string fails to parse, the amount shows 0.00.
		float cash = 0;
		try {
			cash = Float.parseFloat(goodsInfo.price) * Float.parseFloat(goodsInfo.serviceMoneyRatio);
		} catch (Exception e) {}
		tv_sell_money.setText("【佣金" + goodsInfo.serviceMoneyRatio + "%:¥"+String.format("%.2f", cash / 100) + "】");
		// Shows the item's position in its lot, e.g. "3/20".
		tv_no.setText("" + goodsInfo.goodsIndex + "/" + goodsInfo.goodsCount);
		tv_price.setText(goodsInfo.price);

		// goodsInfo.user must be non-null; it holds the current highest bidder, which the
		// END_AUCTION push also overwrites.
		String nickname = goodsInfo.user.userName;
		tv_userphone.setText(nickname);
		item_goods_one_val.setText(Common.productPhase(goodsInfo.productPhase));
		item_goods_two_val.setText(goodsInfo.size);
		item_goods_three_val.setText(goodsInfo.weight);
		item_desc.setText(goodsInfo.desp);

		// 设置状态显示
		Log.i("currentStatus ", "" + goodsInfo.currentStatus);
		// State codes: "1" upcoming (not clickable, bidder hidden), "0" bidding (clickable
		// "我要出价"), "2" ended (sell_end overlay shown). Any other code leaves tv_state visible with
		// its previous text.
		tv_state.setVisibility(View.VISIBLE);
		if ("1".equals(goodsInfo.currentStatus)) {// 即将开始
			tv_state.setText("即将开始");
			tv_state.setClickable(false);
			tv_state.setBackgroundColor(getResources().getColor(R.color.pink_light));
			tv_price_name.setText("起拍价格：￥");
			tv_userphone.setVisibility(View.GONE);
		} else if ("0".equals(goodsInfo.currentStatus)) {// 拍卖 我要出价
			tv_state.setText("我要出价");
			tv_state.setClickable(true);
			tv_state.setBackgroundResource(R.drawable.text_button_red_bg);
			tv_price_name.setText("当前价格：￥");
		} else if ("2".equals(goodsInfo.currentStatus)) {// 已结束
			tv_state.setText("已结束拍卖");
			tv_state.setClickable(false);
			this.goods_show_state.setBackgroundResource(R.drawable.sell_end);
			tv_state.setBackgroundColor(getResources().getColor(R.color.bgcolor07));
			this.goods_show_state.setVisibility(View.VISIBLE);
			tv_price_name.setText("结拍价格：￥");
		} 
		goods_show_state.setAlpha(0.3f);
		
		// Because fillData runs after every details() reply, a status of "0" re-enters the room
		// and re-registers the observers on each refresh.
		roomId = goodsInfo.roomId;
		if("0".equals(goodsInfo.currentStatus)){
			initChatRoom();
		}
	}
	
	
	// 隐藏用户手机号码
	private String hideMobile(String mobile) {
		try {
			mobile = mobile.substring(0, 3) + "****"
					+ mobile.substring(7, mobile.length());
		} catch (Exception e) {
		}
		return mobile;
	}
	
	/**
	 * Enters the system room for any enter error code other than 415; with 415 it only skips
	 * entering.
	 */
	private void checkSysChatRoom() {
		int errorCode = NIMClient.getService(ChatRoomService.class).getEnterErrorCode(
				sysRoomId);
		if (errorCode != 415) {
			Log.i("ChatRoomSys", "未登录,code=" + errorCode);
			initSysChatRoom();
		}
	}
	
	/**
	 * On success, stores the system room info and tags the returned ChatRoomMember with its room
	 * id; the local variable shadows the activity's member field.
	 */
	private void initSysChatRoom() {

		if (!Common.isNullOrEmpty(sysRoomId)) {
			EnterChatRoomData data = new EnterChatRoomData(sysRoomId);
			enterRequest = NIMClient.getService(ChatRoomService.class)
					.enterChatRoom(data);
			enterRequest
					.setCallback(new RequestCallback<EnterChatRoomResultData>() {
						@Override
						public void onSuccess(EnterChatRoomResultData result) {
							onLoginDone();
							roomSysInfo = result.getRoomInfo();
							ChatRoomMember member = result.getMember();
							member.setRoomId(roomSysInfo.getRoomId());
						}

						@Override
						public void onFailed(int code) {
							Log.i("ChatRoomSys",
									"enter chat room failed, callback code="
											+ code
											+ ", getErrorCode="
											+ NIMClient
													.getService(
															ChatRoomService.class)
													.getEnterErrorCode(sysRoomId));
							onLoginDone();
							// Only code 404 gets a toast; other failures are only logged.
							if (code == 404) {
								Toast.makeText(mContext,
										"ChatRoomSys 聊天室不存在",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onException(Throwable exception) {
							onLoginDone();
						}
					});
		}
	}
	
	/**
	 * Exits the room in roomId (the item's room), and only when that id is non-empty.
	 */
	private void logoutSysRoom() {
		if (!Common.isNullOrEmpty(roomId)) {
			NIMClient.getService(ChatRoomService.class).exitChatRoom(roomId);
		}
	}

	/**
	 * Sorts a chat text into three cases. A message without a remote extension is a room-wide
	 * signal: a count from 1 to 10 flashes the mask for one second, and any such message reloads
	 * comments and details. A message with an extension from the item's room is a bid that updates
	 * price, bidder and commission. A message with an extension from the system room is only
	 * logged.
	 */
	private void handleText(IMMessage message) {
		String roomId = message.getSessionId();
		if(message.getRemoteExtension() == null) {
			String text = message.getContent();
			Log.e("ChatProductRoom", "其他 getMsgType " + message.getMsgType() + " " + roomId);
			Log.e("ChatProductRoom", text);
			
			// 1~10 的纯数字内容为倒计时，显示遮罩
			if(Common.isAllNumber(text) && Integer.parseInt(text) <= 10 && Integer.parseInt(text) > 0) {
				linearLayoutMask.setVisibility(View.VISIBLE);
				timeDown.setText(text);
				showMask();
			}

			// Page 1 with isRefresh clears and refills the comments; details() runs fillData again
			// with the server's current state.
			loadData(1, true);
			details(pid);
		}
		else if (message.getSessionType() == SessionTypeEnum.ChatRoom
				&& (message.getMsgType() == MsgTypeEnum.text) && roomId.equals(this.roomId)) {
			Log.e("ChatProductRoom", "拍品 getMsgType " + message.getMsgType() + " " + roomId);
			Map<String, Object> content = message.getRemoteExtension();
			if (content != null && !content.isEmpty()) {
				Log.i("ChatProductRoom", "handleText " + content.size() + " "
						+ content.get("nickname") +" "
						+ content.get("userid") +" "
						+ content.get("price") +" "
						+ content.get("avatar"));

				
				// Expects the keys sendChatMsg writes. "price" and "nickname" must be present and
				// price must be an integer string; otherwise the exception is thrown out of the
				// observer callback.
				goodsInfo.price = content.get("price").toString();
				tv_price.setText(goodsInfo.price);
				price = Integer.parseInt(goodsInfo.price);
				tv_userphone.setText(content.get("nickname").toString());

				float cash = 0;
				try {
					cash = Float.parseFloat(goodsInfo.price) * Float.parseFloat(goodsInfo.serviceMoneyRatio);
				} catch (Exception e) {
				}
				tv_sell_money.setText("【佣金" + goodsInfo.serviceMoneyRatio + "%:¥" + String.format("%.2f", cash / 100) + "】");
			}
		} else if (message.getSessionType() == SessionTypeEnum.ChatRoom
				&& (message.getMsgType() == MsgTypeEnum.text) && roomId.equals(this.sysRoomId)) {
			Log.e("ChatProductRoom", "系统 getMsgType " + message.getMsgType() + " " + roomId);
		}
	}

	/**
	 * Only logs the target accounts of a room notification; no state changes.
	 */
	private void handleNotification(IMMessage message) {
		if (message.getAttachment() != null) {
			String roomId = message.getSessionId();
			ChatRoomNotificationAttachment attachment = (ChatRoomNotificationAttachment) message
					.getAttachment();
			List<String> targets = attachment.getTargets();
			if (targets != null) {
				for (String t : targets) {
					Log.i("ChatProductRoom", "handleText " + t + " " + roomId);
				}
			}
		}
	}
	
	/**
	 * Applies a pushed auction event. Events for other items are ignored. The pushed room id
	 * always replaces goodsInfo.roomId. IN_AUCTION with a room id switches to bidding and enters
	 * the room. END_AUCTION marks the item ended and, when a price is given, records the winner
	 * and shows a dialog. Every matching event then reloads comments and details. Any exception,
	 * including a null goodsInfo or bad JSON, is swallowed.
	 */
	public void handleSysNotification(String remoteExtension) {
		Log.i("ChatRoomSys", "handleText " + remoteExtension);
		try {
			JSONObject js = new JSONObject(remoteExtension);
			final String auctionId = js.optString("auctionGoodsId");
			final String offerUserId = js.optString("offerUserId");
			String toRoomId = js.optString("toRoomid");
			String offerPrice = js.optString("offerPrice");
			String offerUserName = js.optString("offerUserName");
			String auctionStatus = js.optString("auctionGoodsStatus");

			if (!auctionId.equals(goodsInfo.auctionId)) {
				return;
			}
			goodsInfo.roomId = toRoomId;
			// IN_AUCTION with an empty toRoomid changes nothing here apart from the reloads below.
			if ("IN_AUCTION".equals(auctionStatus)){//进入拍卖
				
				if(!Common.isNullOrEmpty(goodsInfo.roomId)) {
					goodsInfo.currentStatus = "0";// 拍卖中
					tv_userphone.setVisibility(View.VISIBLE);
					
					initChatRoom();
					ToastUtils.showToastCustom(mContext, R.drawable.icon_warning, "亲！请注意，拍卖已开始！", 0);
				}
				
			} else if("END_AUCTION".equals(auctionStatus)) {

				goodsInfo.currentStatus = "2";// 拍卖结束
				
				// Without offerPrice the item is marked ended but no dialog appears and the price
				// and bidder are kept.
				if (!Common.isNullOrEmpty(offerPrice)) {
					goodsInfo.price = offerPrice;
					goodsInfo.user.userId = offerUserId;
					goodsInfo.user.userName = offerUserName;

					Log.i("ChatRoomSys END_AUCTION", "END_AUCTION");
					// A single dialog changes in place: confirming on the first page turns it into
					// a SUCCESS_TYPE pay prompt for the winner (offerUserId equals the member's
					// id), whose "支付" opens TabOrderActivity with index 1 and the auction id.
					// Other users' confirm just dismisses it.
					new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("提示")
							.setContentText("拍卖已成交，成交价￥" + goodsInfo.price)
							.setConfirmText("确 定")
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												final SweetAlertDialog sDialog) {
											if (offerUserId
													.equals(member.getUserid())) {
												sDialog.setTitleText("去支付!")
														.setContentText(
																"恭喜您拍得此件藏品，现在就去支付？")
														.setConfirmText(
																"支付")
														.setCancelText("取消")
														.setConfirmClickListener(
																new SweetAlertDialog.OnSweetClickListener() {
																	@Override
																	public void onClick(
																			SweetAlertDialog sweetAlertDialog) {
																		sDialog.dismiss();
																		Bundle b = new Bundle();
																		b.putInt(
																				"index",
																				1);
																		b.putString(
																				"auctionGoodsId",
																				auctionId);
																		startActivity(
																				TabOrderActivity.class,
																				b);
																	}
																})
														.setCancelClickListener(
																new SweetAlertDialog.OnSweetClickListener() {
																	@Override
																	public void onClick(
																			SweetAlertDialog sweetAlertDialog) {
																		sDialog.dismiss();
																	}
																})
														.changeAlertType(
																SweetAlertDialog.SUCCESS_TYPE);
											} else {
												sDialog.dismiss();
											}
										}
									}).show();
				}
			}
			// fillData runs at once with the status and price changed here, then again when the
			// details() reply arrives.
			loadData(1, true);
			details(auctionId);
			fillData();
		} catch (Exception e) {
		}
	}
	/**
	 * Reads the same keys as handleSysNotification but stores none and changes no state, so it
	 * needs no activity instance; only the log line has an effect.
	 */
	public static void handleStaticSysNotification(Context context,String remoteExtension) {
		Log.i("ChatRoomSys", "handleText " + remoteExtension);
		try {
			JSONObject js = new JSONObject(remoteExtension);
			js.optString("auctionGoodsId");
			js.optString("offerUserId");
			js.optString("toRoomid");
			js.optString("offerUserName");
			String auctionStatus = js.optString("auctionGoodsStatus");
			if (!"IN_AUCTION".equals(auctionStatus)){
				"END_AUCTION".equals(auctionStatus);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The mask shown by handleText is hidden 1000 ms later on the looper of the calling thread.
	 */
	private void showMask() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				linearLayoutMask.setVisibility(View.GONE);
			}
		}, 1000);
	}

	// ////////////////////////// 弹幕消息接收 //////////////////////////
	Observer<ChatRoomStatusChangeData> onlineStatusChat = new Observer<ChatRoomStatusChangeData>() {
		@Override
		public void onEvent(ChatRoomStatusChangeData chatRoomStatusChangeData) {
			if (chatRoomStatusChangeData.status == StatusCode.CONNECTING) {
				Log.i("ChatProductRoom", "连接中...");
			} else if (chatRoomStatusChangeData.status == StatusCode.LOGINING) {
				Log.i("ChatProductRoom", "登录中...");
			} else if (chatRoomStatusChangeData.status == StatusCode.LOGINED) {
			} else if (chatRoomStatusChangeData.status == StatusCode.UNLOGIN) {
				int errorCode = NIMClient.getService(ChatRoomService.class).getEnterErrorCode(roomId);
				if(errorCode != 415){
					Log.i("ChatProductRoom", "未登录,code=" +errorCode);
				}
			} else if (chatRoomStatusChangeData.status == StatusCode.NET_BROKEN) {
				Log.i("ChatProductRoom", "ChatProductRoom net_broken");
			}
			Log.i("ChatProductRoom","chat room online status changed to " + chatRoomStatusChangeData.roomId);
		}
	};

	/**
	 * Being kicked out is only logged; roomInfo and the observers stay as they are.
	 */
	Observer<ChatRoomKickOutEvent> kickOutObserver = new Observer<ChatRoomKickOutEvent>() {
		@Override
		public void onEvent(ChatRoomKickOutEvent chatRoomKickOutEvent) {
			Log.i("ChatProductRoom", "被踢出聊天室，原因:" + chatRoomKickOutEvent.getReason());
		}
	};

	/**
	 * Registered once for all entered rooms, so the item room and the system room both deliver
	 * here; handleText tells them apart by session id. Null entries are skipped, and types other
	 * than notification and text are ignored.
	 */
	Observer<List<ChatRoomMessage>> incomingChatRoomMsg = new Observer<List<ChatRoomMessage>>() {
		@Override
		public void onEvent(List<ChatRoomMessage> messages) {
			if (messages != null && !messages.isEmpty()) {
				Log.i("ChatProductRoom", "chat incoming status changed to "
						+ messages);
				for (IMMessage msg : messages) {
					if (msg == null) {
						Log.e("ChatProductRoom", "receive chat room message null");
						continue;
					}
					Log.e("ChatProductRoom", "getMsgType " + msg.getMsgType());
					if (msg.getMsgType() == MsgTypeEnum.notification) {
						handleNotification(msg);
					} else if (msg.getMsgType() == MsgTypeEnum.text) {
						handleText(msg);
					}
				}
			} else {
				Log.i("ChatProductRoom null", "chat incoming status changed to "
						+ messages);
			}
		}
	};

	/**
	 * The same flag registers or unregisters all three observers, so onDestroy's false undoes
	 * initChatRoom's true.
	 */
	private void registerObservers(boolean register) {
		NIMClient.getService(ChatRoomServiceObserver.class).observeOnlineStatus(
				onlineStatusChat, register);
		NIMClient.getService(ChatRoomServiceObserver.class).observeKickOutEvent(
				kickOutObserver, register);
		NIMClient.getService(ChatRoomServiceObserver.class)
				.observeReceiveMessage(incomingChatRoomMsg, register);
	}

	/**
	 * Both the observers and the receiver are released here; the receiver was registered
	 * unconditionally in initBeforeData.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		registerObservers(false);
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
	
	/**
	 * Requests entry to roomId, then starts listening; loginRoom does nothing when roomId is
	 * empty, but the observers are registered anyway.
	 */
	private void initChatRoom() {
		loginRoom();
		registerObservers(true);
	}

	/**
	 * Sends an empty-text message whose remote extension carries nickname, userid, price and
	 * avatar, which is exactly what handleText's bid branch reads. The nickname falls back to the
	 * masked phone number. Failure code 13004 gets its own toast and other codes show the code.
	 */
	private void sendChatMsg(String price) {
		ChatRoomMessage message = ChatRoomMessageBuilder
				.createChatRoomTextMessage(roomId, "");
		Map<String, Object> content = new HashMap<String, Object>();
		String nickname = member.getNickname();
		if (!Common.isNullOrEmpty(nickname)) {
			content.put("nickname", nickname);
		} else {
			content.put("nickname", hideMobile(member.getPhone()));
		}
		content.put("userid", member.getUserid());
		content.put("price", price);
		content.put("avatar", member.getAvatar());
		message.setRemoteExtension(content);

		NIMClient.getService(ChatRoomService.class).sendMessage(message, false)
				.setCallback(new RequestCallback<Void>() {
					@Override
					public void onSuccess(Void param) {
					}

					@Override
					public void onFailed(int code) {
						if (code == 13004) {
							Toast.makeText(mContext, "ChatProductRoom 用户被禁言",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext,
									"ChatProductRoom 消息发送失败：code:" + code,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onException(Throwable exception) {
						Toast.makeText(mContext, "ChatProductRoom 消息发送失败！",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Sets the carousel height to 3/10 of the screen (1920 px → 576 px). A tap opens the image
	 * browser on the urls field, not on the urlList argument, so the two must be the same list.
	 */
	public void initCarsuelView(ArrayList<String> imageDescList, ArrayList<String> urlList) {
		LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (getScreenHeight(mActivity) * 3 / 10));
		cycleView.setLayoutParams(cParams);

		ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
			@Override
			public void onImageClick(int position, View imageView) {
				Common.imageBrower(mContext, position, urls);
			}

			@Override
			public void displayImage(String imageURL, ImageView imageView) {
				Picasso.with(mContext).load(imageURL).error(R.drawable.a_image_big_loding)
						.placeholder(R.drawable.a_image_big_loding).into(imageView);
			}
		};

		cycleView.setImageResources(imageDescList, urlList, mAdCycleViewListener);
		cycleView.pushImageCycle();
	}

	/**
	 * Returns 0 for a null context, which would give the carousel zero height.
	 */
	public static int getScreenHeight(Context context) {
		if (context == null) {
			return 0;
		}
		return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void onScroll(int y) {
		int mBuyLayout2ParentTop = Math.max(y, sell_bar.getTop());
		sell_bar_top.layout(0, mBuyLayout2ParentTop, sell_bar_top.getWidth(),
				mBuyLayout2ParentTop + sell_bar_top.getHeight());
	}

	@Override
	protected void initEvents() {
		// Digit and dot keys all go to onClick(View), which appends to input_price.
		btn_0.setOnClickListener(this);
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_4.setOnClickListener(this);
		btn_5.setOnClickListener(this);
		btn_6.setOnClickListener(this);
		btn_7.setOnClickListener(this);
		btn_8.setOnClickListener(this);
		btn_9.setOnClickListener(this);
		btn_t.setOnClickListener(this);
		
		myScrollView.setOnScrollListener(this);
		// Each layout pass re-runs onScroll with the current offset so the pinned bar stays placed
		// after relayouts.
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						onScroll(myScrollView.getScrollY());
					}
				});
		
		// Turns the list position into an mList index by subtracting the header count; any index
		// below mList.size(), including a negative one from a header row, shows the comment bar.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(mList.size()>0){
					int position = arg2;
					int headerViewsCount = mListView.getHeaderViewsCount();
					if (headerViewsCount > 0) {
						position = position - headerViewsCount;
					}
					
					if(position < mList.size()) {
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		slideshowView.setOnPageClickListener(new SlideShowViewListener() {
			@Override
			public void onClick(int pageIndex) {
				Common.imageBrower(mContext, pageIndex, urls);
			}
		});

		home_list_to_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setListViewPos(0);
			}
		});

		// Acts only when Common.checkLogin returns false and the item is bidding. It opens the bid
		// panel with a hint of price plus that price's step, e.g. 1200 → 1250 and 500 → 520. It
		// then sets price from the typed text, or from the hint when nothing is typed.
		tv_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(Common.checkLogin(member, mContext)) {
				} else if ("0".equals(goodsInfo.currentStatus)) {
					bottomPriceBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.GONE);
					
					try {
						if (price < 500) {
							input_price.setHint("" + (price + 10));
						} else if (price < 1000) {
							input_price.setHint("" + (price + 20));
						} else if (price < 5000) {
							input_price.setHint("" + (price + 50));
						} else if (price < 10000) {
							input_price.setHint("" + (price + 100));
						} else if (price < 20000) {
							input_price.setHint("" + (price + 200));
						} else if (price < 50000) {
							input_price.setHint("" + (price + 500));
						} else if (price < 100000) {
							input_price.setHint("" + (price + 1000));
						} else if (price >= 100000) {
							input_price.setHint("" + (price + 2000));
						}
						price = Integer.parseInt(input_price.getText().toString().equals("") ? input_price.getHint().toString() : input_price.getText().toString());
					} catch (Exception e) {
					}
				}
			}
		});

		// Closing the comment bar also resets the working price to the item's current price.
		comment_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bottomBar.setVisibility(View.GONE);
				home_list_to_top.setVisibility(View.GONE);
				price = Integer.parseInt(goodsInfo.price);
			}
		});

		sendbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!Common.checkLogin(member, mContext)) {
					// Posts the typed text as a comment with empty level and order id; on success
					// sendData clears the box and reloads the comments.
					sendData(member.getUserid(), goodsInfo.auctionId, comment_text.getText().toString(), "", "");
				}
			}
		});

		iv_fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The icon stays disabled until favorite's handler re-enables it, which blocks
				// repeat taps while the request is running.
				if(!Common.checkLogin(member, mContext)) {
					iv_fav.setEnabled(false);
					if ("0".equals(goodsInfo.isFav)) {// 未收藏-> 收藏
						favorite(pid, member.getUserid(), "1");
					} else if ("1".equals(goodsInfo.isFav)) {// 已收藏-> 未收藏
						favorite(pid, member.getUserid(), "0");
					}
				}
			}
		});
		
		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the item's name, description and head image, both given as appHost +
				// headPic.
				ShareTools.showShare(mContext, null, true, goodsInfo.auctionName, goodsInfo.desp,appHost + goodsInfo.headPic, appHost + goodsInfo.headPic);
			}
		});
		
		show_tips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the item name, its defect text and its description in a MyDialog whose
				// callback does nothing.
				MyDialog md = new MyDialog(mActivity);
				md.setTitle(goodsInfo.auctionName);
				md.setSubContent(goodsInfo.defectDescribe);
				md.setContent("藏品介绍:"+goodsInfo.desp);
				md.setDialogCallback(new MyDialog.Dialogcallback() {
					@Override
					public void dialogdo(String string) {
					}
				});
				md.show();
			}
		});
		
		// Hides the bid panel without clearing the typed digits and restores price.
		btn_h.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomPriceBar.setVisibility(View.GONE);
				price = Integer.parseInt(goodsInfo.price);
			}
		});
		// Backspace: drops the last character and copies the result into the hint as well. On
		// empty text, substring(0, -1) throws and both are cleared.
		btn_d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String myStr = input_price.getText().toString();
				try {
					input_price.setText(myStr.substring(0, myStr.length() - 1));
					input_price.setHint(myStr.substring(0, myStr.length() - 1));
				} catch (Exception e) {
					input_price.setText("");
					input_price.setHint("");
				}
				price = Integer.parseInt(goodsInfo.price);
			}
		});
		// A long press clears the text and hint and returns true, so no normal click follows.
		btn_d.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				input_price.setText("");
				input_price.setHint("");
				price = Integer.parseInt(goodsInfo.price);
				return true;
			}
		});
		
		// Bids when Common.checkLogin returns false. The offer comes from the text, or from the
		// hint when the box is empty, and must be above the current price by a whole multiple of
		// that price's step. With current 1200 (step 50), 1300 passes and 1320 is rejected. A
		// decimal entry fails parseInt and shows the retry toast.
		btn_o.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!Common.checkLogin(member, mContext)) {
					try {
						int offeredPrice = Integer.parseInt(input_price.getText().toString().equals("") ? input_price.getHint().toString() : input_price.getText().toString());
						int currentPrice = Integer.parseInt(goodsInfo.price);
						int stepPrice = getStepPrice(currentPrice);
						if (offeredPrice > currentPrice) {
							int step = offeredPrice - currentPrice;
							if ((step % stepPrice) == 0) {
								// The server call and the chat broadcast start together; the chat
								// message goes out without waiting for the server to accept the
								// bid.
								doOfferPrice(member.getUserid(), pid, ""+offeredPrice);
								sendChatMsg(""+offeredPrice);
								bottomPriceBar.setVisibility(View.GONE);
								input_price.setText(null);
							} else {
								showShortToast("加价幅度需为" + stepPrice+"的整数倍");
							}
						} else {
							showShortToast("不能低于当前价格");
						}
					} catch (Exception e) {
						e.printStackTrace();
						showShortToast("出价错误，重试");
					}
				}
			}
		});
	}

	/**
	 * Price tiers with upper-bound-exclusive edges, e.g. 499 → 10, 500 → 20, 100000 → 2000. A
	 * negative price falls in the first tier, so the result is never 0.
	 */
	private int getStepPrice(int currentPrice) {
		int stepPrice = 0;
		if (currentPrice < 500) {
			stepPrice = 10;
		} else if (currentPrice < 1000) {
			stepPrice = 20;
		} else if (currentPrice < 5000) {
			stepPrice = 50;
		} else if (currentPrice < 10000) {
			stepPrice = 100;
		} else if (currentPrice < 20000) {
			stepPrice = 200;
		} else if (currentPrice < 50000) {
			stepPrice = 500;
		} else if (currentPrice < 100000) {
			stepPrice = 1000;
		} else if (currentPrice >= 100000) {
			stepPrice = 2000;
		}
		return stepPrice;
	}

	/**
	 * Filled by fillData. price is the working bid value: the bid panel raises it, and closing
	 * panels or scrolling to the top resets it to goodsInfo.price.
	 */
	private int stepPrice;
	private int priceMin;
	private int price;
	@ViewInject(R.id.btn_t) View btn_t;
	@ViewInject(R.id.btn_1) View btn_1;
	@ViewInject(R.id.btn_2) View btn_2;
	@ViewInject(R.id.btn_3) View btn_3;
	@ViewInject(R.id.btn_4) View btn_4;
	@ViewInject(R.id.btn_5) View btn_5;
	@ViewInject(R.id.btn_6) View btn_6;
	@ViewInject(R.id.btn_7) View btn_7;
	@ViewInject(R.id.btn_8) View btn_8;
	@ViewInject(R.id.btn_9) View btn_9;
	@ViewInject(R.id.btn_0) View btn_0;
	@ViewInject(R.id.btn_d) View btn_d;
	@ViewInject(R.id.btn_h) View btn_h;
	@ViewInject(R.id.btn_o) View btn_o;

	
	
	
	/**
	 * Creates the adapter once with the member's id, loads the first comment page, and wires
	 * pull-to-refresh (comments plus details) and load-more.
	 */
	@Override
	protected void initAfterData() {
		
		if(mAdapter == null) {
			mAdapter = new ProductDetailChatMsgAdapter(this, mList, false,member.getUserid());
		}
		mListView.setAdapter(mAdapter);
		
		loadData(1, true);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(1, true);
				details(pid);
			}

			@Override
			public void onLoadingMore() {
				// Pages hold 100 rows, so 250 loaded rows ask for page 3 (250 / 100 + 1).
				int pageIndex = (mList.size() / 100) + 1;
				Log.i("pageIndex", "pageIndex = " + pageIndex);
				loadData(pageIndex, false);
			}
		});

		// When the list stops at its last row, the to-top button appears, and the comment bar
		// appears unless the item is bidding. When it stops at the top, every bar hides and price
		// resets.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 是当屏幕停止滚动时
					scrollFlag = false;
					if (mListView.getLastVisiblePosition() == (mListView
							.getCount() - 1)) {
						home_list_to_top.setVisibility(View.VISIBLE);
						if(!"0".equals(goodsInfo.currentStatus)) {
							bottomBar.setVisibility(View.VISIBLE);
						}
					}
					if(mListView.getFirstVisiblePosition()==0){
						home_list_to_top.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						bottomPriceBar.setVisibility(View.GONE);
						price = Integer.parseInt(goodsInfo.price);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 滚动时
					scrollFlag = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 是当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
					scrollFlag = false;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Acts only during a finger drag once the list's bottom reaches the screen height.
				// Moving down shows the bars and moving up hides them and resets price. With an
				// unchanged first row it returns early, so lastVisibleItemPosition keeps its old
				// value.
				if (scrollFlag
						&& (ScreenUtils.getScreenViewBottomHeight(mListView) >= ScreenUtils
								.getScreenHeight(mContext))) {
					if (firstVisibleItem > lastVisibleItemPosition) {
						home_list_to_top.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.VISIBLE);
					} else if (firstVisibleItem < lastVisibleItemPosition) {
						home_list_to_top.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						bottomPriceBar.setVisibility(View.GONE);
						price = Integer.parseInt(goodsInfo.price);
					} else {
						return;
					}
					lastVisibleItemPosition = firstVisibleItem;
				}
			}
		});
	}

	// 列表滚动到制定位置
	private void setListViewPos(int pos) {
		// smoothScrollToPosition exists from API 8 on; older devices jump with setSelection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mListView.smoothScrollToPosition(pos);
		} else {
			mListView.setSelection(pos);
		}
	}
	

	
	@Override
	public void back(View view) {
		// Hands the id and shown price back to the caller and leaves the item's room before
		// finishing.
		setResult();
		logoutRoom();
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here by finishing directly; returning false passes other keys on without
		// handling them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult();
			logoutRoom();
			this.finish();
		}
		return false;
	}
	
	/**
	 * The caller gets the item id and the price text as currently shown, which may come from a
	 * chat bid not yet confirmed by details().
	 */
	private void setResult(){
		Intent intent = new Intent();
		intent.putExtra("id", pid);
		intent.putExtra("price", tv_price.getText().toString());
		setResult(RESULT_OK, intent);
	}

	/**
	 * 拍品询问
	 * @param view
	 */
	public void itemAsk(View view) {
		 // Acts when Common.checkLogin returns false. While bidding, questions are refused with a
		 // dialog; otherwise the comment bar opens and the bid panel closes.
		 if(!Common.checkLogin(member, mContext)) {
			 
				Log.i("tv_item_ask", "tv_item_ask");
				if("0".equals(goodsInfo.currentStatus)) {
					SweetAlertDialog sd = new SweetAlertDialog(mContext);
					sd.setTitleText("");
					sd.setContentText("拍卖过程中拍卖方已设置不允许发言");
					sd.setConfirmText("OK");
					sd.setConfirmClickListener(null);
					sd.changeAlertType(SweetAlertDialog.WARNING_TYPE);
					sd.setCancelable(true);
					sd.setCanceledOnTouchOutside(true);
					sd.show();
				} else {
					bottomBar.setVisibility(View.VISIBLE);
					bottomPriceBar.setVisibility(View.GONE);
				}
			 
		 }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaves the item room after the default back handling has started finishing the activity.
		logoutRoom();
	}
	
	/**
	 * Fetches one page of 100 comments, newest first, and hands the parsed list to a handler bound
	 * to the calling thread's looper. A refresh clears mList first. A page of exactly 100 keeps
	 * load-more enabled, and fewer marks the end.
	 */
	private void loadData(final int page, final boolean isRefresh) {
		Handler handler = new Handler() {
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
					// A non-empty page first reports completion with true, and the next check then
					// settles the final flag: true below 100 rows, false at exactly 100.
					if(list.size() > 0) {
						mListView.onLoadingMoreComplete(true);
					}
					if (list.size() < 100){
						mListView.onLoadingMoreComplete(true);// 没有更多数据
					} else if (list.size() == 100) {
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

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)	+ "doSearchComment.json";
		reqParams.put("Param1", pid);
		// ApiKey is the MD5 of a fixed prefix followed by the parameter values in the order sent;
		// the other requests follow the same pattern.
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + pid));

		reqParams.put("page", page);
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request: each response path sends it at most once.
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				// A null or empty body sends no message, so the handler does not run and the
				// list's refresh state is not reset.
				if (responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							Gson gson = new Gson();
							// Rows come from body.resultlist. A missing body or list throws and is
							// reported as an error message (what -1).
							List<ProductChatMsgEntity> list = gson.fromJson(obj.optJSONObject("body").optJSONArray("resultlist").toString(), new TypeToken<List<ProductChatMsgEntity>>() {}.getType());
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
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.i("responseBody", "" + statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Posts a comment. Only head.status 0 sets what to 1; any other status sends the message with
	 * what 0, which shows the error toast.
	 */
	private void sendData(String userid, String auctionid, String content, String level, String orderid) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					 showShortToast("咨询成功");
					 comment_text.setText("");
					 loadData(1, true);
				} else {
					showShortToast("加载错误");
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)	+ "doComment.json";
		reqParams.put("Param1", userid);
		reqParams.put("Param2", auctionid);
		reqParams.put("Param3", content);
		reqParams.put("Param4", level);
		reqParams.put("Param5", orderid);
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + userid + auctionid + content + level + orderid));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							int code = obj.optJSONObject("head").optInt("status");
							if (code == 0) {
								msg.what = 1;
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
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.i("responseBody", "" + statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sets the item's favourite flag to opratetype ("1" add, "0" remove). The handler re-enables
	 * the icon on any reply, and only a status-0 reply changes goodsInfo.isFav and the icon.
	 */
	private void favorite(String pid, String userid, final String opratetype) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				iv_fav.setEnabled(true);
				if (msg.what == 1) {
					goodsInfo.isFav = opratetype;
					if ("1".equals(goodsInfo.isFav)) {// 收藏成功
						iv_fav.setImageResource(R.drawable.home_item_save_hl);
						showShortToast("收藏成功");
					} else if ("0".equals(goodsInfo.isFav)) {
						iv_fav.setImageResource(R.drawable.home_item_save);
						showShortToast("取消收藏");
					}
				} else {
					showShortToast("收藏失败");
				}
			}
		};

		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)+ "doFavUnFav.json";
		reqParams.put("Param1", pid);
		reqParams.put("Param2", userid);
		reqParams.put("Param3", opratetype);
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + pid + userid	+ opratetype));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							int code = obj.optJSONObject("head").optInt("status");
							if (code == 0) {
								msg.what = 1;
							}
							msg.obj = opratetype;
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
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.i("responseBody", "" + statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Loads the item from body.auctionGoods when head.status is 0. The handler replaces goodsInfo
	 * and calls fillData, so every field of the new object must satisfy fillData's parsing. Other
	 * statuses show the error toast.
	 */
	private void details(String pid) {
		Handler handler = new Handler() {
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
		String url = getResources().getString(R.string.app_url) + "doGetGoodsDetail.json";
		reqParams.put("Param1", pid);
		// member must be non-null; the user id is part of both the request and its signature.
		reqParams.put("Param2", member.getUserid());
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + pid + member.getUserid()));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							int code = obj.optJSONObject("head").optInt("status");
							if (code == 0) {
								Gson gson = new Gson();
								GoodsInfo goods = gson.fromJson(obj.optJSONObject("body").getJSONObject("auctionGoods").toString(), new TypeToken<GoodsInfo>() {}.getType());
								msg.what = 1;
								msg.obj = goods;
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
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.i("responseBody", "" + statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends a bid and passes the server's head.status on as what. 0 shows the new price with a
	 * 3-second fade-in, the member as bidder, and the commission. 2 shows the server message in a
	 * dialog whose close button reloads comments. Other codes only toast the message.
	 */
	private void doOfferPrice(String userid, String pid, final String offerPrice) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					tv_price.setText(offerPrice);

					Animation alphaAnimation = new AlphaAnimation(0.1f, 1f);
					alphaAnimation.setDuration(3000);
					alphaAnimation.setFillBefore(true);
					tv_price.startAnimation(alphaAnimation);

					String nickname = member.getNickname();
					if (!Common.isNullOrEmpty(nickname)) {
						tv_userphone.setText(nickname);
					} else {
						tv_userphone.setText(hideMobile(member.getPhone()));
					}
					showShortToast("出价成功");
					goodsInfo.price = offerPrice;

					input_price.setText(null);
					price = Integer.parseInt(goodsInfo.price);

					float cash = 0;
					try {
						cash = Float.parseFloat(goodsInfo.price) * Float.parseFloat(goodsInfo.serviceMoneyRatio);
					} catch (Exception e) {
					}
					tv_sell_money.setText("【佣金" + goodsInfo.serviceMoneyRatio
							+ "%:¥" + String.format("%.2f", cash / 100) + "】");
				} else if (msg.what == 2) {
					showShortToast(msg.obj.toString());
					new AlertDialog(mActivity).builder().setTitle("提示")
							.setMsg(msg.obj.toString()).setCancelable(false)
							.setPositiveButton("关闭", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadData(1, true);
								}
							}).show();
				} else {
					showShortToast(msg.obj.toString());
				}

			}
		};

		// The box is cleared before the request, so a rejected bid must be typed again.
		input_price.setText(null);
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)	+ "doOfferPrice.json";
		reqParams.put("Param1", userid);
		reqParams.put("Param2", pid);
		reqParams.put("Param3", offerPrice);
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + userid + pid + offerPrice));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if (responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							int code = obj.optJSONObject("head").optInt("status");
							msg.what = code;
							msg.obj = obj.optJSONObject("head").optString("msg");
							Bundle b = new Bundle();
							b.putString("price", "");
							msg.setData(b);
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
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.i("responseBody", "" + statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}
	
	private boolean handInput = false;
	/**
	 * Keypad digits append to input_price. The dot key blocks a leading dot and removes a second
	 * one: "12." plus "." gives "12..", which has two dots, so the text goes back to "12.".
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1:
			String myString1 = input_price.getText().toString();
			myString1+="1";
			input_price.setText(myString1);
			break;
		case R.id.btn_2:
			String myString2 = input_price.getText().toString();
			myString2+="2";
			input_price.setText(myString2);
			break;
		case R.id.btn_3:
			String myString3 = input_price.getText().toString();
			myString3+="3";
			input_price.setText(myString3);
			break;
		case R.id.btn_4:
			String myString4 = input_price.getText().toString();
			myString4+="4";
			input_price.setText(myString4);
			break;
		case R.id.btn_5:
			String myString5 = input_price.getText().toString();
			myString5+="5";
			input_price.setText(myString5);
			break;
		case R.id.btn_6:
			String myString6 = input_price.getText().toString();
			myString6+="6";
			input_price.setText(myString6);
			break;
		case R.id.btn_7:
			String myString7 = input_price.getText().toString();
			myString7+="7";
			input_price.setText(myString7);
			break;
		case R.id.btn_8:
			String myString8 = input_price.getText().toString();
			myString8+="8";
			input_price.setText(myString8);
			break;
		case R.id.btn_9:
			String myString9 = input_price.getText().toString();
			myString9+="9";
			input_price.setText(myString9);
			break;
		case R.id.btn_0:
			String myString0 = input_price.getText().toString();
			myString0+="0";
			if(!myString0.startsWith("0")){
				
				input_price.setText(myString0);
			}
			
			
			input_price.setText(myString0);
			break;
		case R.id.btn_t:
			String myStringt = input_price.getText().toString();
			myStringt+=".";
			if(!myStringt.startsWith(".")){
				
				input_price.setText(myStringt);
			}
			// Counts dots in the extended string; with more than one, the added character is
			// removed again, which restores the previous text.
			int count=0;
			for (int i = 0; i < myStringt.length(); i++) {
				if(myStringt.charAt(i)=='.')
					count++;
			} 
			if(count>1){
				try {
					input_price.setText(myStringt.substring(0, myStringt.length()-1));
				} catch (Exception e) {
					input_price.setText("");
				}
			}
			break;
		}

	}
	
	/**
	 * Called from every enter callback so a finished request is not kept.
	 */
	private void onLoginDone() {
		enterRequest = null;
	}

	/**
	 * Returns the item room's info, which is null until loginRoom succeeds.
	 */
	public ChatRoomInfo getRoomInfo() {
		return roomInfo;
	}

	/**
	 * Enters the item's room when roomId is set. On success it stores roomInfo and tags the
	 * returned member with its room id. Failure codes 13003 and 404 each show a toast and other
	 * codes are only logged; an exception toasts its message.
	 */
	private void loginRoom() {
		if (!Common.isNullOrEmpty(roomId)) {
			EnterChatRoomData data = new EnterChatRoomData(roomId);
			enterRequest = NIMClient.getService(ChatRoomService.class).enterChatRoom(data);
			enterRequest.setCallback(new RequestCallback<EnterChatRoomResultData>() {
				@Override
				public void onSuccess(EnterChatRoomResultData result) {
					onLoginDone();
					roomInfo = result.getRoomInfo();
					ChatRoomMember member = result.getMember();
					member.setRoomId(roomInfo.getRoomId());
				}

				@Override
				public void onFailed(int code) {
					Log.i("ChatRoom", "enter chat room failed, callback code="
							+ code
							+ ", getErrorCode="
							+ NIMClient.getService(ChatRoomService.class).getEnterErrorCode(roomId));
					onLoginDone();
					if (code == 13003) {
						Toast.makeText(mContext, "你已被拉入黑名单，不能再进入", Toast.LENGTH_SHORT).show();
					} else if (code == 404) {
						Toast.makeText(mContext, "聊天室不存在", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onException(Throwable exception) {
					onLoginDone();
					Toast.makeText(mContext, "enter chat room exception, e="+ exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Leaves the item's room; called on back paths so the user stops getting its messages.
	 */
	private void logoutRoom() {
		if (!Common.isNullOrEmpty(roomId)) {
			NIMClient.getService(ChatRoomService.class).exitChatRoom(roomId);
		}
	}
	
	/**
	 * Counts down in the popup: each tick shows whole seconds left (9500 ms → "9"), and finishing
	 * writes "finish" and dismisses the popup. Both need showPopup to have run first.
	 */
	class MyCount extends CountDownTimer {  
	    public MyCount(long millisInFuture, long countDownInterval) {  
	        super(millisInFuture, countDownInterval);  
	    }  
	  
	    @Override  
	    public void onFinish() {  
	    	time_down_tv.setText("finish");  
	    	popupWindow.dismiss();
	    }  
	  
	    @Override  
	    public void onTick(long millisUntilFinished) {  
	    	time_down_tv.setText(""+millisUntilFinished/1000);  
	    } 
	}  
	
	
	
	/**
	 * Loops without end, sleeping 1000 ms and posting what 1 to the handler field, which counts up
	 * recLen; the sleep's exceptions are swallowed and the loop goes on.
	 */
	public class MyThread implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, so its updates to time_down_tv run on that
	 * thread's looper even when MyThread posts from another thread.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				recLen++;
				time_down_tv.setText(recLen+"");
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * A receiver registered without a Handler runs onReceive on the main thread, so
	 * handleSysNotification may touch views directly; other actions are ignored.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if(intent.getAction().equals("action.refreshProductState")){
				String content = intent.getStringExtra("json");
				handleSysNotification(content);
			}
		}
	};
	
	
}
