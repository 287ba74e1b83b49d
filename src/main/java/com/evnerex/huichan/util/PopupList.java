package com.evnerex.huichan.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A small menu over a view, opened by a long press: the items side by side on a dark bar, an
 * indicator below. init is called from inside the long press, and the caller sets the indicator
 * after it, so the menu shows once the press has been handled. A tap on an item closes it and
 * reports the item's index.
 */
public class PopupList {

	public interface OnPopupListClickListener {
		void onPopupListClick(View contextView, int contextPosition, int position);
	}

	private Context mContext;
	private View mAnchor;
	private List<String> mItems;
	private OnPopupListClickListener mListener;
	private View mIndicator;
	private int mIndicatorWidth;
	private int mIndicatorHeight;
	private PopupWindow mPopupWindow;

	public void init(Context context, View anchor, List<String> items, OnPopupListClickListener listener) {
		this.mContext = context;
		this.mAnchor = anchor;
		this.mItems = items;
		this.mListener = listener;
		anchor.post(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	public void setIndicatorView(View indicator) {
		this.mIndicator = indicator;
	}

	public void setIndicatorSize(int widthPx, int heightPx) {
		this.mIndicatorWidth = widthPx;
		this.mIndicatorHeight = heightPx;
	}

	private void show() {
		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout bar = new LinearLayout(mContext);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(Color.parseColor("#424242"));
		int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		for (int i = 0; i < mItems.size(); i++) {
			final int position = i;
			TextView item = new TextView(mContext);
			item.setText(mItems.get(i));
			item.setTextColor(Color.WHITE);
			item.setPadding(padding * 2, padding, padding * 2, padding);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					// the pressed row is not known here: -1
					mListener.onPopupListClick(mAnchor, -1, position);
				}
			});
			bar.addView(item);
		}
		content.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (mIndicator != null) {
			content.addView(mIndicator, new LinearLayout.LayoutParams(
					mIndicatorWidth > 0 ? mIndicatorWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
					mIndicatorHeight > 0 ? mIndicatorHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
	}
}
