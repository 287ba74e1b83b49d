package com.evnerex.huichan.view.dropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnerex.huichan.R;

import java.util.List;

/**
 * Centred choices of a DropDownMenu tab; the checked one is red on a light background.
 */
public class GirdDropDownAdapter extends BaseAdapter {

	protected Context context;
	private List<String> list;
	private int layoutId;
	private int checkItemPosition = 0;

	public GirdDropDownAdapter(Context context, List<String> list) {
		this(context, list, R.layout.item_default_drop_down);
	}

	/** Keeps the list it was given, so rows added to it show after notifyDataSetChanged(). */
	protected GirdDropDownAdapter(Context context, List<String> list, int layoutId) {
		this.context = context;
		this.list = list;
		this.layoutId = layoutId;
	}

	public void setCheckItem(int position) {
		checkItemPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layoutId, parent, false));
		text.setText(list.get(position));
		boolean checked = position == checkItemPosition;
		text.setTextColor(context.getResources().getColor(checked ? R.color.drop_down_selected : R.color.drop_down_unselected));
		showChecked(text, checked);
		return text;
	}

	/** Marks the checked choice beyond its red text: here a light background. */
	protected void showChecked(TextView text, boolean checked) {
		text.setBackgroundColor(checked ? 0xFFF4F4F4 : 0xFFFFFFFF);
	}
}
