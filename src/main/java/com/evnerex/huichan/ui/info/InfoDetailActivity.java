/*
 * Shows one news item handed over by the list screens. initBeforeData reads the serialized
 * NewsInfo, fills the title, date and body text, and loads the picture with Picasso into an image
 * sized to three tenths of the screen height. initEvents ties a SeekBar to the text size, so the
 * date and body follow its progress in sp. The body's minimum height is worked out with dip2px and
 * getStatusBarHeight, and the latter caches its result in statusBarHeight.
 */
package com.evnerex.huichan.ui.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.model.NewsInfo;
import com.evnerex.huichan.util.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.xutils.view.annotation.ViewInject;

public class InfoDetailActivity extends BaseActivity {
	
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.title)
	TextView title;
	
	@ViewInject(R.id.tv_title)
	TextView tv_title;

	@ViewInject(R.id.tv_date)
	TextView tv_date;
	
	@ViewInject(R.id.item_content)
	TextView item_content;
	
	@ViewInject(R.id.viewLft)
	View viewLft;
	
	@ViewInject(R.id.iv_img)
	ImageView icon;
	
	@ViewInject(R.id.seekBar)
	SeekBar seekBar;
	
	/**
	 * The item being shown, set once from the intent before any view is filled.
	 */
	private NewsInfo item;
	private int contentSize;
	/**
	 * Status bar height in pixels, cached. It stays 0 until getStatusBarHeight finds a positive
	 * value, and later calls then return that value without looking it up again.
	 */
	private int statusBarHeight;
	@Override
	protected void setMainLayout() {
		this.setContentView(R.layout.exhibition_details);
	}

	@Override
	protected void initBeforeData() {
		Bundle bundle = getIntent().getBundleExtra("bundle");
		// The caller must put a NewsInfo under "data" inside a "bundle" extra, because a missing
		// extra leaves bundle null and the lines below then fail.
		item = (NewsInfo)bundle.getSerializable("data");
		
		viewLft.setVisibility(View.VISIBLE);
		// A picture path is prefixed with appHost. With no picture a fixed string is loaded
		// instead, and the error drawable covers any load that fails.
		Picasso.with(mContext)
		.load(item.picture!=null? appHost+item.picture : "2130837505" )
		.placeholder(R.drawable.a_image_loding)
		.error(R.drawable.a_image_loding)
		.into(icon);
		
		title.setText(item.title);
		tv_title.setText(item.title);
		contentSize = 16;
		item_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
		// The minimum height is the screen height minus 15dp and the status bar. For example, at
		// density 3 with a 75 px bar, 1920 - 45 - 75 = 1800 px.
		item_content.setMinHeight(ScreenUtils.getScreenHeight(mContext)-dip2px(this, 15)-getStatusBarHeight(this));
		
		tv_date.setText(item.postTime);
		item_content.setText(item.desp);
		
		// The width fills the parent and the height is 3/10 of the screen, so 1920 px gives 576
		// px. The integer multiply runs before the divide.
		LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, this.getScreenHeight(mActivity)*3/10);
		icon.setLayoutParams(cParams);
		Log.i("icon ",""+icon);
		
		// The range is 0..30 sp with the thumb at 15, while the body starts at 16 sp until the bar
		// is first moved.
		seekBar.setMax(30);
		seekBar.setProgress(15);
		
	}
	
	
	@Override
	protected void initEvents() {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.i("seekBar 3", seekBar.getProgress()+"");
				tv_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, seekBar.getProgress());
				item_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.i("seekBar 1", seekBar.getProgress()+"");
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.i("seekBar 2", seekBar.getProgress()+"");
				// The size is applied on every change and again on release. At progress 0 the text
				// size is 0.
				tv_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, seekBar.getProgress());
				item_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, seekBar.getProgress());
			}
		});
	}
	@Override
	protected void initAfterData() {
		
	}
	
	

	/**
	 * 返回
	 */
	@Override
	public void back(View v)
	{
		this.finish();
	}

	/**
	 * 以dip为单位 将数值转化为PX
	 * 
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public int dip2px(Context context, float dipValue) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float scale = dm.density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 15dp at density
		// 2.75 gives 41.25 + 0.5 = 41.75, which becomes 41.
		return (int) (dipValue * scale + 0.5f);
	}
	
	public int getStatusBarHeight(Context context) {
		/**
		 * 获取状态栏高度——方法1
		 * */
		if (statusBarHeight <= 0) {
			Rect frame = new Rect();
			((Activity) context).getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			// frame.top can read 0, for example before the window has been laid out, and the
			// second lookup runs only in that case.
			statusBarHeight = frame.top;
		}
		/**
		 * 获取状态栏高度——方法2
		 * */
		if (statusBarHeight <= 0) {
			try {
				// Reads the platform's status_bar_height dimension id by reflection. Any exception
				// is printed and leaves the height at 0.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int statusBarId = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources()
						.getDimensionPixelSize(statusBarId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}
}
