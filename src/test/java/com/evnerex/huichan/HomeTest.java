/*
 * Exercises the home tab, the auction-house, period and history lists, search, the ad page and the
 * system messages under Robolectric, against the backend TestSupport starts. Several tests build
 * NewMainActivity, whose tabs are child activities, and take its current child as the home tab.
 * Others open one screen directly with a bundle from withBundle. List content is compared as text
 * through rows, and waitFor covers data that loads asynchronously. Started intents are read with
 * next, and results are handed back by hand with receiveResult. Two tests drive an adapter
 * directly, to check that a row is reused correctly and that a message row is marked read in
 * place.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.next;
import static com.evnerex.huichan.TestSupport.open;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnerex.huichan.adapter.ArticleNewAdapter;
import com.evnerex.huichan.adapter.SystemInfoAdapter;
import com.evnerex.huichan.login.LoginActivity;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.model.HistoryGoodsInfo;
import com.evnerex.huichan.model.SystemInfo;
import com.evnerex.huichan.ui.home.HistoryGoodsActivity;
import com.evnerex.huichan.ui.home.HistoryGoodsListActivity;
import com.evnerex.huichan.ui.home.ProductDetailsActivity;
import com.evnerex.huichan.ui.home.PublicSearchResultActivity;
import com.evnerex.huichan.ui.home.SystemInfoActivity;
import com.evnerex.huichan.ui.home.TabHomeOneActivity;
import com.evnerex.huichan.ui.home.TabHomeFrameActivity;
import com.evnerex.huichan.ui.home.TabHomeSubSellActivity;
import com.evnerex.huichan.ui.home.TabHomeTwoActivity;
import com.evnerex.huichan.ui.web.WebHybridActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Home and search (issue 7): J12-J17 against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Application context, set in setUp and used for intents, the test adapters and the popup
	 * lookup.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Started before each test so the lists have data to load.
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
	}

	/** J12: the home tab shows the ads, the auction houses, the categories, the periods and the unread dot. */
	@Test
	public void homeFeed() {
		// A member is logged in before the home tab opens, and this test expects the unread dot to
		// show for that member.
		TestSupport.logIn(app, "13800000000", "123456");
		TabHomeFrameActivity home = openHome();
		ListView list = home.findViewById(R.id.listview);
		TestSupport.waitFor("the auction houses", () -> rows(list).contains("华夏钱币拍卖行"));
		// Headers are taken by adapter index: 0 is the pull-to-refresh header, 1 holds the ad
		// pager and 2 holds the tab bar.
		ViewPager ads = header(list, 1).findViewById(R.id.ad_viewPager);
		TestSupport.waitFor("the ads", () -> ads.getAdapter() != null && ads.getAdapter().getCount() == 3);
		View dot = home.findViewById(R.id.tv_myTop_unreadMsg);
		TestSupport.waitFor("the unread dot", () -> dot.getVisibility() == View.VISIBLE);

		// In header 2, tab2 switches the list to the categories and tab_rb_host2 switches it to
		// the periods, and each switch reloads the rows.
		header(list, 2).findViewById(R.id.tab2).performClick();
		TestSupport.waitFor("the categories", () -> rows(list).contains("纸币 3 种类型"));
		header(list, 2).findViewById(R.id.tab_rb_host2).performClick();
		TestSupport.waitFor("the periods", () -> rows(list).contains("正在拍卖中...") && rows(list).contains("即将开拍"));
		// Both periods of the group must be laid out inside its row, not only the first.
		assertEquals(2, periodsShown(list, 2));
	}

	/** J12: a house row that the list reuses for another house, or shows again, holds that house's goods only. */
	@Test
	public void reusedHouseRowShowsItsOwnGoods() {
		List<ArticleInfo> houses = new ArrayList<ArticleInfo>();
		// The house list is fetched from the server and mapped with Gson into the same ArticleInfo
		// objects the adapter takes.
		for (JsonElement h : TestSupport.post("doSearchAuctionsForCompanyType.json").getAsJsonObject("body")
				.getAsJsonArray("resultlist")) {
			houses.add(new Gson().fromJson(h, ArticleInfo.class));
		}
		ArticleNewAdapter adapter = new ArticleNewAdapter(app, houses, R.layout.home_item_new);
		ListView parent = new ListView(app);
		// Row 0 is built fresh, then passed back as convertView for house 1. It must be returned
		// as the same view, and its strip must then hold only house 1's goods.
		View row = adapter.getView(0, null, parent);
		assertEquals(goods(houses.get(0)), strip(row));
		assertEquals(row, adapter.getView(1, row, parent));
		assertEquals(goods(houses.get(1)), strip(row));
		// Binding the same view back to house 0 checks that the strip is rebuilt rather than added
		// to.
		adapter.getView(0, row, parent);
		assertEquals(goods(houses.get(0)), strip(row));
	}

	/** J13: an auction house row lists its lots; the price the lot's screen returns replaces the row's. */
	@Test
	public void houseLots() {
		TabHomeFrameActivity home = openHome();
		ListView homeList = home.findViewById(R.id.listview);
		TestSupport.waitFor("the auction houses", () -> rows(homeList).startsWith("华夏钱币拍卖行"));
		// The position right after the headers is the first house row.
		homeList.performItemClick(null, homeList.getHeaderViewsCount(), 0);
		TabHomeSubSellActivity lots = open(TabHomeSubSellActivity.class, next());
		assertEquals("华夏钱币拍卖行", text(lots, R.id.title));
		ListView list = lots.findViewById(R.id.listview);
		TestSupport.waitFor("the lots", () -> rows(list).contains("1953年第二套人民币伍元") && rows(list).contains("成交价："));
		// The lots of other houses, such as the stamp lot, must not be listed.
		assertFalse(rows(list).contains("邮票"));

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// The lot opens for a result. The id and price are then sent back as the detail screen
		// would return them.
		ShadowActivity.IntentForResult detail = shadowOf(lots).getNextStartedActivityForResult();
		assertEquals(ProductDetailsActivity.class.getName(), detail.intent.getComponent().getClassName());
		shadowOf(lots).receiveResult(detail.intent, Activity.RESULT_OK,
				new Intent().putExtra("id", "3001").putExtra("price", "98760"));
		// The row for lot 3001 now shows the returned price 98760, so the list was updated from
		// the result.
		assertTrue(rows(list).contains("当前价： 98760"));
	}

	/** J13: a tap on an auction house's name opens the lots of its last period. */
	@Test
	public void houseNameOpensItsLastPeriod() {
		TabHomeFrameActivity home = openHome();
		ListView homeList = home.findViewById(R.id.listview);
		TestSupport.waitFor("the auction houses", () -> rows(homeList).startsWith("华夏钱币拍卖行"));
		ArticleInfo house = (ArticleInfo) homeList.getItemAtPosition(homeList.getHeaderViewsCount());
		// The first house needs a last period id; otherwise the name tap would have no period to
		// open.
		assertFalse(house.lastPeriodId.isEmpty());
		// The row is built fresh from the adapter, and its name view is clicked. That click is
		// separate from the list's item click.
		homeList.getAdapter().getView(homeList.getHeaderViewsCount(), null, homeList).findViewById(R.id.tv_item_name).performClick();
		Intent lots = next();
		assertEquals(TabHomeSubSellActivity.class.getName(), lots.getComponent().getClassName());
		assertEquals("华夏钱币拍卖行", lots.getBundleExtra("bundle").getString("title"));
		assertEquals(house.lastPeriodId, lots.getBundleExtra("bundle").getString("periodId"));
	}

	/** J14: a house's trade history lists its ended periods; a period opens its lots. */
	@Test
	public void houseHistory() {
		// A house needs only its id and name in the data extra for the history screen to load and
		// title itself.
		ArticleInfo house = new ArticleInfo();
		house.companyId = "101";
		house.companyName = "华夏钱币拍卖行";
		Bundle b = new Bundle();
		b.putSerializable("data", house);
		HistoryGoodsActivity history = open(HistoryGoodsActivity.class, withBundle(HistoryGoodsActivity.class, b));
		assertEquals("华夏钱币拍卖行", text(history, R.id.title));
		ListView list = history.findViewById(R.id.listview);
		TestSupport.waitFor("the periods", () -> rows(list).contains("华夏纸币精品第8期"));
		// Only ended periods are listed, so a period of the same house that has not ended stays
		// out.
		assertTrue(rows(list).contains("已结束拍卖"));
		assertFalse(rows(list).contains("华夏春季钱币专场"));

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Bundle sent = next().getBundleExtra("bundle");
		// The first row sends period 202 with status 2 in the bundle of the lots screen.
		assertEquals("202", sent.getString("periodId"));
		assertEquals("2", sent.getString("status"));
	}

	/** J15: a search with no term lists every lot; the 品相 filter narrows the list; a term stays with its search. */
	@Test
	public void search() {
		TabHomeFrameActivity home = openHome();
		// Tapping the search input shows the search bar with an empty term.
		home.findViewById(R.id.search_input).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.searchbar).getVisibility());
		assertEquals("", text(home, R.id.search_term));
		// Even an empty term starts the search screen, which then lists every lot.
		home.findViewById(R.id.search_button).performClick();
		Intent search = next();
		assertEquals(PublicSearchResultActivity.class.getName(), search.getComponent().getClassName());

		PublicSearchResultActivity result = open(PublicSearchResultActivity.class, search);
		ListView list = result.findViewById(R.id.listview);
		TestSupport.waitFor("every lot", () -> rows(list).contains("1953年第二套人民币伍元")
				&& rows(list).contains("1980年庚申猴邮票"));

		result.findViewById(R.id.condition_rb3_view).performClick();
		// The third condition opens a popup grid, and item 3 is the graded-coin choice.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		GridView choices = popup.getContentView().findViewById(R.id.popup_gridview);
		// performItemClick needs a view, so the adapter builds one for position 3.
		choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
		assertEquals("评级币", text(result, R.id.condition_rb3_text));
		TestSupport.waitFor("the graded lots", () -> rows(list).contains("1984年建国35周年纪念币")
				&& !rows(list).contains("1953年第二套人民币伍元"));

		// A term typed on the home tab travels in the bundle under name. Afterwards the home tab's
		// period list still shows every period.
		TestSupport.type(home, R.id.search_term, "人民币");
		home.findViewById(R.id.search_button).performClick();
		assertEquals("人民币", next().getBundleExtra("bundle").getString("name"));
		ListView homeList = home.findViewById(R.id.listview);
		header(homeList, 2).findViewById(R.id.tab_rb_host2).performClick();
		TestSupport.waitFor("every period", () -> rows(homeList).contains("正在拍卖中...") && rows(homeList).contains("即将开拍"));
	}

	/** J15: a keyboard's unspecified editor action, which comes with no key event, leaves the search as it was. */
	@Test
	public void searchActionWithoutKeyEvent() {
		TabHomeFrameActivity home = openHome();
		home.findViewById(R.id.search_input).performClick();
		EditText term = home.findViewById(R.id.search_term);
		// An unspecified action is delivered with no KeyEvent, and the search bar must still be
		// visible after it.
		term.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
		assertEquals(View.VISIBLE, home.findViewById(R.id.searchbar).getVisibility());
	}

	/** J18: 竞卖类 lists the auction houses and, on its second tab, the categories; a house opens its lots. */
	@Test
	public void orphanHouseList() {
		// The house list screen is opened on its own, outside the main activity.
		TabHomeOneActivity one = open(TabHomeOneActivity.class, new Intent(app, TabHomeOneActivity.class));
		ListView list = one.findViewById(R.id.listview);
		TestSupport.waitFor("the auction houses", () -> rows(list).startsWith("华夏钱币拍卖行"));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals(TabHomeSubSellActivity.class.getName(), next().getComponent().getClassName());
		one.findViewById(R.id.tab2).performClick();
		TestSupport.waitFor("the categories", () -> rows(list).contains("纸币 3 种类型"));
	}

	/** J18: the period list shows the live and upcoming groups, each with all its periods. */
	@Test
	public void orphanPeriodList() {
		TabHomeTwoActivity two = open(TabHomeTwoActivity.class, new Intent(app, TabHomeTwoActivity.class));
		ListView list = two.findViewById(R.id.listview);
		TestSupport.waitFor("the periods", () -> rows(list).contains("正在拍卖中...") && rows(list).contains("即将开拍"));
		// Each group shows all of its periods once its row is laid out.
		assertEquals(2, periodsShown(list, 2));
	}

	/** J18: a house's period list (by its name) shows that house's periods only. */
	@Test
	public void orphanHousePeriods() {
		// Only the name is set, since the screen selects periods by the house name.
		HistoryGoodsInfo house = new HistoryGoodsInfo();
		house.companyName = "华夏钱币拍卖行";
		Bundle b = new Bundle();
		b.putSerializable("data", house);
		HistoryGoodsListActivity periods = open(HistoryGoodsListActivity.class, withBundle(HistoryGoodsListActivity.class, b));
		assertEquals("华夏钱币拍卖行", text(periods, R.id.title));
		ListView list = periods.findViewById(R.id.listview);
		TestSupport.waitFor("the periods", () -> rows(list).contains("华夏春季钱币专场") && rows(list).contains("华夏纸币精品第8期"));
		// Periods of other houses, whose names contain 东方, are absent.
		assertFalse(rows(list).contains("东方"));
	}

	/** J16: tapping an ad opens its page under its title. */
	@Test
	public void adPage() {
		TabHomeFrameActivity home = openHome();
		ListView list = home.findViewById(R.id.listview);
		ViewPager ads = header(list, 1).findViewById(R.id.ad_viewPager);
		// The pager has child views only once it has laid out its pages; the first page is then
		// tapped.
		TestSupport.waitFor("the ads", () -> ads.getChildCount() > 0);
		ads.getChildAt(0).performClick();
		WebHybridActivity page = open(WebHybridActivity.class, next());
		assertEquals("春季钱币专场火热进行中", text(page, R.id.title));
		// The web view loads the ad's image path under the test host, and the screen is titled
		// with the ad's title.
		assertEquals(TestSupport.HOST + "upload/ad1.png",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** J17: the message button lists the member's messages; tapping an unread one marks it read on the server. */
	@Test
	public void systemMessages() {
		TestSupport.logIn(app, "13700000000", "123456");
		TabHomeFrameActivity home = openHome();
		// viewRht is the message button on the home tab.
		home.findViewById(R.id.viewRht).performClick();
		SystemInfoActivity messages = open(SystemInfoActivity.class, next());
		assertEquals("系统消息", text(messages, R.id.title));
		ListView list = messages.findViewById(R.id.listview);
		// An unread row shows new after its title; after the tap the row shows its time there
		// instead.
		TestSupport.waitFor("the messages", () -> rows(list).startsWith("春季专场开拍 new"));

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		TestSupport.waitFor("the row marked read", () -> rows(list).startsWith("春季专场开拍 20"));
		String read = null;
		// The server's message list for member 10003 is read back to find message 802 and its
		// hasRead flag.
		for (JsonElement m : TestSupport.post("sysMsgSearch.json", "Param1", "10003").getAsJsonObject("body")
				.getAsJsonArray("resultlist")) {
			if ("802".equals(m.getAsJsonObject().get("messageId").getAsString())) {
				read = m.getAsJsonObject().get("hasRead").getAsString();
			}
		}
		assertEquals("1", read);
	}

	/** J17: an unread message row marked read in place (updataView) loses its "new" tag and dark background. */
	@Test
	public void messageRowMarkedReadInPlace() {
		// One unread message is built by hand, so the adapter can be driven without the server.
		SystemInfo message = new SystemInfo();
		message.messageId = "802";
		message.title = "春季专场开拍";
		message.content = "华夏春季钱币专场已开拍";
		message.postTime = "2024-03-01 10:00";
		message.hasRead = "0";
		SystemInfoAdapter adapter = new SystemInfoAdapter(app, new ArrayList<SystemInfo>(Arrays.asList(message)), R.layout.system_item);
		ListView list = new ListView(app);
		list.setAdapter(adapter);
		// The list must be measured and laid out before getChildAt returns the row view that
		// updataView changes.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_item_new).getVisibility());

		// updataView takes the position and the list. It sets hasRead to 1 on the model and
		// changes the existing row view, so the test checks that same view object.
		adapter.updataView(0, list);
		assertEquals("1", message.hasRead);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_item_new).getVisibility());
		// The row's background is created from bg_list_item once it is marked read.
		assertEquals(R.drawable.bg_list_item, shadowOf(row.getBackground()).getCreatedFromResId());
	}

	/** J17: with nobody logged in the message button opens the login screen; logged in there, it opens the messages. */
	@Test
	public void messagesNeedALogIn() {
		// Required before NewMainActivity is built, since its tabs are child activities held by
		// its LocalActivityManager.
		TestSupport.allowActivityGroups();
		ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
		TabHomeFrameActivity home = (TabHomeFrameActivity) main.get().getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.viewRht).performClick();
		Intent gate = next();
		assertEquals(LoginActivity.class.getName(), gate.getComponent().getClassName());

		// The main screen is paused while the login screen is in front and resumed afterwards.
		// After that, the same button must open the messages rather than the login screen.
		main.pause();
		LoginActivity login = open(LoginActivity.class, gate);
		TestSupport.type(login, R.id.et_login_phone, "13700000000");
		TestSupport.type(login, R.id.et_login_password, "123456");
		TestSupport.click(login, R.id.btn_login);
		TestSupport.waitFor("log-in", login::isFinishing);
		main.resume();
		home.findViewById(R.id.viewRht).performClick();
		assertEquals(SystemInfoActivity.class.getName(), next().getComponent().getClassName());
	}

	private TabHomeFrameActivity openHome() {
		// Same setup as in messagesNeedALogIn; the home tab is the child activity current after
		// setup.
		TestSupport.allowActivityGroups();
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		return (TabHomeFrameActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** A list header as the list shows it (0 is the pull-to-refresh header). */
	private static View header(ListView list, int index) {
		// Builds the header view fresh from the adapter, as the list would show it.
		return list.getAdapter().getView(index, null, list);
	}

	/** How many periods the first 发布中 row of a group of count shows, laid out in a 480 px wide list. */
	static int periodsShown(ListView list, int count) {
		// Walks the data rows, skipping headers and footers. For the first row whose sub-list
		// holds exactly count periods, it measures the row 480 px wide with free height and
		// returns the sub-list's child count. For count 2, it returns 2 when both periods fit and
		// 1 when only one is laid out.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			ListView periods = row.findViewById(R.id.sublistview);
			if (periods.getAdapter() != null && periods.getAdapter().getCount() == count) {
				row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
				row.layout(0, 0, 480, row.getMeasuredHeight());
				return periods.getChildCount();
			}
		}
		// No matching group means the periods did not load as expected, so the failure lists the
		// rows.
		throw new AssertionError("no group of " + count + " periods in " + rows(list));
	}

	/** The names of a house's goods types, as its row's strip should show them. */
	private static List<String> goods(ArticleInfo house) {
		List<String> names = new ArrayList<String>();
		// Collects the type names in the order of the house's goods list, to compare with the
		// strip's captions in order.
		for (ArticleInfo.Goods g : house.auctionGoodsList) {
			names.add(g.auctionTypeName);
		}
		return names;
	}

	/** The captions a house row's strip shows. */
	private static List<String> strip(View row) {
		LinearLayout strip = row.findViewById(R.id.scrollImageView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Each child of the strip carries its caption in coupon_ad_tv.
			names.add(((TextView) strip.getChildAt(i).findViewById(R.id.coupon_ad_tv)).getText().toString());
		}
		return names;
	}

	/** The visible texts of each data row, a row a line. */
	private static String rows(ListView list) {
		// Joining the rows with newlines lets the tests use contains and startsWith across the
		// whole list.
		return String.join("\n", TestSupport.rows(list));
	}
}
