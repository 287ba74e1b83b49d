package com.evnerex.huichan.adapter.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;

import com.evnerex.huichan.R;

import java.util.List;

/**
 * Base of the list adapters: one row layout, a ViewHolder kept as each row's tag, and
 * convert(holder, item) to fill a row. It keeps the very list it was given, so callers change
 * that list and then call notifyDataSetChanged().
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected String appHost;
	protected String appUrl;
	private List<T> mDatas;
	private int mItemLayoutId;

	public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = datas;
		this.mItemLayoutId = itemLayoutId;
		this.appHost = context.getResources().getString(R.string.app_host);
		this.appUrl = context.getResources().getString(R.string.app_url);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mItemLayoutId, parent, false);
			holder = new ViewHolder(mContext, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convert(holder, getItem(position));
		return convertView;
	}

	public abstract void convert(ViewHolder holder, T item);

	/**
	 * 隐藏键盘
	 */
	protected void hideKeyBoard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
