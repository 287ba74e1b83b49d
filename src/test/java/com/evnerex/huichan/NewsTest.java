/*
 * Runs the news screens under Robolectric against the backend server at HOST, which setUp starts
 * before each test. The info tab and channel tests run the main looper until the news list has
 * data rows. They then check that the first row's title is the newest seed article and tap that
 * row. The started intent is taken from the started-activity queue, and in the channel test it
 * opens InfoDetailActivity for the layout and text-size checks. The third test recreates the
 * channel screen and finds the first pager fragment by the tag the pager adapter gives it.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.next;
import static com.evnerex.huichan.TestSupport.open;
import static com.evnerex.huichan.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnerex.huichan.model.NewsInfo;
import com.evnerex.huichan.ui.info.InfoDetailActivity;
import com.evnerex.huichan.ui.info.NewsChannelActivity;
import com.evnerex.huichan.ui.info.TabHomeInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** News (issue 11): J30 the info tab, J31 the channels and the article. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** The newest article of the seed data, first on every list, and its text. */
	private static final String NEWEST = "春季钱币拍卖会成交活跃";
	private static final String NEWEST_TEXT = "本周春季钱币专场成交额创新高，纸币板块尤为突出。";

	@Before
	public void setUp() {
		// Every test loads its lists from the server at HOST, so it has to be listening before any
		// screen is built.
		TestSupport.startBackend();
	}

	@Test
	public void j30_infoTabListsTheNewsAndATapOpensTheArticle() {
		// The info tab hosts its pages as child activities through LocalActivityManager, so the
		// flag override has to be in place before buildActivity runs.
		TestSupport.allowActivityGroups();
		TabHomeInfoActivity info = Robolectric.buildActivity(TabHomeInfoActivity.class).setup().get();
		// The list is in the child activity started under the id "A", not in the host's own view
		// tree.
		ListView list = (ListView) info.getLocalActivityManager().getActivity("A").findViewById(R.id.listview);
		waitForRows(list);
		assertEquals(NEWEST, rowTitle(list));

		// Tab buttons map to zero-based pager items, so the third button must show item 2.
		info.findViewById(R.id.tab3).performClick();
		assertEquals(2, ((ViewPager) info.findViewById(R.id.framePager)).getCurrentItem());

		// The position skips the header views, so the click lands on the first data row and not on
		// the pull-to-refresh header.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// The article screen gets the tapped NewsInfo serialized under "data" inside the "bundle"
		// extra.
		assertEquals(NEWEST, ((NewsInfo) startedArticle().getBundleExtra("bundle").getSerializable("data")).title);
	}

	@Test
	public void j31_channelsShowTheNewsAndTheArticleFollowsTheSlider() {
		NewsChannelActivity channels = Robolectric.buildActivity(NewsChannelActivity.class).setup().get();
		RadioGroup bar = (RadioGroup) channels.findViewById(R.id.rgChannel);
		assertEquals(9, bar.getChildCount());
		assertEquals("头条", ((RadioButton) bar.getChildAt(0)).getText().toString());
		// The first channel page is a fragment the pager adds only while the looper runs, so its
		// list may not exist right after setup.
		TestSupport.waitFor("first channel page", () -> channels.findViewById(R.id.listview) != null);
		ListView list = (ListView) channels.findViewById(R.id.listview);
		waitForRows(list);
		assertEquals(NEWEST, rowTitle(list));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// The intent is kept and opened only after the slider check, so both screens are checked
		// from one tap.
		Intent open = startedArticle();

		bar.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) channels.findViewById(R.id.vpNewsList)).getCurrentItem());

		InfoDetailActivity article = open(InfoDetailActivity.class, open);
		assertEquals(NEWEST, text(article, R.id.tv_title));
		TextView title = (TextView) article.findViewById(R.id.title);
		assertEquals(TextUtils.TruncateAt.END, title.getEllipsize());
		assertEquals(1, title.getMaxLines());
		// The title must begin at or after the right edge of viewLft, so the left view never
		// covers it.
		assertTrue(title.getLeft() >= article.findViewById(R.id.viewLft).getRight());
		TextView body = (TextView) article.findViewById(R.id.item_content);
		assertEquals(NEWEST_TEXT, body.getText().toString());
		((SeekBar) article.findViewById(R.id.seekBar)).setProgress(30);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, article.getResources().getDisplayMetrics());
		assertEquals(px, body.getTextSize(), 0.01f);
		assertEquals(px, ((TextView) article.findViewById(R.id.tv_date)).getTextSize(), 0.01f);
	}

	@Test
	public void j31_aRecreatedChannelPageKeepsItsChannel() {
		ActivityController<NewsChannelActivity> controller = Robolectric.buildActivity(NewsChannelActivity.class).setup();
		controller.recreate();
		NewsChannelActivity channels = controller.get();
		// The fragment is looked up by the tag the pager adapter gives position 0, so the test
		// reads the fragment the fragment manager restored, not a new one.
		Fragment first = channels.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpNewsList + ":0");
		assertEquals("头条", first.getArguments().getString("typeName"));
		// The field is read by reflection, which shows the restored fragment took its channel back
		// from the arguments and did not just keep them.
		assertEquals("头条", ReflectionHelpers.getField(first, "typeName"));
	}

	/**
	 * The adapter's count includes header and footer views, so the list has rows only when the
	 * count is greater than both added together.
	 */
	private static void waitForRows(final ListView list) {
		TestSupport.waitFor("news rows", () -> list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
	}

	private static String rowTitle(ListView list) {
		int row = list.getHeaderViewsCount();
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.article_list_item_title))
				.getText().toString();
	}

	/**
	 * next() takes the oldest intent still queued, so it must be read right after the tap that
	 * started the article.
	 */
	private static Intent startedArticle() {
		Intent intent = next();
		assertEquals(InfoDetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
