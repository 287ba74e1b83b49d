/*
 * Robolectric tests of the exhibition screens, each run against the backend started in setUp and
 * signed in as a fixed account. One test opens the exhibition tab and follows a row to
 * TabHomeExhibitionTypeActivity. The others open that screen directly for exhibition 401 and check
 * its goods list, popup filter, drop-down sale modes, opt button and an empty search. The row
 * counts, names and ids asserted here match what the started backend serves, so a change to that
 * data means changing them too.
 */
package com.evnerex.huichan.ui.exhibition;

import static com.evnerex.huichan.TestSupport.filter;
import static com.evnerex.huichan.TestSupport.next;
import static com.evnerex.huichan.TestSupport.openRow;
import static com.evnerex.huichan.TestSupport.openTab;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.TestSupport;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.ui.home.SystemInfoActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.view.dropdown.DropDownMenu;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exhibition list (J28) and an exhibition's goods (J29). */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {

	@Before
	public void setUp() {
		TestSupport.startBackend();
		TestSupport.logIn(RuntimeEnvironment.getApplication(), "13800000000", "123456");
	}

	/** J28: the 展会 tab lists the exhibitions newest first; a row opens its goods. */
	@Test
	public void listExhibitionsAndOpenOne() {
		TabHomeExhibitionActivity exhibitions = openTab("tab2");
		assertEquals("展会活动", text(exhibitions, R.id.title));
		final ListView list = exhibitions.findViewById(R.id.listview);
		// The wait needs exactly three rows, so an extra exhibition in the data fails here rather
		// than at an assert.
		TestSupport.waitFor("exhibition rows", () -> TestSupport.rows(list).size() == 3);
		List<String> rows = TestSupport.rows(list);
		// Order matters: the 上海 exhibition must be row 0, and the 北京 one must be row 1 and end
		// with its venue.
		assertTrue(rows.get(0), rows.get(0).startsWith("上海邮币卡展销会"));
		assertTrue(rows.get(1), rows.get(1).startsWith("北京国际钱币博览会"));
		assertTrue(rows.get(1), rows.get(1).endsWith("北京展览馆"));

		// Row 1 is exhibition 401, the same id the other tests open directly.
		Intent opened = openRow(list, 1);
		assertEquals(TabHomeExhibitionTypeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("401", opened.getBundleExtra("bundle").getString("exhid"));
	}

	/** J29: an exhibition's goods, its popup filter, a row to the goods, opt to the messages. */
	@Test
	public void exhibitionGoodsFilterAndOpen() {
		// Opened directly with exhid in the bundle, skipping the tab.
		TabHomeExhibitionTypeActivity type = open("401");
		final ListView list = type.findViewById(R.id.listview);
		TestSupport.waitFor("goods rows", () -> TestSupport.rows(list).size() == 2);
		assertTrue(TestSupport.row(list, "第三套人民币贰角 长江大桥").contains("一口价： ¥ 560"));
		// An exhibit that is not for sale shows 非拍品 where a price would be.
		assertTrue(TestSupport.row(list, "第二套人民币叁元（展品）").contains("一口价： 非拍品"));

		// popup filter 非卖品
		filter(type, R.id.condition_rb1_view, 3);
		TestSupport.waitFor("not-for-sale rows", () -> TestSupport.rows(list).size() == 1);
		assertTrue(TestSupport.rows(list).get(0).contains("非拍品"));

		// Only the not-for-sale row is left, so row 0 is goods 3104.
		Intent opened = openRow(list, 0);
		assertEquals(GoodsDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("3104", ((GoodsInfo) opened.getBundleExtra("bundle").getSerializable("data")).auctionId);

		type.findViewById(R.id.opt).performClick();
		assertEquals(SystemInfoActivity.class.getName(), next().getComponent().getClassName());
	}

	/** J29: the search box with no term lists the goods of every exhibition. */
	@Test
	public void searchWithNoTerm() {
		TabHomeExhibitionTypeActivity type = open("401");
		TestSupport.drainStarted();
		type.findViewById(R.id.search_button).performClick();
		Intent search = next();
		// With nothing typed, the name extra is an empty string, not null.
		assertEquals("", search.getBundleExtra("bundle").getString("name"));
		PublicSearchResultExhibitionActivity result = TestSupport.open(PublicSearchResultExhibitionActivity.class, search);
		final ListView list = result.findViewById(R.id.listview);
		// Three rows, against two for exhibition 401 alone, show that the search is not limited to
		// the open exhibition.
		TestSupport.waitFor("the goods of both exhibitions", () -> TestSupport.rows(list).size() == 3);
		TestSupport.row(list, "生肖邮票年册");
	}

	/** J29: the drop-down's 一口价, 团购 and 非卖品 show the exhibition's goods of that sale mode. */
	@Test
	public void dropDownSaleModes() {
		TabHomeExhibitionTypeActivity type = open("401");
		final ListView list = type.findViewById(R.id.listview);
		TestSupport.waitFor("goods rows", () -> TestSupport.rows(list).size() == 2);
		DropDownMenu menu = type.findViewById(R.id.dropDownMenu);
		// tabs is the menu's first child, and choices sits three levels down under its third
		// child. Both paths follow DropDownMenu's own view layout and break if that changes.
		ViewGroup tabs = (ViewGroup) menu.getChildAt(0);
		ListView choices = (ListView) ((ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(2)).getChildAt(0);

		tabs.getChildAt(0).performClick();
		// A tab click opens the menu; picking a choice closes it and puts the choice's label on
		// the tab.
		assertTrue(menu.isShowing());
		// Position 1 is 一口价, 2 is 团购 and 3 is 非卖品; SellTest uses position 0 to list all goods
		// again.
		choices.performItemClick(null, 1, 1);
		assertFalse(menu.isShowing());
		assertEquals("一口价", ((TextView) tabs.getChildAt(0)).getText().toString());
		TestSupport.waitFor("the fixed-price goods", () -> TestSupport.rows(list).size() == 1);
		assertTrue(TestSupport.rows(list).get(0), TestSupport.rows(list).get(0).contains("贰角"));

		tabs.getChildAt(0).performClick();
		choices.performItemClick(null, 2, 2);
		assertEquals("团购", ((TextView) tabs.getChildAt(0)).getText().toString());
		// None of exhibition 401's goods are group-buy, so the list empties.
		TestSupport.waitFor("no group-buy goods", () -> TestSupport.rows(list).isEmpty());

		tabs.getChildAt(0).performClick();
		choices.performItemClick(null, 3, 3);
		assertEquals("非卖品", ((TextView) tabs.getChildAt(0)).getText().toString());
		TestSupport.waitFor("the not-for-sale goods", () -> TestSupport.rows(list).size() == 1);
		assertTrue(TestSupport.rows(list).get(0), TestSupport.rows(list).get(0).contains("叁元"));
	}

	private TabHomeExhibitionTypeActivity open(String exhid) {
		return TestSupport.open(TabHomeExhibitionTypeActivity.class, withBundle(TabHomeExhibitionTypeActivity.class, "exhid", exhid));
	}
}
