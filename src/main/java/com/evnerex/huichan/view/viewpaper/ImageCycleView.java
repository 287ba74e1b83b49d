/*
 * Shows a swipeable row of images with a dot indicator, built by setImageResources from a URL list
 * and advanced by a timer on the main thread. The pages and dots lists are filled together, so
 * page i and dot i share an index, and the pager's page-change callback lights the matching dot.
 * The caller's listener loads each image and receives taps with the page index. startImageCycle
 * and pushImageCycle post and remove the same repeating task, which keeps rescheduling itself
 * until it is removed.
 */
package com.evnerex.huichan.view.viewpaper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evnerex.huichan.R;

import java.util.ArrayList;

/**
 * An image carousel: one page per URL with a dot for each, images loaded and clicks handled by the
 * caller's listener, and optional auto-advance.
 */
public class ImageCycleView extends FrameLayout {

	public interface ImageCycleViewListener {
		void displayImage(String imageURL, ImageView imageView);

		void onImageClick(int position, View imageView);
	}

	/**
	 * Milliseconds between automatic page changes, which is also the wait before the first change.
	 */
	private static final long CYCLE_DELAY = 3000;

	private final ViewPager viewPager;
	private final LinearLayout dotGroup;
	private final ArrayList<ImageView> pages = new ArrayList<ImageView>();
	private final ArrayList<ImageView> dots = new ArrayList<ImageView>();
	/**
	 * This handler is bound to the main looper, so the cycle task moves the pager on the UI thread
	 * whichever thread starts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable cycleTask = new Runnable() {
		@Override
		public void run() {
			if (pages.size() > 1) {
				// Wraps to the first page after the last; with 3 pages, page 2 moves on to 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
			}
			// Reposts itself even with one page or none, so the loop runs until pushImageCycle
			// removes it.
			handler.postDelayed(this, CYCLE_DELAY);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
		viewPager = (ViewPager) findViewById(R.id.ad_viewPager);
		dotGroup = (LinearLayout) findViewById(R.id.viewGroup);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	/**
	 * Replaces any earlier pages and dots, so it can be called again with new URLs; it makes one
	 * page and one dot per URL.
	 */
	public void setImageResources(ArrayList<String> imageDescList, ArrayList<String> urlList,
			final ImageCycleViewListener listener) {
		pages.clear();
		dots.clear();
		dotGroup.removeAllViews();
		// 8dp in pixels is used as the dot size, with half of it as the margin on each side.
		int dotSize = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < urlList.size(); i++) {
			// Each click listener captures its own copy of the index and reports that one, not the
			// last index of the loop.
			final int position = i;
			ImageView page = new ImageView(getContext());
			page.setScaleType(ImageView.ScaleType.CENTER_CROP);
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onImageClick(position, v);
				}
			});
			// Image loading is left to the listener, which is called once for each page as it is
			// built.
			listener.displayImage(urlList.get(i), page);
			pages.add(page);

			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.setMargins(dotSize / 2, 0, dotSize / 2, 0);
			dotGroup.addView(dot, params);
			dots.add(dot);
		}
		// A new adapter is set on every call, so the pager rebuilds its pages from the refilled
		// lists.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are their own keys, because instantiateItem returns the page view itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = pages.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// This only detaches the view from the pager; the ImageView stays in pages so it
				// can be added again later.
				container.removeView((View) object);
			}
		});
		// Lights the first dot; with no URLs there are no dots and nothing changes.
		showDot(0);
	}

	/** Starts advancing one page every few seconds. */
	public void startImageCycle() {
		// Removing the task first stops a second call from running two loops at once.
		handler.removeCallbacks(cycleTask);
		handler.postDelayed(cycleTask, CYCLE_DELAY);
	}

	/** Stops the auto-advance. */
	public void pushImageCycle() {
		handler.removeCallbacks(cycleTask);
	}

	private void showDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			// Only the dot at the given position gets the focused image, and every other dot is
			// reset.
			dots.get(i).setImageResource(i == position ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
	}
}
