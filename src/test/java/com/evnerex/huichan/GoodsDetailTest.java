package com.evnerex.huichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.ui.sell.GoodsOrderPayActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The goods screen (issue 9, J26) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
		LotTest.account(app, "13612300019");
	}

	/** J26: one-price goods opened from the favourites: price, stock, its comments; a tap on buy opens the payment. */
	@Test
	public void viewGoods() {
		GoodsDetailsActivity goods = open("3101");
		assertEquals("藏品详情", ((TextView) goods.findViewById(R.id.title)).getText().toString());
		assertEquals("2018年和字书法纪念币", LotTest.text(goods, R.id.tv_title));
		assertEquals("一口价：¥", LotTest.text(goods, R.id.item_goods_price_name));
		assertEquals("880", LotTest.text(goods, R.id.item_goods_price));
		assertEquals("无团购活动", LotTest.text(goods, R.id.tv_price_name));
		assertEquals("5", LotTest.text(goods, R.id.item_goods_store_val));
		TestSupport.waitFor("the comments", () -> LotTest.comments(goods).contains("这枚币还有现货吗？"));

		tap(LotTest.header(goods).findViewById(R.id.buy_btn));
		Intent pay = shadowOf(goods).getNextStartedActivity();
		assertEquals(GoodsOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("goods", pay.getBundleExtra("bundle").getString("orderType"));
		assertEquals("3101", ((GoodsInfo) pay.getBundleExtra("bundle").getSerializable("goodsInfo")).auctionId);
	}

	/** Sold-out goods: marked so, and a tap on the buy button does nothing. */
	@Test
	public void soldOutCannotBeBought() {
		GoodsDetailsActivity goods = open("3103");
		assertEquals("已售罄", LotTest.text(goods, R.id.buy_btn));
		assertEquals("售罄", LotTest.text(goods, R.id.item_goods_store_val));
		assertEquals(View.VISIBLE, LotTest.header(goods).findViewById(R.id.goods_show_state).getVisibility());
		View buy = LotTest.header(goods).findViewById(R.id.buy_btn);
		assertFalse(buy.isClickable());
		tap(buy);
		assertNull(shadowOf(goods).getNextStartedActivity());
	}

	/** An empty comment: the screen sends it as it is (no check of its own), the server refuses, nothing is added. */
	@Test
	public void emptyComment() {
		GoodsDetailsActivity goods = open("3101");
		String before = TestSupport.post("doSearchComment.json", "Param1", "3101").toString();
		LotTest.header(goods).findViewById(R.id.item_ask).performClick();
		assertEquals(View.VISIBLE, goods.findViewById(R.id.bottomBar).getVisibility());
		goods.findViewById(R.id.sendbutton).performClick();
		TestSupport.waitFor("the answer", () -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, TestSupport.post("doSearchComment.json", "Param1", "3101").toString());
	}

	/** Opens the goods as the favourites list does (bundle id) and waits until they are shown. */
	private GoodsDetailsActivity open(String id) {
		Bundle b = new Bundle();
		b.putString("id", id);
		Intent intent = new Intent(app, GoodsDetailsActivity.class).putExtra("bundle", b);
		GoodsDetailsActivity goods = Robolectric.buildActivity(GoodsDetailsActivity.class, intent).setup().get();
		TestSupport.waitFor("goods " + id, () -> !LotTest.text(goods, R.id.tv_title).isEmpty());
		return goods;
	}

	/** A finger's tap: down and up on the view, so a view that is not clickable ignores it. */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
