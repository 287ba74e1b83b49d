/*
 * Switches between five tab pages by starting each through the LocalActivityManager and placing
 * its window's decor view in the tabcontent frame. The two arrays are parallel: button i in
 * TAB_BUTTONS shows the page at index i in TAB_PAGES.
 */
package com.evnerex.huichan.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.evnerex.huichan.R;
import com.evnerex.huichan.ui.exhibition.TabHomeExhibitionActivity;
import com.evnerex.huichan.ui.home.TabHomeFrameActivity;
import com.evnerex.huichan.ui.info.TabHomeInfoActivity;
import com.evnerex.huichan.ui.me.TabMeActivity;
import com.evnerex.huichan.ui.sell.TabHomeSellActivity;

/**
 * The main screen: five bottom tabs (home, one-price, exhibitions, info, me), each an Activity
 * held in this group the way TabOrderActivity holds its pages.
 */
public class NewMainActivity extends ActivityGroup {

	private static final int[] TAB_BUTTONS = { R.id.rb_home, R.id.rb_sell, R.id.rb_exhibition, R.id.rb_info, R.id.rb_me };
	private static final Class<?>[] TAB_PAGES = { TabHomeFrameActivity.class, TabHomeSellActivity.class,
			TabHomeExhibitionActivity.class, TabHomeInfoActivity.class, TabMeActivity.class };

	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_main);
		content = (FrameLayout) findViewById(android.R.id.tabcontent);
		RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TAB_BUTTONS.length; i++) {
					if (TAB_BUTTONS[i] == checkedId) {
						showTab(i);
					}
				}
			}
		});
		int index = 0;
		Bundle b = getIntent().getBundleExtra("bundle");
		if (b != null && b.getString("tab") != null) {
			// The value must be "tab" followed by a number: "tab3" gives 3, the info page; home,
			// index 0, is used when the bundle or value is missing.
			index = Integer.parseInt(b.getString("tab").substring(3));
		}
		// Checking the button fires the listener set above, which shows the first page, so the
		// listener must be set before this.
		group.check(TAB_BUTTONS[index]);
	}

	private void showTab(int index) {
		// Only one page's view is in the frame at a time; "tab" plus the index names that page's
		// activity in the manager.
		content.removeAllViews();
		content.addView(getLocalActivityManager().startActivity("tab" + index,
				new Intent(this, TAB_PAGES[index])).getDecorView());
	}
}
