/*
 * Edits a single profile field of the stored Member, chosen by the integer "key" in the "bundle"
 * extra: 0 nickname, 1 phone, 4 age, 5 email, 6 personal description. Key 6 uses the update_person
 * field and every other key uses update_content. initAfterData sets the title, the visible field,
 * its starting text and its input type. Confirm posts user id, key and new value to
 * updateUserinfo.json. On success the Handler writes the value into the Member and saves it back
 * to "object.dat". dispatchTouchEvent hides the keyboard on outside taps and refills an emptied
 * field from the stored Member.
 */
package com.evnerex.huichan.ui.me;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

/**
 * 
 * 个人基本资料修改
 * 
 */
@SuppressLint("NewApi") public class TabMeUpdateinfoActivity extends BaseActivity {
	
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
	@ViewInject(R.id.update_content)
	EditText update_content;
	@ViewInject(R.id.update_person)
	EditText update_person;
	private ProgressDialog progressDialog;
	/**
	 * Selects the edited field. The same value is sent as Param2, included in the signature, and
	 * used to pick the Member setter on success.
	 */
	private int key;
	private Member member;
	private String updateContent = "";
	/**
	 * Shared by both text watchers, so it reflects whichever field changed last.
	 * dispatchTouchEvent reads it to decide whether to restore the stored value.
	 */
	private boolean hasText = false;
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_updateinfo);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
		// Read from the same "object.dat" file that the success path in loadData writes back to.
		member = (Member) Common.getObject("object.dat", mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		member = (Member) Common.getObject("object.dat", mContext);
		btn_confirm.setOnTouchListener(null);
	}

	@Override
	protected void initEvents() {
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("viewId", "viewId");
				// Reads whichever EditText initAfterData made visible for this key.
				if(key==6){
					updateContent = update_person.getText().toString().trim();
				}
				else{
					updateContent = update_content.getText().toString().trim();
				}
				// An empty or spaces-only value shows a toast and sends no request.
				if("".equals(updateContent)){
					showShortToast("请输入内容");
					update_content.setFocusable(true);
					update_person.setFocusable(true);
				}
				else{
					progressDialog = ProgressDialog.show(mContext, "提示", "修改中...", true,
							false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadData();
				}
			}
		});
		update_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// No trimming here, so text of only spaces sets hasText. Such text is not restored
				// on an outside tap, but confirm still rejects it.
				if(s.length()>0){
					hasText = true;
				}
				else{
					hasText = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		update_person.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length()>0){
					hasText = true;
				}
				else{
					hasText = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		update_person.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		update_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (key) {
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		Bundle b = getIntent().getBundleExtra("bundle");
		// getInt returns 0 for a missing "key", which selects nickname mode.
		key = b.getInt("key");
		Log.i("key", key+"");
		if(key==6){
			title.setText("修改个人说明");
			update_person.setVisibility(View.VISIBLE);
			update_content.setVisibility(View.GONE);
			update_person.setText(member.getDesc());
		}
		else{
			update_content.setVisibility(View.VISIBLE);
			update_person.setVisibility(View.GONE);
			// Keys with no case here, such as 2 or 3, keep the layout's title and an empty field,
			// and are still sent to the server as they are.
			switch (key) {
			case 0:
				title.setText("修改昵称");
				update_content.setText(member.getNickname());
				break;
			case 1:
				title.setText("修改手机号");
				update_content.setText(member.getPhone());
				// The input type only changes the keyboard shown; the value is still sent as plain
				// text.
				update_content.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 4:
				title.setText("修改年龄");
				update_content.setText(member.getAge());	
				update_content.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case 5:
				title.setText("修改邮箱");
				update_content.setText(member.getEmail());
				update_content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The keyboard and restore logic runs only when a touch starts, and the event is then
		// dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			Log.i("viewId", v+"");
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Refills an emptied field from the stored Member. Key 0 has no case, so an
					// emptied nickname stays empty.
					if(!hasText){
						if(key==6){
							update_person.setText(member.getDesc());
						}
						else{
							switch (key) {
							case 1:
								update_content.setText(member.getPhone());
								break;
							case 4:
								update_content.setText(member.getAge());	
								break;
							case 5:
								update_content.setText(member.getEmail());
								break;
							}
						}
					}
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// For other actions, these are the same window-then-onTouchEvent steps that
		// Activity.dispatchTouchEvent takes.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * 网络请求修改个人资料
	 */
	@SuppressLint("HandlerLeak")
	@SuppressWarnings("deprecation")
	private void loadData(){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if (msg.what == 1) {
					// Only the field matching key is changed. Any other key saves the Member
					// unchanged.
					switch (key) {
					case 0:
						member.setNickname(updateContent);
						break;
					case 1:
						member.setPhone(updateContent);
						break;
					case 4:
						member.setAge(updateContent);
						break;
					case 5:
						member.setEmail(updateContent);
						break;
					case 6:
						member.setDesc(updateContent);
						break;
					}
					// Saved before the dialog appears, so screens that later read "object.dat" see
					// the new value even if the user never taps the close button.
					Common.saveObject("object.dat", member, mContext);
					new AlertDialog(mActivity).builder().setTitle("提示")
							.setMsg("提交成功")
							.setCancelable(false)
							.setPositiveButton("关闭",new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									finish();
								}
							}).show();
				}else{
					showShortToast("提交失败");
				}
			}
		};
		String url = getResources().getString(R.string.app_url)
				+"updateUserinfo.json";
		RequestParams reqParams = new RequestParams();
		reqParams.put("Param1",member.getUserid());
		// The signature appends key as decimal digits. For user "7", key 0 and content "Tom", the
		// hashed string is the prefix plus "70Tom".
		reqParams.put("Param2",key);
		reqParams.put("Param3",updateContent);
		reqParams.put("ApiKey", MD5.md5("YOUR_API_SALT"+member.getUserid()+key+updateContent));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler(){
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] header,
					byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				try {
					// An empty body is treated like a failure, with code -1.
					if(responseBody!=null&&responseBody.length>0){
						JSONObject jo = new JSONObject(new String(responseBody));
						JSONObject joHead = jo.getJSONObject("head");
						int status = joHead.optInt("status");
						// optInt yields 0 when status is absent, which is treated as success here.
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
					// JSON errors, including a missing "head", become code -1.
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
