package com.evnerex.huichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.ui.me.TabMeAboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void aboutScreenOpensWithItsInjectedViews() {
		TabMeAboutActivity about = Robolectric.buildActivity(TabMeAboutActivity.class).setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString().contains("示例文化"));
		assertEquals(View.GONE, about.findViewById(R.id.search_input).getVisibility());
	}
}
