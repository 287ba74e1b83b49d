/*
 * Hosts three pages in a ViewPager. Each page is the window of its own TabHomeInfoListActivity,
 * started through the ActivityGroup's local activity manager under ids A, B and C. Clicking one of
 * the three tab headers selects its page, and swiping to a page highlights the matching header;
 * both paths reset all headers first. The Integer tag on each page view (0, 1, 2) links the page
 * to its header. onCreate also posts a request for the news type list.
 */
package com.evnerex.huichan.ui.info;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.evnerex.huichan.R;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.MD5;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class TabHomeInfoActivity extends ActivityGroup {

	/**
	 * Page views in pager order. The adapter reads its count and items straight from this list, so
	 * createView must fill it before setAdapter.
	 */
	private List<View> list = new ArrayList<View>();
	private View view1 = null;
	private View view2 = null;
	private View view3 = null;
	private PagerAdapter pagerAdapter = null;
	
	private ViewPager mViewPager;
	private LinearLayout m_top1, m_top2, m_top3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform accepts window features only before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab_info);
		initView();
		loadNewsTypes();
	}

	private void initView() {
		MyOnClickListener myclicklistener = new MyOnClickListener();
		m_top1 = (LinearLayout) findViewById(R.id.tab1);
		m_top2 = (LinearLayout) findViewById(R.id.tab2);
		m_top3 = (LinearLayout) findViewById(R.id.tab3);
		mViewPager = (ViewPager) findViewById(R.id.framePager);
		createView();

		pagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns each page view as its own key, so comparing by identity
				// is enough.
				return view == object;
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Views are only detached here. The list still holds them, so instantiateItem adds
				// the same instances back.
				container.removeView(list.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = list.get(position);
				container.addView(v);
				return v;
			}

		};
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				resetTabs();
				// The tag set in createView maps the page to its header. An untagged view would
				// make this Integer unboxing fail.
				int tabIndex = (Integer) (list.get(position).getTag());
				if (tabIndex == 0) {
					m_top1.setBackgroundResource(R.drawable.yy_list_bkg_line_press);
				} else if (tabIndex == 1) {
					m_top2.setBackgroundResource(R.drawable.yy_list_bkg_line_press);
				} else if (tabIndex == 2) {
					m_top3.setBackgroundResource(R.drawable.yy_list_bkg_line_press);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		m_top1.setOnClickListener(myclicklistener);
		m_top2.setOnClickListener(myclicklistener);
		m_top3.setOnClickListener(myclicklistener);
	}

	private void createView() {
		// startActivity on the local manager runs the child activity and returns its Window, whose
		// decor view becomes the page.
		view1 = getLocalActivityManager()
				.startActivity("A",
						new Intent(this, TabHomeInfoListActivity.class))
				.getDecorView();
		// Tags 0..2 follow the order in which views are added to list, and onPageSelected relies
		// on that order.
		view1.setTag(0);
		list.add(view1);

		view2 = getLocalActivityManager()
				.startActivity("B",
						new Intent(this, TabHomeInfoListActivity.class))
				.getDecorView();
		view2.setTag(1);
		list.add(view2);

		view3 = getLocalActivityManager()
				.startActivity("C",
						new Intent(this, TabHomeInfoListActivity.class))
				.getDecorView();
		view3.setTag(2);
		list.add(view3);
	}

	/**
	 * Puts every header back to its unselected background. Callers then mark one header as
	 * selected.
	 */
	private void resetTabs() {

		m_top1.setBackgroundResource(R.drawable.paihangbang_toptextbg);
		m_top2.setBackgroundResource(R.drawable.paihangbang_toptextbg);
		m_top3.setBackgroundResource(R.drawable.paihangbang_toptextbg);
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				// Page and header are set together here. When the page actually changes,
				// onPageSelected sets the same header again.
				mViewPager.setCurrentItem(0);
				resetTabs();
				m_top1.setBackgroundResource(R.drawable.yy_list_bkg_line_press);
				break;
			case R.id.tab2:
				mViewPager.setCurrentItem(1);
				resetTabs();
				m_top2.setBackgroundResource(R.drawable.yy_list_bkg_line_press);
				break;
			case R.id.tab3:
				mViewPager.setCurrentItem(2);
				resetTabs();
				m_top3.setBackgroundResource(R.drawable.yy_list_bkg_line_press);
				break;
			}
		}
	}
	
	private void loadNewsTypes() {
		RequestParams reqParams = new RequestParams();
		String url = this.getResources().getString(R.string.app_url) + "newsTypeSearch.json";
		
		// The type list request carries no type, so the key is the MD5 of the prefix alone. It
		// asks for page 1 of 100 rows.
		reqParams.put("ApiKey", MD5.md5("aplus_mobile_#@*"));
		reqParams.put("page", 1);
		reqParams.put("rows", 100);
		reqParams.put("sort", "createDate");
		reqParams.put("order", "desc");
		
		AsyncHttpUtil.post(url, reqParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
						// Only a 200 status with a non-empty body is parsed. A head.status of 0
						// marks success, and any JSON error is printed and dropped.
						if (statusCode == 200 && responseBody != null) {
							try {
								if (responseBody.length > 0) {
									JSONObject obj = new JSONObject(new String(responseBody));
									JSONObject head = obj.getJSONObject("head");
									int status = head.getInt("status");
									String msg = head.getString("msg");
									if (status == 0) {
										JSONObject mObj = obj.getJSONObject("body");
										Gson gson = new Gson();
										
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
					}
				});
	}
	
}
