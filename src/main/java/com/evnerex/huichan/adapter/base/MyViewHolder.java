package com.evnerex.huichan.adapter.base;

import android.view.View;

/**
 * Looks a view up in a row. Nothing is cached in the row's tag, which the caller keeps for its
 * own holder.
 */
public class MyViewHolder {

	public static View get(View convertView, int viewId) {
		return convertView.findViewById(viewId);
	}
}
