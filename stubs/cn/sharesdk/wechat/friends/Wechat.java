// Stand-in for the share SDK's WeChat platform, which can't be had from a package registry: only its name.
package cn.sharesdk.wechat.friends;

public final class Wechat {

	public static final String NAME = "Wechat";

	private Wechat() {
	}
}
