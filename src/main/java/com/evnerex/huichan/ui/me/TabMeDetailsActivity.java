/*
 * Shows the logged-in member's nickname, phone, age, email and description, read from object.dat.
 * Tapping a row opens TabMeUpdateinfoActivity with an int "key" that names the field to edit.
 */
package com.evnerex.huichan.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.Common;

import org.xutils.view.annotation.ViewInject;

/**
 * 个人资料：昵称、手机号、年龄、邮箱、个人说明，点击一项进入修改
 */
public class TabMeDetailsActivity extends BaseActivity {
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.rel_nick)
	View rel_nick;
	@ViewInject(R.id.rel_phone)
	View rel_phone;
	@ViewInject(R.id.rel_age)
	View rel_age;
	@ViewInject(R.id.rel_person)
	View rel_person;
	@ViewInject(R.id.tv_nick)
	TextView tv_nick;
	@ViewInject(R.id.tv_phone)
	TextView tv_phone;
	@ViewInject(R.id.tv_age)
	TextView tv_age;
	@ViewInject(R.id.tv_email)
	TextView tv_email;
	@ViewInject(R.id.tv_person)
	TextView tv_person;
	/**
	 * Reloaded in onResume, not kept across visits.
	 */
	private Member member;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_detail);
	}

	@Override
	protected void initBeforeData() {
		title.setText("个人资料");
		viewLft.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading the saved member again on each resume makes an edit saved in
		// TabMeUpdateinfoActivity show when the user comes back.
		member = (Member) Common.getObject("object.dat", mContext);
		tv_nick.setText(member.getNickname());
		tv_phone.setText(member.getPhone());
		tv_age.setText(member.getAge());
		tv_email.setText(member.getEmail());
		tv_person.setText(member.getDesc());
	}

	@Override
	protected void initEvents() {
		// TabMeUpdateinfoActivity 的 key：0 昵称，1 手机号，4 年龄，5 邮箱，6 个人说明
		update(rel_nick, 0);
		update(rel_phone, 1);
		update(rel_age, 4);
		update(tv_email, 5);
		update(rel_person, 6);
	}

	/**
	 * Each row gets its own listener, and the key it captures is sent as the "key" extra.
	 */
	private void update(View row, final int key) {
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("key", key);
				startActivity(TabMeUpdateinfoActivity.class, b);
			}
		});
	}

	/**
	 * No data to load here; onResume fills the fields.
	 */
	@Override
	protected void initAfterData() {
	}

	@Override
	public void back(View view) {
		finish();
	}
}
