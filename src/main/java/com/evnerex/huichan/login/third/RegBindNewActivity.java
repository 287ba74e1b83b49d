/*
 * Lets the user choose between binding a third-party login to an existing account and registering
 * a new one. initAfterData copies openid, openType, nickname and avatar from the "bundle" extra.
 * bind forwards these values to RegBindAcountNewActivity with type "0", and regNew forwards them
 * to RegisterActivity with type "1".
 */
package com.evnerex.huichan.login.third;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.login.RegisterActivity;

import org.xutils.view.annotation.ViewInject;

public class RegBindNewActivity extends BaseActivity {
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.back)
	View back;

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewRht)
	View viewRht;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input)
	View search_input;

	private String openid, openType, mobile, password, nickname, avatar;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_reg_bind);
	}

	@Override
	protected void initBeforeData() {
		title.setText("请选择");
		viewLft.setVisibility(View.VISIBLE);
		viewRht.setVisibility(View.INVISIBLE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);

	}

	@Override
	protected void initEvents() {
	}

	@Override
	protected void initAfterData() {
		initData();
	}

	private void initData() {
		// Each line fetches the "bundle" extra again. If the launching intent lacks it,
		// getBundleExtra returns null and these reads throw.
		openid = getIntent().getBundleExtra("bundle").getString("openid");
		openType = getIntent().getBundleExtra("bundle").getString("openType");
		nickname = getIntent().getBundleExtra("bundle").getString("nickname");
		avatar = getIntent().getBundleExtra("bundle").getString("avatar");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * 绑定账号
	 */
	public void bind(View view) {
		// Values go directly onto the intent as extras, which matches the getStringExtra reads in
		// RegBindAcountNewActivity. There, type "0" selects the bind request.
		Intent intent = new Intent();
		intent.setClass(RegBindNewActivity.this,
				RegBindAcountNewActivity.class);
		Bundle data = new Bundle();
		data.putString("type", "0");
		data.putString("openid", openid);
		data.putString("openType", openType);
		data.putString("mobile", mobile);
		data.putString("password", password);
		data.putString("nickname", nickname);
		data.putString("avatar", avatar);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * 注册
	 */
	public void regNew(View view) {
		// Type "1" marks registration. The same keys as in bind are passed to RegisterActivity
		// through BaseActivity's startActivity helper.
		Bundle b = new Bundle();
		b.putString("type", "1");
		b.putString("openid", openid);
		b.putString("openType", openType);
		b.putString("mobile", mobile);
		b.putString("password", password);
		b.putString("nickname", nickname);
		b.putString("avatar", avatar);
		startActivity(RegisterActivity.class, b);
	}
}
