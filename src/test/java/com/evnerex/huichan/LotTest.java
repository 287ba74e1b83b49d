/*
 * Drives the auction lot screen under Robolectric against the backend replacement and covers live,
 * upcoming and ended lots, keypad bids, chat-room traffic, questions and the favourite heart. Each
 * test opens the screen through open(), which waits until the state label is filled. Most tests
 * then compare the screen with detail(), a fresh server read of the same lot. Tests that need a
 * second instant-messaging client get it from peer(), which logs the main account in again
 * afterwards so the app keeps acting as me. setUp stores the system room id before any screen
 * opens.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.account;
import static com.evnerex.huichan.TestSupport.comments;
import static com.evnerex.huichan.TestSupport.header;
import static com.evnerex.huichan.TestSupport.headerText;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.ui.home.ProductDetailsActivity;
import com.evnerex.huichan.ui.me.TabOrderActivity;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The auction lot screen (issue 8): J19-J23 against the backend replacement and a second IM client. */
@RunWith(RobolectricTestRunner.class)
public class LotTest {

	/**
	 * The Robolectric application, used to log accounts in, to write preferences and to list the
	 * broadcast receivers still registered.
	 */
	private Application app;
	/**
	 * The member the app acts as; peer() reassigns it after the second login so later user id
	 * checks compare against the account the app holds.
	 */
	private Member me;

	@Before
	public void setUp() {
		// Started before the login below, so the account and every screen request in the test go
		// to the replacement server.
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
		me = account(app, "13612300019");
		// The system room id the screen reads; liveRoom waits for the app to join "sysroom" and
		// sends the end notice there.
		SharedPreferenceUtil.putString(app, "yxRoomId", "sysroom");
	}

	/** J19: a live lot opened from the favourites: data, questions, the tips dialog; back returns id and price. */
	@Test
	public void viewLot() {
		// 3001 is the live lot; its room is room3001, where the bid and chat tests exchange
		// messages.
		ProductDetailsActivity lot = open("3001");
		// Read after the screen has shown the lot, so both views reflect the same server state.
		JsonObject goods = detail("3001");
		assertEquals(goods.get("nameShow").getAsString(), headerText(lot, R.id.tv_title));
		assertEquals(goods.get("price").getAsString(), headerText(lot, R.id.tv_price));
		// A live lot labels its price as the current price, while lotStates checks the starting
		// and final labels.
		assertEquals("当前价格：￥", headerText(lot, R.id.tv_price_name));
		// The questions load after the header, so the test waits for them instead of reading them
		// at once.
		TestSupport.waitFor("the questions", () -> comments(lot).contains("请问有没有修补？"));

		// The tips icon opens a dialog whose title is the lot's auction name.
		header(lot).findViewById(R.id.show_tips).performClick();
		TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.text_title);
		assertEquals(goods.get("auctionName").getAsString(), tips.getText().toString());

