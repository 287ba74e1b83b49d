/*
 * Login screen offering phone and password sign-in plus Weibo, QQ and WeChat entry through
 * ShareSDK. initBeforeData loads the saved account, AES-encoded password and autoLogin flag,
 * jumping straight to NewMainActivity when all are set; onResume puts them back into the fields.
 * login runs checkLoginValid then loginServer, which on status 0 saves credentials and the parsed
 * Member and then calls synLoginYunXin; only that IM login's success finishes the screen, while
 * its failures clear the saved password and autoLogin. Third-party taps reuse an existing
 * authorization or request one, then authorize passes the platform identity to RegBindNewActivity.
 */
package com.evnerex.huichan.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.login.third.RegBindNewActivity;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.AES;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.NetUtils;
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

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 登录
 */
@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.viewLft)
	View viewLft;

	@ViewInject(R.id.back)
	View back;

	@ViewInject(R.id.et_login_phone)
	private EditText et_login_phone;

	@ViewInject(R.id.et_login_password)
	private TextView et_login_password;

	/**
	 * Hold preference values between initBeforeData and onResume, then are overwritten with field
	 * text by checkLoginValid, so password is AES-encoded in the first case and plain in the
	 * second.
	 */
	private String account = "";
	private String password = "";
	private boolean autoLogin = false;
	/**
	 * Pending IM login; every callback in synLoginYunXin resets it to null.
	 */
	private AbortableFuture<LoginInfo> loginRequest;

	private Dialog progressDialog;

	@ViewInject(R.id.loginScroll)
	private View loginScroll;

	@ViewInject(R.id.login_wx)
	private ImageView login_wx;

	@ViewInject(R.id.login_qq)
	private ImageView login_qq;

	@ViewInject(R.id.login_weibo)
	private ImageView login_weibo;

	/**
	 * Member parsed from the login response body; synLoginYunXin reads it, so it must be set
	 * first.
	 */
	private Member bean;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	protected void onResume() {
		et_login_phone.setText(account);
		// Decodes only a non-empty stored password; null or "" leaves the field blank.
		et_login_password.setText(password == null ? "" : (password.length() > 0 ? AES.decode(password) : ""));

		String noNetMessage = getResources().getString(R.string.the_current_network);
		// Only warns when offline; it does not block login.
		if (!NetUtils.isNetConn(mContext)) {
			showShortToast( noNetMessage);
		}
		super.onResume();
	}


	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void initBeforeData() {
		String tag = getIntent().getStringExtra("extra");

		if("hide".equals(tag)){
			viewLft.setVisibility(View.GONE);
		}

		account = SharedPreferenceUtil.getString(mContext, "account");

		password = SharedPreferenceUtil.getString(mContext, "password");

		autoLogin = SharedPreferenceUtil.getBoolean(mContext, "autoLogin");

		Log.i("loginInfo", account + " " + autoLogin);

		// Auto-login trusts the stored values without contacting the server.
		if(account != null && password != null && autoLogin){

			Bundle bundle = new Bundle();
			bundle.putString("tab", "tab0");
			startActivity(NewMainActivity.class, bundle);
		}
	}

	@Override
	protected void initEvents() {
		et_login_phone.addTextChangedListener(new TextWatcher() {
			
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

		loginScroll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyBoard();
			}
		});
		
		login_weibo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Platform platform =ShareSDK.getPlatform(mContext,SinaWeibo.NAME);
				// A valid platform with a stored user id skips the authorization UI and goes
				// straight to authorize.
				if(platform.isValid()){
					
					String id=platform.getDb().getUserId();
					if(!TextUtils.isEmpty(id)){
						authorize(platform);
						return;
					}
				}
				
				// The listener is set before showUser so the authorization result reaches it.
				platform.setPlatformActionListener(new PlatformActionListener() {
					
					@Override
					public void onError(Platform platform, int action, Throwable throwable) {

						showShortToast( throwable.getMessage() + " " + action + " " + platform.getName());
						
					}
					
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> userInfo) {

						Log.i("login_third In", platform + " " + userInfo);
						authorize(platform);
					}
					
					@Override
					public void onCancel(Platform platform, int action) {
						// Drops any partial authorization so the next tap starts over.
						if(platform.isValid()){

							 platform.removeAccount();
							
						}
					}
				});
				
				platform.SSOSetting(false);
				platform.showUser(null);	
			}
			
		});
		
		login_qq.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Platform platform =ShareSDK.getPlatform(mContext,QQ.NAME);
				if(platform.isValid()){
					String id=platform.getDb().getUserId();
					if(!TextUtils.isEmpty(id)){
						authorize(platform);
						return;
					}
				}

				platform.setPlatformActionListener(new PlatformActionListener() {	
					public void onError(Platform platform, int action, Throwable throwable) {
						Toast.makeText(mContext, "授权操作遇到错误: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
					}
					
					public void onComplete(Platform platform, int action, HashMap<String, Object> userInfo) {
						Log.i("login_third In", platform + " " + userInfo);
						authorize(platform);
					}
					
					public void onCancel(Platform platform, int action) {
						if(platform.isValid()){
							platform.removeAccount();
						}
					}
				});
				 
				platform.SSOSetting(false);
				platform.showUser(null);				
			}
			
		});
		
		login_wx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final Platform platform = ShareSDK.getPlatform(mContext,Wechat.NAME);

				// Unlike QQ and Weibo, an invalid WeChat platform shows a "no client" toast but
				// still goes on to request authorization.
				if(platform.isValid()){
					String id=platform.getDb().getUserId();
					if(!TextUtils.isEmpty(id)){
						authorize(platform);
						return;
					}
				}else{
					showShortToast("没有安装微信客户端");
				}

				platform.setPlatformActionListener(new PlatformActionListener() {	
					public void onError(Platform platform, int action, Throwable throwable) {

						showShortToast( throwable.getMessage() + " " + action + " " + platform.getName());

						String excName = throwable.getClass().getSimpleName();

						// Matched by simple class name, so a renamed exception class would no
						// longer be recognized.
						if("WechatClientNotExistException".equals(excName)
							|| "WechatTimelineNotSupportedException".equals(excName)
							|| "WechatFavoriteNotSupportedException".equals(excName)){

							showShortToast("没有安装客端");
						}

					}
					
					public void onComplete(Platform platform, int action, HashMap<String, Object> userInfo) {
						Log.i("login_third In", platform + " " + userInfo);
						authorize(platform);
					}
					
					public void onCancel(Platform platform, int action) {
						if(platform.isValid()){
							platform.removeAccount();
						}
					}
				});
				
				platform.SSOSetting(false);
				platform.showUser(null);	
			}
		});
	}


	/**
	 * Sends type "reg" with openid, openType, nickname and avatar from the platform's stored data.
	 */
	private void authorize(Platform plat){
		
		Bundle bundle = new Bundle();
		bundle.putString("type", "reg");
		bundle.putString("openid", plat.getDb().getUserId());

		String openType = getOpenType(plat);

		bundle.putString("openType",openType);
		bundle.putString("nickname", plat.getDb().getUserName());
		bundle.putString("avatar", plat.getDb().getUserIcon());

		startActivity(RegBindNewActivity.class, bundle);

	}

	/**
	 * Maps QQ to "1", Wechat to "2", SinaWeibo to "3" and any other platform to "".
	 */
	private String getOpenType(Platform platform) {

		String openType = "";

		if (platform.getName().equals(QQ.NAME)) {
			openType = "1";
		}else if(platform.getName().equals(Wechat.NAME)){
			openType = "2";
		}else if(platform.getName().equals(SinaWeibo.NAME)){
			openType = "3";
		}

		return  openType;
	}

	@Override
	protected void initAfterData() {

		getYxSystemRoomId();
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back closes this screen and consumes the key; other keys keep default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void login(View view){
		
		if(checkLoginValid(true)){
			loginServer();
		}
	}
	
	/**
	 * Registration and password recovery share RegisterActivity, told apart by type "reg" or
	 * "pwd".
	 */
	public void register(View view){
		Bundle bundle = new Bundle();
		bundle.putString("type", "reg");
		startActivity(RegisterActivity.class, bundle);
	}

	public void find(View view){
		Bundle bundle = new Bundle();
		bundle.putString("type", "pwd");
		startActivity(RegisterActivity.class, bundle);
	}
	
	/**
	 * Copies the field text into the account and password fields as a side effect; tipError only
	 * controls the toasts. Length alone is checked, so a space counts as input.
	 */
	private boolean checkLoginValid(boolean tipError){
		
		account = et_login_phone.getEditableText().toString();
		password = et_login_password.getEditableText().toString();
		
		if(account.length() <= 0){
			if(tipError){
				Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();	
			}		
			return false;
		}
		
		if(password.length() <= 0){
			if(tipError){
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();	
			}			
			return false;
		}
		return true;
	}
	
	private void loginServer(){
		
		progressDialog=ToastUtils.createLoadingDialog(mActivity, "正在登录...");   
		progressDialog.show();
		
		RequestParams reqParams = new RequestParams();

		String url = getResources().getString(R.string.app_url) + "doLogin.json";
		
		reqParams.put("Param1", account);
		reqParams.put("Param2", password);
		// Signs prefix+account+password with no type suffix, unlike the change-password request.
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER"+account+password));
		
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				if(statusCode == 200 && responseBody != null){
					
					try {
						
						if(responseBody.length > 0){
							
							JSONObject obj = new JSONObject(new String(responseBody));
							JSONObject head = obj.getJSONObject("head");
							int status = head.getInt("status");
							String msg = head.getString("msg");
							
							// The loading dialog stays up on success and is dismissed by the IM
							// login callbacks; every failure path here dismisses it.
							if (status == 0) {
								// 提示用户
								SharedPreferenceUtil.putString(mContext, "account", account);
								// Stored encoded; onResume decodes it back into the field.
								SharedPreferenceUtil.putString(mContext, "password", AES.encode(password));
								SharedPreferenceUtil.putBoolean(mContext, "autoLogin", true);
								
								JSONObject jsonObject = obj.getJSONObject("body");
								
								Gson gson = new Gson();

								bean = gson.fromJson(jsonObject.toString(), new TypeToken<Member>() {
								}.getType());
								
								// Persists the member to "object.dat" before the IM login, so it
								// stays saved even if that login fails.
								Common.saveObject("object.dat", bean, mContext);

								// 同步登录云信
								synLoginYunXin();						
							} else {
								showShortToast(msg);
								progressDialog.dismiss();
							}		
						} else {
							showShortToast("异常错误");
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showShortToast("异常错误");
						progressDialog.dismiss();
					}
				} else {
					showShortToast("异常错误");
					progressDialog.dismiss();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				showShortToast("异常错误");
				progressDialog.dismiss();
			}
		});
	}
	
	private void synLoginYunXin(){

		// 云信个人部分
		String account = bean.getUserid();
		String token = bean.getYxtoken();
		
		// 同步登录云信
		loginRequest = NIMClient.getService(AuthService.class).login(new LoginInfo(account, token));

		loginRequest.setCallback(new RequestCallback<LoginInfo>() {
			
			public void onException(Throwable exception) {
				
				loginRequest = null;
				progressDialog.dismiss();
				showShortToast("登录失败");
				SharedPreferenceUtil.removeSetting(mContext, "password");
				SharedPreferenceUtil.removeSetting(mContext, "autoLogin");
			}
			
			public void onFailed(int code) {
				loginRequest = null;

				progressDialog.dismiss();
				
				// 302 and 404 differ from other codes only in the toast's separator.
				if (code == 302 || code == 404) {
					showShortToast("登录失败 " + code);									
				} else {
					showShortToast("登录失败: " + code);
				}

				// Clearing these stops the next launch from auto-logging in, while the account
				// stays saved for prefill.
				SharedPreferenceUtil.removeSetting(mContext, "password");
				SharedPreferenceUtil.removeSetting(mContext, "autoLogin");
			}
			
			public void onSuccess(LoginInfo loginInfo) {
				loginRequest = null;
				progressDialog.dismiss();
				// The screen closes only after both server and IM logins succeed.
				finish();
			}
		});
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 获取此app 所对应的系统房间号
	 */
	private void getYxSystemRoomId(){

		RequestParams reqParams = new RequestParams();

		String url = getResources().getString(R.string.app_url) + "doGetYxSystemRoomId.json";

		// Signed with the prefix alone, since this request sends no other parameters.
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER"));

		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				if(statusCode == 200 && responseBody != null){

					try {

						if(responseBody.length > 0){

							JSONObject obj = new JSONObject(new String(responseBody));
							JSONObject head = obj.getJSONObject("head");
							int status = head.getInt("status");
							// The message is discarded, but the key is still required; a missing
							// "msg" throws into the catch.
							head.getString("msg");

							if (status == 0) {
								JSONObject jsonObject = obj.getJSONObject("body");
								String yxRoomId = jsonObject.getString("yxRoomId");

								SharedPreferenceUtil.putString(mContext, "yxRoomId", yxRoomId);
							}
						}
					} catch (Exception e) {
						// Failures are only logged, leaving any previously stored "yxRoomId"
						// unchanged.
						e.printStackTrace();
					}
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}
		});
	}

	public void onClick(View view) {
	}

	/**
	 * Returns the "com.netease.nim.appKey" meta-data entry; any exception, including missing
	 * meta-data, yields null.
	 */
	private static String readAppKey(Context context) {

		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				return appInfo.metaData.getString("com.netease.nim.appKey");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
