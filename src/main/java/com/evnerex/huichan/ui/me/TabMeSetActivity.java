/*
 * Settings screen with three actions: choose a font scale, open the password screen, and log out.
 * The font choice is stored as a decimal string under pref "font", and fontIndex maps that string
 * back to a name for the label and the dialog.
 */
package com.evnerex.huichan.ui.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.util.SharedPreferenceUtil;

import org.xutils.view.annotation.ViewInject;

/**
 * 设置: font size (pref "font", read by every screen), change password, log out.
 */
public class TabMeSetActivity extends BaseActivity {

	/**
	 * Parallel arrays: FONT_NAMES[i] is the label for FONT_SCALES[i], so the two must keep the
	 * same length and order.
	 */
	private static final String[] FONT_NAMES = {"小", "标准", "大", "特大"};
	private static final String[] FONT_SCALES = {"0.85", "1.0", "1.15", "1.3"};

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.rl_change_font)
	View rl_change_font;
	@ViewInject(R.id.tv_change_font)
	TextView tv_change_font;
	@ViewInject(R.id.rl_change_passwd)
	View rl_change_passwd;
	@ViewInject(R.id.btn_logout)
	View btn_logout;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_set);
	}

	@Override
	protected void initBeforeData() {
		title.setText("设置");
		viewLft.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initEvents() {
		rl_change_font.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens with the stored scale already checked, found through fontIndex.
				new AlertDialog.Builder(mContext).setTitle("字体大小").setSingleChoiceItems(FONT_NAMES, fontIndex(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stores the scale string itself, for example "1.15" when 大 (which
								// = 2) is chosen.
								SharedPreferenceUtil.putString(mContext, "font", FONT_SCALES[which]);
								tv_change_font.setText(FONT_NAMES[which]);
								dialog.dismiss();
							}
						}).show();
			}
		});
		rl_change_passwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(TabMeUpdatePwdActivity.class);
			}
		});
		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out first, then closes this screen.
				onLogout();
				finish();
			}
		});
	}

	@Override
	protected void initAfterData() {
		tv_change_font.setText(FONT_NAMES[fontIndex()]);
	}

	/** The entry of FONT_SCALES that pref "font" holds; 标准 when none does. */
	private int fontIndex() {
		// Compares strings exactly: "1.15" gives 2, while null, or a value like "1", matches
		// nothing and falls back to 1 (标准).
		String font = SharedPreferenceUtil.getString(mContext, "font");
		for (int i = 0; i < FONT_SCALES.length; i++) {
			if (FONT_SCALES[i].equals(font)) {
				return i;
			}
		}
		return 1;
	}

	@Override
	public void back(View view) {
		finish();
	}
}
