/*
 * Collects a phone number and password for a third-party (openid) login and either binds it to an
 * existing account or registers a new one, chosen by the "type" extra: "0" binds and "1"
 * registers. initBeforeData copies the openid, openType, nickname and avatar extras into fields
 * that both requests send later. bindAccount validates the inputs and dispatches to one of the two
 * requests. A successful registration stores the phone and closes the screen. A successful bind
 * saves the returned Member, logs into NIM with its user id and token, and then opens
 * NewMainActivity.
 */
package com.evnerex.huichan.login.third;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.evnerex.huichan.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class RegBindAcountNewActivity extends BaseActivity {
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
	@ViewInject(R.id.regBindView)
	private View regBindView;

	@ViewInject(R.id.reg_phone)
	private EditText reg_phone;
	@ViewInject(R.id.reg_passwd)
	private EditText reg_passwd;

	private Dialog progressDialog;
	/**
	 * Filled from intent extras in initBeforeData. bindAccount replaces mobile and password with
	 * the typed values before either request reads them.
	 */
	private String type, openid, openType, mobile, password, nickname, avatar;
	/**
	 * Set only by a successful bind response. synLoginYunXin reads its user id and token, so it
	 * must be assigned before that call.
	 */
	private Member bean;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_reg_bind_acount);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		viewRht.setVisibility(View.INVISIBLE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		openid = intent.getStringExtra("openid");
		openType = intent.getStringExtra("openType");
		mobile = intent.getStringExtra("mobile");
		password = intent.getStringExtra("password");
		nickname = intent.getStringExtra("nickname");
		avatar = intent.getStringExtra("avatar");

		// Any type other than "0" or "1" leaves the title as it is, and bindAccount then sends no
		// request at all.
		if ("0".equals(type)) {
			title.setText("绑定");
		} else if ("1".equals(type)) {
			title.setText("注册");
		}
	}

	@Override
	protected void initEvents() {
		// Tapping the background container hides the soft keyboard.
		regBindView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
			}
		});
	}

	@Override
	protected void initAfterData() {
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
	public void bindAccount(View view) {
		// Re-read on every tap so a retry uses the latest input. The phone is checked before the
		// password, so at most one toast appears.
		mobile = reg_phone.getEditableText().toString();
		password = reg_passwd.getEditableText().toString();

		if (Common.isNullOrEmpty(mobile)) {
			showShortToast("请输入手机号，手机号不能为空！");
		} else if (Common.isNullOrEmpty(password)) {
			showShortToast("请输入密码，密码不能为空！");
		} else {
			if ("0".equals(type)) {
				title.setText("绑定");
				doSnsBind();
			} else if ("1".equals(type)) {
				title.setText("注册");
				doSnsReg();
			}
		}
	}

	/**
	 * 第三方注册
	 */
	private void doSnsReg() {
		progressDialog = ToastUtils.createLoadingDialog(mContext, "注册中...");
		progressDialog.show();
		RequestParams reqParams = new RequestParams();
		String url = baseUrl + "doSnsReg.json";
		reqParams.put("Param1", openid);
		reqParams.put("Param2", openType);
		reqParams.put("Param3", mobile);
		reqParams.put("Param4", password);
		reqParams.put("Param5", nickname);
		reqParams.put("Param6", avatar);
		// ApiKey is the MD5 of a fixed prefix followed by the six values in the same order as
		// Param1 to Param6. In Java a null field is concatenated as the text null.
		String signStr = "YOUR_API_SIGN_KEY" + openid + openType + mobile + password + nickname + avatar;
		reqParams.put("ApiKey", MD5.md5(signStr));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				progressDialog.dismiss();
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");

				// A non-200 status or an empty body only dismisses the dialog. A missing head,
				// status or msg throws into the catch, which shows a generic error toast.
				if (statusCode == 200 && responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							JSONObject head = obj.getJSONObject("head");
							int status = head.getInt("status");
							String msg = head.getString("msg");
							// Status 0 means success; any other status shows the server's msg
							// text.
							if (status == 0) {
								// The phone is stored under the "account" preference and the
								// screen closes; no login happens here.
								SharedPreferenceUtil.putString(mContext, "account", mobile);
								showShortToast("绑定成功，请登录");
								finish();
							} else {
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						showShortToast("发生错误");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				error.printStackTrace();
				showShortToast("发生错误");
			}
		});

	}

	/**
	 * 绑定
	 */
	private void doSnsBind() {
		progressDialog = ToastUtils.createLoadingDialog(mContext, "绑定中...");
		progressDialog.show();
		RequestParams reqParams = new RequestParams();
		String url = baseUrl + "doSnsBind.json";
		reqParams.put("Param1", openid);
		reqParams.put("Param2", openType);
		reqParams.put("Param3", mobile);
		reqParams.put("Param4", password);
		reqParams.put("Param5", nickname);
		reqParams.put("Param6", avatar);
		String signStr = "YOUR_API_SIGN_KEY" + openid + openType + mobile + password + nickname + avatar;
		reqParams.put("ApiKey", MD5.md5(signStr));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				progressDialog.dismiss();

				if (statusCode == 200 && responseBody != null) {
					try {
						if (responseBody.length > 0) {
							JSONObject obj = new JSONObject(new String(responseBody));
							JSONObject head = obj.getJSONObject("head");
							int status = head.getInt("status");
							String msg = head.getString("msg");
							if (status == 0) {
								// The body object is mapped to Member through Gson and written to
								// object.dat. It is saved before the NIM login, so it is stored
								// even if that login later fails.
								JSONObject jsonObject = obj.getJSONObject("body");
								Gson gson = new Gson();
								bean = gson.fromJson(jsonObject.toString(), new TypeToken<Member>() {
								}.getType());
								Common.saveObject("object.dat",bean, mContext);
								synLoginYunXin();
							} else {
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						showShortToast("发生错误");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				error.printStackTrace();
				showShortToast("发生错误");
			}
		});
	}

	/**
	 * Holds the pending NIM login; each of the three callbacks sets it back to null once the login
	 * settles.
	 */
	private AbortableFuture<LoginInfo> loginRequest;
	private void synLoginYunXin() {
		// Uses the member's user id as the NIM account and its yxtoken as the token.
		loginRequest = NIMClient.getService(AuthService.class).login(new LoginInfo(bean.getUserid(), bean.getYxtoken()));
		loginRequest.setCallback(new RequestCallback<LoginInfo>() {
			@Override
			public void onSuccess(LoginInfo param) {
				loginRequest = null;
				progressDialog.dismiss();
				Bundle b = new Bundle();
				b.putString("tab", "tab0");
				// Opens the main screen with tab0 passed under the "tab" key.
				startActivity(NewMainActivity.class, b);
			}

			@Override
			public void onFailed(int code) {
				loginRequest = null;
				progressDialog.dismiss();
				// Both branches show the numeric code; 302 and 404 differ only in the separator
				// before it.
				if (code == 302 || code == 404) {
					showShortToast("登录失败 " + code);
				} else {
					showShortToast("登录失败: " + code);
				}
				// On failure the stored password and autoLogin preferences are removed;
				// onException does the same.
				SharedPreferenceUtil.removeSetting(mContext, "password");
				SharedPreferenceUtil.removeSetting(mContext,"autoLogin");
			}

			@Override
			public void onException(Throwable exception) {
				loginRequest = null;
				progressDialog.dismiss();
				showShortToast("登录失败");
				SharedPreferenceUtil.removeSetting(mContext, "password");
				SharedPreferenceUtil.removeSetting(mContext,"autoLogin");
			}
		});
	}
}