		// The back view finishes the screen with RESULT_OK, returning the lot id and the price it
		// shows, which a caller that opened it for a result can read.
		lot.findViewById(R.id.viewLft).performClick();
		assertTrue(lot.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lot).getResultCode());
		assertEquals("3001", shadowOf(lot).getResultIntent().getStringExtra("id"));
		assertEquals(headerText(lot, R.id.tv_price), shadowOf(lot).getResultIntent().getStringExtra("price"));
	}

	/** J19: a closed lot screen no longer listens for the auction state broadcasts. */
	@Test
	public void closedLotStopsListening() {
		// Built through a controller rather than open() so the test can drive pause, stop and
		// destroy itself.
		ActivityController<ProductDetailsActivity> controller = Robolectric.buildActivity(ProductDetailsActivity.class,
				withBundle(ProductDetailsActivity.class, "id", "3003")).setup();
		// Reads the private receiver by reflection; the field name must match the activity's field
		// or the lookup fails.
		Object receiver = ReflectionHelpers.getField(controller.get(), "mRefreshBroadcastReceiver");
		controller.pause().stop().destroy();
		// assertNotSame compares identity, so any wrapper still holding this very receiver after
		// destroy fails the test.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			assertNotSame(receiver, w.broadcastReceiver);
		}
	}

	/** J19: an upcoming lot offers no bid; an ended one shows the final price and the sold stamp. */
	@Test
	public void lotStates() {
		// 3006 is served as an upcoming lot and 3003 as an ended one.
		ProductDetailsActivity upcoming = open("3006");
		assertEquals("即将开始", headerText(upcoming, R.id.tv_state));
		assertEquals("起拍价格：￥", headerText(upcoming, R.id.tv_price_name));
		ProductDetailsActivity ended = open("3003");
		assertEquals("已结束拍卖", headerText(ended, R.id.tv_state));
		assertEquals("结拍价格：￥", headerText(ended, R.id.tv_price_name));
		// The sold stamp appears only on the ended lot's header.
		assertEquals(View.VISIBLE, header(ended).findViewById(R.id.goods_show_state).getVisibility());
	}

	/** J20: the keypad's suggested bid goes to the server and, as a room message, to the other clients. */
	@Test
	public void bid() {
		// The second client enters the room before the app bids, so it is present to receive the
		// room message.
		TestSupport.ImPeer peer = peer();
		peer.enter("room3001");
		ProductDetailsActivity lot = open("3001");
		// The bid is broadcast in the room, so the app must have joined before the keypad is used.
		TestSupport.waitFor("the lot's room", () -> inRoom("room3001"));

		// On a live lot, tapping the state label opens the keypad; its input hint holds the
		// suggested next bid.
		header(lot).findViewById(R.id.tv_state).performClick();
		String offer = ((TextView) lot.findViewById(R.id.input_price)).getHint().toString();
		// Nothing is typed, so the submitted bid is the hint, as the checks below on price and
		// bidder confirm.
		lot.findViewById(R.id.btn_o).performClick();
		TestSupport.waitFor("the bid", () -> "出价成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(offer, headerText(lot, R.id.tv_price));
		assertEquals(offer, detail("3001").get("price").getAsString());
		assertEquals(me.getUserid(), detail("3001").getAsJsonObject("user").get("userId").getAsString());
		// The second client must see a room event whose extension carries the same price.
		assertTrue("the room message", peerGot(peer, offer));
		peer.logout();
	}

	/** J20: the three refusals of the keypad; nothing reaches the server. */
	@Test
	public void bidChecks() {
		ProductDetailsActivity lot = open("3001");
		// The refusals below are derived from this price; for example, with 500 shown the test
		// types 500 and then 501.
		String price = headerText(lot, R.id.tv_price);
		header(lot).findViewById(R.id.tv_state).performClick();
		String offer = ((TextView) lot.findViewById(R.id.input_price)).getHint().toString();

		// An offer equal to the current price is refused.
		key(lot, price);
		assertEquals("不能低于当前价格", ShadowToast.getTextOfLatestToast());
		// One above the current price is refused because it does not match the required increment.
		key(lot, String.valueOf(Integer.parseInt(price) + 1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加价幅度需为"));
		// A valid offer with a trailing decimal point, such as "600.", is refused as a malformed
		// bid.
		key(lot, offer + ".");
		assertEquals("出价错误，重试", ShadowToast.getTextOfLatestToast());
		// The server price is unchanged, so none of the three refused bids was sent.
		assertEquals(price, detail("3001").get("price").getAsString());
	}

	/** J21: another client's bid, the countdown digits, and the system room's end notice offering the winner payment. */
	@Test
	public void liveRoom() {
		TestSupport.ImPeer peer = peer();
		peer.enter("room3001");
		// The second client also joins the system room, because the end notice is sent from there.
		peer.enter("sysroom");
		ProductDetailsActivity lot = open("3001");
		TestSupport.waitFor("the rooms", () -> inRoom("room3001") && inRoom("sysroom"));
		// The other buyer outbids by 100; for example, 500 shown gives "600".
		String raised = String.valueOf(Integer.parseInt(headerText(lot, R.id.tv_price)) + 100);

		// The bid travels in the message extension; the screen reads nickname, userid, price and
		// avatar from it, and userid "0" is not the app's member.
		Map<String, Object> bid = new HashMap<String, Object>();
		bid.put("nickname", "其他买家");
		bid.put("userid", "0");
		bid.put("price", raised);
		bid.put("avatar", "");
		peer.send("room3001", "", bid);
		TestSupport.waitFor("the other bid", () -> raised.equals(headerText(lot, R.id.tv_price)));
		assertEquals("其他买家", headerText(lot, R.id.tv_userphone));

		// A bare "3" with no extension is handled as a countdown digit: the mask shows and the
		// digit appears in the countdown view.
		peer.send("room3001", "3", null);
		TestSupport.waitFor("the mask", () -> lot.findViewById(R.id.linearLayout_mask).getVisibility() == View.VISIBLE);
		assertEquals("3", text(lot, R.id.time_down_tv));

		// The end notice names this lot, its room, the winning price and the app's own member as
		// winner, which is what makes the screen offer payment.
		Map<String, Object> end = new HashMap<String, Object>();
		end.put("auctionGoodsId", "3001");
		end.put("auctionGoodsStatus", "END_AUCTION");
		end.put("toRoomid", "room3001");
		end.put("offerPrice", raised);
		end.put("offerUserId", me.getUserid());
		end.put("offerUserName", "我");
		// The same data goes both as the JSON text body and as the extension.
		peer.send("sysroom", new com.google.gson.Gson().toJson(end), end);
		TestSupport.waitFor("the end notice", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("拍卖已成交，成交价￥" + raised, dialog.getContentText());
		// The first confirm turns the same dialog into the payment question instead of closing it.
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertEquals("恭喜您拍得此件藏品，现在就去支付？", dialog.getContentText());
		// The second confirm starts the order screen at index 1, the same index the me page's
		// unpaid entry uses.
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		Intent pay = shadowOf(lot).getNextStartedActivity();
		assertEquals(TabOrderActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(1, pay.getBundleExtra("bundle").getInt("index"));
		peer.logout();
	}

	/** J21: the room delivers two bids in one batch; the later one is shown. */
	@Test
	public void roomBatch() {
		ProductDetailsActivity lot = open("3001");
		TestSupport.waitFor("the lot's room", () -> inRoom("room3001"));
		int price = Integer.parseInt(headerText(lot, R.id.tv_price));
		// The two messages are built locally and never sent; they are handed to the screen's
		// observer as one delivery.
		List<ChatRoomMessage> batch = new ArrayList<ChatRoomMessage>();
		// With a shown price of 500, the batch holds bids of 600 and 700, and the header must end
		// at 700 with the later bidder's name.
		for (int raise : new int[] { 100, 200 }) {
			Map<String, Object> bid = new HashMap<String, Object>();
			bid.put("nickname", "买家" + raise);
			bid.put("userid", "0");
			bid.put("price", String.valueOf(price + raise));
			bid.put("avatar", "");
			ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage("room3001", "");
			message.setRemoteExtension(bid);
			batch.add(message);
		}
		// Fetched by reflection; the field name must match the activity's observer field.
		Observer<List<ChatRoomMessage>> incoming = ReflectionHelpers.getField(lot, "incomingChatRoomMsg");
		incoming.onEvent(batch);
		assertEquals(String.valueOf(price + 200), headerText(lot, R.id.tv_price));
		assertEquals("买家200", headerText(lot, R.id.tv_userphone));
	}

	/** J22: a question under an ended lot is posted and listed. */
	@Test
	public void ask() {
		ProductDetailsActivity lot = open("3003");
		// The nanoTime suffix keeps the question unique, so contains() cannot match a question
		// posted on an earlier run.
		String question = "有证书吗？" + System.nanoTime();
		header(lot).findViewById(R.id.item_ask).performClick();
		// On an ended lot, the ask entry shows the bottom input bar.
		assertEquals(View.VISIBLE, lot.findViewById(R.id.bottomBar).getVisibility());
		((TextView) lot.findViewById(R.id.comment_text)).setText(question);
		lot.findViewById(R.id.sendbutton).performClick();
		TestSupport.waitFor("the question", () -> comments(lot).contains(question));
		assertEquals("咨询成功", ShadowToast.getTextOfLatestToast());
		// The server's comment list for the lot holds the question too, not only the screen.
		assertTrue(TestSupport.post("doSearchComment.json", "Param1", "3003").toString().contains(question));
	}

	/** J22: no questions while the auction is live. */
	@Test
	public void askRefusedWhileLive() {
		ProductDetailsActivity lot = open("3001");
		header(lot).findViewById(R.id.item_ask).performClick();
		SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		// A live lot answers the ask entry with a refusal dialog and leaves the input bar hidden.
		assertEquals("拍卖过程中拍卖方已设置不允许发言", dialog.getContentText());
		assertEquals(View.GONE, lot.findViewById(R.id.bottomBar).getVisibility());
	}

	/** J23: the heart adds the lot to the favourites and takes it out again. */
	@Test
	public void favourite() {
		// The test expects 3006 to start outside the favourites: the first click must add it and
		// the second must remove it, leaving the server as it was.
		ProductDetailsActivity lot = open("3006");
		ImageView heart = header(lot).findViewById(R.id.iv_fav);
		heart.performClick();
		TestSupport.waitFor("favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The icon is checked through the resource its drawable was created from.
		assertEquals(R.drawable.home_item_save_hl, shadowOf(heart.getDrawable()).getCreatedFromResId());
		assertEquals("1", detail("3006").get("isFav").getAsString());
		heart.performClick();
		TestSupport.waitFor("unfavourite", () -> "取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", detail("3006").get("isFav").getAsString());
	}

	// ---- helpers

	/** A second IM client: another account; the app stays logged in as me. */
	private TestSupport.ImPeer peer() {
		// Logging the second account in replaces the app's session, so the main account is logged
		// in again right after.
		Member other = account(app, "13612300029");
		me = account(app, "13612300019");
		// The peer is built from the second account's id and IM token, so it is a separate client
		// in the rooms.
		return new TestSupport.ImPeer(other.getUserid(), other.getYxtoken());
	}

	/** Opens the lot as the favourites list does (bundle id) and waits until it is shown. */
	private ProductDetailsActivity open(String id) {
		ProductDetailsActivity lot = TestSupport.open(ProductDetailsActivity.class, withBundle(ProductDetailsActivity.class, "id", id));
		// The state label is filled only after the lot has loaded, so an empty label means the
		// screen is not ready yet.
		TestSupport.waitFor("lot " + id, () -> !headerText(lot, R.id.tv_state).isEmpty());
		return lot;
	}

	private JsonObject detail(String id) {
		// Param2 is the app's member, so per-user fields such as isFav and the bidder are read for
		// me.
		return TestSupport.post("doGetGoodsDetail.json", "Param1", id, "Param2", me.getUserid())
				.getAsJsonObject("body").getAsJsonObject("auctionGoods");
	}

	private static boolean inRoom(String roomId) {
		// The tests treat an enter error code of 415 for the room as the app having joined it.
		return NIMClient.getService(ChatRoomService.class).getEnterErrorCode(roomId) == 415;
	}

	private static boolean peerGot(TestSupport.ImPeer peer, String price) {
		// Polls the second client up to five times and checks every event of each poll; it returns
		// false if no extension carries the price.
		for (int i = 0; i < 5; i++) {
			for (JsonElement e : peer.poll().getAsJsonArray("events")) {
				// Events without an extension, such as plain text or countdown messages, are
				// skipped.
				JsonObject ext = e.getAsJsonObject().getAsJsonObject("ext");
				if (ext != null && price.equals(ext.get("price").getAsString())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Clears the keypad, types digits and '.', and presses the bid key. */
	private static void key(Activity lot, String typed) {
		// A long press on the delete key clears the input before typing.
		lot.findViewById(R.id.btn_d).performLongClick();
		int[] digits = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6,
				R.id.btn_7, R.id.btn_8, R.id.btn_9};
		for (char c : typed.toCharArray()) {
			// Each character must be a digit or '.', because c - '0' indexes the ten digit keys
			// and any other character falls outside the array.
			lot.findViewById(c == '.' ? R.id.btn_t : digits[c - '0']).performClick();
		}
		lot.findViewById(R.id.btn_o).performClick();
	}
}
