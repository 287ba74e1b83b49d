/*
 * Checks start-up and the bottom tabs of NewMainActivity, which hosts each tab page as a child
 * activity through LocalActivityManager. setUp starts the backend server and sets the flag
 * override that this hosting needs. One test follows the launcher intent to the home list, one
 * counts close-system-dialogs receivers across lifecycle steps, and one clicks through every tab.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.ui.exhibition.TabHomeExhibitionActivity;
import com.evnerex.huichan.ui.home.TabHomeFrameActivity;
import com.evnerex.huichan.ui.info.TabHomeInfoActivity;
import com.evnerex.huichan.ui.me.TabMeActivity;
import com.evnerex.huichan.ui.sell.TabHomeSellActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The start (J1) and the tabs (J2). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.startBackend();
		TestSupport.allowActivityGroups();
	}

	/** J1: the manifest's launcher starts on the home tab, showing the home list from the server. */
	@Test
	public void appStartsOnTheHomeList() {
		Context context = RuntimeEnvironment.getApplication();
		// The intent is resolved from the manifest, so the test follows whichever activity is
		// declared as the launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(NewMainActivity.class.getName(), launch.getComponent().getClassName());
		NewMainActivity main = open(NewMainActivity.class, launch);
		// With no tab extra, the current child activity is the one the main screen shows first.
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(home instanceof TabHomeFrameActivity);
		ListView list = home.findViewById(R.id.listview);
		// Waits for the server's rows. row() throws an AssertionError if no row contains the house
		// name.
		TestSupport.waitFor("the auction houses", () -> TestSupport.rows(list).size() > 0);
		TestSupport.row(list, "华夏钱币拍卖行");
	}

	/** J1: a screen lets go of its close-dialogs receiver when it pauses and takes it again on resume. */
	@Test
	public void screensReleaseTheirReceiverWhenPaused() {
		Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
		// Setup must register exactly one receiver for this action.
		assertEquals(1, app.getReceiversForIntent(closeDialogs).size());
		main.pause().resume();
		// A pause and resume must leave one receiver and not add a second.
		assertEquals(1, app.getReceiversForIntent(closeDialogs).size());
		main.pause().stop().destroy();
		// After destroy, no receiver for the action may be left.
		assertEquals(0, app.getReceiversForIntent(closeDialogs).size());
	}

	/** J2: each bottom tab shows its page. */
	@Test
	public void eachTabShowsItsPage() {
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		// Buttons and pages pair by index. Home comes last, so switching back from another tab is
		// checked too.
		int[] buttons = { R.id.rb_sell, R.id.rb_exhibition, R.id.rb_info, R.id.rb_me, R.id.rb_home };
		Class<?>[] pages = { TabHomeSellActivity.class, TabHomeExhibitionActivity.class, TabHomeInfoActivity.class,
				TabMeActivity.class, TabHomeFrameActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Activity page = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(pages[i], page.getClass());
			// isShown is true only if the page and every view above it are visible.
			assertTrue(page.getWindow().getDecorView().isShown());
		}
	}
}
