// Stand-in for the share SDK's Platform, which can't be had from a package registry. No third-party
// app is reached: showUser signs in a fixed test account named after the platform.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/**
	 * True once an account has been signed in with showUser and not removed.
	 */
	public boolean isValid() {
		return db.getUserId() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Whether to skip the platform's own client app; there is none to use here.
	 */
	public void SSOSetting(boolean disabled) {
	}

	/**
	 * Signs in the account "NAME-user" and reports it to the listener on the main thread with
	 * action ACTION_USER_INFOR.
	 */
	public void showUser(String account) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String userId = name + "-user";
				String userName = name + " user";
				db.save(userId, userName, "");
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", userId);
				res.put("nickname", userName);
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}

	public void removeAccount() {
		db.clear();
	}

	@Override
	public String toString() {
		return name;
	}
}
