package com.evnerex.huichan.ui.exhibition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.TestSupport;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.ui.home.SystemInfoActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.view.dropdown.DropDownMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exhibition list (J28) and an exhibition's goods (J29). */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startBackend();
		TestSupport.logIn(app, "13800000000", "123456");
	}

	/** J28: the 展会 tab lists the exhibitions newest first; a row opens its goods. */
	@Test
	public void listExhibitionsAndOpenOne() {
		TestSupport.allowActivityGroups();
		Bundle tab = new Bundle();
		tab.putString("tab", "tab2");
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class,
				new Intent(app, NewMainActivity.class).putExtra("bundle", tab)).setup().get();
		TabHomeExhibitionActivity exhibitions = (TabHomeExhibitionActivity) main.getLocalActivityManager().getCurrentActivity();
		assertEquals("展会活动", ((TextView) exhibitions.findViewById(R.id.title)).getText().toString());
		final ListView list = exhibitions.findViewById(R.id.listview);
		TestSupport.waitFor("exhibition rows", () -> rows(list).size() == 3);
		List<String> rows = rows(list);
		assertTrue(rows.get(0), rows.get(0).startsWith("上海邮币卡展销会"));
		assertTrue(rows.get(1), rows.get(1).startsWith("北京国际钱币博览会"));
		assertTrue(rows.get(1), rows.get(1).endsWith("北京展览馆"));

		drainStarted();
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(TabHomeExhibitionTypeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("401", opened.getBundleExtra("bundle").getString("exhid"));
	}

	/** J29: an exhibition's goods, its popup filter, a row to the goods, opt to the messages. */
	@Test
	public void exhibitionGoodsFilterAndOpen() {
		TabHomeExhibitionTypeActivity type = open("401");
		final ListView list = type.findViewById(R.id.listview);
		TestSupport.waitFor("goods rows", () -> rows(list).size() == 2);
		assertTrue(row(list, "第三套人民币贰角 长江大桥").contains("一口价： ¥ 560"));
		assertTrue(row(list, "第二套人民币叁元（展品）").contains("一口价： 非拍品"));

		// popup filter 非卖品
		type.findViewById(R.id.condition_rb1_view).performClick();
		GridView choices = shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_gridview);
		choices.performItemClick(null, 3, 3);
		TestSupport.waitFor("not-for-sale rows", () -> rows(list).size() == 1);
		assertTrue(rows(list).get(0).contains("非拍品"));

		drainStarted();
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("3104", ((GoodsInfo) opened.getBundleExtra("bundle").getSerializable("data")).auctionId);

		type.findViewById(R.id.opt).performClick();
		assertEquals(SystemInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** J29: the drop-down's 一口价 and 团购 show the exhibition's fixed-price and group-buy goods. */
	@Test
	public void dropDownSaleModes() {
		TabHomeExhibitionTypeActivity type = open("402");
		final ListView list = type.findViewById(R.id.listview);
		TestSupport.waitFor("goods rows", () -> rows(list).size() == 1);
		DropDownMenu menu = type.findViewById(R.id.dropDownMenu);
		ViewGroup tabs = (ViewGroup) menu.getChildAt(0);
		ListView choices = (ListView) ((ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(2)).getChildAt(0);

		tabs.getChildAt(0).performClick();
		assertTrue(menu.isShowing());
		choices.performItemClick(null, 1, 1);
		assertFalse(menu.isShowing());
		assertEquals("一口价", ((TextView) tabs.getChildAt(0)).getText().toString());
		TestSupport.waitFor("no fixed-price goods", () -> rows(list).isEmpty());

		tabs.getChildAt(0).performClick();
		choices.performItemClick(null, 2, 2);
		assertEquals("团购", ((TextView) tabs.getChildAt(0)).getText().toString());
		TestSupport.waitFor("the group-buy goods", () -> rows(list).size() == 1);
		assertTrue(rows(list).get(0), rows(list).get(0).contains("生肖邮票年册"));
	}

	private TabHomeExhibitionTypeActivity open(String exhid) {
		Bundle b = new Bundle();
		b.putString("exhid", exhid);
		return Robolectric.buildActivity(TabHomeExhibitionTypeActivity.class,
				new Intent(app, TabHomeExhibitionTypeActivity.class).putExtra("bundle", b)).setup().get();
	}

	private void drainStarted() {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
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
