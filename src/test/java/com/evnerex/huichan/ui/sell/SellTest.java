/*
 * Robolectric tests of the one-price goods tab, the goods search and the order-pay screen, each
 * run against the backend that setUp starts. The browse and search tests sign in a fixed account
 * and work only through the UI. The two pay tests use the PHONE account and call the backend
 * directly through TestSupport.post. They use it to fetch goods 3102, create orders and list
 * orders by type, where "1" is read as unpaid and "2" as paid. PayService.setPaid decides whether
 * the pay button's payment answers paid, and waitForStart picks the intent for a given Activity
 * out of those that next() yields.
 */
package com.evnerex.huichan.ui.sell;

import static com.evnerex.huichan.TestSupport.filter;
import static com.evnerex.huichan.TestSupport.next;
import static com.evnerex.huichan.TestSupport.openRow;
import static com.evnerex.huichan.TestSupport.openTab;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.type;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.TestSupport;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.OrderInfo;
import com.evnerex.huichan.view.dropdown.DropDownMenu;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pay.PayService;

/** One-price goods (J24) and buying / paying (J27). */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

	/**
	 * Both pay tests share this account, so its orders pile up across tests; they count or search
	 * its orders rather than expect fixed totals.
	 */
	private static final String PHONE = "13700000027";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startBackend();
	}

	/** J24: the 一口价 tab lists the goods with their prices, filters them, and opens one. */
	@Test
	public void browseFilterAndOpenGoods() {
		TestSupport.logIn(app, "13800000000", "123456");
		TabHomeSellActivity sell = openTab("tab1");
		final ListView list = sell.findViewById(R.id.listview);
		// The wait needs at least six rows, so further goods in the data don't break it.
		TestSupport.waitFor("goods rows", () -> TestSupport.rows(list).size() >= 6);
		assertTrue(TestSupport.row(list, "2018年和字书法纪念币").contains("一口价： ¥ 880"));
		// A group-buy row shows the original price and the group price together.
		assertTrue(TestSupport.row(list, "生肖银币套装 十二枚").contains("原价： ¥ 1200 团购价： ¥ 999"));
		assertTrue(TestSupport.row(list, "第二套人民币叁元（展品）").contains("一口价： 非拍品"));

		// popup filter 团购
		filter(sell, R.id.condition_rb1_text, 2);
		TestSupport.waitFor("group-buy rows", () -> TestSupport.rows(list).size() == 2);
		assertEquals("团购", text(sell, R.id.condition_rb1_text));
		for (String r : TestSupport.rows(list)) {
			assertTrue(r, r.contains("团购价："));
		}

		// the drop-down's 全部 and 团购 list all goods, then the same group-buy goods
		DropDownMenu menu = sell.findViewById(R.id.dropDownMenu);
		// This is the same child path as in ExhibitionTest and follows DropDownMenu's layout.
		// Choices are picked here without opening the menu.
		ListView saleModes = (ListView) ((ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(2)).getChildAt(0);
		// Position 0 lists all goods again before position 2 filters back to group-buy.
		saleModes.performItemClick(null, 0, 0);
		TestSupport.waitFor("all goods rows", () -> TestSupport.rows(list).size() >= 6);
		saleModes.performItemClick(null, 2, 2);
		TestSupport.waitFor("drop-down group-buy rows", () -> TestSupport.rows(list).size() == 2);

		// back closes an open drop-down menu before leaving
		((ViewGroup) menu.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(menu.isShowing());
		sell.onBackPressed();
		assertFalse(menu.isShowing());
		assertFalse(sell.isFinishing());

		// The list still holds only group-buy goods, so the opened goods carry a non-empty
		// tuanPrice.
		Intent opened = openRow(list, 0);
		assertEquals(GoodsDetailsActivity.class.getName(), opened.getComponent().getClassName());
		GoodsInfo data = (GoodsInfo) opened.getBundleExtra("bundle").getSerializable("data");
		assertTrue(data.tuanPrice.length() > 0);
	}

	/** J25: the search box lists the goods whose name holds the term. */
	@Test
	public void searchGoods() {
		TestSupport.logIn(app, "13800000000", "123456");
		TabHomeSellActivity sell = openTab("tab1");
		// The term is typed before the click so that the search starts with it.
		type(sell, R.id.search_term, "生肖");
		TestSupport.drainStarted();
		sell.findViewById(R.id.search_button).performClick();
		PublicSearchResultSellActivity result = TestSupport.open(PublicSearchResultSellActivity.class, next());
		final ListView list = result.findViewById(R.id.listview);
		TestSupport.waitFor("the matching goods", () -> TestSupport.rows(list).size() == 2);
		TestSupport.row(list, "生肖银币套装 十二枚");
		TestSupport.row(list, "生肖邮票年册");
	}

	/** J27 from goods: quantity and total, the order is created, the payment answers unpaid, the order stays 待支付. */
	@Test
	public void buyGoodsUnpaidKeepsOrderUnpaid() {
		Member m = TestSupport.account(app, PHONE);
		// Fetches goods 3102 as the backend returns it and turns it into GoodsInfo with Gson, so
		// the pay screen gets the same kind of object the app passes it.
		JsonElement goods = TestSupport.post("doGetGoodsDetail.json", "Param1", "3102", "Param2", m.getUserid())
				.getAsJsonObject("body").get("auctionGoods");
		Bundle b = new Bundle();
		b.putSerializable("goodsInfo", new Gson().fromJson(goods, GoodsInfo.class));
		b.putString("orderType", "goods");
		GoodsOrderPayActivity pay = open(b);
		// The total is unit price times quantity: 999 × 1 here, then after one add click 999 × 2 =
		// 1998.
		assertEquals("¥ 999", text(pay, R.id.tv_order_total_price));
		assertEquals("请填写收货地址", String.valueOf(((TextView) pay.findViewById(R.id.item_contact_address)).getHint()));
		pay.findViewById(R.id.edit_product_num_add).performClick();
		assertEquals("2", text(pay, R.id.edit_product_et_num));
		assertEquals("¥ 1998", text(pay, R.id.tv_order_total_price));

		// The unpaid orders are counted first, because the account's earlier orders stay on the
		// backend.
		int unpaidBefore = orders(m, "1").size();
		TestSupport.drainStarted();
		pay.findViewById(R.id.btn_pay).performClick();
		TestSupport.waitFor("the unpaid answer", () -> "支付未完成，订单待支付".equals(ShadowToast.getTextOfLatestToast()));
		List<OrderInfo> unpaid = orders(m, "1");
		// The test reads the first entry as the new order, so it depends on the backend listing
		// the newest order first.
		assertEquals(unpaidBefore + 1, unpaid.size());
		OrderInfo order = unpaid.get(0);
		assertEquals("3102", order.auctionId);
		assertEquals("2", order.buynum);
		assertEquals("1998", order.price);
		assertEquals("待支付", order.payStatus);
		// An unpaid answer starts no further screen.
		assertEquals(null, next());
	}

	/** J27 from an unpaid order with a paid answer: the order is paid, the success screen returns home. */
	@Test
	public void payUnpaidOrderPaidOpensSuccess() {
		Member m = TestSupport.account(app, PHONE);
		// Creates an unpaid order straight on the backend, with Param2 as goods 3102, Param3 as
		// quantity 1 and the last three params empty.
		JsonObject created = TestSupport.post("doCreateOrder.json", "Param1", m.getUserid(), "Param2", "3102",
				"Param3", "1", "Param4", "", "Param5", "", "Param6", "");
		String orderId = created.getAsJsonObject("body").get("orderId").getAsString();
		OrderInfo order = null;
		// Finds the new order in the unpaid list by its id. If it is missing, order stays null and
		// the bundle step below throws.
		for (OrderInfo o : orders(m, "1")) {
			if (orderId.equals(o.orderId)) {
				order = o;
			}
		}
		Bundle b = new Bundle();
		b.putString("id", order.auctionId);
		b.putString("orderType", "order");
		b.putSerializable("orderInfo", order);
		GoodsOrderPayActivity pay = open(b);
		((RadioButton) pay.findViewById(R.id.btn_wx)).setChecked(true);

		TestSupport.drainStarted();
		// Turned back off in finally, even when the wait fails, so later tests get the unpaid
		// answer again.
		PayService.setPaid(true);
		Intent success;
		try {
			pay.findViewById(R.id.btn_pay).performClick();
			success = waitForStart(OrderPaySucessActivity.class);
		} finally {
			PayService.setPaid(false);
		}
		boolean paid = false;
		// The paid list, type "2", must now hold the order.
		for (OrderInfo o : orders(m, "2")) {
			paid |= orderId.equals(o.orderId);
		}
		assertTrue(paid);
		// A paid answer finishes the pay screen.
		assertTrue(pay.isFinishing());

		Activity done = TestSupport.open(OrderPaySucessActivity.class, success);
		done.findViewById(R.id.btn_back).performClick();
		assertEquals(NewMainActivity.class.getName(), next().getComponent().getClassName());
	}

	private GoodsOrderPayActivity open(Bundle b) {
		return TestSupport.open(GoodsOrderPayActivity.class, withBundle(GoodsOrderPayActivity.class, b));
	}

	private List<OrderInfo> orders(Member m, String type) {
		JsonObject reply = TestSupport.post("myOrderSearch.json", "Param1", m.getUserid(), "Param2", type,
				"page", "1", "rows", "100");
		List<OrderInfo> list = new ArrayList<OrderInfo>();
		for (JsonElement e : reply.getAsJsonObject("body").getAsJsonArray("resultlist")) {
			list.add(new Gson().fromJson(e, OrderInfo.class));
		}
		return list;
	}

	private Intent waitForStart(Class<?> cls) {
		// A one-element array lets the lambda hand the intent out. Once set it stays set, and
		// intents for other classes are passed over.
		final Intent[] found = new Intent[1];
		TestSupport.waitFor(cls.getSimpleName(), () -> {
			Intent i = next();
			if (i != null && cls.getName().equals(i.getComponent().getClassName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
