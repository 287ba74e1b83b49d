/*
 * Lets a user set a new login password for an account handed over by the launching intent, then
 * sends the result back toward the login screen. initBeforeData reads that account from the
 * "bundle" extra, and changeData later uses it both in the request and when saving it to
 * preferences, so it must run before changeData. changePwd checks the two fields and only then
 * calls changeData, which posts account, password and type "1" with an MD5 signature. On server
 * status 0 it opens LoginActivity and finishes with RESULT_OK.
 */
package com.evnerex.huichan.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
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
 * 修改登录密码
 */
public class ChangePwdActivity extends BaseActivity{

	@ViewInject(R.id.viewLft)
	View viewLft;

	@ViewInject(R.id.viewRht)
	View viewRht;

	@ViewInject(R.id.opt)
	View opt;

	@ViewInject(R.id.back)
	View back;

	@ViewInject(R.id.login_passwd)
	private EditText login_passwd;

	@ViewInject(R.id.search_input)
	View search_input;

	@ViewInject(R.id.login_passwd_again)
	private EditText login_passwd_again;

	private Dialog progressDialog;

	@ViewInject(R.id.title)
	TextView title;

	@ViewInject(R.id.loginScroll)
	private View loginScroll;

	private String account;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_change_pwd);		
	}

	@Override
	protected void initBeforeData() {
		title.setText("修改登录密码");
		viewLft.setVisibility(View.VISIBLE);
		viewRht.setVisibility(View.INVISIBLE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);

		// getBundleExtra gives null when no "bundle" extra was sent, so the next line throws;
		// callers must always supply it with an "account" string.
		Bundle bundle=getIntent().getBundleExtra("bundle");
		account=bundle.getString("account");
	}

	@Override
	protected void initEvents() {
		login_passwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		// Tapping the scroll background dismisses the soft keyboard.
		loginScroll.setOnClickListener(new View.OnClickListener() {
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

	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * Takes a View so it can serve as a click handler; nothing is sent unless both fields pass the
	 * checks below.
	 */
	public void changePwd(View view){

		String password=login_passwd.getEditableText().toString();
		String passwd_again=login_passwd_again.getEditableText().toString();

		// The empty check comes first, so two blank fields report "empty" rather than "match";
		// "abc" against "abd" reaches the mismatch toast.
		if(Common.isNullOrEmpty(password)){
			showShortToast("请输入密码，密码不能为空！");
		}else if(!passwd_again.equals(password)){
			showShortToast("2次输入密码不一致");
		}else {
			changeData();
		}
	}
	private void changeData(){
		// Kept in a field so the async callbacks below can dismiss it.
		progressDialog=ToastUtils.createLoadingDialog(mContext, "修改中...");   
		progressDialog.show();
		RequestParams reqParams = new RequestParams();
		String url = baseUrl+"doSetPassword.json";
		// Re-read from the field at send time, so the value signed and sent is whatever the field
		// holds now.
		String password=login_passwd.getEditableText().toString();

		// 三个参数是 用户账号 密码 密码类型（默认为1）
		reqParams.put("Param1", account);
		reqParams.put("Param2", password);
		reqParams.put("Param3", "1");
		// The signature joins a fixed prefix, account, password and "1" in the same order as the
		// params; for account "a" and password "p" it hashes prefix+"ap1", so changing any
		// parameter means changing this string too.
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER"+account+password+"1"));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// Dismissed before any checks, so every outcome of this callback clears the
				// loading dialog.
				progressDialog.dismiss();

				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				// A non-200 status, a null body or an empty body shows no message at all.
				if(statusCode == 200 && responseBody != null){

					try {
						
						if(responseBody.length > 0){
							JSONObject obj = new JSONObject(new String(responseBody));
							// Expects {"head":{"status":int,"msg":string}}; a missing key throws
							// and lands in the catch below.
							JSONObject head = obj.getJSONObject("head");
							int status = head.getInt("status");
							String msg = head.getString("msg");
							
							if (status == 0) {
								// 提示用户
								SharedPreferenceUtil.putString(mContext, "account", account);	
								showShortToast("修改成功，请登录");
								// Not cancelable, so the user can leave only through the button.
								new AlertDialog(mContext).builder().setTitle("修改成功").setMsg("修改成功，请重新登录").setCancelable(false)
										.setPositiveButton("去登录", new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												Intent login = new Intent(mContext, LoginActivity.class);
												login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												mContext.startActivity(login);

												Intent result = new Intent();
												result.putExtra("str1", "str");
												// Result is set before finish so the caller's
												// onActivityResult sees RESULT_OK.
												setResult(RESULT_OK, result);



												finish();
											}
										}).show();
							} else {
								showShortToast(msg);
							}	
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						showShortToast("发生错误");
					}
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				error.printStackTrace();
				showShortToast("发生错误");
			}
		});
	}
}
