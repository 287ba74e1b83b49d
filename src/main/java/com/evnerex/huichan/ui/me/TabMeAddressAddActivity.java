/*
 * Lets the user edit the contact name, phone and delivery address kept in a locally saved Member,
 * and sends the changes to the server. onResume fills the three fields from the object saved under
 * object.dat. The confirm button validates them, closes the screen if nothing changed, and
 * otherwise shows a blocking progress dialog and calls loadData. loadData posts the values with an
 * MD5 key, and the HTTP callback turns the response into a Message. The Handler dismisses the
 * dialog, and on success saves the updated Member back to object.dat and closes the screen once
 * the user dismisses the result dialog.
 */
package com.evnerex.huichan.ui.me;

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

public class TabMeAddressAddActivity extends BaseActivity {
    private String data = "";
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.contact_name)
	EditText contact_name;
	@ViewInject(R.id.contact_phone)
	EditText contact_phone;
	@ViewInject(R.id.contact_address)
	EditText contact_address;

	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.search_input)
	View search_input;

	@ViewInject(R.id.btn_confirm)
	Button btn_confirm;

	private ProgressDialog progressDialog;

	private Member member;

	/**
	 * Trimmed field values captured on confirm; loadData sends them, and the Handler copies them
	 * into member only after the server reports success.
	 */
	private String contactuser = "";
	private String contactcall = "";
	private String address = "";

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_address_add);
	}

	@Override
	protected void initBeforeData() {
		title.setText("收货地址设置");
		viewLft.setVisibility(View.VISIBLE);
		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so the fields always show the last saved copy, including one
		// this screen just saved.
		member = (Member) Common.getObject("object.dat", mContext);
		contact_name.setText(member.getContactuser());
		contact_phone.setText(member.getContactcall());
		contact_address.setText(member.getAddress());
	};
	@Override
	protected void initEvents() {
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactuser = contact_name.getText().toString().trim();
				contactcall = contact_phone.getText().toString().trim();
				address = contact_address.getText().toString().trim();
				// Checks run in the order name, phone, address, so only the first empty field gets
				// a toast; the phone check tests only for emptiness, not format.
				if ("".equals(contactuser)) {
					showShortToast("请输入正确的姓名");
				} else if ("".equals(contactcall)) {
					showShortToast("请输入正确的手机号");
					contact_phone.setFocusable(true);
				} else if ("".equals(address)) {
					showShortToast("请输入详细的地址");
					contact_address.setFocusable(true);
				} else if(contactuser.equals(member.getContactuser()) && contactcall.equals(member.getContactcall()) && address.equals(member.getAddress())){
					// Nothing changed, no need to update
					finish();
				} else {
					// Not cancelable, so the user cannot start a second request while one is
					// pending; the Handler dismisses it on every outcome.
					progressDialog = ProgressDialog.show(mContext, "提示",
							"修改中...", true, false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadData();
				}
			}
		});
	}
	@Override
	protected void initAfterData() {
		data = this.getIntent().getStringExtra("data");

	}

	@Override
	public void back(View v) {
		this.finish();
	}

	private void loadData() {		
		// Created on the UI thread, so handleMessage runs there. what 1 means the server returned
		// status 0, 2 means a non-zero status, and -1 means an empty body, a parse error or a
		// transport failure.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				// Only a success updates and persists member, so after a failure the stored copy
				// is unchanged and the fields keep what the user typed.
				if(msg.what==1){
					 member.setContactuser(contactuser);
					 member.setContactcall(contactcall);	
					 member.setAddress(address);
					 Common.saveObject("object.dat", member, mContext);
					 
					 new AlertDialog(mActivity).builder().setTitle("提示").setMsg("修改成功").setCancelable(false).setPositiveButton("关闭", new View.OnClickListener() {
							@Override
							public void onClick(View v){
							finish();
							}
					 }).show();
				
				}else{
					showShortToast("修改失败");
				}
			}
		};

		RequestParams param = new RequestParams();
		String url = getResources().getString(R.string.app_url)
				+ "updateAddress.json";
		String userid = member.getUserid();
		param.put("Param1", userid);
		param.put("Param2", address);
		param.put("Param3", contactuser);
		param.put("Param4", contactcall);

		// The key is the MD5 of a fixed prefix followed by userid, address, contactuser and
		// contactcall, joined without separators in the same order as Param1 to Param4.
		String Apikey = MD5.md5("API_KEY_SALT_PLACEHOLDER" + userid + address
				+ contactuser + contactcall);
		param.put("ApiKey", Apikey);
		AsyncHttpUtil.post(url, param, new AsyncHttpResponseHandler() {
			// A single Message is created for this request, and each path below sends it once.
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Log.i("responseBody", response != null ? new String(response) : "null");
				try {
					// Example: a body like {"head":{"status":0}} yields what 1, and status 3
					// yields 2; a missing status reads as 0, while a missing head throws and
					// yields -1.
					if (response != null && response.length > 0) {
						JSONObject jsonBody = new JSONObject(new String(
								response));
						JSONObject head = jsonBody.getJSONObject("head");
						int status = head.optInt("status");
						if (status == 0) {
							msg.what = 1;
						} else {
							msg.what = 2;
						}
						msg.obj = head.optString("msg");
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// Any HTTP error or network failure becomes -1, so the user sees the same failure
				// toast as for a bad response.
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}
}
