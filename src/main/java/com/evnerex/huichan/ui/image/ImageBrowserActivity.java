/*
 * Shows a swipeable full-screen gallery of the images at the URLs in the "urls" extra, opening at
 * index "position". Each page is a fresh ImageView that Picasso fills, and tapping it finishes the
 * activity.
 */
package com.evnerex.huichan.ui.image;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnerex.huichan.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Full-screen image viewer: one page per URL (extra "urls"), opened at extra "position";
 * a tap on an image closes it.
 */
public class ImageBrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// The "urls" extra must be present, because getCount reads its size.
		final ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
		int position = getIntent().getIntExtra("position", 0);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView, the same object that instantiateItem
				// returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImageBrowserActivity.this);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				Picasso.with(ImageBrowserActivity.this).load(urls.get(position)).into(imageView);
				// The view has to be added to the container and returned, or the ViewPager has
				// nothing to show or later remove.
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Called after setAdapter, so the pager already knows the page count when it jumps to the
		// start page.
		pager.setCurrentItem(position);
	}
}
