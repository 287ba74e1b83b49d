/*
 * Lets the logged-in member change their password. onResume reloads the stored Member from
 * "object.dat". The confirm button validates the three fields and shows a blocking spinner, then
 * loadData posts the user id, old password and new password to modifyPwd.json with an MD5
 * signature. The HTTP callbacks turn the reply into a Message code for a Handler created in
 * loadData. That Handler closes the spinner, then either shows a success dialog that finishes the
 * activity or shows a failure toast.
 */
package com.evnerex.huichan.ui.me;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class TabMeUpdatePwdActivity extends BaseActivity{

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input)
	View search_input;
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.btn_confirm)
	Button btn_confirm;
	@ViewInject(R.id.pwd)
	EditText pwd;
	@ViewInject(R.id.pwd_new)
	EditText pwd_new;
	@ViewInject(R.id.pwd_new_again)
	EditText pwd_new_again;
	private ProgressDialog progressDialog;
	/**
	 * Filled from the "data" intent extra in initAfterData; no other method here reads it.
	 */
	private String data = "";
	private Member member;
	/**
	 * The three password fields are overwritten on every confirm click, and loadData reads them
	 * both for the request parameters and for the signature.
	 */
	private String passwd = "";
	private String passwdNew = "";
	private String passwdNewAgain = "";

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_update_pwd);
	}

	@Override
	protected void initBeforeData() {
		title.setText("密码修改");
		viewLft.setVisibility(View.VISIBLE);
		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so loadData always signs with the user id currently saved in
		// "object.dat". Android calls onResume before the user can tap the button.
		member = (Member) Common.getObject("object.dat", mContext);
	}

	@Override
	protected void initEvents() {
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means a field holding only spaces counts as empty and is rejected
				// below.
				passwd = pwd.getText().toString().trim();
				passwdNew = pwd_new.getText().toString().trim();
				passwdNewAgain = pwd_new_again.getText().toString().trim();
				if("".equals(passwd)){
					showShortToast("请输入原密码");
				}
				else if("".equals(passwdNew)){
					showShortToast("请输入新密码");
				}
				else if(!passwdNewAgain.equals(passwdNew)){
					showShortToast("新密码2次输入不一致");
				}
				else{
					// Indeterminate and not cancelable, so the spinner stays until the Handler in
					// loadData dismisses it.
					progressDialog = ProgressDialog.show(mContext, "提示", "修改中...", true,
							false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadData();
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		data = getIntent().getStringExtra("data");
	}

	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * 网络请求修改密码
	 */
	@SuppressLint("HandlerLeak")
	@SuppressWarnings("deprecation")
	private void loadData(){
		// Created on the UI thread, so handleMessage runs there. Code 1 means success; code 2
		// (server rejected) and -1 (empty body, bad JSON or network failure) both lead to the same
		// failure toast. msg.obj is filled but never read.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if (msg.what == 1) {
					new AlertDialog(mActivity).builder().setTitle("提示")
							.setMsg("修改成功")
							.setCancelable(false)
							.setPositiveButton("关闭",new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									finish();
								}
							}).show();
				}
				else{
					showShortToast("修改失败");
				}
			}
		};
		RequestParams reqParams = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+"modifyPwd.json";
		String userid=member.getUserid();
		reqParams.put("Param1",userid);
		reqParams.put("Param2",passwd);
		reqParams.put("Param3",passwdNew);
		// The signature is the MD5 of a fixed prefix followed by user id, old password and new
		// password, joined with no separator. For user "7", old "a" and new "b", the hashed string
		// is the prefix plus "7ab", so the server must build it in the same order.
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT"+userid+passwd+passwdNew));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler(){
			// One Message per request, filled by whichever callback fires.
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] header,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				try {
					if(responseBody!=null&&responseBody.length>0){
						JSONObject jo = new JSONObject(new String(responseBody));
						JSONObject joHead = jo.getJSONObject("head");
						int status = joHead.optInt("status");
						// optInt returns 0 when "status" is absent, so a head without status also
						// counts as success.
						if(status==0){
							msg.what = 1;
						}
						else{
							msg.what = 2;
						}
						msg.obj = joHead.optString("msg");
						handler.sendMessage(msg);
					} else {
						msg.what = -1;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] header,
					byte[] responseBody, Throwable error) {
				Log.i("responseBody", statusCode+" "+error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}
}
