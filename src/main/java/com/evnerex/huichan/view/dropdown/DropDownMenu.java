/*
 * Lays out a tab bar, a one-pixel underline and a container that stacks, from bottom to top, the
 * caller's content, a translucent mask and a frame with one popup view per tab.
 * current_tab_position records which menu is open: switchMenu compares it with the tapped index to
 * open, swap or close, and closeMenu resets it to -1. Tab i opens popup child i, so there must be
 * one popup view for each tab text, in the same order. setDropDownMenu has to run before any tab
 * is tapped or closeMenu is called, because it creates the mask and the popup frame.
 */
package com.evnerex.huichan.view.dropdown;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerex.huichan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of filter tabs over a content view. Tapping a tab drops its menu view down over the
 * content behind a mask; tapping the same tab or the mask, or closeMenu(), puts it away.
 */
public class DropDownMenu extends LinearLayout {

	private LinearLayout tabMenuView;
	private FrameLayout containerView;
	private FrameLayout popupMenuViews;
	private View maskView;
	private List<TextView> tabs = new ArrayList<TextView>();

	// -1: no menu open
	private int current_tab_position = -1;

	private int dividerColor;
	private int textSelectedColor;
	private int textUnselectedColor;
	private int maskColor;
	private float menuTextSize;
	private int menuSelectedIcon;
	private int menuUnselectedIcon;

	public DropDownMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		// Each attribute falls back to the default beside it when the layout leaves it unset; the
		// array is recycled once all of them are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownMenu);
		int underlineColor = a.getColor(R.styleable.DropDownMenu_ddunderlineColor, 0xFFDDDDDD);
		dividerColor = a.getColor(R.styleable.DropDownMenu_dddividerColor, 0xFFDDDDDD);
		textSelectedColor = a.getColor(R.styleable.DropDownMenu_ddtextSelectedColor, 0xFFC62828);
		textUnselectedColor = a.getColor(R.styleable.DropDownMenu_ddtextUnselectedColor, 0xFF333333);
		int menuBackgroundColor = a.getColor(R.styleable.DropDownMenu_ddmenuBackgroundColor, 0xFFFFFFFF);
		maskColor = a.getColor(R.styleable.DropDownMenu_ddmaskColor, 0x88000000);
		// The size is read in pixels and later applied with COMPLEX_UNIT_PX, so the 14dp default
		// is converted only once.
		menuTextSize = a.getDimension(R.styleable.DropDownMenu_ddmenuTextSize, dp(14));
		menuSelectedIcon = a.getResourceId(R.styleable.DropDownMenu_ddmenuSelectedIcon, R.drawable.drop_down_selected_icon);
		menuUnselectedIcon = a.getResourceId(R.styleable.DropDownMenu_ddmenuUnselectedIcon, R.drawable.drop_down_unselected_icon);
		a.recycle();

		tabMenuView = new LinearLayout(context);
		tabMenuView.setOrientation(HORIZONTAL);
		tabMenuView.setBackgroundColor(menuBackgroundColor);
		addView(tabMenuView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

		View underline = new View(context);
		underline.setBackgroundColor(underlineColor);
		addView(underline, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

		containerView = new FrameLayout(context);
		// The container takes the height left under the tab bar and underline, so the mask and
		// menus cover the content but never the tabs.
		addView(containerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * One tab per text, each opening the popup view at the same index; contentView lies under them.
	 */
	public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
		for (int i = 0; i < tabTexts.size(); i++) {
			addTab(tabTexts.get(i), i);
		}
		// Index 0 puts the content at the bottom of the frame, under the mask at index 1 and the
		// menus at index 2, which draw above it.
		containerView.addView(contentView, 0);

		maskView = new View(getContext());
		maskView.setBackgroundColor(maskColor);
		maskView.setVisibility(GONE);
		maskView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
		containerView.addView(maskView, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		popupMenuViews = new FrameLayout(getContext());
		popupMenuViews.setVisibility(GONE);
		// The menu frame wraps its height, so an open menu covers only the top of the content and
		// the mask shows below it.
		containerView.addView(popupMenuViews, 2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		for (View popupView : popupViews) {
			// Every popup view starts hidden; switchMenu shows only the child at the open index.
			popupView.setVisibility(GONE);
			popupMenuViews.addView(popupView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private void addTab(String text, final int index) {
		// Dividers go only between tabs, so 3 tabs get 2 dividers; a tab's index in the tabs list
		// therefore differs from its child index in the bar.
		if (index > 0) {
			View divider = new View(getContext());
			divider.setBackgroundColor(dividerColor);
			LayoutParams lp = new LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT);
			lp.topMargin = dp(10);
			lp.bottomMargin = dp(10);
			tabMenuView.addView(divider, lp);
		}
		TextView tab = new TextView(getContext());
		tab.setSingleLine();
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);
		tab.setTextColor(textUnselectedColor);
		tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, menuUnselectedIcon, 0);
		tab.setCompoundDrawablePadding(dp(4));
		tab.setText(text);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu(index);
			}
		});
		// Zero width with weight 1 shares the bar's width evenly among the tabs, however long
		// their text is.
		tabMenuView.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		tabs.add(tab);
	}

	/** Sets the text of the open tab. */
	public void setTabText(String text) {
		// With no menu open the text is dropped.
		if (current_tab_position != -1) {
			tabs.get(current_tab_position).setText(text);
		}
	}

	public boolean isShowing() {
		return current_tab_position != -1;
	}

	public void closeMenu() {
		// When no menu is open this does nothing, so repeated calls and mask taps have no effect.
		if (current_tab_position != -1) {
			select(current_tab_position, false);
			// The open child is hidden along with the frame, so the next open shows only the child
			// it asks for.
			popupMenuViews.getChildAt(current_tab_position).setVisibility(GONE);
			popupMenuViews.setVisibility(GONE);
			popupMenuViews.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_out));
			maskView.setVisibility(GONE);
			maskView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_out));
			current_tab_position = -1;
		}
	}

	private void switchMenu(int index) {
		// Tapping the tab that is already open closes its menu.
		if (current_tab_position == index) {
			closeMenu();
			return;
		}
		// From closed, the frame and mask appear with their enter animations; when moving between
		// tabs they stay up and only the old tab is reset. Example: with tab 0 open, a tap on tab
		// 2 turns tab 0 unselected, hides child 0, shows child 2 and sets the position to 2.
		if (current_tab_position == -1) {
			popupMenuViews.setVisibility(VISIBLE);
			popupMenuViews.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_in));
			maskView.setVisibility(VISIBLE);
			maskView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_in));
		} else {
			select(current_tab_position, false);
			popupMenuViews.getChildAt(current_tab_position).setVisibility(GONE);
		}
		popupMenuViews.getChildAt(index).setVisibility(VISIBLE);
		select(index, true);
		current_tab_position = index;
	}

	private void select(int index, boolean selected) {
		TextView tab = tabs.get(index);
		tab.setTextColor(selected ? textSelectedColor : textUnselectedColor);
		tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? menuSelectedIcon : menuUnselectedIcon, 0);
	}

	/**
	 * Converts dp to whole pixels, dropping any fraction; at density 2, dp(40) is 80 and dp(1) is
	 * 2.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
