/*
 * Shows the member's orders as three pages (all, unpaid, paid). Each page is the decor view of a
 * child activity started through LocalActivityManager and hosted in a ViewPager, and a RadioGroup
 * of three buttons mirrors the pages. initView must run before initEvent, because the adapter
 * reads pageViews and initView assigns viewPager. Swiping a page calls setChecked, and changing
 * the radio selection calls setClick. setClick moves the pager and asks the matching child
 * activity to loadData(1, true).
 */
package com.evnerex.huichan.ui.me;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnerex.huichan.R;

import java.util.ArrayList;

public class TabOrderActivity extends ActivityGroup{

	private Context context;
	private RadioButton radioBtnAll;
	private RadioButton radioBtnNoPay;
	private RadioButton radioBtnPay;
	private RadioGroup radioGroup;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private TextView title;
	private View viewLft;
	private View search_input;
	private int index;
	/**
	 * These three strings are the LocalActivityManager ids under which the children are started;
	 * setClick fetches the children again by the same ids.
	 */
	private static final String ALL = "全部";
	private static final String NOPAY = "待支付";
	private static final String PAY = "已支付";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab_me_order);
		initView();
		initEvent();
		// The "bundle" extra is required here and is also passed on to the unpaid child. getInt
		// returns 0 when "index" is missing, which opens the "all" page.
		Bundle b = getIntent().getBundleExtra("bundle");
		index = b.getInt("index");
		Log.i("orderindex", index+"");
		viewPager.setCurrentItem(index);
	}

	private void initEvent() {
		// The pages are the three fixed decor views. instantiateItem and destroyItem only add them
		// to or remove them from the pager, and each page's key object is the view itself.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public void finishUpdate(View arg0) {

			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {

			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public void startUpdate(View arg0) {

			}
		});
		// A page reached by swiping is reflected in the radio buttons and triggers that page's
		// data load through setChecked.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageSelected(int position) {
				setChecked(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setClick(checkedId);
			}
		});
	}
	

	private void initView() {
		context = this;
		title = (TextView) findViewById(R.id.title);
		search_input = findViewById(R.id.search_input);
		viewLft = findViewById(R.id.viewLft);
		title.setVisibility(View.VISIBLE);
		viewLft.setVisibility(View.VISIBLE);
		search_input.setVisibility(View.GONE);
		title.setText("我的订单");
		
		pageViews = new ArrayList<View>();
		// startActivity returns the child's Window, whose decor view becomes the page. Only the
		// unpaid child receives this activity's bundle extras.
		View all = getLocalActivityManager().startActivity(
				ALL, new Intent(this, TabOrderAllActivity.class))
				.getDecorView();
		View nopay = getLocalActivityManager().startActivity(
				NOPAY,  new Intent(this, TabOrderNoPayActivity.class).putExtras(getIntent().getBundleExtra("bundle")))
				.getDecorView();
		View pay = getLocalActivityManager().startActivity(
				PAY,  new Intent(this, TabOrderPayActivity.class))
				.getDecorView();
		// List positions 0 to 2 must match the page indexes that setChecked and setClick use.
		pageViews.add(0, all);
		pageViews.add(1, nopay);
		pageViews.add(2, pay);

		radioGroup = (RadioGroup) findViewById(R.id.main_radiogroup);
		radioBtnAll = (RadioButton) findViewById(R.id.main_radio_all);
		radioBtnNoPay = (RadioButton) findViewById(R.id.main_radio_nopay);
		radioBtnPay = (RadioButton) findViewById(R.id.main_radio_pay);
		viewPager = (ViewPager) findViewById(R.id.main_viewpager);
	}

    /**
     * Maps a page position to its radio id and checks only that button. Positions outside 0 to 2
     * do nothing.
     */
    private void setChecked(int i){
    	switch (i) {
		case 0:
			setClick(R.id.main_radio_all);
			radioBtnAll.setChecked(true);
			radioBtnNoPay.setChecked(false);
			radioBtnPay.setChecked(false);
			break;
		case 1:
			setClick(R.id.main_radio_nopay);
			radioBtnAll.setChecked(false);
			radioBtnNoPay.setChecked(true);
			radioBtnPay.setChecked(false);
			break;
		case 2:
			setClick(R.id.main_radio_pay);
			radioBtnAll.setChecked(false);
			radioBtnNoPay.setChecked(false);
			radioBtnPay.setChecked(true);
			break;
		}
    }
    
    /**
     * 点击RadioButton方法，实现按钮配置
     * @param id
     */
    public void setClick(int id) {
		// Each radio id selects page 0, 1 or 2 and looks up the child activity under the matching
		// id. A lookup under any other id would return a different class and fail the cast.
		switch (id) {
		case R.id.main_radio_all:
			viewPager.setCurrentItem(0);
			TabOrderAllActivity allActivity = ((TabOrderAllActivity) getLocalActivityManager().getActivity(ALL));
			allActivity.loadData(1, true);
			break;
		case R.id.main_radio_nopay:
			viewPager.setCurrentItem(1);
			TabOrderNoPayActivity noPayActivity = ((TabOrderNoPayActivity) getLocalActivityManager().getActivity(NOPAY));
			noPayActivity.loadData(1, true);
			break;
		case R.id.main_radio_pay:
			viewPager.setCurrentItem(2);
			TabOrderPayActivity payActivity = ((TabOrderPayActivity) getLocalActivityManager().getActivity(PAY));
			payActivity.loadData(1, true);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Finishing this activity closes the whole order screen, including the three hosted children.
	 */
	public void back(View view){
		finish();
	}
}
