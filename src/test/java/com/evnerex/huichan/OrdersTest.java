/*
 * Drives the order screens against the backend server. Each test logs a member in, which saves the
 * member to object.dat where the screens read it. Where it needs orders, a test creates or pays
 * them over HTTP. It opens TabOrderActivity, TabMeOrderDetailActivity or TabMeAddressActivity with
 * the extras the app sends, waits on the main looper for the rows, then uses the row buttons,
 * dialogs and popups. Outcomes are checked on screen (started intents, toasts, dialogs) and on the
 * server, by looking the order up again through myOrderSearch. Seed-member tests use the seeded
 * orders; the others register a new member and make their own.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.PASSWORD;
import static com.evnerex.huichan.TestSupport.click;
import static com.evnerex.huichan.TestSupport.dialogShows;
import static com.evnerex.huichan.TestSupport.newAccount;
import static com.evnerex.huichan.TestSupport.next;
import static com.evnerex.huichan.TestSupport.open;
import static com.evnerex.huichan.TestSupport.rowCount;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnerex.huichan.model.OrderInfo;
import com.evnerex.huichan.ui.me.TabMeAddressActivity;
import com.evnerex.huichan.ui.me.TabMeOrderDetailActivity;
import com.evnerex.huichan.ui.me.TabOrderActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.ui.sell.GoodsOrderPayActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pay.PayService;

/** Orders (issue 13): J39-J41 through the screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * Orders are fetched by user id, so SEED_UID has to be the id the server gives the seed phone.
	 */
	private static final String SEED_PHONE = "13800000000";
	private static final String SEED_UID = "10001";

	private Context app;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		TestSupport.allowActivityGroups();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void j39_orderListsOpenOnTheirTabScrollToTheWonLotAndSwitch() {
		TestSupport.logIn(app, SEED_PHONE, PASSWORD);
		// The server's unpaid list gives both the expected row count and the index of the won
		// lot's order.
		JsonArray unpaid = orders(SEED_UID, "1");
		Bundle b = new Bundle();
		// Index 1 opens the unpaid tab, and auctionGoodsId names the lot whose order the list must
		// scroll to.
		b.putInt("index", 1);
		b.putString("auctionGoodsId", "3003");
		TabOrderActivity host = open(TabOrderActivity.class, withBundle(TabOrderActivity.class, b));
		assertEquals("我的订单", text(host, R.id.title));
		ViewPager pager = (ViewPager) host.findViewById(R.id.main_viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) host.findViewById(R.id.main_radio_nopay)).isChecked());
		// Each tab page is a child activity started under its tab name, and list() looks it up by
		// that name.
		ListView noPay = list(host, "待支付");
		TestSupport.waitFor("unpaid orders", () -> rowCount(noPay) == unpaid.size());
		assertEquals("等待付款", rowText(noPay, 0, R.id.order_item_state));
		// the won lot's order: ¥685 and its 10% commission
		assertEquals("753.50", ((TextView) row(noPay, "5005").findViewById(R.id.order_item_price)).getText().toString());
		// The scan keeps the last order whose auctionId is 3003. If none matches, won stays -1 and
		// the scroll check fails.
		int won = -1;
		for (int i = 0; i < unpaid.size(); i++) {
			won = "3003".equals(field(unpaid.get(i), "auctionId")) ? i : won;
		}
		// The server's index works as the expected scroll position only because the screen lists
		// orders in the server's order.
		assertEquals(won, shadowOf(noPay).getSmoothScrolledPosition());

		host.findViewById(R.id.main_radio_pay).performClick();
		assertEquals(2, pager.getCurrentItem());
		ListView paid = list(host, "已支付");
		int paidCount = orders(SEED_UID, "2").size();
		TestSupport.waitFor("paid orders", () -> rowCount(paid) == paidCount);
		assertEquals("已支付", rowText(paid, 0, R.id.order_item_state));
	}

	@Test
	public void j40_rowButtonsPayCancelRateAndBuyAgain() {
		// The new member has only the two orders made below, so the all tab must show exactly two
		// rows.
		String uid = TestSupport.logIn(app, newAccount(), PASSWORD).getUserid();
		String unpaid = newOrder(uid);
		String paid = paidOrder(uid);
		TabOrderActivity host = open(TabOrderActivity.class, withBundle(TabOrderActivity.class, "index", 0));
		ListView all = list(host, "全部");
		TestSupport.waitFor("orders", () -> rowCount(all) == 2);
		View unpaidRow = row(all, unpaid);
		View paidRow = row(all, paid);

		// performClick returns true only when a listener is set, so each assertTrue also shows
		// that the button is wired. On an unpaid row, button3 starts payment.
		assertTrue(unpaidRow.findViewById(R.id.button3).performClick());
		Intent pay = next();
		assertEquals(GoodsOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("order", pay.getBundleExtra("bundle").getString("orderType"));
		assertEquals(unpaid, ((OrderInfo) pay.getBundleExtra("bundle").getSerializable("orderInfo")).orderId);
		// Cancelling asks first, and the request is sent only after btn_pos is clicked. The toast
		// shows that the server call came back.
		assertTrue(unpaidRow.findViewById(R.id.button4).performClick());
		assertTrue(dialogShows("取消订单？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		TestSupport.waitFor("cancelled", () -> "取消订单成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server itself must now list the order as cancelled, not just the screen.
		assertEquals("已取消", field(order(uid, unpaid), "payStatus"));

		// On a paid row, button2 buys again by opening the details of goods 3102.
		assertTrue(paidRow.findViewById(R.id.button2).performClick());
		Intent again = next();
		assertEquals(GoodsDetailsActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("3102", again.getBundleExtra("bundle").getString("id"));
		// button1 opens the rating popup, which rate() then fills in and sends.
		assertTrue(paidRow.findViewById(R.id.button1).performClick());
		rate("很满意", 4);
		TestSupport.waitFor("rated", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", field(order(uid, paid), "commentStatus"));
	}

	@Test
	public void anAuctionOrderCannotBeCancelledFromTheList() {
		TestSupport.logIn(app, SEED_PHONE, PASSWORD);
		TabOrderActivity host = open(TabOrderActivity.class, withBundle(TabOrderActivity.class, "index", 1));
		ListView noPay = list(host, "待支付");
		int count = orders(SEED_UID, "1").size();
		TestSupport.waitFor("unpaid orders", () -> rowCount(noPay) == count);
		assertTrue(row(noPay, "5005").findViewById(R.id.button4).performClick());
		assertTrue(dialogShows("拍品订单不允许取消，请与管理员联系"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertEquals("待支付", field(order(SEED_UID, "5005"), "payStatus"));
	}

	@Test
	public void j41_detailShowsLogisticsConfirmsReceiptAndCalls() {
		TestSupport.logIn(app, SEED_PHONE, PASSWORD);
		// The detail screen gets the order as the server lists it, converted into OrderInfo.
		TabMeOrderDetailActivity detail = detail(order(SEED_UID, "5003"));
		assertEquals("已支付", text(detail, R.id.item_order_state));
		// The whole window is searched for a TextView showing exactly this label.
		assertTrue(TestSupport.withText(detail.getWindow().getDecorView(), "金额：￥") != null);
		// The logistics link opens a popup, and the popup's content view holds the express fields.
		click(detail, R.id.item_order_wuliu_msg);
		PopupWindow wuliu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View box = wuliu.getContentView();
		assertEquals("您好，您的商品已经快递发出。", ((TextView) box.findViewById(R.id.express_tips)).getText().toString());
		assertEquals("顺丰速运", ((TextView) box.findViewById(R.id.express_company)).getText().toString());
		assertEquals("SF1234567890", ((TextView) box.findViewById(R.id.express_number)).getText().toString());
		box.findViewById(R.id.wuliu_close).performClick();
		assertFalse(wuliu.isShowing());

		// After receipt is confirmed, the server marks the order signed and the confirm button is
		// hidden.
		click(detail, R.id.item_order_confirm);
		TestSupport.waitFor("receipt", () -> "收货成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已签收", field(order(SEED_UID, "5003"), "receiptStatus"));
		assertEquals(View.GONE, detail.findViewById(R.id.item_order_confirm).getVisibility());

		// Confirming the call dialog starts an intent whose data is a tel: URI.
		click(detail, R.id.btn_contact);
		assertTrue(dialogShows("拨打电话"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertEquals("tel:4000000000", next().getDataString());
	}

	@Test
	public void j41_detailRatesAPaidOrder() {
		String uid = TestSupport.logIn(app, newAccount(), PASSWORD).getUserid();
		String paid = paidOrder(uid);
		TabMeOrderDetailActivity detail = detail(order(uid, paid));
		click(detail, R.id.item_order_rate);
		rate("品相很好", 5);
		TestSupport.waitFor("rated", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", field(order(uid, paid), "commentStatus"));
		// Searches the comments on goods 3102 for the one by this member. The first match passes
		// and returns; if nothing matches, the test fails after the loop.
		for (JsonElement c : TestSupport.post("doSearchComment.json", "Param1", "3102").getAsJsonObject("body")
				.getAsJsonArray("resultlist")) {
			JsonObject comment = c.getAsJsonObject();
			if (uid.equals(comment.getAsJsonObject("user").get("userId").getAsString())) {
				assertEquals("品相很好", comment.get("content").getAsString());
				assertEquals("5", comment.get("level").getAsString());
				return;
			}
		}
		throw new AssertionError("no rating by " + uid);
	}

	@Test
	public void j42_orderListOfTheTypeItIsGiven() {
		TestSupport.logIn(app, SEED_PHONE, PASSWORD);
		int unpaid = orders(SEED_UID, "1").size();
		// This screen takes its order type as a plain string extra "data", not inside a bundle.
		TabMeAddressActivity orders = open(TabMeAddressActivity.class,
				new Intent(app, TabMeAddressActivity.class).putExtra("data", "1"));
		ListView list = (ListView) orders.findViewById(R.id.listview);
		TestSupport.waitFor("unpaid orders", () -> rowCount(list) == unpaid);
		assertEquals("等待付款", rowText(list, 0, R.id.order_item_state));
	}

	@Test
	public void j42_anUnpaidOrderIsCancelledFromThisList() {
		String uid = TestSupport.logIn(app, newAccount(), PASSWORD).getUserid();
		String unpaid = newOrder(uid);
		TabMeAddressActivity orders = open(TabMeAddressActivity.class,
				new Intent(app, TabMeAddressActivity.class).putExtra("data", "1"));
		ListView list = (ListView) orders.findViewById(R.id.listview);
		TestSupport.waitFor("the unpaid order", () -> rowCount(list) == 1);
		assertTrue(row(list, unpaid).findViewById(R.id.button4).performClick());
		assertTrue(dialogShows("取消订单？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		TestSupport.waitFor("cancelled", () -> "取消订单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已取消", field(order(uid, unpaid), "payStatus"));
	}

	// ---------------------------------------------------------------- helpers

	/** An unpaid order of one item of goods 3102 for uid; returns its id. */
	private static String newOrder(String uid) {
		// Param3 is the quantity, 1. Params 4 to 6 are sent as empty values.
		return TestSupport.post("doCreateOrder.json", "Param1", uid, "Param2", "3102", "Param3", "1",
				"Param4", "", "Param5", "", "Param6", "").getAsJsonObject("body").get("orderId").getAsString();
	}

	/** An order of goods 3102 for uid, paid while the payment stand-in answers paid; returns its id. */
	private static String paidOrder(String uid) {
		String id = newOrder(uid);
		// While setPaid(true) is on, doPayOrder succeeds. The finally block turns it off even if
		// the post throws, so later payments in the same JVM are not paid by default.
		PayService.setPaid(true);
		try {
			TestSupport.post("doPayOrder.json", "Param1", uid, "Param2", id, "Param3", "1");
		} finally {
			PayService.setPaid(false);
		}
		return id;
	}

	/** The orders of uid the server lists for type ("" all, "1" unpaid, "2" paid). */
	private static JsonArray orders(String uid, String type) {
		// The server's reply body holds the orders in resultlist.
		return TestSupport.post("myOrderSearch.json", "Param1", uid, "Param2", type).getAsJsonObject("body")
				.getAsJsonArray("resultlist");
	}

	private static JsonElement order(String uid, String orderId) {
		// Type "" lists orders in every state, so a cancelled or signed order can still be found;
		// an unknown id fails the test.
		for (JsonElement o : orders(uid, "")) {
			if (orderId.equals(field(o, "orderId"))) {
				return o;
			}
		}
		throw new AssertionError("no order " + orderId);
	}

	private static String field(JsonElement o, String name) {
		return o.getAsJsonObject().get(name).getAsString();
	}

	/** Opens the order detail the way the order lists do, with the row's OrderInfo. */
	private TabMeOrderDetailActivity detail(JsonElement order) {
		Bundle b = new Bundle();
		// Gson fills OrderInfo from the JSON by field name, the same form the lists pass on.
		b.putSerializable("data", new Gson().fromJson(order, OrderInfo.class));
		return open(TabMeOrderDetailActivity.class, withBundle(TabMeOrderDetailActivity.class, b));
	}

	/** The list of the order page the host started under name. */
	private static ListView list(TabOrderActivity host, String name) {
		Activity page = host.getLocalActivityManager().getActivity(name);
		return (ListView) page.findViewById(R.id.listview);
	}

	/** The row view the list's adapter makes for the order, with its buttons wired. */
	private static View row(ListView list, String orderId) {
		// List positions include headers, so the loop starts after them and covers rowCount data
		// rows. getItemAtPosition and getView both take that list position.
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rowCount(list); i++) {
			if (orderId.equals(((OrderInfo) list.getItemAtPosition(i)).orderId)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row for order " + orderId);
	}

	private static String rowText(ListView list, int index, int id) {
		// index counts data rows only, so the header count is added to it.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Fills the open rating box and sends it. */
	private static void rate(String text, int stars) {
		// The latest popup window is the rating box that the last button click opened.
		View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) box.findViewById(R.id.comment_text)).setText(text);
		((RatingBar) box.findViewById(R.id.comment_header_ratestar)).setRating(stars);
		assertTrue(box.findViewById(R.id.top_rating_send).performClick());
	}
}
