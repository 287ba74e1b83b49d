/*
 * Builds a full-width popup that holds a grid of text choices, filled by ItemAdapter, with taps
 * passed straight to the caller's listener. The adapter paints one position red and the rest dark
 * grey, and callers reach it through getAdapter to move that mark. Each dismiss sets the activity
 * window's alpha back to fully opaque.
 */
package com.evnerex.huichan.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnerex.huichan.R;

import java.util.List;

/**
 * The drop-down of a filter tab: a grid of choices with the checked one highlighted. A tap runs the
 * caller's listener (which closes the popup); closing restores the window alpha the caller may have dimmed.
 */
public class CustomPopupWindowView extends PopupWindow {

	private ItemAdapter adapter;

	public CustomPopupWindowView(final Activity activity, AdapterView.OnItemClickListener listener, List<String> items) {
		// The content view is inflated before super runs, so getContentView already returns it in
		// the lines below; true makes the popup focusable.
		super(LayoutInflater.from(activity).inflate(R.layout.popup_window_view, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		adapter = new ItemAdapter(activity, items);
		GridView gridView = (GridView) getContentView().findViewById(R.id.popup_gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(listener);
		setOutsideTouchable(true);
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Alpha 1.0 is fully opaque; it is set on every dismiss, whether or not the window
				// was dimmed.
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1.0f;
				activity.getWindow().setAttributes(lp);
			}
		});
	}

	public ItemAdapter getAdapter() {
		return adapter;
	}

	public static class ItemAdapter extends BaseAdapter {

		private static final int CHECKED_COLOR = 0xFFC62828;
		private static final int NORMAL_COLOR = 0xFF333333;

		private final Activity activity;
		private final List<String> items;
		/**
		 * Starts at 0, so the first choice shows as checked until setCheckItem is called; a
		 * position outside the list checks none.
		 */
		private int checkItem;

		ItemAdapter(Activity activity, List<String> items) {
			this.activity = activity;
			this.items = items;
		}

		public void setCheckItem(int position) {
			checkItem = position;
			// Redraws the grid so the new check colour shows at once.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as it is; the item layout's root must be a TextView for
			// this cast.
			TextView textView = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(R.layout.popup_window_view_item, parent, false));
			textView.setText(items.get(position));
			// The colour is set on every bind, so a recycled cell never keeps the check colour of
			// the position it showed before.
			textView.setTextColor(position == checkItem ? CHECKED_COLOR : NORMAL_COLOR);
			return textView;
		}
	}
}
