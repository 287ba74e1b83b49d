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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.ui.sell.GoodsOrderPayActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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

	/** J26: the member's own comment; a long press offers 复制 and 删除, and 删除 takes it off the server. */
	@Test
	public void ownCommentCopyAndDelete() {
		GoodsDetailsActivity goods = open("3101");
		String mine = "还有盒子吗？" + SystemClock.uptimeMillis();
		header(goods).findViewById(R.id.item_ask).performClick();
		TestSupport.type(goods, R.id.comment_text, mine);
		goods.findViewById(R.id.sendbutton).performClick();
		TestSupport.waitFor("the comment", () -> comments(goods).contains(mine));

		ListView list = goods.findViewById(R.id.listview);
		int index = Arrays.asList(comments(goods).split("\n")).indexOf(mine);
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + index, index);
		shadowOf(Looper.getMainLooper()).idle();
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
		menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
		View copy = TestSupport.withText(menu, "复制");
		View delete = TestSupport.withText(menu, "删除");
		assertTrue(copy.getWidth() > 0 && delete.getWidth() > 0 && delete.getLeft() >= copy.getRight());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		TestSupport.waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.post("doSearchComment.json", "Param1", "3101").toString().contains(mine));
	}

	/** J26: a long press on the goods row above the comments offers nothing. */
	@Test
	public void longPressOnGoodsRow() {
		GoodsDetailsActivity goods = open("3101");
		TestSupport.waitFor("the comments", () -> !comments(goods).isEmpty());
		ListView list = goods.findViewById(R.id.listview);
		int row = list.getHeaderViewsCount() - 1;
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, header(goods), row, row));
		assertNull(shadowOf(app).getLatestPopupWindow());
	}

	/** J26: goods the server no longer has, opened by id: the detail fails, and send is refused, not a crash. */
	@Test
	public void sendWhenGoodsFailedToLoad() {
		GoodsDetailsActivity goods = TestSupport.open(GoodsDetailsActivity.class, withBundle(GoodsDetailsActivity.class, "id", "3999"));
		TestSupport.waitFor("the failed detail", () -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		TestSupport.type(goods, R.id.comment_text, "还有吗？");
		goods.findViewById(R.id.sendbutton).performClick();
		TestSupport.waitFor("the refused comment", () -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("还有吗？", TestSupport.text(goods, R.id.comment_text));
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
