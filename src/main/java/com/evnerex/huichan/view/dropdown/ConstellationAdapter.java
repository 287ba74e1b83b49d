package com.evnerex.huichan.view.dropdown;

import android.content.Context;
import android.widget.TextView;

import com.evnerex.huichan.R;

import java.util.List;

/**
 * Cells of the choice grid in custom_layout; the checked one is red on pink.
 */
public class ConstellationAdapter extends GirdDropDownAdapter {

	public ConstellationAdapter(Context context, List<String> list) {
		super(context, list, R.layout.item_constellation_layout);
	}

	@Override
	protected void showChecked(TextView text, boolean checked) {
		text.setBackgroundColor(context.getResources().getColor(checked ? R.color.pink_light : R.color.gray_dark));
	}
}
