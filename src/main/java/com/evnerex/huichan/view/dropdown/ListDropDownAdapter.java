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
 * Left-aligned choices of a DropDownMenu tab; the checked one is red with a tick. Keeps the list it
 * was given, so rows added to it show after notifyDataSetChanged().
 */
public class ListDropDownAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	private int checkItemPosition = 0;

	public ListDropDownAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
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
				: LayoutInflater.from(context).inflate(R.layout.item_list_drop_down, parent, false));
		text.setText(list.get(position));
		boolean checked = position == checkItemPosition;
		text.setTextColor(context.getResources().getColor(checked ? R.color.drop_down_selected : R.color.drop_down_unselected));
		text.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.drop_down_checked : 0, 0);
		return text;
	}
}
