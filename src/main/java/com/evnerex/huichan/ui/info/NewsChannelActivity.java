/*
 * Lists the selected news channels from ChannelDb as a horizontal radio bar above a ViewPager of
 * NewsFragment pages. Button i and page i both come from channels.get(i), so a child index in the
 * RadioGroup is also a page index. Checking a button moves the pager, and swiping the pager checks
 * the matching button and scrolls the bar to it.
 */
package com.evnerex.huichan.ui.info;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnerex.huichan.R;
import com.evnerex.huichan.ui.info.db.Channel;
import com.evnerex.huichan.ui.info.db.ChannelDb;

import java.util.List;

/**
 * The host of NewsFragment: the channels of ChannelDb as a scrolling bar of radio buttons over a
 * ViewPager with one NewsFragment a channel (typeName = its name, typeId = its id). The bar and
 * the pages are kept in step.
 */
public class NewsChannelActivity extends FragmentActivity {

	private List<Channel> channels;
	private HorizontalScrollView hvChannel;
	private RadioGroup rgChannel;
	private ViewPager vpNewsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the framework refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabbar_fragment);
		hvChannel = (HorizontalScrollView) findViewById(R.id.hvChannel);
		rgChannel = (RadioGroup) findViewById(R.id.rgChannel);
		vpNewsList = (ViewPager) findViewById(R.id.vpNewsList);
		channels = ChannelDb.getSelectedChannel();

		// Buttons are added in channel order, so the RadioGroup child index equals the page index
		// used below.
		for (Channel channel : channels) {
			RadioButton rb = new RadioButton(this);
			rb.setText(channel.name);
			rgChannel.addView(rb);
		}
		// FragmentPagerAdapter calls getItem only for a page whose fragment is not already held by
		// the fragment manager, so the arguments are set when the fragment is first built.
		vpNewsList.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return channels.size();
			}

			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putString("typeName", channels.get(position).name);
				args.putString("typeId", channels.get(position).id);
				NewsFragment fragment = new NewsFragment();
				fragment.setArguments(args);
				return fragment;
			}
		});
		rgChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turns the checked button's id into its child index, which is the page to show.
				vpNewsList.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		vpNewsList.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Checking the button calls onCheckedChanged, which sets the pager to the page
				// that is already current, so the two listeners do not loop.
				View rb = rgChannel.getChildAt(position);
				((RadioButton) rb).setChecked(true);
				// Scrolls the bar so the selected channel's button sits at the left edge.
				hvChannel.smoothScrollTo(rb.getLeft(), 0);
			}
		});
		((RadioButton) rgChannel.getChildAt(0)).setChecked(true);
	}
}
