// Stand-in for the share SDK's store of a signed-in platform account, which can't be had from a package registry.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account that showUser signed in on one platform, kept in the app's preferences.
 */
public class PlatformDb {

	private final SharedPreferences prefs;
	private final String name;

	PlatformDb(Context context, String name) {
		this.prefs = context.getSharedPreferences("sharesdk_standin", Context.MODE_PRIVATE);
		this.name = name;
	}

	public String getUserId() {
		return prefs.getString(name + ".userId", null);
	}

	public String getUserName() {
		return prefs.getString(name + ".userName", null);
	}

	public String getUserIcon() {
		return prefs.getString(name + ".userIcon", null);
	}

	void save(String userId, String userName, String userIcon) {
		prefs.edit().putString(name + ".userId", userId).putString(name + ".userName", userName)
				.putString(name + ".userIcon", userIcon).commit();
	}

	void clear() {
		prefs.edit().remove(name + ".userId").remove(name + ".userName").remove(name + ".userIcon").commit();
	}
}
