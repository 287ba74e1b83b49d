/*
 * Runs three flows chosen by the "type" string in the "bundle" extra, which must be present: "reg"
 * checks the two password fields and posts the registration, "pwd" passes the phone to
 * ChangePwdActivity for a result, and "1" forwards the phone with the third-party sign-in fields
 * to RegBindAcountNewActivity. initBeforeData reads the bundle and shapes the form, and commit
 * dispatches on the same type.
 */
package com.evnerex.huichan.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.login.third.RegBindAcountNewActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.evnerex.huichan.util.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 注册 / 找回密码: bundle type "reg" registers phone + password, "pwd" goes on to
 * ChangePwdActivity for that phone, "1" goes on to RegBindAcountNewActivity to register
 * with a third-party sign-in (openid, openType, nickname, avatar).
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * Request code for ChangePwdActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_PWD = 1;

	@ViewInject(R.id.viewLft)
	View viewLft;

	@ViewInject(R.id.title)
	TextView title;

	@ViewInject(R.id.login_phone)
	private EditText login_phone;

	@ViewInject(R.id.login_passwd)
	private EditText login_passwd;

	@ViewInject(R.id.login_passwd_again)
	private EditText login_passwd_again;

	private Dialog progressDialog;

	private String type, openid, openType, nickname, avatar;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_reg);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);

		Bundle bundle = getIntent().getBundleExtra("bundle");
		type = bundle.getString("type");
		openid = bundle.getString("openid");
		openType = bundle.getString("openType");
		nickname = bundle.getString("nickname");
		avatar = bundle.getString("avatar");

		// Only "pwd" gets the recovery title; "reg", "1" and any other value show the register
		// title.
		if ("pwd".equals(type)) {
			title.setText("找回密码");
		} else {
			title.setText("注册");
		}
		// The "pwd" and "1" flows need only the phone, so the password fields are hidden for every
		// type but "reg".
		if (!"reg".equals(type)) {
			login_passwd.setVisibility(View.GONE);
			login_passwd_again.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initEvents() {
	}

	@Override
	protected void initAfterData() {
	}

	@Override
	public void back(View view) {
		finish();
	}

	public void commit(View view) {
		String phone = login_phone.getEditableText().toString();
		// An empty phone is rejected first for every type; no format check is made.
		if (Common.isNullOrEmpty(phone)) {
			showShortToast("手机号码不能为空");
		} else if ("pwd".equals(type)) {
			Bundle bundle = new Bundle();
			bundle.putString("account", phone);
			startActivityFor(ChangePwdActivity.class, bundle, REQUEST_CHANGE_PWD);
		} else if ("1".equals(type)) {
			Intent intent = new Intent(RegisterActivity.this, RegBindAcountNewActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("openid", openid);
			intent.putExtra("openType", openType);
			intent.putExtra("mobile", phone);
			intent.putExtra("nickname", nickname);
			intent.putExtra("avatar", avatar);
			startActivity(intent);
		} else {
			// Every type other than "pwd" and "1", not just "reg", lands here and registers with
			// the password fields.
			String password = login_passwd.getEditableText().toString();
			String passwdAgain = login_passwd_again.getEditableText().toString();
			if (Common.isNullOrEmpty(password)) {
				showShortToast("请输入密码，密码不能为空！");
			} else if (!passwdAgain.equals(password)) {
				showShortToast("2次输入密码不一致");
			} else {
				register(phone, password);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from ChangePwdActivity closes this screen; any other result leaves it
		// open for another try.
		if (requestCode == REQUEST_CHANGE_PWD && resultCode == RESULT_OK) {
			finish();
		}
	}

	private void register(final String phone, String password) {
		progressDialog = ToastUtils.createLoadingDialog(mContext, "注册中...");
		progressDialog.show();
		RequestParams reqParams = new RequestParams();
		String url = baseUrl + "doRegister.json";
		reqParams.put("Param1", phone);
		reqParams.put("Param2", password);
		// The key is the MD5 of a fixed prefix followed by phone then password, so changing either
		// value or their order changes it.
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + phone + password));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				progressDialog.dismiss();
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					JSONObject head = obj.getJSONObject("head");
					int status = head.getInt("status");
					String msg = head.getString("msg");
					// Only head.status decides: 0 stores the phone under "account" and closes, any
					// other value shows head.msg, and a body without that shape shows the generic
					// error.
					if (status == 0) {
						SharedPreferenceUtil.putString(mContext, "account", phone);
						showShortToast("注册成功，请登录");
						finish();
					} else {
						showShortToast(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showShortToast("发生错误");
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Dismissed on both paths so the loading dialog never outlives the request.
				progressDialog.dismiss();
				error.printStackTrace();
				showShortToast("发生错误");
			}
		});
	}
}
