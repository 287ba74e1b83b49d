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
 * Cells of the choice grid in custom_layout; the checked one is red on pink.
 */
public class ConstellationAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	private int checkItemPosition = 0;

	public ConstellationAdapter(Context context, List<String> list) {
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
				: LayoutInflater.from(context).inflate(R.layout.item_constellation_layout, parent, false));
		text.setText(list.get(position));
		boolean checked = position == checkItemPosition;
		text.setTextColor(context.getResources().getColor(checked ? R.color.drop_down_selected : R.color.drop_down_unselected));
		text.setBackgroundColor(context.getResources().getColor(checked ? R.color.pink_light : R.color.gray_dark));
		return text;
	}
}
