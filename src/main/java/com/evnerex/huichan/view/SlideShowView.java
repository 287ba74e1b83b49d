package com.evnerex.huichan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evnerex.huichan.view.listener.SlideShowViewListener;

/**
 * A plain container in the detail headers; no code feeds it pages (ImageCycleView shows the pictures),
 * so it is its own single page: a tap on it reports position 0.
 */
public class SlideShowView extends FrameLayout {

	private SlideShowViewListener onPageClickListener;

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onPageClickListener != null) {
					onPageClickListener.onClick(0);
				}
			}
		});
	}

	public void setOnPageClickListener(SlideShowViewListener listener) {
		this.onPageClickListener = listener;
	}
}
