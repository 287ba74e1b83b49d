package com.evnerex.huichan.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.squareup.picasso.Picasso;

/**
 * The views of one list row, looked up once by id and kept.
 */
public class ViewHolder {

	private final Context mContext;
	private final View mConvertView;
	private final SparseArray<View> mViews = new SparseArray<View>();

	public ViewHolder(Context context, View convertView) {
		this.mContext = context;
		this.mConvertView = convertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public void setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
	}

	/**
	 * Loads the image at url into the ImageView, showing a_image_loding until it arrives; an empty
	 * url (no picture) shows that placeholder.
	 */
	public void setImageResource(int viewId, String url) {
		ImageView view = getView(viewId);
		Picasso.with(mContext).load(url == null || url.isEmpty() ? null : url).placeholder(R.drawable.a_image_loding).into(view);
	}

	public void setTextColor(int viewId, int color) {
		TextView view = getView(viewId);
		view.setTextColor(color);
	}

	public void setTextColorRes(int viewId, int colorResId) {
		TextView view = getView(viewId);
		view.setTextColor(mContext.getResources().getColor(colorResId));
	}

	public void setBackgroundRes(int viewId, int drawableResId) {
		getView(viewId).setBackgroundResource(drawableResId);
	}

	public void setVisible(int viewId, boolean visible) {
		getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
