// Stand-in for the share SDK's entry class, which can't be had from a package registry: sign-in platforms only.
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

	private ShareSDK() {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
