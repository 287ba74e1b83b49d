/*
 * Drives the member section under Robolectric against the backend replacement: the me page,
 * profile edits, the shipping address, favourites, feedback and the about page. Most tests create
 * a fresh account, log in and open a screen through TestSupport helpers. They then check the next
 * started intent, a toast, a dialog, or the server's current member read back through login().
 * Favourites tests add items on the server with doFavUnFav before the list opens and find rows by
 * auction id with favRow. The price tests build MyFavInfoAdapter directly on local items and read
 * the rows through prices().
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
import static com.evnerex.huichan.TestSupport.type;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerex.huichan.adapter.MyFavInfoAdapter;
import com.evnerex.huichan.login.LoginActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.MyFavInfo;
import com.evnerex.huichan.ui.home.ProductDetailsActivity;
import com.evnerex.huichan.ui.me.TabMeAboutActivity;
import com.evnerex.huichan.ui.me.TabMeActivity;
import com.evnerex.huichan.ui.me.TabMeAddressAddActivity;
import com.evnerex.huichan.ui.me.TabMeDetailsActivity;
import com.evnerex.huichan.ui.me.TabMeFavActivity;
import com.evnerex.huichan.ui.me.TabMeFeedBackActivity;
import com.evnerex.huichan.ui.me.TabMeUpdateinfoActivity;
import com.evnerex.huichan.ui.me.TabOrderActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.Common;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Me (issue 12): J32-J37 through the screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	/**
	 * The application context, used for logins, intents, the adapter and the locally stored
	 * member.
	 */
	private Context app;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void j32_mePageShowsTheMemberAndGatesItsEntries() {
		// No one is logged in yet, so the page shows the guest greeting and the favourites entry
		// leads to the login screen.
		ActivityController<TabMeActivity> c = Robolectric.buildActivity(TabMeActivity.class).setup();
		TabMeActivity me = c.get();
		assertEquals("您好！请登录", text(me, R.id.txt_account_name));
		click(me, R.id.rel_fav);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		TestSupport.logIn(app, "13800000000", PASSWORD);
		// The page is shown again after logging in, and the resume makes it show the new member.
		c.pause().resume();
		assertEquals("藏友小陈", text(me, R.id.txt_account_name));
		assertEquals("13800000000", text(me, R.id.txt_phone));
		click(me, R.id.ll_header);
		assertEquals(TabMeDetailsActivity.class.getName(), next().getComponent().getClassName());
		click(me, R.id.no_pay);
		Intent orders = next();
		assertEquals(TabOrderActivity.class.getName(), orders.getComponent().getClassName());
		// The unpaid entry opens the order screen at index 1.
		assertEquals(1, orders.getBundleExtra("bundle").getInt("index"));

		click(me, R.id.rel_contact_us);
		assertTrue(dialogShows("拨打电话"));
		// Confirming the contact dialog starts a call intent to the service number in tel: form.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void j33_profileRowsOpenTheirEditorAndAnEditIsSaved() {
		// A fresh account keeps this test's email edit away from the member other tests use.
		String phone = newAccount();
		TestSupport.logIn(app, phone, PASSWORD);
		ActivityController<TabMeDetailsActivity> c = Robolectric.buildActivity(TabMeDetailsActivity.class).setup();
		TabMeDetailsActivity details = c.get();
		// Each profile row is paired with the "key" value its editor intent must carry; the last
		// row, email with key 5, leaves its intent in edit for the steps below.
		int[][] rows = {{R.id.rel_nick, 0}, {R.id.rel_phone, 1}, {R.id.rel_age, 4}, {R.id.rel_person, 6}, {R.id.tv_email, 5}};
		Intent edit = null;
		for (int[] row : rows) {
			click(details, row[0]);
			edit = next();
			assertEquals(TabMeUpdateinfoActivity.class.getName(), edit.getComponent().getClassName());
			assertEquals(row[1], edit.getBundleExtra("bundle").getInt("key"));
		}
		// The editor opens with the email row's intent, so its title must be the email title.
		TabMeUpdateinfoActivity update = open(TabMeUpdateinfoActivity.class, edit);
		assertEquals("修改邮箱", text(update, R.id.title));
		type(update, R.id.update_content, "me@example.com");
		click(update, R.id.btn_confirm);
		TestSupport.waitFor("success dialog", () -> dialogShows("提交成功"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertTrue(update.isFinishing());
		// The server now holds the new email, read back through a fresh login.
		assertEquals("me@example.com", login(phone).get("email").getAsString());
		// The details screen shows the new email after resuming.
		c.pause().resume();
		assertEquals("me@example.com", text(details, R.id.tv_email));
	}

	@Test
	public void emailEditorTakesText() {
		TestSupport.logIn(app, newAccount(), PASSWORD);
		TabMeUpdateinfoActivity update = open(TabMeUpdateinfoActivity.class, withBundle(TabMeUpdateinfoActivity.class, "key", 5));
		// The input type packs class and variation bits, so each is masked out and checked
		// separately.
		int type = ((EditText) update.findViewById(R.id.update_content)).getInputType();
		assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, type & InputType.TYPE_MASK_VARIATION);
	}

	@Test
	public void updateInfoRefusesAnEmptyValue() {
		TestSupport.logIn(app, newAccount(), PASSWORD);
		TabMeUpdateinfoActivity update = open(TabMeUpdateinfoActivity.class, withBundle(TabMeUpdateinfoActivity.class, "key", 0));
		// A single space counts as empty, so the editor refuses it with a toast and stays open.
		type(update, R.id.update_content, " ");
		click(update, R.id.btn_confirm);
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
	}

	@Test
	public void j34_shippingAddressIsSaved() {
		String phone = newAccount();
		TestSupport.logIn(app, phone, PASSWORD);
		TabMeAddressAddActivity address = open(TabMeAddressAddActivity.class, new Intent(app, TabMeAddressAddActivity.class));
		type(address, R.id.contact_name, "王五");
		type(address, R.id.contact_phone, "13511112222");
		type(address, R.id.contact_address, "杭州市西湖区1号");
		click(address, R.id.btn_confirm);
		TestSupport.waitFor("success dialog", () -> dialogShows("修改成功"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertTrue(address.isFinishing());
		JsonObject m = login(phone);
		assertEquals("王五", m.get("contactuser").getAsString());
		assertEquals("13511112222", m.get("contactcall").getAsString());
		assertEquals("杭州市西湖区1号", m.get("address").getAsString());
		// Saving also updates the member stored locally in object.dat, not only the server copy.
		assertEquals("王五", ((Member) Common.getObject("object.dat", app)).getContactuser());
	}

	@Test
	public void shippingAddressNeedsEveryField() {
		TestSupport.logIn(app, newAccount(), PASSWORD);
		TabMeAddressAddActivity address = open(TabMeAddressAddActivity.class, new Intent(app, TabMeAddressAddActivity.class));
		// Pressing confirm with nothing typed reports the first missing field; filling each field
		// in turn moves the toast to the next check, from name to phone to address.
		click(address, R.id.btn_confirm);
		assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast());
		type(address, R.id.contact_name, "王五");
		click(address, R.id.btn_confirm);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(address, R.id.contact_phone, "13511112222");
		click(address, R.id.btn_confirm);
		assertEquals("请输入详细的地址", ShadowToast.getTextOfLatestToast());
		assertFalse(address.isFinishing());
	}

	@Test
	public void j35_favouritesOpenTheirItemAndALongPressDeletes() {
		String phone = newAccount();
		String uid = TestSupport.logIn(app, phone, PASSWORD).getUserid();
		// Param3 "1" adds the item to the favourites; 3001 is an auction lot and 3102 a goods
		// item.
		TestSupport.post("doFavUnFav.json", "Param1", "3001", "Param2", uid, "Param3", "1");
		TestSupport.post("doFavUnFav.json", "Param1", "3102", "Param2", uid, "Param3", "1");
		TabMeFavActivity fav = open(TabMeFavActivity.class, new Intent(app, TabMeFavActivity.class));
		ListView list = (ListView) fav.findViewById(R.id.listview);
		// The list loads from the server, so the test waits for both rows.
		TestSupport.waitFor("favourites", () -> rowCount(list) == 2);
		int lot = favRow(list, "3001");
		int goods = favRow(list, "3102");
		// A lot row is started for a result, which the lot screen answers with id and price when
		// closed; a goods row is started plainly.
		list.performItemClick(null, lot, 0);
		Intent toLot = shadowOf(fav).getNextStartedActivityForResult().intent;
		assertEquals(ProductDetailsActivity.class.getName(), toLot.getComponent().getClassName());
		assertEquals("3001", toLot.getBundleExtra("bundle").getString("id"));
		list.performItemClick(null, goods, 0);
		Intent toGoods = next();
		assertEquals(GoodsDetailsActivity.class.getName(), toGoods.getComponent().getClassName());
		assertEquals("3102", toGoods.getBundleExtra("bundle").getString("id"));

		// The long-click listener is called directly with a null view, because only the position
		// is needed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, goods, 0);
		assertTrue(dialogShows("确定删除？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		TestSupport.waitFor("row removed", () -> rowCount(list) == 1);
		// After the delete, the first position after the header views holds the lot.
		assertEquals("3001", ((MyFavInfo) list.getItemAtPosition(list.getHeaderViewsCount())).auctionId);
		// The server list holds only one favourite as well.
		assertEquals(1, TestSupport.post("myFavSearch.json", "Param1", uid).getAsJsonObject("body")
				.getAsJsonArray("resultlist").size());
	}

	/** J35: favourites priced in decimals, as prices commonly are, show their price or group price. */
	@Test
	public void j35_favouritesPricedInDecimalsShowTheirPrice() {
		// The first item has only a price and the second only a group price; each row must show
		// its own label and the decimal amount as given.
		MyFavInfoAdapter adapter = favourites(fav("1280.50", ""), fav("", "99.90"));
		ListView parent = new ListView(app);
		assertEquals("一口价：1280.50", prices(adapter.getView(0, null, parent)));
		assertEquals("团购价：99.90", prices(adapter.getView(1, null, parent)));
	}

	/** J35: a row the list reuses for a group-buy or an unpriced favourite shows that item's prices, not the last one's. */
	@Test
	public void j35_aReusedFavouriteRowShowsItsOwnPrices() {
		// The first item has a price, the second only a group price and the third a price of "0".
		MyFavInfoAdapter adapter = favourites(fav("880", ""), fav("", "999"), fav("0", ""));
		ListView parent = new ListView(app);
		// One row view is drawn for item 0 and then passed back for other items, as a list
		// recycling its rows would.
		View row = adapter.getView(0, null, parent);
		assertEquals("一口价：880", prices(row));
		adapter.getView(1, row, parent);
		assertEquals("团购价：999", prices(row));
		adapter.getView(0, row, parent);
		// Item 2 is bound into a row that item 0 has just filled, and it must look the same as a
		// row drawn fresh for item 2.
		adapter.getView(2, row, parent);
		assertEquals(prices(adapter.getView(2, null, parent)), prices(row));
	}

	@Test
	public void aFavouriteDeletedWhileAnotherIsOpenedIsTheOneRemoved() {
		String uid = TestSupport.logIn(app, newAccount(), PASSWORD).getUserid();
		TestSupport.post("doFavUnFav.json", "Param1", "3001", "Param2", uid, "Param3", "1");
		TestSupport.post("doFavUnFav.json", "Param1", "3102", "Param2", uid, "Param3", "1");
		TabMeFavActivity fav = open(TabMeFavActivity.class, new Intent(app, TabMeFavActivity.class));
		ListView list = (ListView) fav.findViewById(R.id.listview);
		TestSupport.waitFor("favourites", () -> rowCount(list) == 2);
		// The row position is found just before the press, and the delete is confirmed right
		// after.
		list.getOnItemLongClickListener().onItemLongClick(list, null, favRow(list, "3102"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		// the lot is tapped before the delete is answered
		list.performItemClick(null, favRow(list, "3001"), 0);
		// Only the row whose delete was confirmed, 3102, may go; the lot opened in between must
		// stay.
		TestSupport.waitFor("row removed", () -> rowCount(list) == 1);
		assertEquals("3001", ((MyFavInfo) list.getItemAtPosition(list.getHeaderViewsCount())).auctionId);
	}

	@Test
	public void j36_feedbackIsSent() {
		TestSupport.logIn(app, newAccount(), PASSWORD);
		TabMeFeedBackActivity feedback = open(TabMeFeedBackActivity.class, new Intent(app, TabMeFeedBackActivity.class));
		type(feedback, R.id.feed_title, "建议");
		type(feedback, R.id.feed_content, "希望增加夜间模式");
		click(feedback, R.id.btn_confirm);
		// The request succeeds before the dialog appears, so the test waits for it.
		TestSupport.waitFor("success dialog", () -> dialogShows("提交成功"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackNeedsTitleAndContent() {
		TestSupport.logIn(app, newAccount(), PASSWORD);
		TabMeFeedBackActivity feedback = open(TabMeFeedBackActivity.class, new Intent(app, TabMeFeedBackActivity.class));
		// Title is checked before content; the screen stays open while either is missing.
		click(feedback, R.id.btn_confirm);
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feed_title, "建议");
		click(feedback, R.id.btn_confirm);
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void j37_aboutUsShowsTheText() {
		TabMeActivity me = open(TabMeActivity.class, new Intent(app, TabMeActivity.class));
		click(me, R.id.rel_about_us);
		TabMeAboutActivity about = open(TabMeAboutActivity.class, next());
		assertEquals("关于我们", text(about, R.id.title));
		// The about page must show a real body of text, more than 100 characters.
		assertTrue(text(about, R.id.about).length() > 100);
	}

	// ---------------------------------------------------------------- helpers

	/** The member as the server holds it now. */
	private static JsonObject login(String phone) {
		// Logging in again returns the member as the server holds it now, so it is used to check
		// saved edits.
		return TestSupport.post("doLogin.json", "Param1", phone, "Param2", PASSWORD).getAsJsonObject("body");
	}

	private MyFavInfoAdapter favourites(MyFavInfo... items) {
		// Uses the same row layout as the favourites screen, so prices() finds the same views.
		return new MyFavInfoAdapter(app, Arrays.asList(items), R.layout.home_item_new_goods);
	}

	/**
	 * An empty string means the item has no price of that kind.
	 */
	private static MyFavInfo fav(String price, String tuanPrice) {
		MyFavInfo item = new MyFavInfo();
		item.auctionName = "1980年庚申猴邮票";
		item.price = price;
		item.tuanPrice = tuanPrice;
		return item;
	}

	/** A favourite row's price line and, when shown, its group-price line. */
	private static String prices(View row) {
		// Label and amount are joined, giving for example "一口价：1280.50".
		String shown = rowText(row, R.id.product_list_item_price1_name) + rowText(row, R.id.product_list_item_price1);
		// The group-price line counts only when its view is visible; trim removes the edges left
		// when a label or amount is empty.
		if (row.findViewById(R.id.product_list_item_price2_view).getVisibility() == View.VISIBLE) {
			shown += " " + rowText(row, R.id.product_list_item_price2_name) + rowText(row, R.id.product_list_item_price2);
		}
		return shown.trim();
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int favRow(ListView list, String auctionId) {
		// Scans the positions after the header views and returns the position itself, header
		// offset included, so callers can pass it straight to item clicks and long clicks.
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rowCount(list); i++) {
			if (auctionId.equals(((MyFavInfo) list.getItemAtPosition(i)).auctionId)) {
				return i;
			}
		}
		// An id missing from the list fails the test here and does not return a position.
		throw new AssertionError("no favourite " + auctionId);
	}
}
