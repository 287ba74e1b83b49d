package com.evnerex.huichan.view.dropdown;

import android.content.Context;
import android.widget.TextView;

import com.evnerex.huichan.R;

import java.util.List;

/**
 * Left-aligned choices of a DropDownMenu tab; the checked one is red with a tick. Keeps the list it
 * was given, so rows added to it show after notifyDataSetChanged().
 */
public class ListDropDownAdapter extends GirdDropDownAdapter {

	public ListDropDownAdapter(Context context, List<String> list) {
		super(context, list, R.layout.item_list_drop_down);
	}

	@Override
	protected void showChecked(TextView text, boolean checked) {
		text.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.drop_down_checked : 0, 0);
	}
}
