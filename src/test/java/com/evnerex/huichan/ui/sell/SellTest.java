package com.evnerex.huichan.ui.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pay.PayService;

/** One-price goods (J24) and buying / paying (J27). */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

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
		TestSupport.allowActivityGroups();
		TestSupport.logIn(app, "13800000000", "123456");
		Bundle tab = new Bundle();
		tab.putString("tab", "tab1");
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class,
				new Intent(app, NewMainActivity.class).putExtra("bundle", tab)).setup().get();
		TabHomeSellActivity sell = (TabHomeSellActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = sell.findViewById(R.id.listview);
		TestSupport.waitFor("goods rows", () -> rows(list).size() >= 6);
		assertTrue(row(list, "2018年和字书法纪念币").contains("一口价： ¥ 880"));
		assertTrue(row(list, "生肖银币套装 十二枚").contains("原价： ¥ 1200 团购价： ¥ 999"));
		assertTrue(row(list, "第二套人民币叁元（展品）").contains("一口价： 非拍品"));

		// popup filter 团购
		sell.findViewById(R.id.condition_rb1_text).performClick();
		GridView choices = shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_gridview);
		choices.performItemClick(null, 2, 2);
		TestSupport.waitFor("group-buy rows", () -> rows(list).size() == 2);
		assertEquals("团购", ((TextView) sell.findViewById(R.id.condition_rb1_text)).getText().toString());
		for (String r : rows(list)) {
			assertTrue(r, r.contains("团购价："));
		}

		// back closes an open drop-down menu before leaving
		DropDownMenu menu = sell.findViewById(R.id.dropDownMenu);
		((ViewGroup) menu.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(menu.isShowing());
		sell.onBackPressed();
		assertFalse(menu.isShowing());
		assertFalse(sell.isFinishing());

		drainStarted();
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), opened.getComponent().getClassName());
		GoodsInfo data = (GoodsInfo) opened.getBundleExtra("bundle").getSerializable("data");
		assertTrue(data.tuanPrice.length() > 0);
	}

	/** J27 from goods: quantity and total, the order is created, the payment answers unpaid, the order stays 待支付. */
	@Test
	public void buyGoodsUnpaidKeepsOrderUnpaid() {
		Member m = ownMember();
		JsonElement goods = TestSupport.post("doGetGoodsDetail.json", "Param1", "3102", "Param2", m.getUserid())
				.getAsJsonObject("body").get("auctionGoods");
		Bundle b = new Bundle();
		b.putSerializable("goodsInfo", new Gson().fromJson(goods, GoodsInfo.class));
		b.putString("orderType", "goods");
		GoodsOrderPayActivity pay = open(b);
		assertEquals("¥ 999", text(pay, R.id.tv_order_total_price));
		pay.findViewById(R.id.edit_product_num_add).performClick();
		assertEquals("2", text(pay, R.id.edit_product_et_num));
		assertEquals("¥ 1998", text(pay, R.id.tv_order_total_price));

		int unpaidBefore = orders(m, "1").size();
		drainStarted();
		pay.findViewById(R.id.btn_pay).performClick();
		TestSupport.waitFor("the unpaid answer", () -> "支付未完成，订单待支付".equals(ShadowToast.getTextOfLatestToast()));
		List<OrderInfo> unpaid = orders(m, "1");
		assertEquals(unpaidBefore + 1, unpaid.size());
		OrderInfo order = unpaid.get(0);
		assertEquals("3102", order.auctionId);
		assertEquals("2", order.buynum);
		assertEquals("1998", order.price);
		assertEquals("待支付", order.payStatus);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/** J27 from an unpaid order with a paid answer: the order is paid, the success screen returns home. */
	@Test
	public void payUnpaidOrderPaidOpensSuccess() {
		Member m = ownMember();
		JsonObject created = TestSupport.post("doCreateOrder.json", "Param1", m.getUserid(), "Param2", "3102",
				"Param3", "1", "Param4", "", "Param5", "", "Param6", "");
		String orderId = created.getAsJsonObject("body").get("orderId").getAsString();
		OrderInfo order = null;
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

		drainStarted();
		PayService.setPaid(true);
		Intent success;
		try {
			pay.findViewById(R.id.btn_pay).performClick();
			success = waitForStart(OrderPaySucessActivity.class);
		} finally {
			PayService.setPaid(false);
		}
		boolean paid = false;
		for (OrderInfo o : orders(m, "2")) {
			paid |= orderId.equals(o.orderId);
		}
		assertTrue(paid);
		assertTrue(pay.isFinishing());

		Activity done = Robolectric.buildActivity(OrderPaySucessActivity.class, success).setup().get();
		done.findViewById(R.id.btn_back).performClick();
		assertEquals(NewMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private Member ownMember() {
		TestSupport.post("doRegister.json", "Param1", PHONE, "Param2", "123456");
		return TestSupport.logIn(app, PHONE, "123456");
	}

	private GoodsOrderPayActivity open(Bundle b) {
		return Robolectric.buildActivity(GoodsOrderPayActivity.class,
				new Intent(app, GoodsOrderPayActivity.class).putExtra("bundle", b)).setup().get();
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

	private void drainStarted() {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	private Intent waitForStart(Class<?> cls) {
		final Intent[] found = new Intent[1];
		TestSupport.waitFor(cls.getSimpleName(), () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && cls.getName().equals(i.getComponent().getClassName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row whose text holds name. */
	private static String row(ListView list, String name) {
		for (String r : rows(list)) {
			if (r.contains(name)) {
				return r;
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	/** Each row's shown texts, joined by spaces. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), sb);
			rows.add(sb.toString().trim());
		}
		return rows;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
