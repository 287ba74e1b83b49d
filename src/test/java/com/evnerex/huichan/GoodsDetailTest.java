package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.account;
import static com.evnerex.huichan.TestSupport.comments;
import static com.evnerex.huichan.TestSupport.header;
import static com.evnerex.huichan.TestSupport.headerText;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.ui.sell.GoodsOrderPayActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		account(app, "13612300019");
	}

	/** J26: one-price goods opened from the favourites: price, stock, its comments; a tap on buy opens the payment. */
	@Test
	public void viewGoods() {
		GoodsDetailsActivity goods = open("3101");
		assertEquals("藏品详情", text(goods, R.id.title));
		assertEquals("2018年和字书法纪念币", headerText(goods, R.id.tv_title));
		assertEquals("一口价：¥", headerText(goods, R.id.item_goods_price_name));
		assertEquals("880", headerText(goods, R.id.item_goods_price));
		assertEquals("无团购活动", headerText(goods, R.id.tv_price_name));
		assertEquals("5", headerText(goods, R.id.item_goods_store_val));
		TestSupport.waitFor("the comments", () -> comments(goods).contains("这枚币还有现货吗？"));

		tap(header(goods).findViewById(R.id.buy_btn));
		Intent pay = shadowOf(goods).getNextStartedActivity();
		assertEquals(GoodsOrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("goods", pay.getBundleExtra("bundle").getString("orderType"));
		assertEquals("3101", ((GoodsInfo) pay.getBundleExtra("bundle").getSerializable("goodsInfo")).auctionId);
	}

	/** Sold-out goods: marked so, and a tap on the buy button does nothing. */
	@Test
	public void soldOutCannotBeBought() {
		GoodsDetailsActivity goods = open("3103");
		assertEquals("已售罄", headerText(goods, R.id.buy_btn));
		assertEquals("售罄", headerText(goods, R.id.item_goods_store_val));
		assertEquals(View.VISIBLE, header(goods).findViewById(R.id.goods_show_state).getVisibility());
		View buy = header(goods).findViewById(R.id.buy_btn);
		assertFalse(buy.isClickable());
		tap(buy);
		assertNull(shadowOf(goods).getNextStartedActivity());
	}

	/** An empty comment: the screen sends it as it is (no check of its own), the server refuses, nothing is added. */
	@Test
	public void emptyComment() {
		GoodsDetailsActivity goods = open("3101");
		String before = TestSupport.post("doSearchComment.json", "Param1", "3101").toString();
		header(goods).findViewById(R.id.item_ask).performClick();
		assertEquals(View.VISIBLE, goods.findViewById(R.id.bottomBar).getVisibility());
		goods.findViewById(R.id.sendbutton).performClick();
		TestSupport.waitFor("the answer", () -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, TestSupport.post("doSearchComment.json", "Param1", "3101").toString());
	}

	/** Opens the goods as the favourites list does (bundle id) and waits until they are shown. */
	private GoodsDetailsActivity open(String id) {
		GoodsDetailsActivity goods = TestSupport.open(GoodsDetailsActivity.class, withBundle(GoodsDetailsActivity.class, "id", id));
		TestSupport.waitFor("goods " + id, () -> !headerText(goods, R.id.tv_title).isEmpty());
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
